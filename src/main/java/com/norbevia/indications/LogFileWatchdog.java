package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Watches the client bootstrap file, a log4j XML configuration. While the
 * file exists log4j is configured from it; when it goes away the
 * configuration generated from the product's configuration comes back.
 */
public class LogFileWatchdog extends FileWatchdog
{
	/** True while log4j is configured from the bootstrap file */
	public static volatile boolean m_ipfConfigFileExists = false;

	public LogFileWatchdog(String filename)
	{
		super(filename);
	}

	/** The file appeared or changed: configure log4j from it */
	protected void doOnChange()
	{
		LogIPFLog.debug("LogFileWatchdog::doOnChange() - configuring from " + filename);
		m_ipfConfigFileExists = true;
		// the loggers that the file makes are typed loggers, as every logger of the IPF hierarchy
		new DOMConfigurator()
		{
			{
				catFactory = LogTypedLogger.factory;
			}
		}.doConfigure(filename, LogManager.getLoggerRepository());
	}

	/** As log4j's, and a file that went away brings the generated configuration back */
	protected void checkAndConfigure()
	{
		super.checkAndConfigure();
		if (m_ipfConfigFileExists && !new File(filename).exists())
		{
			LogIPFLog.debug("LogFileWatchdog::checkAndConfigure() - " + filename + " removed");
			m_ipfConfigFileExists = false;
			try
			{
				LogIPFConfigure.resumeRNConfig();
			}
			catch (CCLConfigurationException e)
			{
				LogIPFLog.error("LogFileWatchdog::checkAndConfigure() - could not resume the configuration", e);
			}
		}
	}
}
