package com.norbevia.indications;

/**
 * Renders performance indications as their header.
 */
public class LogPerfRenderer extends LogIndicationRenderer
{
	public String doRender(Object o)
	{
		if (o instanceof LogPerfIndication)
			return super.doRender(o);
		else
			return "";
	}
}
