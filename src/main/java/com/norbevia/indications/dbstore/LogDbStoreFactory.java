package com.norbevia.indications.dbstore;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogTypedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Level;

/**
 * The factory class initializes the IPF Logging database.
 *  - The factory class queries the DB for the existence of the IPF Logging schema.
 *  - If the IPF Logging schema exists then it does nothing unless the DB needs
 *    to be upgraded
 *  - If IPF Logging schema does not exist then it creates it.
 *  - In the case of the scripts do not exist it would through an exception 
 */
public class LogDbStoreFactory
{
    /** database URL */
	private String m_dbURL = "";

    /** database type */
    private int m_dbType = 0;
    /** general database type name, e.g. oracle, db2z0S, sybase, etc.  */
    private String m_dbTypeName = "";

    /** Database user */
    private String m_dbUser = "";

    /** Database password */
    private String m_dbPassword = "";

    /** Database name */
    private String m_dbName = "";

    /** resulted database initialization state */
    private int m_dbInitializationState = LogDB_UNDEFINED_STATE;
    
    /** Oracle Database */
    public static final int LogOracleDB = 1;

    /** SQL Server Database */
    public static final int LogMSSQLDB = 2;

    /** DB2 Database */
    public static final int LogDb2DB = 3;

    /** Oracle Advanced Database */
    public static final int LogOracleAdvancedDB = 4;
    
    /** Sybase Database */
    public static final int LogSybaseDB = 5;


    /** Derby Database */
    public static final int LogDerbyDB = 6;
    
    /** MS SQL for Windows with integrated authentication */
    public static final int LogMSSQLWinAuthDB = 7;
    
    /** LogServer database was created ... */
    private static final int LogDB_CREATED_STATE = 1;

    /** LogServer database was upgraded ... */
    private static final int LogDB_UPGRADED_STATE = 2;

    /** undefined state  */
    private static final int LogDB_UNDEFINED_STATE = 3;

    /** root folder of the logging schema scripts */
    private static final String m_ipfSchemaFolder = "../configuration/schemas/logging/";

    /** LogServer db version property */
    private static final String DB_PARM_VERSION = "IPFStoreVersion";
	/** current LogServer db version supported by LogServer/NorbeviaIPF.jar */
	private static final String DB_VERSION = "84.003";
	
	/** LogServer db current version */
	private String m_dbStoreVersion = "";

	/**
	 * This is set only at the end of a complete init pass. While it is false, each init call
	 * validates, connects and checks the schema again.
	 */
	private boolean m_dbInited_ = false;

	/**
	 *  The LogServer db connection
	 */
	protected Connection m_conn = null;
	
	/**
	 * For the script parameters cache
	 */
	private static LogDbStoreScriptParameters m_scriptParameters = new LogDbStoreScriptParameters();	

	/**
	 *  Default Constructor 
	 *  
	 */
	public LogDbStoreFactory(){
		m_dbInited_ = false;
	}

	/**
	 *  The script parameters 
	 *  
	 */
	public static LogDbStoreScriptParameters getScriptParameters(){
		// The parameters are static, so every factory shares them, and init fills them. Executors
		// can read the same values.
		return m_scriptParameters;
	}
	
	public void setURL(String newURL){
		m_dbURL = newURL;
	}
	
	public void setUser(String  newUser){
		m_dbUser = newUser;
	}

	public void setPassword(String newPassword){
		m_dbPassword = newPassword;
	}

	public void setDBName(String newDBName){
		m_dbName = newDBName;
	}
	
	public void setType(int newDB){
		m_dbType = newDB;
	}

	
	/**
	 *  Disconnect from the database
	 *
	 */
	protected void closeConnection() throws Exception
	{
		try
		{	
			if (m_conn != null && !m_conn.isClosed() )
				m_conn.close();
			// The field is cleared even when the connection was already closed, so getConnection
			// opens a fresh one. If close throws, the old reference is kept.
			m_conn = null;
		}
		catch ( java.sql.SQLException e ) {
			LogIPFLog.error( "LogDbStoreFactory::closeConnection() - " 
					+ "Error closing connection " + e.getMessage(), e );
			throw e;
		}

		return;
	}
	
