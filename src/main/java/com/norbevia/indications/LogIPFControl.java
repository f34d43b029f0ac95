package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.Observable;
import java.util.Observer;

/**
 * The client's control of IPF logging: the start that a component calls once,
 * the observers told when the client configuration changes, and the library's
 * error texts.
 */
public class LogIPFControl
{
	/** The client bootstrap file, a log4j XML configuration */
	private static final String BOOTSTRAP_FILE = "../configuration/ipfclientconfig.xml";

	/** Watches the bootstrap file once the client has started */
	static LogFileWatchdog m_watchdog = null;

	private static final Observable m_configObservable = new Observable()
	{
		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	};

	/**
	 * Start the client's logging: watch the bootstrap file, then configure log4j
	 * from the shared configuration, or by default when none can be read.
	 * @throws CCLConfigurationException the configuration holds no usable IPF section
	 */
	public static synchronized void start() throws CCLConfigurationException
	{
		if (null != m_watchdog)
			return;
		m_watchdog = new LogFileWatchdog(CCLConfigurationFactory.createConfiguration().resolveEffectivePath(BOOTSTRAP_FILE));
		m_watchdog.start();

		ICCLConfiguration cclConfig = null;
		try
		{
			cclConfig = CCLConfigurationFactory.getInstance();
		}
		catch (CCLConfigurationException e)
		{
			LogIPFLog.warn("LogIPFControl::start() - no readable configuration, the default client configuration is used", e);
		}
		LogIPFConfigure.clientIniBering(cclConfig);
	}

	/** Tell the observer when the client configuration changes */
	public static void addConfigObserver(Observer observer)
	{
		m_configObservable.addObserver(observer);
	}

	/** Tell the observers that the client configuration changed */
	protected static void notifyConfigObservers()
	{
		m_configObservable.notifyObservers();
	}

	/**
	 * The text of one of the library's errors
	 * @param errCode 5: an operation on the logging database failed
	 */
	public static String getErrMsg(short errCode)
	{
		if (5 == errCode)
			return "An operation on the logging database failed.";
		return "IPF error " + errCode + ".";
	}
}
