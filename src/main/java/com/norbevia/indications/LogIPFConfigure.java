/*
 * Builds log4j configurations in memory as dom4j documents and applies them through
 * DOMConfigurator, for the log server (serverInit) and for clients (clientInit, clientIniBering,
 * resumeRNConfig). Class loading reads the dispatcher and feedback ports, the native process id
 * and internal properties, then a startup file that fills the component-to-service and
 * service-to-level maps. Each init path first reads settings from an ICCLConfiguration into static
 * fields. It then adds the root, renderers, appenders and categories in that order, converts the
 * document to a W3C DOM and configures log4j. On later calls the client paths skip the rebuild and
 * only set levels on existing loggers; two separate first-run flags decide which happens. All
 * state is static, and only serverInit and resumeRNConfig are synchronized.
 */
package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.dbstore.LogDbStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

public class LogIPFConfigure 
	{

	// Define some basic XML strings
	private static final String 	APPENDER_REF_TAG = "appender-ref"; 
	private static final String 	APPENDER_TAG = "appender"; 
	private static final String 	APPENDER_VALUE = "appender"; 
	private static final String 	LOGGER_VALUE = "logger"; 
	private static final String 	AUDITLEVEL = "logLevel";
	private static final String 	CLASS_ATTR = "class"; 
	private static final String 	CONFIGURATION_TAG = "log4j:configuration"; 
	private static final String 	PARAMETER_TAG = "parameter";
	private static final String 	IPF_TAG = "IPF";
	private static final String 	LABEL_ATTR = "label";
	private static final String 	LEVEL_TAG = "level"; 
	private static final String 	LAYOUT_TAG = "layout"; 
	private static final String 	LOGGER_TAG = "logger"; 
	private static final String 	CATEGORY_TAG = "category"; 
	private static final String 	LOGSERVERPORT = "logServerPort";
	private static final String 	NAME_ATTR = "name";
	private static final String 	PARAM_TAG = "param"; 
	private static final String 	FILTER_TAG = "filter"; 
	private static final String 	REF_ATTR = "ref"; 
	private static final String 	RENDERED_CLASS_ATTR = "renderedClass"; 
	private static final String 	RENDERER_TAG = "renderer"; 
	private static final String 	RENDERING_CLASS_ATTR = "renderingClass"; 
	private static final String 	VALUE_ATTR = "value";
	private static final String 	VALUE_TAG = "value";
	private static final String 	UTF8ENCODING_VALUE = "useUTF8Encoding";
	private static final String 	ENABLE_TCP_VALUE = "enableTCPConnection";
	private static final String 	ENABLE_SSL_VALUE = "enableServerSSL";
	private static final String 	WORKER_THREADS_VALUE = "workerThreads";
	
	private static final String 	ENABLE_VALUE = "enable";

	/**
	 * Values of an instance's class attribute, compared case-insensitively in generateServerDOM to
	 * choose which appender builder runs; an instance whose class matches none of them adds no
	 * appender.
	 */
	private static final String  CRN_DBMS_APPENDER_CLASS = "ipf_database";
	private static final String  CRN_FILE_APPENDER_CLASS = "file";
	private static final String  CRN_NTEVENT_APPENDER_CLASS = "eventLog";
	private static final String  CRN_REMOTE_APPENDER_CLASS = "consolidator";
	private static final String  CRN_SYSLOG_APPENDER_CLASS = "sysLog";

	/**
	 * Local names of the namespaced elements inside the IPF configuration element; the QNames
	 * built from them below make dom4j lookups match only elements in the crn namespace.
	 */
	private static final String  CRN_INSTANCE_TAG = "instance";
	private static final String  CRN_INSTANCES_TAG = "instances";
	private static final String  CRN_PARAMETER_TAG = "parameter";
	private static final String  CRN_VALUE_TAG = "value";
	
	/**
	 * Name of the UDP appender that carries fatal events to the feedback port; it is added to both
	 * the server configuration and the default client configuration and referenced by name in
	 * their categories.
	 */
	protected static final String  FEEDBACK_APPENDER = "FeedbackAppender";
	
	protected static final Namespace nsCRN = new Namespace("crn","http://developer.norbevia.com/schemas/crconfig/1/");
	protected static final QName qnParameter = new QName(CRN_PARAMETER_TAG, nsCRN);
	protected static final QName qnInstances = new QName(CRN_INSTANCES_TAG, nsCRN);
	protected static final QName qnInstance = new QName(CRN_INSTANCE_TAG, nsCRN);
	protected static final QName qnValue = new QName(CRN_VALUE_TAG, nsCRN);
	
	/**
	 * Defaults used until the static initializer or initializeIPFBootstrapParams replaces them
	 * with configured values.
	 */
	private static int			m_logServerPort = 9362;
	private static int			m_logFeedbackPort = 9363;
	protected static int		m_dispatcherPort = 9300;
	private static int			m_serverWorkerThreads = 10;
	
	/**
	 * Flags filled from configuration: UTF-8 by a file appender parameter, TCP by
	 * enableTCPConnection, SSL by isInternalSSL. The client DOM builders read the TCP and SSL
	 * flags to choose the appender class and its Secure parameter.
	 */
	private static boolean      m_useUTF8Encoding;
	private static boolean		m_useTCPProtocol;
	private static boolean		m_useSSL;
	/**
	 * Passed to getValueElement when the IPF element is read.
	 */
	protected static boolean	useEncryption = true;
	
	private static String		auditLevel = "5"; // startup audit logging level. 0 = Off, 5 = Full
	/**
	 * Per-category audit levels held as digit strings; an empty string makes createLoggerInstance
	 * leave that logger's level unset so it inherits from its parent.
	 */
	private static String 		auditRTUsageLevel = "";
	private static String 		auditAdminLevel = "";
	private static String 		auditOtherLevel = "";
	/**
	 * When true, update3rdpartyLoggers sets the 3rdparty loggers to DEBUG; otherwise it turns them
	 * OFF.
	 */
	private static boolean		m_nativeQuery = false;
	/**
	 * firstRuntimeInit drives initWithRuntime and clientInit, while m_firstRuntimeInit drives
	 * iniRuntimeBering, clientIniBering and resumeRNConfig, so running one path does not mark the
	 * other as initialized.
	 */
	private static boolean		firstRuntimeInit = true;
	private static boolean		m_firstRuntimeInit = true;
	
	/**
	 * Entries of the IPFInternal resource bundle; createJDBCAppender looks up IPFDbDriver plus the
	 * database class, and IPFDatabase plus the class, here. Stays empty if the static initializer
	 * fails before it reads the bundle.
	 */
	private static Properties	IPFPropRead = new Properties();
	/**
	 * Dispatcher process id, from the native call at class load or from setProcessID; stays 0 when
	 * the native library cannot be loaded.
	 */
	protected static int		DispatcherID = 0;
	/**
	 * Results of the last createJDBCAppender run, returned by the getDB accessors further down.
	 */
	private static String		m_dbInitializationStatus = "";
	private static String		m_dbURL = "";
	private static String		m_dbErrMessage = "";
	
	private static boolean		m_serverFileAppenderExists = false;
	private static boolean		m_serverDBAppenderExists = false;
	/**
	 * Set as soon as an ipf_database instance is seen, even when createJDBCAppender then returns
	 * false, so isDBAppenderDefined reports that a database appender was configured, not that one
	 * was built.
	 */
	private static boolean		m_serverDBAppenderDefined = false;
	private static boolean		m_serverRemoteAppenderExists = false;
	private static boolean		m_serverNTAppenderExists = false;
	private static boolean		m_serverSyslogAppenderExists = false;
	private static int			m_numberOfServerAppenders = 0;
	/**
	 * Component id mapped to its service names, joined by ';' when a component belongs to several
	 * services; in the defaults, for example, JSM maps to as;ds;js;ms;ems.
	 */
	private static Map   		m_compServiceMap =
	                     	    Collections.synchronizedMap(new HashMap());
	/**
	 * Service name mapped to a level name such as Minimal, Basic, Request, Trace or Full.
	 * parseIPFStartup fills it with Minimal, and its key set decides which services
	 * iniRuntimeBering asks the configuration about.
	 */
	private static Map   		m_serviceLevelMap =
	                            Collections.synchronizedMap(new HashMap());
	
	//
	// Static Init method - set some reference and read member data
	//
	
	static
		{
		// Runs once at class load, in a fixed order: dispatcher and feedback ports, native library
		// and process id, internal properties, then the startup file. Any exception stops the
		// remaining steps; an UnsatisfiedLinkError from loadLibrary, for example, leaves
		// IPFPropRead and both service maps empty.
		try
			{
			ICCLConfiguration myConf = CCLConfigurationFactory.createConfiguration();
			myConf.init();
			String dispURLStr = null;
			String feedbackPortStr = null;
			
			try
			{
				// Read the initial value of the dispatcherURL - it may not be correct!
				dispURLStr = myConf.getValue("internalDispatcher", false);
				URL dispURL = new URL(dispURLStr);
	        	m_dispatcherPort = dispURL.getPort();
	        	
	        	// A URL without an explicit port gives -1; store 0 instead
	        	if (-1 == m_dispatcherPort)
	        		m_dispatcherPort = 0; 
					
	        	// Read the feedback port for configuration messages. It may be updated
	        	// later from the ICCLConfiguration
	        	feedbackPortStr = myConf.getValue("feedbackPort", false);
	        	// A non-numeric value makes parseInt throw NumberFormatException, which neither
	        	// inner handler catches; the outer Exception handler then takes it and the library
	        	// load and every later step are skipped.
	        	if (null != feedbackPortStr  &&  feedbackPortStr.length() != 0)
	        		m_logFeedbackPort = Integer.parseInt(feedbackPortStr);
	        	}
	         catch (CCLConfigurationException e)
	        	{
	 	        LogIPFLog.error("Failed to read Dispatcher URL ", e);
	        	}
	         catch (MalformedURLException e2)
	        	{
	        	m_dispatcherPort = 9300;
	        	}

			// The library has to be loaded before getDispatcherPID, a native method, can be
			// called.
			System.loadLibrary("LogIPFConfigure");
			DispatcherID = getDispatcherPID();
			
			// Every key of the bundle is copied into IPFPropRead, replacing any earlier value for
			// the same key.
			ResourceBundle resBund = ResourceBundle.getBundle("com.norbevia.indications.IPFInternal", new Locale("ov", "CA"));
			Enumeration parmNames = resBund.getKeys();
			
			for (; parmNames.hasMoreElements(); )
				{
				String parmName = (String)parmNames.nextElement();
				String parmValue = resBund.getString(parmName);
				
				if (parmName == null  ||  parmName.length() < 1)
					continue;
				
				IPFPropRead.remove(parmName);
				if (parmValue == null)
					IPFPropRead.setProperty(parmName, "");
				else
					IPFPropRead.setProperty(parmName, parmValue);
				}
										
			// The startup file path is resolved against the installation location; doStartup fills
			// m_compServiceMap and m_serviceLevelMap from that file.
			doStartup(myConf.resolveEffectivePath("../configuration/ipfstartup.xml"));
			}
		catch (SecurityException se)
			{
			LogIPFLog.warn("LogIPFConfigure - SecurityException when loading library - Java PID left 0", se);
			}
		catch (UnsatisfiedLinkError ule)
			{
			LogIPFLog.error("LogIPFConfigure - UnsatisfiedLinkError (" +
							 ule.getMessage() + ") Java PID left 0");
			}
		catch (CCLConfigurationException e)
			{
			LogIPFLog.error("ICCLConfiguration.init() call failed", e);
			}
		catch (Exception e)
			{
			LogIPFLog.warn("LogIPFConfigure - Unknown error during initialization", e);
			}
		}

	//
	// Native method to get the O/S assigned PID of the dispatcher
	//
	protected static native int getDispatcherPID();
	
	/**
	 * Replaces every occurrence of sPattern, scanning left to right without overlap; replacing a
	 * single backslash with two turns a\b\c into a\\b\\c. sPattern must be non-empty, and the only
	 * caller passes a single backslash.
	 */
	private static String replace( String sString, String sPattern, String sReplace )
		{
		int nStart = 0;
		int nEnd   = 0;
		StringBuffer result = new StringBuffer();

		while( ( nEnd = sString.indexOf( sPattern, nStart ) ) >= 0 )
			{
				result.append( sString.substring( nStart, nEnd ) );
				result.append( sReplace );
				nStart = nEnd + sPattern.length();
			}
    	
		result.append( sString.substring( nStart ) );
		return result.toString();
		}
	
	
	public static boolean useUTF8encoding()
		{
		return m_useUTF8Encoding;
		}
	/**
	 * Reflects the last lsAuditNativeQuery value read by initWithRuntime; only the text true, in
	 * any case, sets it.
	 */
	public static boolean isNativeQueryEnabled()
		{
		return m_nativeQuery;

		}

	/**
	 * Set by initializeIPFBootstrapParams from the enableTCPConnection parameter.
	 */
	public static boolean enableTCP()
		{
		return m_useTCPProtocol;
		}
	
	// 
	// Simple accessor function to allow us to tell from the audit code whether we
	// should be using encryption or not.  
	//
	public static boolean enableSSL()
		{
		return m_useSSL;
		}
	
	// 
	// Another accessor for the LocalUDPAppender - need to know the port
	//
	public static int getServerPort()
		{
		return m_logServerPort;
		}
	
	//
	// Another accessor
	// 
	protected static int getDispatcherPort()
		{
		return m_dispatcherPort;
		}
	
	//
	// And another accessor
	//
	protected static int getFeedbackPort()
		{
		return m_logFeedbackPort;
		}

	//
	// Yet another
	//
	public static int getServerWorkerThreads()
	 {
	 return m_serverWorkerThreads;
	 }
	
	//
	// Accessor to set the process ID
	//
	 public static void setProcessID(int procID)
		 {
		 // Overrides the value obtained from the native call in the static initializer.
		 DispatcherID = procID;
		 }
	
	//
	// Read the runtime audit levels from the configuration. Returns true only
	// on the first initialization.
	//
	private static boolean initWithRuntime(ICCLConfiguration cclConfig) throws CCLConfigurationException
		{
		String auditLevelTmp; //Used as a temp storage
		String auditRTUsageLevelTmp;
		String auditAdminLevelTmp;
		String auditOtherLevelTmp;
		String auditNativeQueryTmp;

		// now we can get the Audit levels
		try
			{
			// All five reads happen before any audit field changes, so a failure on one of them
			// rethrows with the previous levels still in place.
			auditLevelTmp = cclConfig.getValue("lsAuditLevel", true); 
			auditRTUsageLevelTmp = cclConfig.getValue("lsAuditUsageLevel", true);
			auditAdminLevelTmp = cclConfig.getValue("lsAuditAdminLevel", true);
			auditOtherLevelTmp = cclConfig.getValue("lsAuditOtherLevel", true);
			auditNativeQueryTmp = cclConfig.getValue("lsAuditNativeQuery", true);
			}
			catch (CCLConfigurationException e) 
			{
			LogIPFLog.warn("Failed to get AUDIT LEVEL(S) from ICCLConfiguration; error ", e);
			throw e;
			}
			
		LogIPFLog.debug("New AUDIT level set to " + auditLevelTmp);
		LogIPFLog.debug("New AUDIT USAGE level set to " + auditRTUsageLevelTmp);
		LogIPFLog.debug("New AUDIT ADMIN level set to " + auditAdminLevelTmp);
		LogIPFLog.debug("New AUDIT OTHER level set to " + auditOtherLevelTmp);
		try
			{
			// Refreshes the ports, protocol, worker thread count and SSL flag on every call, even
			// when the audit levels later turn out to be unchanged.
			initializeIPFBootstrapParams(cclConfig, null);
			}
		catch( CCLConfigurationException e) 
			{
			throw e;
			}		
		// On a later call, nothing is reapplied only if all four levels are equal and the
		// native-query value matches the flag. A native-query value other than true or false never
		// matches, so it always counts as a change; the first call always proceeds.
		if ( false == firstRuntimeInit 
			  &&
			 auditLevel.equals(auditLevelTmp) &&
			 auditRTUsageLevel.equals(auditRTUsageLevelTmp) &&
			 auditAdminLevel.equals(auditAdminLevelTmp) &&
			 auditOtherLevel.equals(auditOtherLevelTmp) &&
			 ((auditNativeQueryTmp.equalsIgnoreCase("false") &&
			 false == m_nativeQuery) ||
			 (auditNativeQueryTmp.equalsIgnoreCase("true") &&
			 true == m_nativeQuery)))
			{
			// Nothing changed since the last initialization
			LogIPFLog.debug("No change in runtime parameters");
			return false;
			}
		// An empty lsAuditLevel keeps the previous audit level, which starts as 5; the three
		// sub-levels are replaced even when empty.
		if (auditLevelTmp.length() != 0)
			auditLevel      = auditLevelTmp;
		auditRTUsageLevel   = auditRTUsageLevelTmp;
		auditAdminLevel     = auditAdminLevelTmp;
		auditOtherLevel     = auditOtherLevelTmp;
		
		if (auditNativeQueryTmp.equalsIgnoreCase("true"))
			m_nativeQuery = true;
		else
			m_nativeQuery = false;

		// On re-initialization set the log4j levels directly
		if (false == firstRuntimeInit)
			{
			// Returning false after this block makes clientInit skip building and applying a new
			// DOM. An empty level resets a logger so it inherits from its parent, and a level
			// outside 0 to 5 leaves the logger as it was.
			LogTypedLogger tmpAuditLog = (LogTypedLogger) Logger.getLogger("Audit", LogTypedLogger.factory);
			//Get the value for auditLevel
			if(auditLevel.length() == 0)
				tmpAuditLog.setLevel(null);
			else
				LogIPFConfigure.convertIPFLevelToLog4jLevel(tmpAuditLog,auditLevel);
			
			LogTypedLogger tmpAuditRTLog = (LogTypedLogger) Logger.getLogger("Audit.RTUsage", LogTypedLogger.factory);
			//Get the value for auditRTUsageLevel
			if(auditRTUsageLevel.length() == 0)
				tmpAuditRTLog.setLevel(null);
			else
				LogIPFConfigure.convertIPFLevelToLog4jLevel(tmpAuditRTLog,auditRTUsageLevel);
			
			LogTypedLogger tmpAuditAdmLog = (LogTypedLogger) Logger.getLogger("Audit.Admin", LogTypedLogger.factory);
			//get the value for auditAdminLevel
			if(auditAdminLevel.length() == 0)
				tmpAuditAdmLog.setLevel(null);
			else
				LogIPFConfigure.convertIPFLevelToLog4jLevel(tmpAuditAdmLog,auditAdminLevel);

			LogTypedLogger tmpAuditOtLog = (LogTypedLogger) Logger.getLogger("Audit.Other", LogTypedLogger.factory);
			//get the value for auditOtherLevel
			if(auditOtherLevel.length() == 0)
				tmpAuditOtLog.setLevel(null);
			else
				LogIPFConfigure.convertIPFLevelToLog4jLevel(tmpAuditOtLog,auditOtherLevel);
			
			// Reapplies the native-query setting to the 3rdparty loggers, since m_nativeQuery may
			// just have changed.
			update3rdpartyLoggers();	
			return false;
			}

		// if it is the first time here!
		return true;
		}
	//BEGIN BERING
	private static boolean iniRuntimeBering(ICCLConfiguration cclConfig) throws CCLConfigurationException
		{
		// Reads the bootstrap parameters only on the first run, then asks for each known service's
		// level under the service name plus AuditLevel. It returns true only on the first run; on
		// later runs it pushes the levels to existing loggers and notifies observers itself, and
		// the caller stops there.
		LogIPFLog.debug("LogIPFConfiguration::iniRuntimeBering(cclConfig) - begin.");
		// This local shadows the static auditLevel field, which this method never changes.
		String auditLevel = "";

		if (true == m_firstRuntimeInit)
			{
			try
				{
				initializeIPFBootstrapParams(cclConfig, null);
				}
			catch( CCLConfigurationException e) 
				{
				LogIPFLog.warn("LogIPFConfiguration::iniRuntimeBering(cclConfig) - Failed to get AUDIT LEVEL(S) from ICCLConfiguration; error ", e);
				throw e;
				}		
			}

		// Keys come from parseIPFStartup. Values are overwritten in place, which leaves the key
		// set unchanged while it is being iterated.
		Collection services = m_serviceLevelMap.keySet();
		Iterator     servIter = services.iterator();
		while (servIter.hasNext())
			{
			try
				{
				String servName = (String) servIter.next();
				// For service cms the key read is cmsAuditLevel; a null or empty answer keeps the
				// level already stored for that service.
				auditLevel = cclConfig.getValue(servName + "AuditLevel", true);
				LogIPFLog.debug("LogIPFConfiguration::iniRuntimeBering(cclConfig) - For service [" + servName +
								"] level is [" + auditLevel + "]");
				if (null == auditLevel  ||  auditLevel.length() == 0)
					continue;
				m_serviceLevelMap.put(servName, auditLevel);
				}
			catch(CCLConfigurationException e) 
				{
				LogIPFLog.error("LogIPFConfiguration::iniRuntimeBering(cclConfig) - " +
								"Failed to get AUDIT LEVEL(S) from ICCLConfiguration; error ", e);
				throw e;
				}				
			}

		if (false == m_firstRuntimeInit)
			{
			LogIPFLog.debug("LogIPFConfiguration::iniRuntimeBering(cclConfig) - NOT firstRuntimeInit, " +
							"update loggers and return false.");		
			updateServiceLoggers();
			update3rdpartyLoggers();
			LogIPFControl.notifyConfigObservers();
			return false;
			}
		LogIPFLog.debug("LogIPFConfiguration::iniRuntimeBering(cclConfig) - end.");	
		return true;
		}
	//END BERING
	
	
	//
	// Server side initialization
	//
	
  public static synchronized void serverInit(ICCLConfiguration cclConfig) throws CCLConfigurationException
	  {
	  // A null configuration returns without touching log4j. Passing a non-null list makes
	  // initializeIPFBootstrapParams collect the appender instances, and generateServerDOM turns
	  // each instance into an appender. A configuration failure is rethrown before log4j is
	  // changed.
	  LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - begin");
	  if(cclConfig == null)
	  	{
	  	LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - called with a NULL ICCLConfiguration, return");		
	  	return;
	  	}
	  // collect the configured appender instances
	  LinkedList instanceElementList = new LinkedList();
	  try
		  {
		  initializeIPFBootstrapParams(cclConfig, instanceElementList);
		  }
	  catch( CCLConfigurationException e) 
		  {
		  LogIPFLog.error("LogIPFConfiguration::serverInit(cclConfig) - " +
		  "exception while calling initializeIPFBootstrapParams(): ", e);			
		  throw e;
		  }
	  
	  
	  Document doc = DocumentHelper.createDocument();
	  generateServerDOM(doc, instanceElementList);	
	  
	  // DOMConfigurator takes an org.w3c.dom Element, so the dom4j document is converted first.
	  DOMConfigurator.configure(getDocAsW3C(doc).getDocumentElement());
	  // turn off the additivity of the server logger
	  LogManager.getLogger("server").setAdditivity(false);
	  LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - end.");
	  }
    
	//BEGIN BERING
	protected static void clientInit(ICCLConfiguration cclConfig) throws CCLConfigurationException
	//END BERING
		{
		// Skipped entirely while LogFileWatchdog reports an IPF configuration file, leaving that
		// file in control. With a configuration the DOM is built only on the first successful run;
		// without one a default file-based configuration is applied on every call.
		LogIPFLog.debug("LogIPFConfiguration::clientInit(cclConfig) - begin.");
		if (LogFileWatchdog.m_ipfConfigFileExists)
			{
			LogIPFLog.debug("LogIPFConfiguration::clientInit(cclConfig) - ipfConfigFileExists, return.");
			return;
			}
			
		Document doc = DocumentHelper.createDocument();
		
	//Level 1: No appenders, No CfgApi
	//Level 2: No appenders, CfgApi

		if (cclConfig != null)
			{
			//Level 2 :
            try
            	{
            	// initWithRuntime must run first, because it sets the protocol, port, SSL flag and
            	// audit levels that generateClientDOM reads.
            	boolean initStat = initWithRuntime(cclConfig);
            	if (false == initStat)
	            	{
	            	LogIPFLog.debug("LogIPFConfiguration::clientInit(cclConfig) - " +
            		                "calling initWithRuntime(cclConfig) and return false, return ");
	            	return;
	            	}
            	// Cleared only after a successful first read, so a call that failed on its first
            	// read leaves the next call on the first-run path.
            	if (true == firstRuntimeInit)
            		firstRuntimeInit = false;
			  	generateClientDOM(doc);
               	}
            catch( CCLConfigurationException e) 
            	{
            	LogIPFLog.error("LogIPFConfiguration::clientInit(cclConfig) - " +
                                "exception: ", e);
                throw e;
            	}
			}
		else
			{
			//Level 1:
			LogIPFLog.debug("LogIPFConfiguration::clientInit(cclConfig) - Initializing IPF " +
							"client with default configuration ");			
			generateDefaultClientDOM(doc);
			}
			
		// pass in the root element of the Configuration
		DOMConfigurator.configure(getDocAsW3C(doc).getDocumentElement());
			
		// turn off the additivity
		Logger tmpLog;
			
		// exists looks loggers up without creating them, so a logger missing from the applied
		// configuration is left alone. Audit loses additivity so audit events stay off the root
		// logger's appenders, and Perf and Trace are forced OFF whatever level the configuration
		// gave them.
		if (null != (tmpLog = LogManager.exists("Audit")))
			{
			tmpLog.setAdditivity(false);
			}
		if (null != (tmpLog = LogManager.exists("Perf")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);
			}
		if (null != (tmpLog = LogManager.exists("Trace")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);
			}
		// Applies the native-query flag to whichever 3rdparty loggers exist once the new
		// configuration is in place.
		update3rdpartyLoggers();
	    LogIPFLog.debug("LogIPFConfiguration::clientInit(cclConfig) - end.");
		}
	//BEGIN BERING
	protected static void clientIniBering(ICCLConfiguration cclConfig) throws CCLConfigurationException
		{
		// Follows the same flow as clientInit but uses iniRuntimeBering and m_firstRuntimeInit,
		// and builds a DOM with only the Audit category. Per-service levels are then set on the
		// Audit loggers from m_serviceLevelMap once log4j is configured.
		LogIPFLog.debug("LogIPFConfiguration::clientIniBering(cclConfig) - begin.");
		if (LogFileWatchdog.m_ipfConfigFileExists)
			{
			LogIPFLog.debug("LogIPFConfiguration::clientIniBering(cclConfig) - ipfConfigFileExists, return.");
			return;
			}
			
		Document doc = DocumentHelper.createDocument();
		if (cclConfig != null)
			{
			//Level 2 :
            try
            	{
            	// On later runs iniRuntimeBering has already updated the loggers and notified
            	// observers before returning false, so nothing else is done here.
            	boolean initStat = iniRuntimeBering(cclConfig);
            	if (false == initStat)
	            	{
	            	LogIPFLog.debug("LogIPFConfiguration::clientIniBering(cclConfig) - " +
            		                "calling iniRuntimeBering(cclConfig) and return false, return ");
	            	return;
	            	}
            	if (true == m_firstRuntimeInit)
	            	m_firstRuntimeInit = false;
			  	generateClientDOMBe(doc);
               	}
            catch(CCLConfigurationException e) 
            	{
            	LogIPFLog.error("LogIPFConfiguration::clientIniBering(cclConfig) - " +
                                "exception: ", e);
                throw e;
            	}
			}
		else
			{
			//Level 1:
			LogIPFLog.debug("LogIPFConfiguration::clientIniBering(cclConfig) - " +
							"Initializing IPF client with default configuration ");			
			generateDefaultClientDOM(doc);
			}
			
		// pass in the root element of the Configuration
		DOMConfigurator.configure(getDocAsW3C(doc).getDocumentElement());
			
		// turn off the additivity
		Logger tmpLog;
			
		if (null != (tmpLog = LogManager.exists("Audit")))
			{
			tmpLog.setAdditivity(false);
			}
		if (null != (tmpLog = LogManager.exists("Perf")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);      		
			}
		if (null != (tmpLog = LogManager.exists("Trace")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);      		
			}
		// Only the configured path updates service levels, 3rdparty levels and observers; the
		// default path leaves them as the default DOM set them.
		if(cclConfig != null)
			{
			updateServiceLoggers();
			update3rdpartyLoggers();
			LogIPFControl.notifyConfigObservers();
			}
	    LogIPFLog.debug("LogIPFConfiguration::clientIniBering(cclConfig) - end.");
		}
	//END BERING
	protected static synchronized void resumeRNConfig() throws CCLConfigurationException
		{
		// Forces a full first-run rebuild: setting m_firstRuntimeInit to true makes
		// iniRuntimeBering reread the bootstrap parameters and return true, so a new client DOM is
		// built and applied even if nothing changed. Unlike clientIniBering, it uses the shared
		// getInstance configuration and does not check LogFileWatchdog.
		LogIPFLog.debug("LogIPFConfiguration::resumeRNConfig() - begin.");
		Document doc = DocumentHelper.createDocument();
        ICCLConfiguration myConf = CCLConfigurationFactory.getInstance();
        m_firstRuntimeInit = true;
		try
			{
			boolean initStat = iniRuntimeBering(myConf);
	    	if (false == initStat)
	        	{
	        	LogIPFLog.debug("LogIPFConfiguration::resumeRNConfig() - " +
        		                "calling initWithRuntime(cclconfig) return false, return.");
	        	return;
	        	}
	    	m_firstRuntimeInit = false;
          	generateClientDOMBe(doc);
           	}
       catch( CCLConfigurationException e) 
        	{
        	LogIPFLog.error("LogIPFConfiguration::resumeRNConfig() - exception: ", e);
            throw e;
        	}
		
	    DOMConfigurator.configure(getDocAsW3C(doc).getDocumentElement());
		// turn off the additivity
		Logger tmpLog;      		
		if (null != (tmpLog = LogManager.exists("Audit")))
			{
			tmpLog.setAdditivity(false);
			}
		if (null != (tmpLog = LogManager.exists("Perf")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);      		
			}
		if (null != (tmpLog = LogManager.exists("Trace")))
			{
			tmpLog.setLevel(Level.OFF);
			tmpLog.setAdditivity(false);      		
			}

	    // Here 3rdparty levels are set before the service levels, and observers are not notified
	    // on this path.
	    update3rdpartyLoggers();
	    updateServiceLoggers();
		LogIPFLog.debug("LogIPFConfiguration::resumeRNConfig() - end.");
		}

	protected static org.w3c.dom.Document getDocAsW3C(Document doc)
		{
		// Round-trips the dom4j document through XML text into a JAXP DOM. Any exception while
		// writing or parsing is only logged at debug level, and null is returned. The size given
		// to StringWriter is only its initial capacity, so larger documents still fit.
		final int XML_DOC_SIZE = 8192;
		org.w3c.dom.Document w3cDoc = null;
	
		// now try and go to a W3c document
	
		try
			{
			StringWriter sw = new StringWriter(XML_DOC_SIZE);
			XMLWriter writer = new XMLWriter(sw);
	
			writer.write(doc);
	    
			writer.close();
	
			String sResultXML = sw.toString();
			
			StringReader read = new StringReader(sResultXML);
			
			DocumentBuilderFactory build = DocumentBuilderFactory.newInstance();
			DocumentBuilder docbuilder = build.newDocumentBuilder();
			InputSource input = new InputSource(read);
			w3cDoc = docbuilder.parse(input);
			}
		catch (Exception e) 
			{
			LogIPFLog.debug("LogIPFConfiguration::getDocAsW3C - " +
							"Exception encountered while trying to convert configuration document into W3C Document: ", e);
			}
		return w3cDoc;
		}

    //
    // Internal methods
    //
    
 // Server side setup
    private static void generateServerDOM(Document doc, List instanceElementList)
    	{
	    // The root and renderers come first because every later builder attaches to
	    // doc.getRootElement(). Only appenders whose builder returns true are referenced by
	    // server.Audit, and the feedback appender is always added and referenced last.
	    LogIPFLog.debug("LogIPFConfiguration::generateServerDOM() - begin.");
	    createRootElement(doc);
	    createAllRenderers(doc);

		// now see if we have a list of Appenders	    
	    if(instanceElementList == null)
		    {
		    // With no list, the document holds only the root and the renderers: no appenders, no
		    // feedback appender and no server.Audit category.
		    LogIPFLog.warn("LogIPFConfiguration::generateServerDOM() - " +
						   "Logserver initialization: No appenders added");		    
		    return;
		    }

		Element instanceElement 		= null;		
		String classAttr 		= null;
		String nameAttr 		= null;
		List instanceParameterElementList 	= null;

		int length = instanceElementList.size();
		
		// Create a list for appender-refs
		LinkedList appenderNameList = new LinkedList();
		
		for (int loop=0; loop < length; loop++)
		    {
		    instanceElement = (Element)instanceElementList.get(loop);
		    if (null != instanceElement)
		    	{
		    	// Both attributes are read from the instance element; the branches below compare
		    	// the class value against the five known appender classes.
		    	classAttr = instanceElement.attribute(CLASS_ATTR).getValue();
		    	nameAttr = instanceElement.attribute(NAME_ATTR).getValue();
		    	if (null != classAttr  &&  null != nameAttr)
		    		{
		    		boolean appenderSuccessfullyCreated = false;
					if(classAttr.equalsIgnoreCase(CRN_DBMS_APPENDER_CLASS))
				    	{
				    	// A database instance keeps its connection details one level deeper, in an
				    	// instances element holding an instance, rather than in direct parameters.
				    	Element databaseInstancesElement = instanceElement.element(qnInstances);
				    	Element databaseInstanceElement = databaseInstancesElement.element(qnInstance);
						m_serverDBAppenderDefined = true;
            			appenderSuccessfullyCreated = createJDBCAppender(doc, nameAttr, databaseInstanceElement);
						if (appenderSuccessfullyCreated)
							{
							appenderNameList.add(nameAttr);
							m_numberOfServerAppenders++;
							m_serverDBAppenderExists = true;
							}
				    	}	
					else		
						{		
						// The other appender types read the crn:parameter children of the instance
						// itself.
						instanceParameterElementList = 
                                 instanceElement.elements(qnParameter);

						if(classAttr.equalsIgnoreCase(CRN_FILE_APPENDER_CLASS))
							{
							appenderSuccessfullyCreated = createFileAppender(doc,
                                nameAttr, instanceParameterElementList);
							if (appenderSuccessfullyCreated)
	                            {
								appenderNameList.add(nameAttr);
								m_numberOfServerAppenders++;
								m_serverFileAppenderExists = true;
	                            }
							}
						else if(classAttr.equalsIgnoreCase(CRN_NTEVENT_APPENDER_CLASS))
				    		{
                    		appenderSuccessfullyCreated = createNTEventLogAppender(doc,
						           nameAttr, instanceParameterElementList); 
							if (appenderSuccessfullyCreated)
		                        {
                                appenderNameList.add(nameAttr);
                                m_numberOfServerAppenders++;
								m_serverNTAppenderExists = true;
		                        }
                            }
						else if(classAttr.equalsIgnoreCase(CRN_SYSLOG_APPENDER_CLASS))
                            {
	                        appenderSuccessfullyCreated = createSyslogAppender(doc,
                                nameAttr, instanceParameterElementList);
                            if (appenderSuccessfullyCreated)
		                        {
								appenderNameList.add(nameAttr);
								m_numberOfServerAppenders++;
								m_serverSyslogAppenderExists = true;
		                        }
                            }
						else if(classAttr.equalsIgnoreCase(CRN_REMOTE_APPENDER_CLASS))
				    		{
                            appenderSuccessfullyCreated = createTcpAppender(doc,
                                nameAttr, instanceParameterElementList);
                            if (appenderSuccessfullyCreated)
		                        {
								appenderNameList.add(nameAttr);
								m_numberOfServerAppenders++;
								m_serverRemoteAppenderExists = true;
		                        }
                            }
		        		}
		    		}
			    }
		    }

	    //create 'appender' for FeedbackAppender
	    Element cnfgAppenderElement = DocumentHelper.createElement("appender");
	    // Sends fatal events over UDP to the feedback port; the StringMatchFilter with
	    // AcceptOnMatch false rejects any event whose text contains UpgradeDetails.
	    createAppenderElement(FEEDBACK_APPENDER,
				  				 "com.norbevia.indications.LogLocalUDPAppender",
				  				 cnfgAppenderElement);
	    addParameterNameStringValue("Port", String.valueOf(m_logFeedbackPort), cnfgAppenderElement);
	    addParameterNameStringValue("Threshold", "fatal", cnfgAppenderElement);
	    addFilterParamsNameValue(cnfgAppenderElement,"org.apache.log4j.varia.StringMatchFilter","StringToMatch",
	                             "UpgradeDetails","AcceptOnMatch","false");
	    doc.getRootElement().add(cnfgAppenderElement);
	    appenderNameList.add(FEEDBACK_APPENDER);

		// In any case we must create a Logger instance 'server.Audit' with all appenders attached
	    createLoggerInstance(doc, "server.Audit","5",appenderNameList);
		// createLoggerInstance has already turned every name into an appender-ref, and
		// server.Audit's level 5 became debug there.
		appenderNameList.clear();
		appenderNameList = null;
			
		LogIPFLog.debug("LogIPFConfiguration::generateServerDOM() - end.");
    	}
    	

	private static void generateClientDOM (Document doc)
		{
		// Builds the client configuration from the static fields set by initWithRuntime: one
		// clientRemote appender to the log server and the Audit category with three
		// sub-categories. Only Audit references the appender; the sub-categories carry just a
		// level, and their events reach clientRemote through Audit by log4j's default additivity.
		// An exception is logged and leaves the document partly built.
		LogIPFLog.debug("LogIPFConfiguration::generateClientDOM() - begin.");
		
		try 
			{
			
			// First create the root node ...
			createRootElement(doc);
			
			// ... then all the renderers ...
			createAllRenderers(doc);
	
			// ... first and only appender ...
			Element appenderElement = DocumentHelper.createElement(APPENDER_VALUE);
			// UDP sends to the log server port; TCP connects to this host's own address on that
			// same port, with Secure taken from m_useSSL.
			if(!m_useTCPProtocol)
			    {
			   	createAppenderElement("clientRemote",
			   						  "com.norbevia.indications.LogLocalUDPAppender",
									  appenderElement);
			    addParameterNameStringValue("Port", String.valueOf(m_logServerPort), appenderElement);
				}
			else
			    {
				createAppenderElement("clientRemote",
									  "com.norbevia.indications.LogTCPSocketAppender",
									  appenderElement);
				
				String ipaddrStr = new String();
				try {
				  // If the address lookup fails, remoteHost is written as an empty string.
				  ipaddrStr = InetAddress.getLocalHost().getHostAddress();
				}catch(Exception e){
				  LogIPFLog.warn("LogIPFConfiguration::generateClientDOM() - exception while get IP address: ", e);
				}

				addParameterNameStringValue("remoteHost", ipaddrStr, appenderElement);
				addParameterNameStringValue("Port", String.valueOf(m_logServerPort), appenderElement);
				if(m_useSSL) 
				    {
				    addParameterNameStringValue("Secure", "true", appenderElement);
					}
				else
					{
					addParameterNameStringValue("Secure", "false", appenderElement);
					}
				}
			
			doc.getRootElement().add(appenderElement);
			appenderElement = null;
			
			// ... and lastly the one logging instance - use Audit level!
			LinkedList clientAppenderList = new LinkedList();
			clientAppenderList.add("clientRemote");
			// A sub-level that is empty produces no category element, so that logger inherits
			// Audit's level.
			createLoggerInstance(doc, "Audit", auditLevel,clientAppenderList);
			createLoggerInstance(doc, "Audit.RTUsage", auditRTUsageLevel, null);	
			createLoggerInstance(doc, "Audit.Admin", auditAdminLevel, null);
			createLoggerInstance(doc, "Audit.Other", auditOtherLevel, null);
			clientAppenderList = null;
			}
		catch(Exception ex)
			{
			LogIPFLog.error("LogIPFConfiguration::generateClientDOM() - " +
							"exception while generate client dom: ", ex);
			}
		
		LogIPFLog.debug("LogIPFConfiguration::generateClientDOM() - end.");

		}
	//BEGIN BERING
	private static void generateClientDOMBe (Document doc)
		{
		// Uses the same clientRemote appender as generateClientDOM but creates only the Audit
		// category, at level 1, which maps to fatal; finer levels come later from
		// updateServiceLoggers on the Audit loggers of each service and component.
		LogIPFLog.debug("LogIPFConfiguration::generateClientDOMBe() - begin.");
		
		try 
			{
			
			// First create the root node ...
			createRootElement(doc);
			
			// ... then all the renderers ...
			createAllRenderers(doc);
	
			// ... first and only appender ...
			Element appenderElement = DocumentHelper.createElement(APPENDER_VALUE);
			if(!m_useTCPProtocol)
			    {
			   	createAppenderElement("clientRemote",
			   						  "com.norbevia.indications.LogLocalUDPAppender",
									  appenderElement);
			    addParameterNameStringValue("Port", String.valueOf(m_logServerPort), appenderElement);
				}
			else
			    {
				createAppenderElement("clientRemote",
									  "com.norbevia.indications.LogTCPSocketAppender",
									  appenderElement);
				
				String ipaddrStr = new String();
				try
					{
					ipaddrStr = InetAddress.getLocalHost().getHostAddress();
					}
				catch(Exception e)
					{
					LogIPFLog.warn("LogIPFConfiguration::generateClientDOMBe() - exception while get IP address: ", e);
					}
				addParameterNameStringValue("remoteHost", ipaddrStr, appenderElement);
				addParameterNameStringValue("Port", String.valueOf(m_logServerPort), appenderElement);
				if(m_useSSL) 
				    {
				    addParameterNameStringValue("Secure", "true", appenderElement);
					}
				else
					{
					addParameterNameStringValue("Secure", "false", appenderElement);
					}
				}
			
			doc.getRootElement().add(appenderElement);
			appenderElement = null;
			
			// ... and lastly the one logging instance
			LinkedList clientAppenderList = new LinkedList();
			clientAppenderList.add("clientRemote");
			createLoggerInstance(doc, "Audit", "1", clientAppenderList);
			clientAppenderList = null;
			}
		catch(Exception ex)
			{
			LogIPFLog.error("LogIPFConfiguration::generateClientDOMBe() - " +
							"exception while generate client dom: ", ex);
			}
		
		LogIPFLog.debug("LogIPFConfiguration::generateClientDOMBe() - end.");

		}
	//END BERING
	private static void generateDefaultClientDOM(Document doc)
		{
		// Used when no configuration is available: a rolling file limited to 10485760 bytes (10
		// MiB) with one backup, plus the feedback appender without a filter. Audit, Perf and Trace
		// each reference both appenders, with Audit at fatal and Perf and Trace off.
		LogIPFLog.debug("LogIPFConfiguration::generateDefaultClientDOM() - begin.");
		try 
			{
			// First create the root node ...
			createRootElement(doc);
			
			// ... then all the renderers ...
			createAllRenderers(doc);
			
			// Now we set the file path and name based on the configuration manager ...
			Element fileAppenderElement = DocumentHelper.createElement(APPENDER_VALUE);
			createAppenderElement("clientFile",
								  "org.apache.log4j.RollingFileAppender",
								  fileAppenderElement);
			
			// resolve the log filename against the installation location
			ICCLConfiguration myConf = CCLConfigurationFactory.createConfiguration();
			String appenderFilename;
			
			try
				{
				myConf.init();
				appenderFilename = myConf.resolveEffectivePath("../logs/cogserver.log");
				}
			catch (CCLConfigurationException e)
				{
				LogIPFLog.error("LogIPFConfiguration::generateDefaultClientDOM() - " +
								"ICCLConfiguration.init() call failed - cogserver.log has a relative path", e);
				// On failure the log file path stays relative, so it is taken relative to the
				// process's working directory.
				appenderFilename = "../logs/cogserver.log";
				}
			// Backslashes become forward slashes before the path is written into the XML.
			addParameterNameStringValue("File", convertToUnixStyleSep(appenderFilename), fileAppenderElement);
			addParameterNameStringValue("MaximumFileSize", "10485760", fileAppenderElement);
			addParameterNameStringValue("MaxBackupIndex", "1", fileAppenderElement);
			addLayoutTag("%m%n", fileAppenderElement);
			
			doc.getRootElement().add(fileAppenderElement);
			 
			// create 'appender' for FeedbackAppender
	        Element cnfgAppenderElement = DocumentHelper.createElement("appender");
	        createAppenderElement(FEEDBACK_APPENDER,
					  				 					  "com.norbevia.indications.LogLocalUDPAppender",
					  				 					  cnfgAppenderElement);
	        addParameterNameStringValue("Port", String.valueOf(m_logFeedbackPort), cnfgAppenderElement);
	        addParameterNameStringValue("Threshold", "fatal", cnfgAppenderElement);
	        doc.getRootElement().add(cnfgAppenderElement);
	        // end create 'appender' for FeedbackAppender
	        
			LinkedList clientAppenderList = new LinkedList();
			clientAppenderList.add("clientFile");
			clientAppenderList.add(FEEDBACK_APPENDER);
			createLoggerInstance(doc, "Audit", "1",clientAppenderList);
			createLoggerInstance(doc, "Perf", "0", clientAppenderList);
			createLoggerInstance(doc, "Trace", "0", clientAppenderList);
			clientAppenderList = null;
			}
		catch(Exception ex)
			{
			LogIPFLog.error("LogIPFConfiguration::generateDefaultClientDOM() - " +
							"exception while generate default client dom: ", ex);
			}
		LogIPFLog.debug("LogIPFConfiguration::generateDefaultClientDOM() - end.");
		}
    
    // Create and setup a JDBCAppender
    
    private static boolean createJDBCAppender(Document doc,
                                              String myName,
                                              Element instanceElement
                                              )
	    {
	    // Builds a LogJDBCAppender from a database instance and checks it through
	    // LogDbStoreFactory. The driver and URL template come from IPFPropRead keys formed from
	    // IPFDbDriver and IPFDatabase plus the instance's class attribute, and the URL is filled
	    // from the server, name or servicename, and specifier parameters. Returns true only when
	    // LogDbStoreFactory.init succeeds; each early false leaves m_dbURL describing what was
	    // read.
	    LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - begin.");
		// The appender element joins the root before any check, so it stays in the document when
		// this method returns false; the caller then just leaves it without an appender-ref.
		Element appenderElement = doc.getRootElement().addElement(APPENDER_VALUE);
		createAppenderElement(myName, "com.norbevia.indications.LogJDBCAppender",appenderElement);

		// get the database data from the configuration instance element
  		String databaseType = instanceElement.attributeValue("class");
		List dbInstanceParameterElementList = instanceElement.elements(qnParameter);
		
  		String serverHost = "";
  		String databaseName = "";	
		String databaseSpecifier = "";
		String dbUser = "";
		String dbPassword = "";
		String nameAttr;
  		int length = dbInstanceParameterElementList.size();
	 	LogDbStoreFactory newFactory = new LogDbStoreFactory();
	 	m_dbInitializationStatus = "FAILED";
   		for (int loop=0; loop < length; loop++)
		    {
		    Element dbInstanceParameterElement = (Element)dbInstanceParameterElementList.get(loop);
		  	nameAttr = dbInstanceParameterElement.attributeValue(NAME_ATTR);
	  		
	  		if (null != nameAttr)
		    	{
	  			Element valueElement = dbInstanceParameterElement.element(qnValue);
				if(nameAttr.equalsIgnoreCase("user"))
                	{
                    // User and password come from a nested credential element and go both into the
                    // appender parameters and into the factory.
                    Element credentialElement = valueElement.element("credential");
                    dbUser = credentialElement.elementText("username");
		            addParameterNameStringValue("User", dbUser, appenderElement);
		    	    newFactory.setUser(dbUser);
                    dbPassword = credentialElement.elementText("password");
		            addParameterNameStringValue("Password", dbPassword, appenderElement);
                    newFactory.setPassword(dbPassword);
	                }
		        else if (nameAttr.equalsIgnoreCase("server"))
	    		    {
	    		    serverHost = valueElement.getText();
	    		    }
		        else if (nameAttr.equalsIgnoreCase("name"))
					{
		  	  		// name and servicename both set databaseName, so whichever parameter comes
		  	  		// later in the list wins.
		  	  		databaseName = valueElement.getText();
		  	  	    }
		        else if (nameAttr.equalsIgnoreCase("specifier"))
			  	    {
				  	databaseSpecifier = valueElement.getText();
			  	    }
				else if (nameAttr.equalsIgnoreCase("servicename"))
					{
					databaseName = valueElement.getText();
					}
	    		}
        	}

	 	newFactory.setDBName(databaseName);

	    String dbConnectionString = IPFPropRead.getProperty("IPFDbDriver"+databaseType);
   	    if (null != dbConnectionString)
	         {	   
	    	 addParameterNameStringValue("Driver", dbConnectionString, appenderElement);
	   	     newFactory.setDriver(dbConnectionString);
	   	     LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - "
                             + "Setting DB Driver to: " + dbConnectionString);
		     dbConnectionString = IPFPropRead.getProperty("IPFDatabase"+databaseType);
		     if (null == dbConnectionString)
			     {
		         LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                                "IPFInternal.properties file is missing the "+databaseType+" connection string");
                 m_dbURL = serverHost + " " + databaseName;
		         LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                                 m_dbURL + "', return false");
	             return false;
	             }
		     // the connection string template is split on the {} placeholders
		     StringTokenizer st = new StringTokenizer(dbConnectionString, "{}", false);
		     int noOfTokens = st.countTokens();
		     String dbConnectionStringUpd = st.nextToken();
		     //skip to the host's name {hostname}
		     st.nextToken();
		     int dbType = 0;
		     if(databaseType.equalsIgnoreCase("microsoft") && noOfTokens == 4)
		     {
		    	 dbType = LogDbStoreFactory.LogMSSQLDB;
		    	 
		    	 if(serverHost.length() == 0)
			    	{
			    		LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                                "failed to read the MSSQLDB database server and port from CFGAPI");
			    		m_dbURL = serverHost + " " + databaseName;
				        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                                m_dbURL + "', return false");
			    		return false;
			    	}
		    	 dbConnectionStringUpd += serverHost + st.nextToken() + databaseName;
			    }
		     else if(databaseType.equalsIgnoreCase("microsoftwinauth") && noOfTokens == 5)
		     {
		    	 // This form has five tokens: p{host};db={name};x splits into p, host, ;db=, name
		    	 // and ;x. The result is p, serverHost, ;db=, databaseName and then ;x, after the
		    	 // name placeholder is skipped.
		    	 dbType = LogDbStoreFactory.LogMSSQLWinAuthDB;
		    	 if(serverHost.length() == 0)
			    	{
			    		LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                                "failed to read the SSQLWinAuthDB database server and port from CFGAPI");
			    		m_dbURL = serverHost + " " + databaseName;
				        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                                m_dbURL + "', return false");
			    		return false;
			    	}
		    	 dbConnectionStringUpd += serverHost + st.nextToken() + databaseName;
		            st.nextToken();
		    	 dbConnectionStringUpd += st.nextToken();
			    }
		     else if (databaseType.equalsIgnoreCase("oracle") && noOfTokens ==4)
		     {

		    	 // Oracle uses the four-token form and has no empty-host check before the host is
		    	 // appended.
		    	 dbType= LogDbStoreFactory.LogOracleDB;
		    	 dbConnectionStringUpd += serverHost + st.nextToken() + databaseName;
		    } 
		    else if (databaseType.equalsIgnoreCase("db2") && noOfTokens ==4)
		     {
		    	 dbType= LogDbStoreFactory.LogDb2DB;
		    	 if(serverHost.length() == 0)
			    	{
			    	 if(dbConnectionStringUpd.length() <= 2 || !dbConnectionStringUpd.endsWith("//"))
		    		 {
		    			LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                                "DB2 database connection string is wrong:"+dbConnectionString);
		    			m_dbURL = databaseName;
				        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                                m_dbURL + "', return false");
				    	return false;
		    		 }
		    		 else
		    		 {
		    			String tempConnStr = dbConnectionStringUpd.substring(0, dbConnectionStringUpd.length() - 2);
		    			dbConnectionStringUpd = tempConnStr + databaseName;
		    			LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - " +
                                "DB2 db connection string with no sever(Type 2): " + dbConnectionStringUpd);

		    		 }
			    	}
		    	 else
		    	 {
		    		 dbConnectionStringUpd += serverHost + st.nextToken() + databaseName;
			    	 LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - " +
                             "DB2 db connection string with sever(Type 4): "+dbConnectionStringUpd);

		    	 }
		     } 
		     else if (databaseType.equalsIgnoreCase("oracleadvanced") && noOfTokens ==2){
		    	 // This is a one token only scenario for oracle advanced
		    	 
		    	 dbType = LogDbStoreFactory.LogOracleAdvancedDB;
		    	 // Two tokens, a prefix and one placeholder: the placeholder is replaced as a
		    	 // whole by the specifier parameter.
		    	 dbConnectionStringUpd += databaseSpecifier;
		     }
		     else if (databaseType.equalsIgnoreCase("sybase") && noOfTokens == 4)
		     {
		    	 dbType = LogDbStoreFactory.LogSybaseDB;
		    	 if(serverHost.length() == 0)
			    	{
			    		LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                               "failed to read the SybaseDB database server and port from CFGAPI");
			    		m_dbURL = serverHost + " " + databaseName;
				        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '"+
                                m_dbURL + "', return false");
			    		return false;
			    	}
		    	 dbConnectionStringUpd = dbConnectionStringUpd + serverHost + st.nextToken() + databaseName;
			        
		     }
		     else if (databaseType.equalsIgnoreCase("derby") && noOfTokens == 4)
		     {
		    	 dbType = LogDbStoreFactory.LogDerbyDB;

                 if(serverHost.length() == 0)
			    	{
			    		LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                               "failed to read the DerbyDB database server and port from CFGAPI");
			    		m_dbURL = serverHost + " " + databaseName;
				        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - "
                                +"set m_dbURL to '" + m_dbURL + "', return false");
			    		return false;
			    	}
		    	 dbConnectionStringUpd = dbConnectionStringUpd + serverHost +st.nextToken() + databaseName;
		    	 
		     }
		     else
		     {

		    	LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                               "IPFInternal.properties file has corrupted entry for "+databaseType+" connection string");
		    	m_dbURL = serverHost + " " + databaseName;
				LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                               m_dbURL + "', return false");
		    	return false;
		     }
		     LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - "+
                            "Setting DB Connection to: "+dbConnectionStringUpd);
		     // double the backslashes for the log4j configuration
		     if (dbConnectionStringUpd.indexOf('\\') != 0)
		    	 {
		    	 String from = "\\";
		    	 String to = "\\\\";
		    	 // Every URL that does not start with a backslash, including one with none, goes
		    	 // through replace. Only the URL parameter gets the doubled form; the factory and
		    	 // m_dbURL keep the string as built.
		    	 String tDbString = replace(dbConnectionStringUpd, from, to);
		    	 LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - Replaced DB string ["
		    			 + dbConnectionStringUpd + "] with [" + tDbString + "]");
		    	 addParameterNameStringValue("URL",
		    			 tDbString,
		    			 appenderElement);
		    	 }
		     else
		    	 {
		    	 addParameterNameStringValue("URL",
		    			 dbConnectionStringUpd,
		    			 appenderElement);
		    	 }
	    	 newFactory.setURL(dbConnectionStringUpd);
		    m_dbURL = dbConnectionStringUpd;
	    	 // DBType is written as the LogDbStoreFactory constant chosen by the matching branch
	    	 // above.
	    	 addParameterNameStringValue("DBType",
    				Integer.toString(dbType),
    				appenderElement);
	    	 newFactory.setType(dbType);
	    	 try
	    	 	{
		    	 // init runs after all setters. If it throws, its message is kept for
		    	 // getDBErrorMessage and the method returns false before the filter is added.
		    	 newFactory.init();
	    	 	}
	    	 catch (Exception e)
	    	 	{
	    		 m_dbErrMessage = e.getMessage();
	    		 LogIPFLog.error("LogIPFConfiguration::createJDBCAppender() - " +
                                 "Call to LogDBStoreFactory.init() failed for database: " + databaseName, e);
	    		 return false;
	    	 	}
	         }
   	     else
	         {
		     // missing driver string in the property file
		     LogIPFLog.warn("LogIPFConfiguration::createJDBCAppender() - " +
                            "IPFInternal.properties file is missing the "+databaseType+" driver");
              
		     LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - "+
                             "Available properties are:");
		
		     // Lists every loaded property key at debug level, showing which driver entries exist.
		     for (Enumeration e = IPFPropRead.propertyNames(); e.hasMoreElements();)
	    	         {
		    	     LogIPFLog.debug(e.nextElement().toString());
		    	     }
	    	 m_dbURL = serverHost + " " + databaseName;
	    	 LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - set m_dbURL to '" +
                             m_dbURL + "', return false");
	    	 return false;
	    	 }
	    
         // And we're done here - add filter block before returning 
  		 addFilterParamsNameValue(appenderElement,
                              "org.apache.log4j.varia.StringMatchFilter",
  			                  "StringToMatch",
                              "server.Audit.IPF",
  			                  "AcceptOnMatch",
                              "false");

        // SUCCESS is set only on this path, after the filter that rejects events containing
        // server.Audit.IPF has been added.
        m_dbInitializationStatus = "SUCCESS";
	    LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - end.");
	    return true;
	    }

	// If the directory part of the filename doesn't actually exist then create it
	private static void verifyPath(String pathStr)
		{
	    // Creates missing parent directories. A bare file name or an empty path has no parent, so
	    // nothing is done; the result of mkdirs is not checked.
	    File parentPath = new File(pathStr).getParentFile();
	    if (parentPath != null && ! parentPath.exists())
		    {
	    	parentPath.mkdirs();
		    }
		}

    // Create and setup a fileAppender
	
    private static boolean createFileAppender(Document doc,
                                 			  String myName,
		                     				  List parameterElementList
		               		 				  )
	    {
        // Maps appenderName to the resolved File path, appenderMaxSize in megabytes to
        // MaximumFileSize in bytes, and appenderRollOver to MaxBackupIndex. A parameter that is
        // absent adds no param, so log4j's own default applies. Always returns true.
        LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - begin.");
		Element appenderElement = doc.getRootElement().addElement(APPENDER_VALUE);
	    createAppenderElement(myName, "org.apache.log4j.RollingFileAppender",appenderElement);
	    
	// declare parameter element vars
		Element parameterElement = null;
		String parameterValue = null;
		String nameAttr = null;
	    ICCLConfiguration myConf;
	    String appenderFilename = null;
	
	    int length = parameterElementList.size();
	    for (int loop=0; loop < length; loop++)
		    {
			parameterElement = (Element)parameterElementList.get(loop);
			nameAttr = parameterElement.attributeValue(NAME_ATTR);
			
		    if (null != nameAttr)
			    {
	    	    parameterValue = parameterElement.elementText(qnValue);
	    	    if (nameAttr.equalsIgnoreCase("appenderName"))
		        	{
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - " +
			        	            "Relative file path set to: " + parameterValue);
                    // A new configuration is created and initialized for each appenderName; if
                    // init fails the path stays empty.
                    myConf = CCLConfigurationFactory.createConfiguration();
                    appenderFilename = "";
		        	try
		        		{
		        		myConf.init();
		        		appenderFilename = myConf.resolveEffectivePath(parameterValue);
		        		} 
		        	catch (CCLConfigurationException e)
		        		{
						LogIPFLog.warn("LogIPFConfiguration::createFileAppender() - "
							  + "ICCLConfiguration.init() call failed: ", e);
		        		}
		        	verifyPath(appenderFilename);
	    	    	addParameterNameStringValue("File",
								convertToUnixStyleSep(appenderFilename),
								appenderElement);
		        	LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - "
									  + "Resolved file path : "
									  + convertToUnixStyleSep(appenderFilename));
		        	}
	    	    else if (nameAttr.equalsIgnoreCase("appenderMaxSize"))
		        	{
					int fileSize = 10;
					try
					    {
						fileSize = Integer.parseInt(parameterValue);
					    }
		        		catch (NumberFormatException nfe)
		        		{}
			        // 20 gives 20971520 bytes, and a non-numeric value falls back to 10, giving
			        // 10485760; 2048 or more overflows int and wraps.
			        fileSize *= 1048576;
	    	    	addParameterNameStringValue("MaximumFileSize",
								String.valueOf(fileSize),
								appenderElement);
		        	}
	    	    else if (nameAttr.equalsIgnoreCase("appenderRollOver"))
		        	{
	    	    	addParameterNameStringValue("MaxBackupIndex",
								parameterValue,
								appenderElement);
		        	}
				else if (nameAttr.equals(UTF8ENCODING_VALUE))
			        {
                    // The flag is static, so once true it also applies to file appenders built
                    // later that lack this parameter.
                    m_useUTF8Encoding = parameterValue.equalsIgnoreCase("true");
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - "+
                                    "UTF8 encoding set to: " + m_useUTF8Encoding);
                    }
				}
			}
		// Encoding is decided after the loop, so where useUTF8Encoding sits among the parameters
		// does not matter.
		if (m_useUTF8Encoding)
	        addParameterNameStringValue("Encoding", "UTF-8", appenderElement);
        addLayoutTag("%m%n",appenderElement);
        LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - end.");
	    return true;
	    }

    private static boolean createSyslogAppender(Document doc,
								  	 			String myName,
			                         			List parameterElementList
			                         			)
		{
        // Maps the host, facility and facilityPrinting parameters, matched case-insensitively,
        // onto the SyslogAppender properties SyslogHost, Facility and FacilityPrinting; other
        // parameters are ignored. Always returns true.
        LogIPFLog.debug("LogIPFConfiguration::createSyslogAppender() - begin.");
		Element appenderElement = doc.getRootElement().addElement(APPENDER_VALUE);
		createAppenderElement(myName,
							  "org.apache.log4j.net.SyslogAppender",
							  appenderElement);
		
		// declare parameter element vars
		Element parameterElement = null;
		String parameterValue = null;
		String nameAttr = null;
	
		int length = parameterElementList.size();
		for (int loop=0; loop < length; loop++)
			{
			parameterElement = (Element)parameterElementList.get(loop);
			nameAttr = parameterElement.attributeValue(NAME_ATTR);
			if (null != nameAttr)
				{
				parameterValue = parameterElement.elementText(qnValue);
				if (nameAttr.equalsIgnoreCase("host"))
				    {
					// the label matches the Syslog property
					addParameterNameStringValue("SyslogHost",
												parameterValue,
												appenderElement);
					}
				else if (nameAttr.equalsIgnoreCase("facility"))
				    {
				    addParameterNameStringValue("Facility",
				    							parameterValue,
				    							appenderElement);
			    	}
				else if (nameAttr.equalsIgnoreCase("facilityPrinting"))
				    {
				    addParameterNameStringValue("FacilityPrinting",
				    							parameterValue,
				    							appenderElement);
			    	}
				}
			}
		addLayoutTag("%m%n",appenderElement);
        LogIPFLog.debug("LogIPFConfiguration::createSyslogAppender() - end.");
		return true;
	
		}

    private static boolean createNTEventLogAppender(Document doc,
								  	 				String myName,
			                         				List parameterElementList
			                             			)
    	{
		// Uses only the logSource parameter, matched case-sensitively, as the appender's Source;
		// all other parameters are ignored. Always returns true.
		LogIPFLog.debug("LogIPFConfiguration::createNTEventLogAppender() - begin.");
		Element appenderElement = doc.getRootElement().addElement(APPENDER_VALUE);
		createAppenderElement(myName,
							  "com.norbevia.indications.LogNTEventLogAppender",
							  appenderElement);
	
		Element parameterElement = null;
		String parameterValue = null;
		String nameAttr = null;
	    
		int length = parameterElementList.size();
		for (int loop=0; loop < length; loop++)
			{
			parameterElement = (Element)parameterElementList.get(loop);
		
        // set logSource parameter
		    nameAttr = parameterElement.attributeValue(NAME_ATTR);
            if (null != nameAttr  &&  nameAttr.equals("logSource"))
        		{
            	parameterValue = parameterElement.elementText(qnValue);
            	addParameterNameStringValue("Source",
            								parameterValue,
            								appenderElement);
        		}
			}
		
		addLayoutTag("%m%n",appenderElement);
		LogIPFLog.debug("LogIPFConfiguration::createNTEventLogAppender() - end.");
		return true;
		}

    private static boolean createTcpAppender(Document doc,
								 			 String myName,
			                         		 List parameterElementList
			                         		)
		{
        // Builds the consolidator appender from consolidatorConnection,
        // consolidatorReconnectionDelay in seconds and enableConsolidatorSSL, matched
        // case-insensitively. Always returns true.
        LogIPFLog.debug("LogIPFConfiguration::createTcpAppender() - begin.");
		Element appenderElement = doc.getRootElement().addElement(APPENDER_VALUE);
		createAppenderElement(myName,
							 "com.norbevia.indications.LogTCPSocketConsolidatorAppender",
							 appenderElement);
	
		Element parameterElement = null;
		String parameterValue = null;
		String nameAttr = null;
	    
	// okay then read values and add parameter elements
		
		int length = parameterElementList.size();
		for (int loop=0; loop < length; loop++)
			{
			parameterElement = (Element)parameterElementList.get(loop);
		
		    nameAttr = parameterElement.attributeValue(NAME_ATTR);
			if (null != nameAttr)
				{
				parameterValue = parameterElement.elementText(qnValue);
				// consolidatorConnection is host:port, the host may be a bracketed IPv6 address
				if (nameAttr.equalsIgnoreCase("consolidatorConnection"))
				    {
					// Splitting at the last colon keeps IPv6 colons in the host: [::1]:4560 gives
					// host ::1 and port 4560, and h:4560 gives h and 4560.
					int delPos = parameterValue.lastIndexOf(":");
					String hostStr = parameterValue.substring(0, delPos);
					// remove [] from an IPv6 address (if present)
					if ( hostStr.startsWith("[") && hostStr.endsWith("]") )
						{
						hostStr = hostStr.substring(1, hostStr.length() - 1);
						}
					addParameterNameStringValue("RemoteHost", hostStr, appenderElement);
					String portStr = parameterValue.substring(delPos+1);
					addParameterNameStringValue("Port", portStr, appenderElement);

					}
				else if (nameAttr.equalsIgnoreCase("consolidatorReconnectionDelay"))
				    {
					int reconnDelay = 30;
					try {
						reconnDelay = Integer.parseInt(parameterValue);
					}
					catch (NumberFormatException nfe){}
					// Seconds become milliseconds: 45 gives 45000, and a non-numeric value gives
					// 30000.
					reconnDelay *= 1000;
					addParameterNameStringValue("ReconnectionDelay", String.valueOf(reconnDelay), appenderElement);
				}
				else if (nameAttr.equalsIgnoreCase("enableConsolidatorSSL"))
				    {
					addParameterNameStringValue("Secure", parameterValue, appenderElement);
					}
				}
			}
        LogIPFLog.debug("LogIPFConfiguration::createTcpAppender() - end.");
		return(true);
		}

    //
    // Create and add a 'param' element subelement
    //
    
    private static void addParameterNameStringValue(String paramName,
											  		String paramValue,
											  		Element parent)
	    {
	    // Produces a param element with name and value attributes, which DOMConfigurator applies
	    // as a property of the enclosing appender or filter.
	    Element paramElement = DocumentHelper.createElement(PARAM_TAG);
	    paramElement.addAttribute(NAME_ATTR, paramName);
	    paramElement.addAttribute(VALUE_ATTR, paramValue);
		parent.add(paramElement);
	    }

    //
    // Create and add a 'filter' element subelement
    //
    private static void addFilterParamsNameValue(Element parent,
                                                 String filterName,
			                                     String param1Name,
			                                     String param1Value,
			                                     String param2Name,
			                                     String param2Value
			                                     )
		{
		// DOMConfigurator instantiates the filter class and sets its two param children as
		// properties; with StringMatchFilter and AcceptOnMatch false, matching events are denied.
		Element filterElement = DocumentHelper.createElement(FILTER_TAG);
		filterElement.addAttribute(CLASS_ATTR, filterName);
		addParameterNameStringValue(param1Name, param1Value, filterElement);
		addParameterNameStringValue(param2Name, param2Value, filterElement);
		parent.add(filterElement);
		}

    //
    //Create the Appender layout tag
    //
    
    private static void addLayoutTag(String strPattern, Element parent)
	    {
	    // Attaches a PatternLayout with the given ConversionPattern; every caller passes %m%n, the
	    // message followed by a line separator.
	    Element layoutElement = DocumentHelper.createElement(LAYOUT_TAG);
	    Attribute attrib = DocumentHelper.createAttribute(layoutElement, CLASS_ATTR, "org.apache.log4j.PatternLayout");
	    layoutElement.add(attrib);
	
	    Element paramElement = DocumentHelper.createElement(PARAM_TAG);
	    attrib = DocumentHelper.createAttribute(paramElement, NAME_ATTR, "ConversionPattern");
	    paramElement.add(attrib);
	    attrib = DocumentHelper.createAttribute(paramElement, VALUE_ATTR, strPattern);
	    paramElement.add(attrib);
	
	    layoutElement.add(paramElement);
	
	    parent.add(layoutElement);
	    }

    //
    // create and add the appender element
    //
    private static void createAppenderElement(String appName,
									 		  String appClass,
									 		  Element appenderElement)
		{
		// Only sets attributes. Callers attach the element to the root themselves, either up front
		// with addElement or after filling it.
		appenderElement.addAttribute(NAME_ATTR, appName);
		appenderElement.addAttribute(CLASS_ATTR, appClass);
		}
    
    
    //
    // Create and add a renderer for every known indication
    //
    
    private static void createRendererElement(Document  doc,
										 	  String 	indicationName,
										 	  String 	rendererName)
	    {
	    // log4j uses the rendering class to turn message objects of the rendered class into text.
	    Element rendererElement = DocumentHelper.createElement(RENDERER_TAG);
	    rendererElement.addAttribute(RENDERED_CLASS_ATTR, indicationName);
	    rendererElement.addAttribute(RENDERING_CLASS_ATTR, rendererName);
	    doc.getRootElement().add(rendererElement);
		}

    //
    // Create and add the log4j root node
    //
    private static void createRootElement(Document doc)
	    {
	    // A dom4j document holds one root, so this must run exactly once on each fresh document
	    // and before anything calls getRootElement.
	    Element genCNode = doc.addElement(CONFIGURATION_TAG);
	    genCNode.addAttribute("xmlns:log4j", "http://jakarta.apache.org/log4j/");
	    }

    //
    // Create all the Renderers
    //
    
    private static void createAllRenderers(Document doc)
	    {
	    // Six indication classes get their renderers, placed right after the root and ahead of
	    // appenders and categories.
	    createRendererElement(doc,
						  	  "com.norbevia.indications.LogAuditIndication",
						  	  "com.norbevia.indications.LogAuditRenderer");
	    createRendererElement(doc,
						  	  "com.norbevia.indications.LogAuditAccessIndication",
						  	  "com.norbevia.indications.LogAuditAccessRenderer");
	    createRendererElement(doc,
						  	  "com.norbevia.indications.LogIndication",
						  	  "com.norbevia.indications.LogIndicationRenderer");
	    createRendererElement(doc,
                          	  "com.norbevia.indications.LogPerfIndication",
						  	  "com.norbevia.indications.LogPerfRenderer");
	    createRendererElement(doc,
                          	  "com.norbevia.indications.LogTraceIndication",
						  	  "com.norbevia.indications.LogTraceRenderer");
	    createRendererElement(doc,
                          	  "com.norbevia.indications.LogValueTraceIndication",
						  	  "com.norbevia.indications.LogValueTraceRenderer");
	    }

    //
    // Read the main IPF related parameters from the ICCLConfiguration interface
    //
    private static void initializeIPFBootstrapParams(ICCLConfiguration cclConfig, List instanceElementList)
    	throws CCLConfigurationException
    	{
    	// Reads the settings every init path needs: the feedback port, then the IPF element, whose
    	// crn:parameter children set the log server port, TCP use and worker threads; SSL comes
    	// from isInternalSSL. Appender instances are collected only when a list is supplied.
    	// Configuration failures are logged and rethrown, and a non-numeric port or thread count
    	// escapes as NumberFormatException.
    	LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - begin.");
    	// First the feedback port
    	String feedbackPortStr = null;
    	try
    		{
    		feedbackPortStr = cclConfig.getValue("feedbackPort", false);
    		if (null != feedbackPortStr  &&  feedbackPortStr.length() != 0)
    			m_logFeedbackPort = Integer.parseInt(feedbackPortStr);
    		}
    	catch (CCLConfigurationException e)
    		{
    		LogIPFLog.error("LogIPFConfiguration::initializeIPFBootstrapParams() - "+
    		                "Failed to read feedbackPort from ICCLConfiguration; error ", e);			
    		throw e;
    		}
	    // Now the appenders
    	Element configElement;
    	try
    		{
    		configElement = cclConfig.getValueElement(IPF_TAG, useEncryption);
    		}
	    catch(CCLConfigurationException e) 
	    	{
	    	LogIPFLog.error("LogIPFConfiguration::initializeIPFBootstrapParams() - "+
	    	                "Failed to read IPF startup parameters from ICCLConfiguration; error ", e);
	    	throw e;
	    	}
	    if (null == configElement)
		    {
		    LogIPFLog.error("LogIPFConfiguration::initializeIPFBootstrapParams() - "+
                            "ICCLConfiguration returned no IPF startup parameters");			
		    // A missing IPF element becomes a CCLConfigurationException, so callers handle it like
		    // a failed read.
		    throw new CCLConfigurationException(9);
		    }		    
	
		// Collect the appender instances - only when a list is passed in (serverInit)
	
	    if (null != instanceElementList)
			{
			// Only the first instances element whose name is appender contributes; the loop stops
			// after it.
			List instancesElementList = configElement.elements(qnInstances);
			int length = instancesElementList.size();
			for (int loop1=0; loop1 < length; loop1++)
			    {
				Element instancesElement = (Element)instancesElementList.get(loop1);
				String nameAttr = instancesElement.attributeValue(NAME_ATTR);
				if (null != nameAttr && (nameAttr.equals("appender")))
				    {
				    instanceElementList.addAll(instancesElement.elements(qnInstance));
				    break;
				    }
				}
			}
	
		List parameterElementList = configElement.elements(qnParameter);
		int length = parameterElementList.size();
		for (int loop=0; loop < length; loop++)
		    {
			Element parameterElement = (Element)parameterElementList.get(loop);
			String nameAttr = parameterElement.attributeValue(NAME_ATTR);
		
			// Names are compared case-sensitively and unknown names are ignored; a parameter that
			// is absent keeps the previous or default value.
			if (null != nameAttr)
			    {
			    // log server port
			    if (nameAttr.equals(LOGSERVERPORT))
				    {
					String logServerPortString = parameterElement.elementText(qnValue);
					m_logServerPort = Integer.parseInt(logServerPortString);
					LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - " +
                                	"Log Server Port is: " + logServerPortString);
				    }
			    else if(nameAttr.equals(ENABLE_TCP_VALUE))
				    {
					String useTCPS = parameterElement.elementText(qnValue);
					m_useTCPProtocol = useTCPS.equalsIgnoreCase("true");
					LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - "+
                                    "Using TCP protocol: " + m_useTCPProtocol);
				    }
			    else if(nameAttr.equals(WORKER_THREADS_VALUE))
			      {
			      String workerThreadsString = parameterElement.elementText(qnValue);
			      m_serverWorkerThreads = Integer.parseInt(workerThreadsString);
			      LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - "+
                                  "Number of Server Worker Threads is: " + workerThreadsString);
			      }
			    }
		    }
		
		m_useSSL = cclConfig.isInternalSSL();
		LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - end.");		
		}
    
    private static void createLoggerInstance(Document doc, String loggerName, String auditLevel, List appenderList)
		{
		// Creates the logger through LogTypedLogger.factory before the XML is applied, so it
		// exists as a LogTypedLogger matching the class attribute of its category. An empty level
		// only clears the logger's level and adds no category, so any appender list passed in is
		// dropped.
		LogTypedLogger tmpLog = (LogTypedLogger) Logger.getLogger(loggerName, LogTypedLogger.factory);
		//Get the value for AuditLevel
		if(auditLevel.length() == 0)
			{
			tmpLog.setLevel(null); //Sets the default         
			return;
			}
	
		// first create the logging element
		Element categoryElement = DocumentHelper.createElement(CATEGORY_TAG);
		// Level strings 0 to 4 map to off, fatal, error, warn and info; 5 and every other value
		// map to debug, so 3 gives warn and 9 gives debug.
		categoryElement.addAttribute(NAME_ATTR, loggerName);
		categoryElement.addAttribute(CLASS_ATTR,"com.norbevia.indications.LogTypedLogger");
	
		// now add the one and only level 
		Element levelElement = categoryElement.addElement(LEVEL_TAG);

        // map the numeric level to its textual log4j form
		if (auditLevel.equals("0"))
		    levelElement.addAttribute(VALUE_ATTR, "off");
        else if (auditLevel.equals("1"))
            levelElement.addAttribute(VALUE_ATTR, "fatal");
        else if (auditLevel.equals("2"))
            levelElement.addAttribute(VALUE_ATTR,"error");
        else if (auditLevel.equals("3"))
            levelElement.addAttribute(VALUE_ATTR,"warn");
        else if (auditLevel.equals("4"))
        	levelElement.addAttribute(VALUE_ATTR,"info");
        else
        	levelElement.addAttribute(VALUE_ATTR,"debug");

	    levelElement = null;
	 // Now add the appender references
		if (null != appenderList)
			{
			// Each name becomes an appender-ref in list order; a null list gives a category that
			// only sets a level.
			int length = appenderList.size();
			for (int loop=0; loop < length; loop++)
	    	    {
				Element appenderRefElement = categoryElement.addElement(APPENDER_REF_TAG);
				appenderRefElement.addAttribute(REF_ATTR,appenderList.get(loop).toString());
				}
			}
	    doc.getRootElement().add(categoryElement);
		}
    
    //
    // Debugger utility
    //
    public static void showDoc(Document doc)
	    {
	    // Prints the whole document to standard output; a null document prints nothing.
	    if (doc != null)
		    try
			    {
			    System.out.println(doc.asXML());
			    }
		    catch(Exception ex)
			    {
			    ex.printStackTrace();
			    }
    	}
    
    //
    // Utility to return an Element as a pretty printed XML string
    //
    private static String dumpAsXML(Element theElement)
    {
        String sResultXML = "";
            
        final int XML_DOC_SIZE = 8192;
        StringWriter sw = new StringWriter(XML_DOC_SIZE);
        OutputFormat prettyformat = OutputFormat.createPrettyPrint();
        prettyformat.setSuppressDeclaration(false);
        XMLWriter writer = new XMLWriter(sw, prettyformat);
        boolean bSuccess = true;
        try
        	{
            writer.write(theElement);
            writer.close();
        	}
        catch (IOException e)
        	{
            bSuccess = false;
        	}
        
        if (bSuccess)
            sResultXML = sw.toString();
        
        return sResultXML;
    }
    
    //
    // Utility to convert a windows file name string to one with unix style 
    // separators
    //
    private static String convertToUnixStyleSep(String winStyleStr)
    {
    	// Rejoins the backslash-separated parts with forward slashes. StringTokenizer drops empty
    	// parts, so leading separators are restored explicitly: \\srv\share\a.log gives
    	// //srv/share/a.log, C:\logs\x.log gives C:/logs/x.log, and a doubled backslash inside a
    	// path collapses to one slash. Forward slashes pass through, and an empty string gives an
    	// empty string.
    	StringTokenizer st = new StringTokenizer(winStyleStr, "\\", false);
    	int noOfTokens = st.countTokens();
    	
    	// keep the leading separators of a network or rooted path
    	String unixStyleStr = winStyleStr.startsWith("\\\\") ? "//" : winStyleStr.startsWith("\\") ? "/" : "";
    	if (noOfTokens > 0)
    		unixStyleStr = unixStyleStr + st.nextToken();
    	for (int ii = 0; ii < noOfTokens -1; ii++){
    		unixStyleStr = unixStyleStr + "/" +st.nextToken();
    	}
    	return unixStyleStr;
    	
    }

       private static void convertIPFLevelToLog4jLevel(LogTypedLogger ipfLogger, String ipfLevel)
       {
		
		// Sets the logger's level only for 0 to 5, from OFF up to DEBUG; any other string leaves
		// the level unchanged, whereas createLoggerInstance maps such values to debug.
		if(ipfLevel.equals("0"))
		{
			ipfLogger.setLevel(Level.OFF);
		}
		if(ipfLevel.equals("1"))
		{
			ipfLogger.setLevel(Level.FATAL);
		}
		if(ipfLevel.equals("2"))
		{
			ipfLogger.setLevel(Level.ERROR);
		}
		if(ipfLevel.equals("3"))
		{
			ipfLogger.setLevel(Level.WARN);
		}
		if(ipfLevel.equals("4"))
		{
			ipfLogger.setLevel(Level.INFO);
		}
		if(ipfLevel.equals("5"))
		{
			ipfLogger.setLevel(Level.DEBUG);
		}
	
	
       }

      // BEGIN - BERING
      protected static Level convertIPFBeLevelToLog4jLevel(String ipfLevel)
	      {
	      // Case-insensitive mapping: minimal gives FATAL, basic WARN, request INFO, trace and
	      // full DEBUG; an unknown name gives FATAL, the same as minimal.
	      Level log4jLevel = Level.FATAL;
	      
	      if (ipfLevel.equalsIgnoreCase("minimal"))
		      {
		      log4jLevel = Level.FATAL;
		      }
	      else if (ipfLevel.equalsIgnoreCase("basic")) 
		      {
		      log4jLevel = Level.WARN;
		      }
	      else if (ipfLevel.equalsIgnoreCase("request"))
		      {
		      log4jLevel = Level.INFO;
		      } 
	      else if (ipfLevel.equalsIgnoreCase("trace"))
		      {
		      log4jLevel = Level.DEBUG;
		      }
	      else if (ipfLevel.equalsIgnoreCase("full"))
		      {
		      log4jLevel = Level.DEBUG;
		      } 
	      else
	    	  {
	    	  // unknown level names fall back to FATAL
	    	  return log4jLevel;
	    	  } 

	      return log4jLevel;	    	  
	      }
	      
      protected static void setIPFLevel(Logger ipfLogger, String ipfLevel)
	      {
    	  // Basic, for example, sets WARN, and an unknown name sets FATAL.
    	  Level log4jLevel = convertIPFBeLevelToLog4jLevel(ipfLevel);
    	  ipfLogger.setLevel(log4jLevel);
	      }
    // END -BERING
    private static void shutdownLogger(String loggerName, Class base)
		{
		LogIPFLog.debug("LogIPFConfiguration::shutdownLogger() - Logger name: " + loggerName);
	    Logger aLogger = LogManager.exists(loggerName);
	    if (null == aLogger)
	        {
			LogIPFLog.debug("LogIPFConfiguration::shutdownLogger() - Logger (" + loggerName +
                            ") does not exist");			
	        return;
	        }
	    Enumeration appenders = aLogger.getAllAppenders();
	    if (appenders != null)
		    {
		    while(appenders.hasMoreElements())
			    {
			    Appender a = (Appender) appenders.nextElement();
			    if (a instanceof AppenderAttachable)
				    {
				    a.close();
				    }
			    }
		    }
		aLogger.removeAllAppenders();		
		}

    public static String getDBURL() {
        // On success the full connection string; after an early failure the server host and
        // database name joined by a space, or only the name for a rejected DB2 template; empty
        // before any attempt.
        return m_dbURL;
        }

    public static String getDBInitializationStatus() {
        // FAILED from the start of createJDBCAppender until it succeeds, then SUCCESS; empty
        // before any attempt.
        return m_dbInitializationStatus;
        }

    public static String getDBErrorMessage() {
   		// Message of the last LogDbStoreFactory.init exception; a later success does not clear it.
   		return m_dbErrMessage;
        }
    
    public static boolean isDBAppenderDefined() {
        return m_serverDBAppenderDefined;
        }

     private static void update3rdpartyLoggers()
       {
       // Touches only LogTypedLogger instances whose name contains 3rdparty after the first
       // character, so a name starting with 3rdparty is skipped. Audit.3rdparty.x, for example,
       // switches between DEBUG and OFF with m_nativeQuery.
       Enumeration allLoggers = LogManager.getCurrentLoggers();
       if (allLoggers == null)
           return;

       Object o;
       LogTypedLogger aLogger;
       while(allLoggers.hasMoreElements())
           {
           o = allLoggers.nextElement();
           if (o instanceof LogTypedLogger)
               {
               aLogger = (LogTypedLogger) o;
               if (aLogger.getName().indexOf("3rdparty") > 0)
                   {
                   if (m_nativeQuery)
                       {
                       LogIPFLog.debug("LogIPFConfiguration::update3rdpartyLoggers() - "+
                                       "Set level DEBUG for Logger " + aLogger.getName());
                       aLogger.setLevel(Level.DEBUG);
                       }
                   else
                       {
                       LogIPFLog.debug("LogIPFConfiguration::update3rdpartyLoggers() - "+
                                       "Set level OFF for Logger " + aLogger.getName());
                       aLogger.setLevel(Level.OFF);
                       }					  
                   }
               }
           }
       }
     //BEGIN BERING
     private static void updateLoggers(String compStr, Level someLevel)
    	     {
    	     // Sets someLevel on every LogTypedLogger under Audit whose name holds compStr as a
    	     // whole dotted segment, in the middle or at the end. With compStr ms, Audit.ms.x and
    	     // Audit.Other.ms match, while Audit.msx and Audit.ems do not; matching is
    	     // case-sensitive.
    	     Enumeration allLoggers = LogManager.getCurrentLoggers();
    	     if (allLoggers == null)
    	         return;

    	     Object o;
    	     LogTypedLogger aLogger;
    	     String loggerName;
    	     while(allLoggers.hasMoreElements())
    	     	{
    	         o = allLoggers.nextElement();
    	         if (o instanceof LogTypedLogger)
    	             {
    	             aLogger = (LogTypedLogger) o;
    	             loggerName = aLogger.getName();
    	             if ((loggerName.indexOf("." + compStr + ".") > 0 || loggerName.endsWith("." + compStr)) &&
    	            	 loggerName.startsWith("Audit"))
    	                 {
    	                 LogIPFLog.debug("LogIPFConfiguration::updateLoggers() - " +
    	                		         "Set level to " + someLevel.toString() + " for Logger " + aLogger.getName());
    	                 aLogger.setLevel(someLevel);
    	                 }
    	             }
    	     	}
    	     }
     private static void updateRequestLoggers(String serviceLogger)
			{
	    	 // Targets LogTypedLoggers whose name contains request, in any case, after the first
	    	 // character and starts with Audit., Audit.RTUsage., Audit.Admin. or Audit.Other.
	    	 // followed by the service name. They take the service's level, except that trace sets
	    	 // them to FATAL; with ds at Basic, Audit.ds.request gets WARN.
	    	 Enumeration tmpLoggers = LogManager.getCurrentLoggers();
	    	 if (tmpLoggers != null)
	    	     {
	    	     Object o;
	    	     LogTypedLogger aLogger;
	    	     String tmpLev = "";
	    	     while(tmpLoggers.hasMoreElements())
	    	    	 {
	    	         o = tmpLoggers.nextElement();
	    	         if (o instanceof LogTypedLogger)
	    	             {
	    	             aLogger = (LogTypedLogger) o;
	    	             if (aLogger.getName().toLowerCase().indexOf("request") > 0 &&
	    	                 (aLogger.getName().startsWith("Audit." + serviceLogger) ||
	    	                  aLogger.getName().startsWith("Audit.RTUsage." + serviceLogger) ||
	    	                  aLogger.getName().startsWith("Audit.Admin." + serviceLogger) ||
	    	                  aLogger.getName().startsWith("Audit.Other." + serviceLogger)))
	    	                 {
	    	                 tmpLev = getServiceLevel(serviceLogger).toLowerCase();
	    	                 // at trace level the request loggers are set to FATAL
	    	                 if (tmpLev.compareTo("trace") == 0)
	    	                 	{
		    	                 LogIPFLog.debug("LogIPFConfiguration::updateRequestLoggers() - " +
			        		                     "Set level to FATAL" + " for Logger " + aLogger.getName());
	    	                	aLogger.setLevel(Level.FATAL);
	    	                 	}
	    	                 else
	    	                 	{
		    	                 LogIPFLog.debug("LogIPFConfiguration::updateRequestLoggers() - " +
				        		                 "Set level to " + tmpLev + " for Logger " + aLogger.getName());
	    	                	aLogger.setLevel(convertIPFBeLevelToLog4jLevel(tmpLev));
	    	                 	}
	    	                 }
	    	             }
	    	    	 }
	    	     }
			}

     // locate the service(s) for a component; a component may belong to
     // several services, separated by ';'
     protected static String getServiceName(String componentName)
     	{
    	// The id is upper-cased before lookup, so only keys stored in upper case can be found; an
    	// unknown id gives an empty string.
    	String servName = (String)m_compServiceMap.get(componentName.toUpperCase());
    	if(null == servName)
    	 	return "";
    	return servName;
     	}
    
     protected static String getServiceLevel(String serviceName)
     	{
    	// A single service returns its stored level directly. For a ;-separated list, each level
    	// is converted and a lower log4j level replaces the current one, so the most verbose wins
    	// and a tie goes to the later service. With as at Basic (WARN) and ds at Request (INFO),
    	// as;ds returns Request. A null or empty name returns an empty string.
    	String levelStrTmp = "";

    	if(null == serviceName  ||  serviceName.length() == 0)
     		return levelStrTmp;
     	
    	String levelStr = "Minimal";
    	int    indexOfServSep = serviceName.indexOf(';');
    	
    	if (-1 == indexOfServSep)
    		levelStr = (String)m_serviceLevelMap.get(serviceName);
    	else
    		{
    		StringBuffer serviceBuf = new StringBuffer(serviceName);
    		Level        log4jLevel = Level.OFF;
    		Level        curLog4jLevel;
    		
    		while (-1 != indexOfServSep)
    			{
    			levelStrTmp = (String)m_serviceLevelMap.get(serviceBuf.substring(0, indexOfServSep));
    			curLog4jLevel = convertIPFBeLevelToLog4jLevel(levelStrTmp);
    			if (log4jLevel.isGreaterOrEqual(curLog4jLevel))
    				{
    				log4jLevel = curLog4jLevel;
    				levelStr = levelStrTmp;
    				}
    			serviceBuf = serviceBuf.delete(0, indexOfServSep+1);
    			indexOfServSep = serviceBuf.toString().indexOf(';');
    			}
    		
    		// do the last one that doesn't have the semicolon
    		levelStrTmp = (String)m_serviceLevelMap.get(serviceBuf.toString());
    		curLog4jLevel = convertIPFBeLevelToLog4jLevel(levelStrTmp);
    		if (log4jLevel.isGreaterOrEqual(curLog4jLevel))
    			{
    			log4jLevel = curLog4jLevel;
    			levelStr = levelStrTmp;
    			}
    		}
			
     	return levelStr;
     	}
     
     private static void updateServiceLoggers()
     	{
    	// Two passes: each service's level first goes to loggers carrying the service name as a
    	// segment and to its request loggers. Then each component mapped to several services gets
    	// the most verbose of their levels; components with one service are not set in the second
    	// pass.
    	Collection services = m_serviceLevelMap.keySet();
    	Iterator     servIter = services.iterator();
    	Logger        tmpAuditLog = null;
    	String serviceLogger = "";
    	
    	while (servIter.hasNext())
    		{
    		serviceLogger = (String)servIter.next();
			updateLoggers(serviceLogger,
    				      convertIPFBeLevelToLog4jLevel((String) m_serviceLevelMap.get(serviceLogger)));	
			updateRequestLoggers(serviceLogger);
    		}
    	
    	// now the components shared between services
    	Collection components = m_compServiceMap.keySet();
    	Iterator     compIter = components.iterator();
    	String     compStr;
    	int           aIndex;
    	Level         aLev;
    	StringBuffer  sharedComp = new StringBuffer(16);
    	String        aStrLev;
    	while (compIter.hasNext())
    		{
    		compStr = (String)compIter.next();
    		sharedComp.delete(0, sharedComp.length());
    		sharedComp.append(m_compServiceMap.get(compStr));
    		if (-1 != sharedComp.toString().indexOf(';'))
    			{
    			// shared component, compare the levels of its services
    			sharedComp.append(';');  // so that the loop takes the last service too
    			aLev = Level.OFF;
    			// JSM mapped to as;ds becomes as;ds; and the loop reads as, then ds, keeping the
    			// lower level. Starting from OFF, the first service's level is always taken.
    			while (sharedComp.length() > 0  &&  -1 != (aIndex = sharedComp.toString().indexOf(';')))
    				{
    				aStrLev = (String)m_serviceLevelMap.get(sharedComp.substring(0, aIndex));
    				if (aLev.isGreaterOrEqual(convertIPFBeLevelToLog4jLevel(aStrLev)))
    					{
    					aLev = convertIPFBeLevelToLog4jLevel(aStrLev);
    					}
    				sharedComp.delete(0, aIndex+1);  // skip the separator
    				}
    			// Runs after the per-service pass, so on loggers matched by both a service and a
    			// shared component this level is the one that remains.
    			updateLoggers(compStr, aLev);
    			}
    		}
     	}
     //END BERING
 	
    private static void doStartup(String filename) throws Exception
	    {
		// Reads the startup XML with SAXReader and hands the detached root to parseIPFStartup.
		// Failures are logged and rethrown to the static initializer, which logs them again.
		try
		    {
		    
			SAXReader reader = new SAXReader();
		    Document doc = reader.read(filename);
			Element rootElement = doc.getRootElement();
			if(rootElement != null)
			    {
				rootElement.detach();

				parseIPFStartup(rootElement);
			    }
		    }
		catch(IOException ioe)
			{
		    LogIPFLog.error("LogIPFConfiguration::doStartup() - "+
                            "Could not open [" + filename + "].", ioe);
		    throw ioe;
			}
		catch(Exception e)
			{
		    LogIPFLog.error("LogIPFConfiguration::doStartup() - exception: ", e);
		    throw e;
			}
	    }

	private static void parseIPFStartup(Element domElement) throws Exception
		{
		// Finds the first process element whose id is java, ignoring case. If found, each service
		// child is registered at Minimal and each of its component children is mapped to it. If
		// not found, a fixed set of components and services is loaded instead.
		List javaProc = domElement.elements("process");
		int          length = javaProc.size();
		int          loop = 0;
		Element      javaNode = null;
		
		for(loop = 0; loop < length; loop++)
			{
			javaNode = (Element)javaProc.get(loop);
			if (null != javaNode && (javaNode.attribute("id").getStringValue().compareToIgnoreCase("java") == 0))
				{
				loop = length+1; // stop the loop; it ends at length+2 when found
				}
			}
		
		// A match leaves the loop variable at length+2: with three process elements and java
		// second, loop is set to 4 and the increment makes it 5. Without a match it ends at
		// length.
		if (loop == length+2)
			{
			List                services = javaNode.elements("service");
			length = services.size();
			Element              serviceNode = null;
			String             serviceName = "";
			String             compName = "";
			
			for (loop= 0; loop < length; loop++)
				{
				serviceNode = (Element)services.get(loop);
				if (null != serviceNode)
					{
					serviceName = serviceNode.attribute("id").getStringValue();
					// Each service starts at Minimal here; iniRuntimeBering later replaces that
					// from configuration.
					m_serviceLevelMap.put(serviceName, "Minimal");
					// go find the internal components
					List     compList = serviceNode.elements("component");
					int         noOfComp = compList.size();
					Element componentNode;
					
					for (int loop1 = 0; loop1 < noOfComp; loop1++)
						{
						componentNode = (Element)compList.get(loop1);
						if (null != componentNode)
							{
							compName = componentNode.attribute("id").getStringValue();
							// A component listed under ds and then under js ends up mapped to
							// ds;js, the form getServiceLevel and updateServiceLoggers split on
							// ';'.
							if (true == m_compServiceMap.containsKey(compName))
								{
								String oldValue = (String)m_compServiceMap.get(compName);
								m_compServiceMap.remove(compName);
								m_compServiceMap.put(compName, oldValue + ";" + serviceName);
								}
							else
								{
								m_compServiceMap.put(compName, serviceName);
								}
							}
						}
					}
				}
			}
		else
			{
			// no java process found, preload the defaults
			m_compServiceMap.put("ASV", "as");
			// A shared component like this one lists several services, so updateServiceLoggers
			// gives its loggers the most verbose of those services' levels.
			m_compServiceMap.put("JSM", "as;ds;js;ms;ems");
			m_compServiceMap.put("DLS", "ds");
			m_compServiceMap.put("JS", "js");
			m_compServiceMap.put("MS", "ms");
			m_compServiceMap.put("EMS", "ems");
			m_compServiceMap.put("XTS", "ps");
			m_compServiceMap.put("VIEWER", "ps");
			m_compServiceMap.put("VALIDATOR", "ps");
			m_compServiceMap.put("LOGSV", "ls");
			m_compServiceMap.put("CM", "cms");
			m_compServiceMap.put("JCAM", "cms");
			m_compServiceMap.put("CAM", "cms");
			m_compServiceMap.put("JCAMCRYPTO", "cms");
			m_compServiceMap.put("AAA", "cms");
			m_compServiceMap.put("RSPECUPGRADE", "cms");
			m_compServiceMap.put("DISP", "dispatcher");
			// getServiceName upper-cases its argument, so through it only the DISP entry is
			// reachable; updateServiceLoggers reads this key directly from the key set.
			m_compServiceMap.put("dispatcher", "dispatcher");
			m_compServiceMap.put("CAF", "dispatcher");
			m_compServiceMap.put("MTE", "mms");
			m_compServiceMap.put("CMM", "mms");
			m_compServiceMap.put("MMPDFS", "mms");
			m_compServiceMap.put("DIS", "dis");
			m_compServiceMap.put("CCS", "rds");
			m_compServiceMap.put("IDS", "ids");
			m_compServiceMap.put("CSN", "ids;ius;iss");
			m_compServiceMap.put("IUS", "ius");
			m_compServiceMap.put("ISS", "iss");
			m_compServiceMap.put("MOB", "mbs");
			m_compServiceMap.put("DMS", "dms");
			m_compServiceMap.put("MIS", "mis");
			m_compServiceMap.put("MIGDEPLOY", "mis");
			m_compServiceMap.put("MIGRSVP", "mis");
			m_compServiceMap.put("MDSRV", "mds");
			// Every service named in the component values above has a Minimal entry here, which is
			// what gives iniRuntimeBering a service to query.
			m_serviceLevelMap.put("as", "Minimal");
			m_serviceLevelMap.put("cms", "Minimal");
			m_serviceLevelMap.put("dispatcher", "Minimal");
			m_serviceLevelMap.put("ds", "Minimal");
			m_serviceLevelMap.put("ems", "Minimal");
			m_serviceLevelMap.put("js", "Minimal");
			m_serviceLevelMap.put("ms", "Minimal");
			m_serviceLevelMap.put("mms", "Minimal");
			m_serviceLevelMap.put("dis", "Minimal");
			m_serviceLevelMap.put("ps", "Minimal");
			m_serviceLevelMap.put("ls", "Minimal");
			m_serviceLevelMap.put("rds", "Minimal");
			m_serviceLevelMap.put("ids", "Minimal");
			m_serviceLevelMap.put("ius", "Minimal");
			m_serviceLevelMap.put("iss", "Minimal");
			m_serviceLevelMap.put("mbs", "Minimal");
			m_serviceLevelMap.put("dms", "Minimal");
			m_serviceLevelMap.put("mis", "Minimal");
			m_serviceLevelMap.put("mds", "Minimal");
			}
		}
}
