package com.norbevia.indications;

/**
 * A trace indication: the header alone, logged through LogTypedLogger.logTrace.
 */
public class LogTraceIndication extends LogIndication
{
	public LogTraceIndication()
	{
		super();
	}

	public LogTraceIndication(String componentID, int buildNumber)
	{
		super(componentID, buildNumber);
	}

	/** The serialVersionUID for this class */
	private final static long serialVersionUID = 1841155307411948353L;
}
