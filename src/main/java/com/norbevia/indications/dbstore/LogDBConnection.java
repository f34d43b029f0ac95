package com.norbevia.indications.dbstore;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.Version;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Level;

/**
 * This class implements a database connection service.
 */
public class LogDBConnection
{
  /** 
   * This method creates a connection service with default settings.
   */
  public LogDBConnection()
  { 
  }

  /** 
   * This method closes the database connection.
   *
   * @exception Exception
   */
  public void closeConnection() throws Exception
  {
    // m_conn is cleared only when closing succeeds. On SQLException it is logged, rethrown and
    // kept.
    try 
    {
      if ( (m_conn != null) && (!m_conn.isClosed()) )
        m_conn.close();
      m_conn = null;
    }
    catch(SQLException e)
    {
      LogIPFLog.error("Error closing connection ", e);
      throw e;
    }
  }

  /** 
   * This method opens a database connection and returns the connection.  If
   * the connection already exists, it returns the existing connection.
   *
   * @return Connection
   */
  public Connection getConnection()
  {
    // The cached connection is reused without checking it. parseException drops it on a connection
    // problem so the next call reconnects.
    if ( m_conn == null )
    {
      // The JDBC-ODBC bridge is loaded only when no driver at all is registered.
      if ( !DriverManager.getDrivers().hasMoreElements() )   //Load driver if there's not already one available
      {
        setDriver( "sun.jdbc.odbc.JdbcOdbcDriver" );
      }
      try
      {
        // Credentials are used only when a user name is set. Otherwise only the URL is passed.
        if ( m_dbUser != null && m_dbUser.length() > 0 )
        {
          m_conn = DriverManager.getConnection( m_dbURL, m_dbUser, m_dbPassword );
        }
        else
        {
          m_conn = DriverManager.getConnection( m_dbURL );
        }
        // A success status is logged for every new connection.
        logDBMessage("Success", null); // Clear Any Old Alarms signifying DB Connection problems
        m_logOnlyOnce = false; // Cleared because a connection was successfully established
      }
      catch (SQLException e)
      {
        // A connection failure is logged once until the next success resets m_logOnlyOnce.
        if (m_logOnlyOnce == false) // Logging could cause recursive load. Log only once.
        {
          parseException("Failure", e);
          m_logOnlyOnce = true;
        }
      }
    }
    // Null when connecting failed.
    return m_conn;
  }

  /** 
   * This method tells whether the exception signals a connection problem
   * for the configured database type.
   *
   * @param e
   *
   * @return boolean
   */
  public boolean isConnectionProblem(SQLException e)
  {
    String sqlState = e.getSQLState();

    // Without an SQL state, the decision depends on the database type: Oracle codes 17002 and
    // 17008, SQL Server code 0, or any Derby error.
    if ( sqlState == null )    // No SQL state: decide by database type and error code
    {
      if ( (m_dbType == LogDbStoreFactory.LogOracleDB) || (m_dbType == LogDbStoreFactory.LogOracleAdvancedDB) )
      {
        if ( (e.getErrorCode() == 17002) || (e.getErrorCode() == 17008) )
        {
          return true;
        }
      }
      else
      if ( (m_dbType == LogDbStoreFactory.LogMSSQLDB) || (m_dbType == LogDbStoreFactory.LogMSSQLWinAuthDB) )
      {
        if ( e.getErrorCode() == 0 )
        {
          return true;
        }
      }
      else
      if ( m_dbType == LogDbStoreFactory.LogDerbyDB )
      {
        return true;
      }
    }
    else       // Drivers using SQL State to determine if there was Conn problems
    {
      // Class "08" is the standard SQLSTATE class for connection exceptions.
      if ( sqlState.startsWith("08") )  // For All Database Versions
      {
        return true;
      }
      else
      if ( (m_dbType == LogDbStoreFactory.LogOracleDB) || (m_dbType == LogDbStoreFactory.LogOracleAdvancedDB) )
      {
        try
        {
          // Oracle states with numeric values from 60000 to 99999 count. A non-numeric state gives
          // false.
          int sqlStateValue = Integer.parseInt(sqlState);
          if ((sqlStateValue >= 60000) && (sqlStateValue < 100000))
            return true;
        }
        catch(NumberFormatException ex)
        {
          return false;
        }
      }
      else
      if (m_dbType == LogDbStoreFactory.LogDb2DB)
      {
        if (sqlState.equals("40003"))
        {
          return true;
        }
        else
        if (sqlState.equals("S1000") && (e.getMessage().indexOf("CLI0601E") >= 0))
        {
          return true;
        }
      }
      else
      if (m_dbType == LogDbStoreFactory.LogDerbyDB)
      {
        if (sqlState.equals("04501") || sqlState.equals("XJ004") || sqlState.equals("XJ015") || sqlState.equals("XXXXX"))
        {
          return true;
        }
      }
    }
    return false;
  }

