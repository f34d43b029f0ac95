/*
 * Stand-in for the product's configuration API, which no registry serves.
 * Reads configuration/cogstartup.xml of the install: its root holds crn:parameter
 * elements, each with a name and a crn:value. Paths resolve against the install's
 * bin folder, named by the system property com.norbevia.cclcfgapi.bin (by default
 * the working directory). Values are stored plain, so decrypt changes nothing.
 */
package com.norbevia.cclcfgapi;

import java.io.File;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

class CCLConfiguration implements ICCLConfiguration
{
	private static final String BIN_PROPERTY = "com.norbevia.cclcfgapi.bin";
	private static final String CONFIGURATION_FILE = "../configuration/cogstartup.xml";
	private static final Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");
	private static final QName qnParameter = new QName("parameter", nsCRN);
	private static final QName qnValue = new QName("value", nsCRN);

	private Element m_root = null;

	public void init() throws CCLConfigurationException
	{
		try
		{
			m_root = new SAXReader().read(new File(resolveEffectivePath(CONFIGURATION_FILE))).getRootElement();
		}
		catch (DocumentException e)
		{
			throw (CCLConfigurationException) new CCLConfigurationException(1).initCause(e);
		}
	}

	public String getValue(String name, boolean decrypt) throws CCLConfigurationException
	{
		Element valueElement = getValueElement(name, decrypt);
		return (null == valueElement) ? "" : valueElement.getTextTrim();
	}

	public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
	{
		if (null == m_root)
			throw new CCLConfigurationException(2);
		for (Iterator it = m_root.elementIterator(qnParameter); it.hasNext(); )
		{
			Element parameterElement = (Element) it.next();
			if (name.equals(parameterElement.attributeValue("name")))
				return parameterElement.element(qnValue);
		}
		return null;
	}

	public String resolveEffectivePath(String path)
	{
		File binFolder = new File(System.getProperty(BIN_PROPERTY, System.getProperty("user.dir"))).getAbsoluteFile();
		return binFolder.toPath().resolve(path).normalize().toString();
	}

	public boolean isInternalSSL()
	{
		try
		{
			return getValue("internalDispatcher", false).startsWith("https:");
		}
		catch (CCLConfigurationException e)
		{
			return false;
		}
	}
}