    /**
     * Get the DB connection.
     *
     * @return The database connection that this was created with.
     */
    protected Connection getConnection() throws SQLException
    {
    	// In the case there is no driver loaded then the default driver (JDBCOdbcDriver) is used
    	if( !DriverManager.getDrivers().hasMoreElements()) {
    		// This runs only when no driver at all is registered. setDriver just logs a load
    		// failure, so the connect below is what fails.
    		setDriver("sun.jdbc.odbc.JdbcOdbcDriver");
    	}
    	
    	// The connection is reused until closeConnection clears it.
    	if ( m_conn == null){
    		
    		// A null or empty user connects with the URL alone, which is how the
    		// integrated-authentication and Derby cases connect.
    		if ( m_dbUser != null && m_dbUser.length() > 0){
				m_conn = DriverManager.getConnection( m_dbURL, m_dbUser, m_dbPassword );
            }else{
            	m_conn = DriverManager.getConnection( m_dbURL );
            }
    	}
    	
    		
    	return m_conn;
    }

	/**
	 *  Initialize the DB Store Factory object
	 *
	 *  @throws Exception 
	 *
	 */
	public synchronized void init() throws Exception
	{
		if ( m_dbInited_ == true) {
			return;
		}
		
		// some parameters must be set
		if ( m_dbURL.length() == 0 ) {
			throw new Exception( "LogDbStoreFactory::init() - URL not set" );
		}
		// Only Windows integrated authentication and Derby may connect without a user. This test
		// runs before the type test, so an unset type with no user is reported as a missing user.
		if (m_dbUser.length() == 0 && m_dbType != LogMSSQLWinAuthDB && m_dbType != LogDerbyDB){
			throw new Exception("LogDbStoreFactory::init() - User not set");
		}
		if ( m_dbType == 0 ) {
			throw new Exception( "LogDbStoreFactory::init() - Database type not set" );
		}
		
		// connect to db
		try {
			getConnection();
		}
		catch ( Exception e ) {
			LogIPFLog.error( "LogDbStoreFactory::init() - Failed to connect to " + m_dbURL, e );
			
			throw e;
		}
		// DB not connected - emergency
		if ( m_conn == null ) {
			LogIPFLog.error( "LogDbStoreFactory::init() - NULL DB connection" );
			return;
		}
		
		// The finally block closes the connection even on failure. m_dbInited_ then stays false,
		// so a later init call reconnects and tries again.
		try {
			// This must run after the connection is open, because the DB2 case reads driver
			// metadata to choose between "db2" and "db2zOS".
			getDBTypeName();

			// creates the initialization scripts parameters
			getScriptParameters().initialize();

			// isDatabaseEmpty sets m_dbStoreVersion, which databaseRequiresUpgrade and
			// getUpgradeFiles read, so it must run first.
			if ( isDatabaseEmpty() ){
				initDatabase();
			}
			else if ( databaseRequiresUpgrade() ){
				upgradeDatabase();
			}
		}
		finally {
			// disconnect db
			closeConnection();
		}

		m_dbInited_ = true;
		
		LogIPFLog.debug("LogDbStoreFactory::init() - succeed.");
	}

	/**
	 *  return the general database type name, e.g. oracle, db2z0S, sybase, etc. for use in script file names.
	 *  Must be called after connect is called.
	 *  
	 */
	private void getDBTypeName() throws Exception {
		if (m_dbType == LogOracleDB || m_dbType == LogOracleAdvancedDB) {
			m_dbTypeName = "oracle";
		}
		else if (m_dbType == LogDb2DB) {
    		if (m_conn != null) {
    			try {
    				DatabaseMetaData dbInfo = m_conn.getMetaData();
    				String dbTypeName = dbInfo.getDatabaseProductName();
    				// An empty product name gives "db2" only if the driver name starts with "IBM
    				// DB2". Otherwise m_dbTypeName keeps its previous value.
    				if (dbTypeName.length() == 0) {
						if (dbInfo.getDriverName().startsWith("IBM DB2")) {
							m_dbTypeName = "db2";
						}
    				}
    				else if (dbTypeName.equalsIgnoreCase("DB2")) {
    					// Only a product name equal to "DB2", in any case, maps to "db2zOS"; every
    					// other product name maps to "db2".
    					m_dbTypeName = "db2zOS";
    				}
    				else {
    					m_dbTypeName = "db2";
    				}
    			} catch (SQLException e) {
    				LogIPFLog.error( "LogDbStoreFactory::getDBTypeName() - can not get " + 
    								 "meta data to figure out DB2 type (db2zOS or db2)." , e );
    				throw e;
    			}	
    		}
		}
		else if (m_dbType == LogMSSQLDB || m_dbType == LogMSSQLWinAuthDB) {
			m_dbTypeName = "mssql";
		}
		else if (m_dbType == LogSybaseDB) {
			m_dbTypeName = "sybase";
		}
		else if (m_dbType == LogDerbyDB) {
			m_dbTypeName = "derby";
		}
		else {
			// An unknown type yields an empty name, which leaves the folder and the file suffix
			// empty in the script paths.
			m_dbTypeName = "";
		}
	}
	
