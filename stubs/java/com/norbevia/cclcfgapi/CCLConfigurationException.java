/*
 * Stand-in for the product's configuration API, which no registry serves:
 * the error of a configuration call, with its code.
 */
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CCLConfigurationException(int code)
	{
		super("Configuration error " + code);
	}
}
