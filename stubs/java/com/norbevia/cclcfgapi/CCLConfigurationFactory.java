/*
 * Stand-in for the product's configuration API, which no registry serves:
 * hands out configurations of the install.
 */
package com.norbevia.cclcfgapi;

public class CCLConfigurationFactory
{
	private static ICCLConfiguration s_sharedConfiguration = null;

	/** A new configuration, to be read with init(). */
	public static ICCLConfiguration createConfiguration()
	{
		return new CCLConfiguration();
	}

	/** The configuration shared by the process, already read. */
	public static synchronized ICCLConfiguration getInstance() throws CCLConfigurationException
	{
		if (null == s_sharedConfiguration)
		{
			ICCLConfiguration conf = new CCLConfiguration();
			conf.init();
			s_sharedConfiguration = conf;
		}
		return s_sharedConfiguration;
	}
}