	/**
	 * @exception Exception DB intialization failed
	 */
	private void initDatabase() throws Exception {
		executeCreateScript(m_conn, getInitScript());
		
		m_dbInitializationState = LogDB_CREATED_STATE;
	}

	/**
	 *  This function loads the database initialization script for the IPFLogging schema.
	 *  The schemas file are under ../configuration/schemas/logging/<database>/ folder.
	 *  
	 *  @throws Exception File does not exist
	 *  
	 *  @return the file that contains the SQL script needed.
	 */
	private File getInitScript() throws Exception {
		StringBuffer fileName = new StringBuffer(80);
		// Example: for SQL Server the path is
		// "../configuration/schemas/logging/sqlserver/LS_dbInit_mssql.sql", which the
		// configuration then resolves to an effective path.
		String folderName = (m_dbTypeName.equalsIgnoreCase("mssql") ? "sqlserver" : m_dbTypeName);
		
		// Set the scripts file path 
		fileName.append( m_ipfSchemaFolder ).append( folderName ).append( "/" );
		fileName.append( "LS_dbInit_" );
		fileName.append( m_dbTypeName ).append(".sql");
		
		String schemaCreateFileName = "";

		// Resolve the path
		try {
			ICCLConfiguration tmpConf = CCLConfigurationFactory.createConfiguration();
			tmpConf.init();
			
			schemaCreateFileName = tmpConf.resolveEffectivePath(fileName.toString());
		}
		catch (CCLConfigurationException e) {
			LogIPFLog.error( "LogDbStoreFactory::getInitScript() - Failed to initialize " +" ICCLConfiguration", e );
			throw e;
		}	
		
		// fist check if the file exists
		File scriptFile = new File(schemaCreateFileName);
		// Existence is checked on the resolved path, not on the relative one.
		if (scriptFile.exists())
			return scriptFile;

		throw new Exception( "LogDbStoreFactory::getInitScript() - Failed to retrieve " + schemaCreateFileName );
	}
		
	/**
	 *  The LogServer database has an early version inside - upgrade it up to current version
	 *  
	 *  @throws Exception 
	 */
	private void upgradeDatabase() throws Exception {
		LogIPFLog.debug( "LogDbStoreFactory::upgradeDatabase() - LogServer database requires upgrade" );
		
		File[] UpgradeFiles = getUpgradeFiles();
		// Scripts run in chain order from the stored version up. The array has trailing null
		// slots, so the loop stops at the first null.
		for (int i=0; i<UpgradeFiles.length && UpgradeFiles[i]!=null; i++) {
			executeUpdateScript(m_conn, UpgradeFiles[i], "com.norbevia.indications.dbstore.LogDbStoreUpgrade");			
		}
			
		boolean inTransaction = false;
		Statement stmt = null;

		try {
			stmt = m_conn.createStatement();

			// disable auto commit and manage the commit ourselves
			m_conn.setAutoCommit(false);
			inTransaction = true;

			// The version row is rewritten only after every upgrade script has succeeded. The
			// delete and insert share one transaction, so a failure leaves the old row in place.
			stmt.executeUpdate("delete from " + "COGIPF_SYSPROPS" + " where PROPNAME='" + DB_PARM_VERSION + "'");

        	stmt.executeUpdate("insert into " + "COGIPF_SYSPROPS" + " (PROPNAME, PROPVALUE) values ('" + DB_PARM_VERSION + "', '" + DB_VERSION + "')");
	
            m_conn.commit();
            inTransaction = false;
            m_conn.setAutoCommit(true);
        }
		catch (SQLException ex)
		{
            LogIPFLog.warn("LogDbStoreFactory::upgradeDatabase() - SQLException", ex);
            try {
                if (inTransaction) {
                    m_conn.rollback();
                }
                m_conn.setAutoCommit(true);
            }
            catch (SQLException ex2) {
                LogIPFLog.warn("LogDbStoreFactory::upgradeDatabase() - SQLException", ex2);
            }
            // Rollback failures are only logged; the original SQLException is the one rethrown.
            throw ex;
        }
        finally
        {
			LogDbStoreUtil.safeCloseStatement(stmt);
        }
		
		// LogServer database was actually upgraded
		m_dbInitializationState = LogDB_UPGRADED_STATE;
	}
	
