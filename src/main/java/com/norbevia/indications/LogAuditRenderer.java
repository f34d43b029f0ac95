package com.norbevia.indications;

/**
 * Renders audit indications as the header followed by the tab-separated
 * operation and log data.
 */
public class LogAuditRenderer extends LogIndicationRenderer
{
	public String doRender(Object o)
	{
		if (o instanceof LogAuditIndication)
		{
			LogAuditIndication ind = (LogAuditIndication) o;
			StringBuffer msg = new StringBuffer(super.doRender(ind));
			msg.append('\t').append(ind.getOperation());
			msg.append('\t').append(ind.getLogData());
			return msg.toString();
		}
		else
			return "";
	}
}
