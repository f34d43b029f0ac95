package com.norbevia.indications.dbstore;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Element;

/**
 *  The ScriptParameters class stores and retrieves the script parameters that is used by the database scripts.
 */
public class LogDbStoreScriptParameters
{
	// Configuration element and attribute names
	private static final String CONFIGURATION_ADVANCED_PROPERTIES = "advancedProperties";
	private static final String CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER = "parameter";
	private static final String CONFIGURATION_ADVANCED_PROPERTIES_VALUE = "value";
	private static final String CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER_NAME = "name";
	private static final String IPFSCRIPT_PARAMETER_PREFIX = "IPFSCRIPT";
	/**
	 * Entries are added or overwritten on each load but never removed, so a parameter dropped from
	 * the configuration keeps its old value for the life of this object.
	 */
	private Properties m_scriptParameters = new Properties();

	/**
	 *  Initialize from the configuration file
	 *  
	 *  @throws Exception if the configuration cannot be read
	 */
	protected void loadFromConfiguration() throws Exception{
		// Resolve the path to the configuration folder
		ICCLConfiguration oConfig = CCLConfigurationFactory.createConfiguration();
		oConfig.init();
		// Take the properties node
		Element e = oConfig.getValueElement(CONFIGURATION_ADVANCED_PROPERTIES, true);
		// Without an advancedProperties element nothing is loaded, and values from an earlier load
		// stay.
		if (e == null)
		{
			return;
		}
		// for each parameter
		List parametersList = e.elements(CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER);
		Iterator it = parametersList.iterator();
		while (it.hasNext())
		{
			// get the parameter name
			Element parameterElement = (Element)it.next();
			// Every parameter element needs a name attribute, and one whose name starts with
			// "IPFSCRIPT" also needs a value child. If either is missing, a NullPointerException
			// is thrown. Other names are ignored, and for a repeated name the last one wins.
			String parameterName = parameterElement.attributeValue(CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER_NAME);
			
			// check if the parameter name is one of ours
			if (parameterName.startsWith(IPFSCRIPT_PARAMETER_PREFIX))
			{
				// it is, get the value
				Element valueElement = parameterElement.element(CONFIGURATION_ADVANCED_PROPERTIES_VALUE);
				String parameterValue = valueElement.getText();
				// store it in the property list
				m_scriptParameters.put(parameterName, parameterValue);
			}
		}
	}

	public void initialize() throws Exception
	{
		loadFromConfiguration();
	}
	
	public String getParameter(String parameterName)
	{
		return m_scriptParameters.getProperty(parameterName);
	}

	public String getParameter(String parameterName, String defaultValue)
	{
		String parameterValue = m_scriptParameters.getProperty(parameterName);
		
		if (parameterValue != null)
		{
			return parameterValue;
		}

		return defaultValue;
	}
	public String replaceAllParameters(String line)
	{
		// check if the line contains at least the IPFSCRIPT prefix. Otherwise don't bother.
		if (line.indexOf(IPFSCRIPT_PARAMETER_PREFIX) < 0)
		{
			return line;
		}
		// the names in reverse order: a name that begins another one comes after it
		List parameterNames = new ArrayList(m_scriptParameters.keySet());
		// Example: with IPFSCRIPT_TS and IPFSCRIPT_TS2 defined, IPFSCRIPT_TS2 is replaced first.
		// In natural order, IPFSCRIPT_TS would turn "IPFSCRIPT_TS2" into its own value followed by
		// "2".
		Collections.sort(parameterNames, Collections.reverseOrder());
		Iterator it = parameterNames.iterator();
		while (it.hasNext())
		{
			String parameterName = (String)it.next();
			String parameterValue = (String)m_scriptParameters.get(parameterName);
			// This is a literal text replacement, not a pattern. Placeholders with no configured
			// value stay in the line unchanged.
			line = line.replace(parameterName, parameterValue);
		}
		return line;
	}
}
