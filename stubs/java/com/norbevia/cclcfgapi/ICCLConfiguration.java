/*
 * Stand-in for the product's configuration API, which no registry serves:
 * the configuration of the install, read from configuration/cogstartup.xml.
 */
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration
{
	/** Read the configuration of the install. */
	public void init() throws CCLConfigurationException;

	/** The text of the named parameter's value, "" when there is none. */
	public String getValue(String name, boolean decrypt) throws CCLConfigurationException;

	/** The crn:value element of the named parameter, null when there is none. */
	public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;

	/** A path relative to the install's bin folder made absolute. */
	public String resolveEffectivePath(String path);

	/** True when the internal dispatcher is reached over https. */
	public boolean isInternalSSL();
}