  /** 
   * This method drops the connection on a connection problem and logs the
   * database status.
   *
   * @param msg
   * @param ex
   *
   * @return Connection
   */
  public Connection parseException(String msg, SQLException ex)
  {
    // Determine if this was a connection related error
    if ( isConnectionProblem(ex) )
    {
      // The reference is dropped without closing the connection, so getConnection opens a new one.
      m_conn = null;
    }
    // A message such as "Failure: insert" is logged as status "Failure" with the text as extra
    // detail. Any other message is passed on as the status.
    if ( msg.startsWith("Failure") && !msg.equalsIgnoreCase("Failure") )
    {
      logDBMessage("Failure", msg, ex);
    }
    else
    {
      logDBMessage(msg, ex);
    }

    return m_conn;
  }

  /** 
   * It sets the JDBC driver class.
   *
   * @param driverClass - The driver name such as "sun.jdbc.odbc.JdbcOdbcDriver"
   */
  public void setDriver(String driverClass)
  {
    try
    {
      Class.forName(driverClass);
    }
    catch (Exception e)
    {
      // Load failures, including Errors, are logged and not thrown.
      LogIPFLog.error("Failed to load driver" + driverClass, e);
    }
    catch (Error e)
    {
      LogIPFLog.error("Failed to load driver" + driverClass, e);
    }
    return;
  }

  private void logDBMessage(String status, Exception errEx)
  {
    logDBMessage(status, "", errEx);
  }

  private void logDBMessage(String status, String errMsg, Exception errEx)
  {
    // The logger is fetched lazily. If getInstance returns null, nothing is logged and the fetch
    // is tried again on the next call.
    if (null == m_serverLogger)
      m_serverLogger = (LogTypedLogger) LogTypedLogger.getInstance("server.Audit.IPF",LogAuditAccessIndication.class);
    if (null != m_serverLogger)
    {
      StringBuffer buffer = new StringBuffer(160);
      LogAuditAccessIndication dbStatusIndication = new LogAuditAccessIndication("LOGSV",Version.getMajorBuild());
      // FATAL passes every enabled level threshold except OFF.
      dbStatusIndication.setLevel(Level.FATAL_INT);
      dbStatusIndication.setOperation("Execute");
      dbStatusIndication.setObjectType("AuditDatabaseConnection");
      dbStatusIndication.setObjectPath(LogIPFConfigure.getDBURL());
      // Only "Failure" records the URL and exception message. Any other status records the
      // connection as established.
      if (status.equalsIgnoreCase("Failure"))
      {
        dbStatusIndication.setErrorMessage(LogIPFControl.getErrMsg((short) 5));
        buffer.append("<parameters><item name=\"DB URL\"><![CDATA[");
        buffer.append(LogIPFConfigure.getDBURL());
        buffer.append("]]></item>");
        buffer.append("<item name=\"DB SQL Exception\"><![CDATA[");
        if (errMsg.length() > 0)
          buffer.append(errMsg + ", ");
        buffer.append(errEx.getMessage());
        buffer.append("]]></item></parameters>");
      }
      else
      {
        buffer.append("<parameters><item name=\"DB Connection\"><![CDATA[");
        buffer.append("Established");
        buffer.append("]]></item></parameters>");
      }
      dbStatusIndication.setStatus(status);
      dbStatusIndication.setLogData(buffer.toString());
      m_serverLogger.log(dbStatusIndication);
    }
  }//logDBMessage()

  public void setURL(String newURL)
  {
    m_dbURL = newURL;
    return;
  }

  public void setUser(String newUser)
  {
    m_dbUser = newUser;
    return;
  }

  public void setPassword(String newPassword)
  {
    m_dbPassword = newPassword;
    return;
  }

  public void setType(int newDB)
  {
    m_dbType = newDB;
    return;
  }


  private boolean m_logOnlyOnce = false;
  private String m_dbURL = "";
  private int m_dbType = 0;
  private String m_dbUser = "";
  private String m_dbPassword = "";

  protected Connection m_conn = null;

  private LogTypedLogger m_serverLogger = null;
}