	/**
	 *  Return true if the LogServer database must be upgraded. 
	 *  
	 *  @throws Exception the database version is newer than the one supported here
	 */
	private boolean databaseRequiresUpgrade() throws Exception {
		
		// the versions match - nothing to do
		if ( m_dbStoreVersion.equals(DB_VERSION)) {
			LogIPFLog.debug( "LogDbStoreFactory::databaseRequiresUpgrade() - LogServer DB up-to-date [" + DB_VERSION + "]" );
			return false;
		}
		
		// The DB is more recent than the product - it means we have require a different jar file
		if ( Float.parseFloat(m_dbStoreVersion) > Float.parseFloat(DB_VERSION) ) {
			// A stored version that is greater as a float (for example "84.010" against "84.003")
			// stops init before anything is changed. A stored version that differs and is not
			// numeric throws NumberFormatException at the parse.
			throw new Exception( "LogDbStoreFactory::databaseRequiresUpgrade() - NorbeviaIPF.jar requires upgrade " +
					"from version " + DB_VERSION + " to version " + m_dbStoreVersion + " or newer" );	
		}
		
		// Generate the Audit entry
		LogTypedLogger serverLogger = (LogTypedLogger)LogTypedLogger.getInstance("Audit",
						com.norbevia.indications.LogAuditAccessIndication.class);
		
		//  Make sure the server logger is not null
		if (null != serverLogger) { 
			// Audit the schema upgrade with the old and new versions as parameters
			StringBuffer buffer = new StringBuffer(160); 
			// The audit record is written here, during the check and before any script runs, with
			// status "Success".
			buffer.append( "<parameters><item name=\"OLD_VERSION\"><![CDATA[");
			buffer.append( m_dbStoreVersion );
			buffer.append( "]]></item><item name=\"NEW_VERSION\"><![CDATA[");
			buffer.append( DB_VERSION );
			buffer.append( "]]></item></parameters>" );
			
			// identify the server build ...
			int buildNum = 0;
			try {
				// The build number is looked up by reflection, so this class builds without the
				// server's Version class. If the lookup fails, buildNum stays 0 and the audit is
				// still written.
				Class<?> c = Class.forName("com.norbevia.logserver.Version");
				Method m = c.getDeclaredMethod("getMajorBuild", (Class<?>[]) null);
				buildNum = ((Integer) m.invoke(c, (Object[]) null)).intValue();
			}
			catch(Exception e) {
				LogIPFLog.debug("LogDbStoreFactory::databaseRequiresUpgrade() - Exception when get logerver build number",e);
			}

			LogAuditAccessIndication dbStatusIndication = new LogAuditAccessIndication( "LOGSV", buildNum );
			dbStatusIndication.setLevel(Level.FATAL_INT);					// audit
			dbStatusIndication.setOperation("Upgrade"); 			// Event subtype string
			dbStatusIndication.setObjectType("Schema"); 			// Event object type string
			dbStatusIndication.setObjectPath(m_dbURL);				// Event object path string
			dbStatusIndication.setStatus("Success"); 				// Event status string
			dbStatusIndication.setLogData(buffer.toString());		// Additional log data, in this case parameters (ie: make sure the item is a CDATA[]). 
			serverLogger.log(dbStatusIndication);
		}
		
		return true;
	}
	
