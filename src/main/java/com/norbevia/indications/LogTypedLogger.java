/*
 * Extends the log4j Logger so that each named logger is bound to one indication type: the class
 * directly below LogIndication in the hierarchy of the first type registered with it. The lookup
 * methods resolve a name, rewriting audit names to carry a service name, and fetch the logger
 * through a shared factory. When no bootstrap config file exists and the logger has no level of
 * its own, they also set a level for audit loggers from LogIPFConfigure. The log methods forward
 * only indications of the bound type to log4j, after stamping the time and the logger name.
 */
package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class LogTypedLogger extends Logger
{
  /**
   * Set by the first getInstanceBe-style lookup of this logger and kept afterwards; while it is
   * null, takes() accepts any LogIndication.
   */
  protected Class baseMessageType = null;
  /**
   * One factory shared by every lookup that does not supply its own; log4j uses it only when the
   * named logger does not yet exist.
   */
  protected static final LogTypedFactory factory = new LogTypedFactory();

  protected LogTypedLogger(String name)
  {
      super(name);
  }

    public static Logger getInstance(String name, Class base)
    {
      return getInstanceBe(name, base);
    }

    public static Logger getLogger(String name)
    {
       return getLoggerBeWithFactory(name, factory );
    }

    public static Logger getInstanceBe(String name, Class base)
    {
      return getInstanceBeWithFactory(name, base, factory );
    }

    public static Logger getInstanceBeWithFactory(String name, Class base, LoggerFactory newFactory )
    {
       // Index 0 holds the name looked up in log4j and index 1 the service name, which stays empty
       // when the name is not rewritten.
       String[] loggerName = new String[2];
       // Only names that start with "Audit" and are longer than the bare "Audit" are rewritten to
       // include a service name.
       if (!name.equals("Audit") && name.startsWith("Audit"))
          getLoggerNameWithServiceName(name,loggerName);
       else
       {
          loggerName[0] = name;
          loggerName[1] = "";
       }

      Logger c = Logger.getLogger(loggerName[0], newFactory );

      LogTypedLogger t;
      Class b;
      try
      {
        // If a logger of another class is already registered under this name, the cast fails and
        // the caller gets null.
        t = (LogTypedLogger) c;
        // base must have LogIndication as an ancestor; the loop below walks up to the class just
        // beneath it.
        b = base;
      }
      catch (ClassCastException z)
      {
        return null;
      }

      // Now test that the message type matches the first one
      // registered.

      while (b.getSuperclass() != LogIndication.class)
        b = b.getSuperclass();

      // The first base type registered wins. For example, if base is C and C extends B extends
      // LogIndication, B is stored, and a later request that walks up to a different class gets
      // null.
      if (t.baseMessageType == null)
      {
        t.baseMessageType = b;
      }
      else if (b != t.baseMessageType)
      {
        return null;
      }

      // Levels are defaulted only when the bootstrap config file is absent, the logger has no
      // level set on it, and the original, unrewritten name starts with "Audit"; once a level is
      // set, later lookups do not recompute it.
      if (LogFileWatchdog.m_ipfConfigFileExists == false && c.getLevel() == null && name.startsWith("Audit"))
      {
        // Audit logging for 3rd Party Services
        if ( name.indexOf("3rdparty") > 0 )
        {
          // Third-party audit loggers ignore the service level: they get DEBUG when native queries
          // are enabled and OFF otherwise.
          if ( LogIPFConfigure.isNativeQueryEnabled() )
            c.setLevel( Level.DEBUG );
          else
            c.setLevel( Level.OFF );
        }
        else
        {
          // Uses the service name that the rewrite placed at index 1.
          String tmpLevel = LogIPFConfigure.getServiceLevel(loggerName[1]);
          // For request loggers, a service level of "trace" turns the logger OFF instead of being
          // converted; any other level is converted as for other audit loggers.
          if ( name.toLowerCase().indexOf("request")>0 )
          {
            if (tmpLevel.equalsIgnoreCase("trace") == true)
              c.setLevel(Level.OFF);
            else
              c.setLevel(LogIPFConfigure.convertIPFBeLevelToLog4jLevel(tmpLevel));
          }
          else
            c.setLevel(LogIPFConfigure.convertIPFBeLevelToLog4jLevel(tmpLevel));
         }
      }//if bootstrap file didn't exist to set levels
      return c;
    }

    public static Logger getLoggerBe( String name )
    {
       return getLoggerBeWithFactory(name, factory );
    }

    /**
     * Applies the same name rewrite and audit level defaulting as getInstanceBeWithFactory, but
     * registers and checks no base type; a logger of another class yields null instead of a cast
     * failure.
     */
    public static Logger getLoggerBeWithFactory( String name, LoggerFactory newFactory )
    {
       String[] loggerName = new String[2];
       if (!name.equals("Audit") && name.startsWith("Audit"))
          getLoggerNameWithServiceName(name,loggerName);
       else
       {
          loggerName[0] = name;
          loggerName[1] = "";
       }

      Logger c = Logger.getLogger(loggerName[0],newFactory);

      if ( c instanceof LogTypedLogger )
      {
          if (LogFileWatchdog.m_ipfConfigFileExists == false && c.getLevel() == null && name.startsWith("Audit"))
        {
          if ( name.indexOf("3rdparty") > 0 )
          {
            if ( LogIPFConfigure.isNativeQueryEnabled() )
              c.setLevel( Level.DEBUG );
            else
              c.setLevel( Level.OFF );
          }
          else
          {
            String tmpLevel = LogIPFConfigure.getServiceLevel(loggerName[1]);
            if ( name.toLowerCase().indexOf("request")>0 )
            {
              if (tmpLevel.equalsIgnoreCase("trace") == true)
                c.setLevel(Level.OFF);
              else
                c.setLevel(LogIPFConfigure.convertIPFBeLevelToLog4jLevel(tmpLevel));
            }
            else
              c.setLevel(LogIPFConfigure.convertIPFBeLevelToLog4jLevel(tmpLevel));
           }
        }//if bootstrap file didn't exist to set levels

        return c;
      }
      else
        return null;
    }

    // a logger without a registered base type takes any indication
    private boolean takes(Object o)
    {
      // Null and non-indication objects fail both tests, so the casts in the callers cannot throw.
      return null == baseMessageType ? o instanceof LogIndication : baseMessageType.isInstance(o);
    }

    public boolean isEnabled(Object o)
    {
      if (takes(o))
      {
        // The indication carries an int level; Level.toLevel maps an unknown value to DEBUG.
        Level level = Level.toLevel(((LogIndication) o).getLevel());
        return super.isEnabledFor(level);
      }
      return false;
    }

    /**
     * No type check here: any int is mapped to a Level and tested against this logger's effective
     * level.
     */
    public boolean isEnabled(int detail)
    {
      Level level = Level.toLevel(detail);
      boolean ret = super.isEnabledFor(level);
      return ret;
    } 

    
    public void log(Object event)
    {
      if (takes(event))
      {
        LogIndication ind = (LogIndication) event;

        // The first log of an indication keeps its existing time and only sets the flag; each
        // later log of the same object calls setTime again.
        if (ind.ipfHasTimeStampControl)
        {
          ind.setTime(); 
        } 
        else
        { 
          ind.ipfHasTimeStampControl = true; 
        } 

        Level level = Level.toLevel(ind.getLevel()); 
        // name is the log4j logger name, so for rewritten audit names the indication records the
        // form that includes the service name.
        ind.setLoggerName(name);
        // log4j's log(Priority, Object) tests the level itself, so callers need not call isEnabled
        // first.
        super.log(level, ind);          
      }
    }

    /**
     * Follows the same flow as log(Object), with the throwable passed to log4j alongside the
     * indication.
     */
    public void logTrace(LogTraceIndication ind, Throwable throwable)
    {  
      if (takes(ind))
      {
        if (ind.ipfHasTimeStampControl)
        { 
          ind.setTime();
        }
        else
        { 
          ind.ipfHasTimeStampControl = true; 
        } 

        Level level = Level.toLevel(ind.getLevel()); 
        ind.setLoggerName(name);
        super.log(level, ind, throwable); 
      }
	}
    
    /** This method derives a logger name that includes the service name,
     *   and the service name itself, from an audit logger name.
     *
     * @param name Pass in as a parameter the unique logger name.
     * @param loggerName Pass back the logger name at index 0 and the service name at index 1.
     */
    protected static void getLoggerNameWithServiceName(String name,String[] loggerName)
    {
        String theLoggerName = null;
        String theServiceName = "";
        String componentName = "";
        String tempLoggerName="";
        // Longer prefixes come first so that "Audit.Admin.X" matches "Audit.Admin." rather than
        // the catch-all "Audit.".
        String[] stdStr = {"Audit.RTUsage.","Audit.Admin.","Audit.Other.","Audit."};
        int matchingCat = 0;

        for (int index = 0;index<4;index++)
        {
          //   Find out if we have a match
          if (name.startsWith(stdStr[index]) == true)
          {
            matchingCat = index;
            tempLoggerName = name.substring(stdStr[matchingCat].length());
            // Ends the loop at the first match.
            index = 4;
          }
        }
        // The component is the text before the first dot: "Audit.RTUsage.Billing.Calls" leaves
        // "Billing.Calls" and gives the component "Billing".
        int firstDot = tempLoggerName.indexOf(".");
        if (-1 == firstDot)
          componentName = tempLoggerName;
        else
			componentName = tempLoggerName.substring(0, firstDot);

        theServiceName = LogIPFConfigure.getServiceName(componentName);

        //   A service name without ';' is inserted after the category prefix
        if (theServiceName.length() > 0 && -1 == theServiceName.indexOf(';'))
        {
          // With service "Svc" the example becomes "Audit.RTUsage.Svc.Billing.Calls"; an empty
          // service name, or one containing ';', leaves the name unchanged.
          theLoggerName = stdStr[matchingCat] + theServiceName + "." + tempLoggerName;
        }
        else
           theLoggerName = name;

        loggerName[0]=theLoggerName;
        // The service name is passed back even when it was not inserted, and
        // getInstanceBeWithFactory uses it to look up the service level.
        loggerName[1]=theServiceName;
        return;
    }//getLoggerNameWithServiceName

}
