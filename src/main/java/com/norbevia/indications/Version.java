/*
 * Supplies the library's major and minor version and build numbers, read from
 * ccllogging_versions.properties through the class loader. Each getter first runs initialize() if
 * it has not yet run, so the first call to any getter loads the file. The string getters then
 * cache the decimal form of the loaded int. When the file is missing or unreadable, a warning is
 * logged and the current field values stay in effect.
 */
package com.norbevia.indications;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Version
{                    
  /**
   * Field defaults match the property defaults used in initialize(), so a missing file and a file
   * lacking a key give the same numbers.
   */
  private static int s_majorVersion = 1;
  private static String s_majorVersionStr;
  private static int s_minorVersion;
  private static String s_minorVersionStr;           
  private static int s_majorBuild = 50;
  private static String s_majorBuildStr;
  private static int s_minorBuild;
  private static String s_minorBuildStr;
  
  /**
   * Set at the end of initialize() whether or not loading worked, so a failed load is not retried.
   */
  private static boolean m_ipfVersionInitialized = false;

  private static void initialize()
  {
    InputStream is = null;
    Properties props = new java.util.Properties();
    
    try 
    {  
      java.lang.Class cl =  com.norbevia.indications.Version.class;
      if (null == cl)
        is = ClassLoader.getSystemResourceAsStream("ccllogging_versions.properties");
      else        
        is = cl.getClassLoader().getResourceAsStream("ccllogging_versions.properties");
      // getResourceAsStream returns null when the resource is not found; the defaults then stand.
      if (null != is)
      {  
        props.load(is);
        is.close();
        is = null;
        // Keys are parsed in order, and a malformed value stops the rest: with MINVER=x, the major
        // version is loaded but the minor version and both builds keep their defaults.
        s_majorVersion = Integer.parseInt(props.getProperty("MAJVER", "1")); 
        s_minorVersion = Integer.parseInt(props.getProperty("MINVER", "0")); 
        s_majorBuild = Integer.parseInt(props.getProperty("MAJBLD", "50"));  
        s_minorBuild = Integer.parseInt(props.getProperty("MINBLD", "0"));
        props = null;
      }
      else
        LogIPFLog.warn("IPFVersion: NULL InputStream");
    }
    catch( NumberFormatException nfe)
    {
      LogIPFLog.warn("IPFVersion: ", nfe);
    }    
    catch( IOException ioe)
    {
      LogIPFLog.warn("IPFVersion: ", ioe);
    }
    catch( Exception ex)
    {
      LogIPFLog.warn("IPFVersion: ", ex);
    }    
  m_ipfVersionInitialized = true;
  } /*initialize() */
  
  public static String getMajorVersionStr()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    // Built from the int only after initialize(), so the cached string reflects the loaded value.
    if (null == s_majorVersionStr)
      s_majorVersionStr = String.valueOf(s_majorVersion);
    return s_majorVersionStr;
  } /*getMajorVersionStr */
  
  public static int getMajorVersion()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    return s_majorVersion;
  } /*getMajorVersion */
  
  public static String getMinorVersionStr()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    if (null == s_minorVersionStr)
      s_minorVersionStr = String.valueOf(s_minorVersion);
    return s_minorVersionStr;
  } /*getMinorVersionStr */
  
  public static int getMinorVersion()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    return s_minorVersion;
  } /*getMinorVersion */
  
  public static String getMajorBuildStr()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    if (null == s_majorBuildStr)
      s_majorBuildStr = String.valueOf(s_majorBuild);
    return s_majorBuildStr;
  } /*getMajorBuildStr */
  
  public static int getMajorBuild()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    return s_majorBuild;
  } /*getMajorBuild */
  
  public static String getMinorBuildStr()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    if (null == s_minorBuildStr)
      s_minorBuildStr = String.valueOf(s_minorBuild);
    return s_minorBuildStr;
  } /*getMinorBuildStr */
  
  public static int getMinorBuild()
  {
    if(false == m_ipfVersionInitialized)
      initialize();
    return s_minorBuild;
  } /*getMinorBuild */
} /* class Version */
