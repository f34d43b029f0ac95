package com.norbevia.indications;

import org.apache.log4j.helpers.LogLog;

/**
 * The library's own log. It hands on to log4j's internal log, so that
 * appenders can use it without logging through log4j loggers.
 */
public final class LogIPFLog
{
	public static void debug(String msg)
	{
		LogLog.debug(msg);
	}

	public static void debug(String msg, Throwable t)
	{
		LogLog.debug(msg, t);
	}

	public static void warn(String msg)
	{
		LogLog.warn(msg);
	}

	public static void warn(String msg, Throwable t)
	{
		LogLog.warn(msg, t);
	}

	public static void error(String msg)
	{
		LogLog.error(msg);
	}

	public static void error(String msg, Throwable t)
	{
		LogLog.error(msg, t);
	}
}
