package com.norbevia.indications;

/**
 * Renders trace indications as their header.
 */
public class LogTraceRenderer extends LogIndicationRenderer
{
	public String doRender(Object o)
	{
		if (o instanceof LogTraceIndication)
			return super.doRender(o);
		else
			return "";
	}
}
