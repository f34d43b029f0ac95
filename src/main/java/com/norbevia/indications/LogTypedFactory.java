package com.norbevia.indications;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes the typed loggers of the IPF logger hierarchy.
 */
public class LogTypedFactory implements LoggerFactory
{
	public Logger makeNewLoggerInstance(String name)
	{
		return new LogTypedLogger(name);
	}
}