	/**
	 *  return true if the LS database does not exist
	 *  
	 *  @throws Exception 
	 */
	private boolean isDatabaseEmpty() throws Exception
	{
		final String statQuery = "SELECT PROPVALUE FROM COGIPF_SYSPROPS";
		ResultSet rs = null;
		Statement selIpfObjects = null;
		
		try{
		   selIpfObjects = m_conn.createStatement();
		}catch(SQLException ex)
		{
			LogIPFLog.warn("LogDbStoreFactory::isDatabaseEmpty() - SQLException when calling m_conn.createStatement():", ex);
			throw ex;
		}
	
		try{
			rs = selIpfObjects.executeQuery( statQuery );
			
			// check the server prop for positive detection
			if ( !rs.next() ){
				// table is empty
				LogIPFLog.error( "LogDbStoreFactory::isDatabaseEmpty() - Corrupted COGIPF_SYSPROPS table in the logging DB" );
				// A COGIPF_SYSPROPS table that exists but has no rows counts as damaged, not new.
				// init then fails instead of running the create script over it.
				throw new Exception( "LogDbStoreFactory::isDatabaseEmpty() - Failed to read LogServer Database props" );
			}

			LogIPFLog.debug( "LogDbStoreFactory::isDatabaseEmpty() - Database exists" );
			// The first row's PROPVALUE is taken as the stored version whatever its PROPNAME.
			// databaseRequiresUpgrade and getUpgradeFiles both parse this value.
			m_dbStoreVersion = rs.getString(1);
			LogIPFLog.debug( "LogDbStoreFactory::isDatabaseEmpty() - Existing LogServer db version is: "+m_dbStoreVersion );
			return false;
		}
		catch ( SQLException ex){
			// only a missing table means an empty database: pass any other failure on
			String sqlState = String.valueOf(ex.getSQLState());
			int errorCode = ex.getErrorCode();
			// Each pair is the vendor's code for a missing table or schema: Oracle 942, SQL Server
			// and Sybase 208, DB2 -204, and Derby SQLState 42X05 or 42Y07. Any other failure, such
			// as a lost connection, is rethrown and does not trigger a create.
			if ( !((m_dbType == LogOracleDB || m_dbType == LogOracleAdvancedDB) && errorCode == 942)
				&& !((m_dbType == LogMSSQLDB || m_dbType == LogMSSQLWinAuthDB || m_dbType == LogSybaseDB) && errorCode == 208)
				&& !(m_dbType == LogDb2DB && errorCode == -204)
				&& !(m_dbType == LogDerbyDB && (sqlState.equals("42X05") || sqlState.equals("42Y07"))) ) {
				LogIPFLog.warn( "LogDbStoreFactory::isDatabaseEmpty() - Failed to read COGIPF_SYSPROPS ", ex );
				throw ex;
			}
			LogIPFLog.debug( "LogDbStoreFactory::isDatabaseEmpty() - No such table: COGIPF_SYSPROPS ", ex );
			return true;
		}
		finally {
			// Closing the statement also closes rs, by JDBC rules.
			LogDbStoreUtil.safeCloseStatement(selIpfObjects);
		}
   }
	
