/*
 * Extends the trace renderer for value trace indications by appending the value name and value to
 * the text the parent produces; any other object renders as an empty string.
 */
package com.norbevia.indications;

/**
 * Renders value trace indications as the trace rendering followed by
 * the tab-separated value name and value.
 */
public class LogValueTraceRenderer
    extends com.norbevia.indications.LogTraceRenderer
{
    public String doRender(Object o)
    {
        if (o instanceof LogValueTraceIndication)
        {
        	LogValueTraceIndication ind = (LogValueTraceIndication) o;
            String tmpIndStr = super.doRender(ind);
            // Capacity is the parent text plus the name and value plus 20 spare chars, so the two
            // tabs fit without growing the buffer.
            StringBuffer msg =
                new StringBuffer(20 + tmpIndStr.length()
                                 + ind.getName().length() +
                                 ind.getValue().length());
            msg.append(tmpIndStr);
            msg.append('\t').append(ind.getName());
            msg.append('\t').append(ind.getValue());
            return msg.toString();
        }
        else
            return "";
    }

}