	/**
	 *  Execute a DDL script that creates the Logging DB
	 *  
	 */
	private void executeCreateScript (Connection con, File scriptFile) throws Exception 
    {
		if (! scriptFile.exists())
		{
			LogIPFLog.debug( "LogDbStoreFactory::executeCreateScript() - missing scripts" );
			throw new Exception( "LogDbStoreFactory::executeCreateScript() - Missing LogServer database creation scripts" );	
		}   
		
		Statement stmt = null;
		BufferedReader script = null;
		boolean inTransaction = false;
		StringBuffer currentBatch = new StringBuffer(255);
		
		try
		{	
			// read the script file 
			script = new BufferedReader( new InputStreamReader(new FileInputStream(scriptFile)) );
			String currentLine;
			
			// create the statement used to run the script
            stmt = con.createStatement();
            
			// disable auto commit and manage the commit ourselves
            con.setAutoCommit(false);
            // The flag is raised only once auto-commit is off, so the catch rolls back only work
            // done inside this script's transaction.
            inTransaction = true;
            
            // Blank or whitespace-only lines end a block. The non-blank lines before them are
            // joined with newlines and sent as a single execute call.
            while ((currentLine = script.readLine()) != null){
				if (currentLine.trim().length() > 0){
					// Only lines that start with "--" in the first column are skipped. An indented
					// comment line is sent to the database as part of the statement.
					if (currentLine.indexOf(SCRIPT_SQL_COMMENT) == 0){
	                    // It is a comment. 
	                    continue;
	                }
					
					// Replace the script parameters 
					currentLine = getScriptParameters().replaceAllParameters( currentLine );
					// add the current line to the script
                    currentBatch.append(currentLine);                    
                    // Parameters are replaced one line at a time, so a parameter name split across
                    // two lines is not replaced.
                    currentBatch.append("\n");                    
				}
				else{
                    // execute the cumulative statement 
					if ( currentBatch.length() > 0){
						String currentCommand = currentBatch.toString();
						stmt.execute(currentCommand);						
						// reset
						currentBatch.setLength(0);	
					}
				}
			}

			// Last execution 
			if ( currentBatch.length() > 0)
			{
				stmt.execute(currentBatch.toString());						
				// reset
				currentBatch.setLength(0);	
			}
			
			// commit
			con.commit();
			inTransaction = false;
            // restore auto committ
            con.setAutoCommit(true);
		}
		catch (Exception ex){
			LogIPFLog.error( "LogDbStoreFactory::executeCreateScript() -  exception" +
							" executing " + currentBatch.toString(), ex );
			
			try{
				if (inTransaction){
					con.rollback();
				}
	            con.setAutoCommit(true);
			}catch (SQLException ex2){
				LogIPFLog.error( "LogDbStoreFactory::executeCreateScript() -  exception" +
                " executing con.rollback() ", ex2 );
			}
			throw ex;
		}
        finally 
        {
        	// free up the resources
			LogDbStoreUtil.safeCloseStatement(stmt);
			// Closing the reader also closes the file stream under it. An exception from close
			// replaces any exception thrown in the try.
			if (script != null)
				script.close();
        }

    }
	
	/**
	 * @exception Exception 
	 */
	private void executeUpdateScript (Connection con, File scriptFile, String codeBase) throws Exception
	{
		if ( ! scriptFile.exists())
		{
			LogIPFLog.debug( "LogDbStoreFactory::executeUpdateScript() -  execption: missing scripts" );
			throw new Exception( "LogDbStoreFactory::executeUpdateScript() -  Missing LogServer database creation scripts" );	
		}

		// Unlike the create script, this one runs in the connection's current commit mode.
		// Statements already executed are not rolled back when a later one fails.
		Statement stmt = null;
		BufferedReader script = null;
		StringBuffer currentBatch = new StringBuffer(255);
		
		try
		{	
			// read the script file 
			script = new BufferedReader( new InputStreamReader(new FileInputStream(scriptFile)) );
			String currentLine;
			
			// create the statement used to run the script
            stmt = con.createStatement();
			
            while ((currentLine = script.readLine()) != null){
				if (currentLine.trim().length() > 0){
					if (currentLine.indexOf(SCRIPT_SQL_COMMENT) == 0){
	                    // It is a comment. 
	                    continue;
	                }
					
					// Replace the script parameters 
					currentLine = getScriptParameters().replaceAllParameters( currentLine );
					// add the current line to the script
                    currentBatch.append(currentLine);                    
                    currentBatch.append("\n");                    
				}
				else{
                    // execute the cumulative statement 
					if ( currentBatch.length() > 0){
						String currentCommand = currentBatch.toString();
						
						// A block whose first character is "!" is an executor call, not SQL. The
						// "!" must open the block's first line with no indent.
						if (currentCommand.charAt(0) == '!')
						{
							executeScriptCommand(con, codeBase, currentCommand.substring(1));
						}
						else
						{
							stmt.execute(currentCommand);
						}
						// reset
						currentBatch.setLength(0);
					}
				}
            }
			// Last execution 
			if ( currentBatch.length() > 0)
			{
				String currentCommand = currentBatch.toString();
				
				if (currentCommand.charAt(0) == '!')
				{
					executeScriptCommand(con, codeBase, currentCommand.substring(1));
				}
				else
				{
					stmt.execute(currentBatch.toString());						
				}						
				// reset
				currentBatch.setLength(0);	
			}			
        }
        catch (Exception ex){
			LogIPFLog.error( "LogDbStoreFactory::executeUpdateScript() -  exceprion while" +
                       " executing " + currentBatch.toString(), ex );
			throw ex;
		}
		finally 
        {
			LogDbStoreUtil.safeCloseStatement(stmt);
			if (script != null)
				script.close();
        }
	}

    /**
     * A "!" block in an upgrade script names an executor and its arguments, split on any
     * whitespace including line breaks. For example, "!AddColumn T1 C2" loads codeBase +
     * "$AddColumn" and calls it with {"T1", "C2"}.
     */
    private void executeScriptCommand(Connection con, String codeBase, String commandLine) throws Exception {
    	// executeScriptCommand will parse the command and call the relevant executor class with the parsed arguments.
    	
    	String executorClassName = null;
    	
    	StringTokenizer toker = new StringTokenizer(commandLine);
	
    	ArrayList args = new ArrayList();
    	while(toker.hasMoreTokens())
    	{
    		String token = toker.nextToken();
    		
    		if (executorClassName == null)
    		{
    			executorClassName = token;
    		}
    		else
    		{
    			args.add(token);
    		}
    	}
    	
    	Class executorClass;
    	LogDbStoreExecutor exec;
    	
    	try
    	{
    		// The executor must be a nested class of codeBase with an accessible no-argument
    		// constructor, and it must implement LogDbStoreExecutor, or loading or the cast fails.
    		// A bare "!" gives no class name, so the lookup is for "$null".
    		executorClass = Class.forName(codeBase + "$" + executorClassName);
    		exec = (LogDbStoreExecutor) executorClass.newInstance();
    	}
    	catch (Exception ex) {
    		throw ex;    		
    	}
   	
    	// The executor gets the same connection in its current commit mode, so it sees the
    	// statements the script ran before it.
    	exec.execute(con, (String[])args.toArray(new String[args.size()]));
	}

	/**
	 * Load failures are logged and swallowed, so an unloadable driver shows up later as a failed
	 * connection.
	 */
	public void setDriver(String driverClass)
    {
        // Load the database driver
        try {
            Class.forName( driverClass );
        }
        catch( Exception e ) {
        	LogIPFLog.error( "LogDbStoreFactory::setDriver() -  Failed to load driver" + driverClass, e );
        }
    }
    
    private static final String SCRIPT_SQL_COMMENT = "--";

    private static final String DB_VERSION_PREFIX = "ls_dbupgrade";
    private static final String DB_VERSION_INTER_FIX = "-to-";

    private File[] getUpgradeFiles() throws Exception {
    	StringBuffer dbFilenameDir = new StringBuffer(80);
    	// SQL Server scripts live in a "sqlserver" folder, but their file names still end in
    	// "_mssql.sql".
    	String folderName = (m_dbTypeName.equalsIgnoreCase("mssql") ? "sqlserver" : m_dbTypeName);
    	
    	dbFilenameDir.append( m_ipfSchemaFolder ).append( folderName ).append("/");
    	
    	String schemaFilesDirName = null;
    	// Resolve the path to the scripts
		try {
			ICCLConfiguration tmpConf = CCLConfigurationFactory.createConfiguration();
			tmpConf.init();
			
			schemaFilesDirName = tmpConf.resolveEffectivePath(dbFilenameDir.toString());
    	}
    	catch (CCLConfigurationException e) {
    		LogIPFLog.error( "LogDbStoreFactory::getUpgradeFiles() - Failed to" +
                         	" initialize  ICCLConfiguration", e );				
			throw e;
		}	
    	 
    	// Get all the files located in the script directory
    	File dbFileDir = new File(schemaFilesDirName);
    	// listFiles returns null when the path is not a readable directory.
    	File[] allFiles = dbFileDir.listFiles();
    	if (allFiles == null)
    		throw new Exception( "LogDbStoreFactory::getUpgradeFiles() - Failed to list " + schemaFilesDirName );
    	// The array is sized to the number of directory entries, which bounds the chain length.
    	// Unused slots stay null, and upgradeDatabase stops at the first null.
    	File[] UpgradeFiles = new File[allFiles.length];

    	LogIPFLog.error("LogDbStoreFactory::getUpgradeFiles() schema files location " + schemaFilesDirName);
    	boolean done = false;
    	int count = 0;
   	
    	// Build the expected range of script names
    	String prefix = DB_VERSION_PREFIX + versionToFileNameVersion(m_dbStoreVersion) + DB_VERSION_INTER_FIX;
    	String suffix = "_"+ m_dbTypeName + ".sql";
    	float endVersion = Float.parseFloat( DB_VERSION );
    	 
    	LogIPFLog.error("LogDbStoreFactory::getUpgradeFiles() prefix " + prefix);
    	LogIPFLog.error("LogDbStoreFactory::getUpgradeFiles() suffix " + suffix);    	
    		
    	do
    	{
	    	// look for the file to use
	    	int i;
	    	boolean reset = false;
	    	// Each pass takes the first matching file in listFiles order and then restarts the
	    	// scan from the new prefix. If two scripts start at the same version, which one is
	    	// chosen depends on that order, which is unspecified.
	    	for (i = 0;!reset && i<allFiles.length; i++) 
	    	{
	    		// The length test makes sure the target version between prefix and suffix is not
	    		// empty.
	    		if ((allFiles[i].getName().length() > prefix.length() + suffix.length()) && 
	    				((allFiles[i].getName().toLowerCase().startsWith(prefix))) &&
	    				((allFiles[i].getName().toLowerCase().endsWith(suffix)))	)
	    		{
	    			// Worked example: with stored version "84.001" and type "oracle", the prefix
	    			// is "ls_dbupgrade84_001-to-" and the suffix "_oracle.sql". The file
	    			// "LS_DBUPGRADE84_001-to-84_002_oracle.sql" matches, its middle "84_002"
	    			// becomes "84.002", and the next pass looks for "ls_dbupgrade84_002-to-".
	    			String currentVersion = versionFromFileNameVersion(allFiles[i].getName().substring(prefix.length(), allFiles[i].getName().length()-suffix.length()));
	    			
	    			if (currentVersion != null)
	    			{	
	    				// The version comparison relies on the correctness of the file names.
	    				// A bad version skips to the next file or the end of the list.
		    			LogIPFLog.error("LogDbStoreFactory::getUpgradeFiles() currentVersion " + currentVersion);

	    				float version;
	    				try
	    				{
	    					version = Float.parseFloat(currentVersion);
	    				}
	    				catch (Exception ex)
	    				{
	    					// A target that is not a number skips only this file, and the scan
	    					// goes on with the same prefix.
	    					continue;
	    				}
	    				UpgradeFiles[count++] = allFiles[i];
	    				reset = true;
	    				
	    				// If we hit the version we got, we are done.
	    				if (version == endVersion)
	    				{
	    					// Only an exact match with DB_VERSION ends the chain. A script that
	    					// jumps past it keeps the loop going until no further file is found,
	    					// which throws.
	    					done = true;
	    				}
	    				
	    				// Generate the next file name
	    				prefix = DB_VERSION_PREFIX + versionToFileNameVersion(currentVersion) + DB_VERSION_INTER_FIX; 		
	    			}
	    		}
	    	}
	    	// A pass with no match means no script starts at the current version, so the chain
	    	// cannot reach DB_VERSION. The upgrade is refused before any script has run.
	    	if (!reset) // no more files 
	    	{
	    		// We are not at a recognized version, error
	    		throw new Exception( "LogDbStoreFactory::getUpgradeFiles() - No LS DB upgrade scripts");
	    	}
    	}
    	while (!done);
    	
    	return UpgradeFiles;
    }

    /**
     * "84.003" becomes "84_003". Only the first dot is replaced, and a version without a dot is
     * rejected because it cannot name a script.
     */
    private String versionToFileNameVersion(String version) throws Exception
    {
    	int dotIndex = version.indexOf('.');
    	
    	if (dotIndex == -1)
    	{
    		throw new Exception("LogDbStoreFactory::versionToFileNameVersion() - Bad LogServer DB version: " + version);
    	}
    	
    	return version.substring(0, dotIndex) + "_" + version.substring(dotIndex+1);
    }
    private String versionFromFileNameVersion(String version) throws Exception
    {
    	int dotIndex = version.indexOf('_');
    	
    	if (dotIndex == -1)
    	{
    		// A name part without "_" yields null, so getUpgradeFiles ignores that file.
    		return null;
    	}
    	
    	return version.substring(0, dotIndex) + "." + version.substring(dotIndex+1);
    }
}
