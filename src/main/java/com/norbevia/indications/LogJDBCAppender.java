/*
 * Writes audit indications into COGIPF_ tables. The inherited log4j JDBCAppender path hands each
 * buffered event to getLogStatement, which does all the database work itself and returns null, so
 * execute is left empty. append keeps only group 1 indications and calls initialize whenever
 * m_conn is missing. initialize opens the connection through LogDBConnection and prepares every
 * statement once, including four-variant maps keyed by whether a sub request ID and a step ID are
 * present. getLogStatement picks a table by level, operation and object type, and execution
 * records are looked up, then inserted or updated with a computed runtime.
 */
package com.norbevia.indications;

import com.norbevia.indications.dbstore.LogDBConnection;

import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LogJDBCAppender  extends JDBCAppender  {

	/**
	 * Insert statements, one per target table, prepared once in initialize on m_conn and reused
	 * for every event. JDBC keeps bound parameter values until they are rebound or cleared, so a
	 * placeholder a branch skips would carry the previous event's value. All of these stay null
	 * until initialize has prepared them.
	 */
	private java.sql.PreparedStatement stmtInsAction;
	private java.sql.PreparedStatement stmtInsNativeQuery;
	/**
	 * Prepared only when databaseURL starts with jdbc:oracle:thin:, otherwise it stays null. The
	 * native query branch applies the same URL test to choose between this statement and
	 * stmtInsNativeQuery.
	 */
	private java.sql.PreparedStatement stmtInsOracleNativeQuery;
	private java.sql.PreparedStatement stmtInsParameter;
	private java.sql.PreparedStatement stmtInsRunJob;
	private java.sql.PreparedStatement stmtInsRunJobStep;
	private java.sql.PreparedStatement stmtInsRunReport;
	private java.sql.PreparedStatement stmtInsEditQuery;
	private java.sql.PreparedStatement stmtInsUserLogon;
	private java.sql.PreparedStatement stmtInsViewReport;
	private java.sql.PreparedStatement stmtInsAgentBuild;
	private java.sql.PreparedStatement stmtInsAgentRun;
	private java.sql.PreparedStatement stmtInsThresholdViolations;
	private java.sql.PreparedStatement stmtInsMigration;
	private java.sql.PreparedStatement stmtInsPowerPlay;
	private java.sql.PreparedStatement stmtInsPOWERPLAYDimUsage;
	private java.sql.PreparedStatement stmtInsPOWERPLAYLevelUsage;
	private java.sql.PreparedStatement stmtInsPOWERPLAYMeasureUsage;

	/**
	 * Lookups that decide between inserting a new execution row and updating an existing one. The
	 * WoStepId variants drop the COGIPF_STEPID condition and are used when the indication's step
	 * ID is null or empty, so their only parameter is the request ID.
	 */
	private java.sql.PreparedStatement stmtSelRunJob;
	private java.sql.PreparedStatement stmtSelRunJobStep;
	private java.sql.PreparedStatement stmtSelRunJobWoStepId;
	private java.sql.PreparedStatement stmtSelRunJobStepWoStepId;
	private java.sql.PreparedStatement stmtSelNativeQuery;
	private java.sql.PreparedStatement stmtSelNativeQueryWoStepId;
	/**
	 * Runtime-only updates for job and job step rows. Their SET clause has the single
	 * COGIPF_RUNTIME parameter, followed by the request ID and, except in the WoStepId variants,
	 * the step ID.
	 */
	private java.sql.PreparedStatement stmtUpdRunJob;
	private java.sql.PreparedStatement stmtUpdRunJobWoStepId;
	private java.sql.PreparedStatement stmtUpdRunJobStep;
	private java.sql.PreparedStatement stmtUpdRunJobStepWoStepId;

    /**
     * Variants that also overwrite COGIPF_LOCALTIMESTAMP, COGIPF_STATUS and COGIPF_ERRORDETAILS.
     * The three extra SET parameters sit at positions 2 to 4, which pushes the request ID to 5 and
     * the step ID to 6. needToUpdateRuntime chooses between a plain statement and its Multiple
     * variant.
     */
    private java.sql.PreparedStatement stmtUpdRunJobMultiple;
    private java.sql.PreparedStatement stmtUpdRunJobWoStepIdMultiple;
    private java.sql.PreparedStatement stmtUpdRunJobStepMultiple;
    private java.sql.PreparedStatement stmtUpdRunJobStepWoStepIdMultiple;

	/**
	 * Maps from an entry ID such as "SubReqId-NoStepId" to a prepared statement. Each map holds
	 * the four combinations of a present or absent sub request ID and step ID; it is filled in
	 * initialize and read in getLogStatement with the same key strings.
	 */
	private HashMap m_mapStmtSelRunReport = new HashMap();
	private HashMap m_mapStmtSelEditQuery = new HashMap();

	/**
	 * The PowerPlay lookups select every column, because needToUpdateRuntimePP reads back all
	 * stored values to fill gaps in the new indication.
	 */
	private HashMap m_mapStmtSelPowerPlay = new HashMap();

	/**
	 * Runtime updates for report and query rows. The PowerPlay map declared with them instead
	 * holds statements that rewrite thirteen columns; see genSQLStatementUpdatePP.
	 */
	private HashMap m_mapStmtUpdRunReport = new HashMap();
	private HashMap m_mapStmtUpdEditQuery = new HashMap();
	private HashMap m_mapStmtUpdPowerPlay = new HashMap();

    /**
     * Report and query counterparts of the Multiple job statements, keyed like the maps above.
     */
    private HashMap m_mapStmtUpdRunReportMultiple = new HashMap();
    private HashMap m_mapStmtUpdEditQueryMultiple = new HashMap();

	/**
	 * The connection every statement is prepared on. A null value makes append run initialize
	 * again on the next event. SQLException handlers throughout replace it with whatever
	 * parseException returns, so the statements are rebuilt only when that result is null.
	 */
	private java.sql.Connection m_conn = null;

    /**
     * Text that stuffHeader stores in COGIPF_REQUESTID when the indication's request ID has length
     * 0.
     */
    private static final String emptyRequestID = "empty ReqID";
	private static final String m_emptyString = "";

	/**
	 * Created in activateOptions, which must run before the first event, because append, close and
	 * getConnection use it without a null check.
	 */
	private LogDBConnection m_logConnection = null;
	/**
	 * Numeric database type parsed in setDBType and passed to LogDBConnection.setType in
	 * activateOptions.
	 */
	private int databaseType;
	private String m_databaseDriver;

	/**
	 * Reflection handles for the Oracle-specific CLOB API, loaded in initialize only for
	 * jdbc:oracle:thin: URLs; loading them by reflection leaves no compile-time dependency on the
	 * Oracle driver. If any of them stays null, bindOracleCLOBToResultSet returns -1 without
	 * writing.
	 */
	private Class OracleResultSetClass = null;
	private Method getCLOBMethod = null;
	private Class OracleClobClass = null;
	private Method getCharacterOutputStreamMethod = null;

    // maximum length of the error details columns
    private static final int ERROR_MESSAGE_MAX_LENGTH = 2000;

	/**
	 * Only builds the LogDBConnection from the configured URL, user, password, type and driver. No
	 * connection is opened here; the first appended event of group 1 does that through initialize.
	 */
	public void activateOptions() {

        // Each call replaces the previous LogDBConnection object, and nothing here closes that
        // object's connection.
        m_logConnection = new LogDBConnection();

        // Set database properties
        m_logConnection.setURL(databaseURL);
        m_logConnection.setUser(databaseUser);
        m_logConnection.setPassword(databasePassword);
        m_logConnection.setType(databaseType);
        m_logConnection.setDriver(m_databaseDriver);
    }

	/**
	 * Closes through LogDBConnection and ignores every exception. m_conn and the prepared
	 * statements keep their references.
	 */
	public void close() {
        try {
            m_logConnection.closeConnection();
        } catch (Exception e) {
        }
	}

	@Override
	public void append(LoggingEvent event) {

		// The message must be a LogIndication, because the cast runs before any check. Events of
		// any group other than 1 are ignored here, before a connection is even requested.
		if (((LogIndication)event.getMessage()).getGroup() != 1)
			return;

		// Lazy setup: the first accepted event opens the connection and prepares the statements.
		// If getConnection failed, m_conn stays null and the next event tries again.
		if (null == m_conn)
			initialize();

		// Every exception from the inherited append is swallowed, including one from a buffer
		// flush that reaches getLogStatement, so none of them reaches the caller of append.
		try {
			super.append(event);
		} catch (Exception e) {}
	}

	/**
	 * Opens m_conn if needed, prepares all statements on it in a fixed order, then loads the
	 * Oracle CLOB reflection handles. The first SQLException stops the sequence and skips
	 * everything after it.
	 */
	private void initialize() {
        LogIPFLog.debug("LogJDBCAppender::initialize() - JDBC appender initial setup");
		if (m_conn == null) {
            LogIPFLog.debug("LogJDBCAppender::initialize() - m_conn == null, get connection first.");
			try {
				// getConnection also stores the connection in m_conn, so this assignment repeats
				// it.
				m_conn = getConnection();

			} catch (java.sql.SQLException se) {
				LogIPFLog.warn("LogJDBCAppender::initialize() - JSQLException when get db connection:", se);
			}
		}

		// Statements are prepared only when there is a live connection. If getConnection threw,
		// execution falls through to the final debug line with m_conn still null.
		if (m_conn != null) {
			try {
				LogIPFLog.debug("LogJDBCAppender::initialize() - m_conn is NOT null. Prepare the SQL statements");

				// The thirteen shared header columns, which stuffHeader binds as parameters 1 to
				// 13. The trailing comma lets each statement append its own columns, which
				// therefore start at parameter 14.
				String headerNames = "COGIPF_HOST_IPADDR, COGIPF_HOST_PORT, COGIPF_PROC_ID, " +
					"COGIPF_LOCALTIMESTAMP, COGIPF_TIMEZONE_OFFSET, COGIPF_SESSIONID, " +
					"COGIPF_REQUESTID, COGIPF_STEPID, COGIPF_SUBREQUESTID, COGIPF_THREADID, " +
					"COGIPF_COMPONENTID, COGIPF_BUILDNUMBER, COGIPF_LOG_LEVEL,";

				// The 13 header placeholders plus OPERATION, TARGET_TYPE, TARGET_PATH, STATUS and
				// ERRORDETAILS at 14 to 18 give 18 question marks. The placeholder count must
				// equal the column count or the statement fails.
				stmtInsAction = m_conn.prepareStatement(
					"INSERT INTO COGIPF_ACTION (" + headerNames +
					" COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH, " +
					"COGIPF_STATUS, COGIPF_ERRORDETAILS)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// COGIPF_REQUESTSTRING is parameter 14, bound by bindCLOBData.
				stmtInsNativeQuery = m_conn.prepareStatement(
					"INSERT INTO COGIPF_NATIVEQUERY (" + headerNames +
					" COGIPF_REQUESTSTRING)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

				// On Oracle thin the text column is inserted as EMPTY_CLOB(), leaving only the 13
				// header parameters. The text is written afterwards through the CLOB of the row
				// that stmtSelNativeQuery fetches back.
				if (databaseURL.startsWith("jdbc:oracle:thin:")) {

					// Oracle specific due to empty clob arg
					stmtInsOracleNativeQuery = m_conn.prepareStatement(
							"INSERT INTO COGIPF_NATIVEQUERY (" + headerNames +
							" COGIPF_REQUESTSTRING)" +
							" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_CLOB())" );
				}
				// This insert has no header columns and writes one row per parameter item. Request
				// ID, step ID, operation and object type are fixed per indication, while name and
				// value change per item; see putParameters.
				stmtInsParameter = m_conn.prepareStatement(
					"INSERT INTO COGIPF_PARAMETER (COGIPF_REQUESTID, COGIPF_STEPID, COGIPF_OPERATION,"
					+ " COGIPF_TARGET_TYPE, COGIPF_PARAMETER_NAME, COGIPF_PARAMETER_VALUE)"
					+ " VALUES (?, ?, ?, ?, ?, ?)");

				// Jobs and job steps share this layout. JOBPATH or JOBSTEPPATH is at 14 and
				// RUNTIME at 15, which is always 0 on insert; TARGET_TYPE, STATUS and ERRORDETAILS
				// follow at 16 to 18.
				stmtInsRunJob = m_conn.prepareStatement(
					"INSERT INTO COGIPF_RUNJOB (" + headerNames +
					" COGIPF_JOBPATH, COGIPF_RUNTIME, COGIPF_TARGET_TYPE, " +
					"COGIPF_STATUS, COGIPF_ERRORDETAILS)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				stmtInsRunJobStep = m_conn.prepareStatement(
					"INSERT INTO COGIPF_RUNJOBSTEP (" + headerNames +
					" COGIPF_JOBSTEPPATH, COGIPF_RUNTIME, COGIPF_TARGET_TYPE, " +
					"COGIPF_STATUS, COGIPF_ERRORDETAILS)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// 13 header placeholders plus eight columns make 21. REPORTPATH is at 15 and
				// RUNTIME at 18, the order getLogStatement binds them in. The EditQuery insert
				// below mirrors this layout with query columns.
				stmtInsRunReport = m_conn.prepareStatement(
					"INSERT INTO COGIPF_RUNREPORT (" + headerNames +
					" COGIPF_TARGET_TYPE, COGIPF_REPORTPATH, COGIPF_STATUS, " +
					"COGIPF_ERRORDETAILS, COGIPF_RUNTIME, COGIPF_REPORTNAME, " +
					"COGIPF_PACKAGE, COGIPF_MODEL)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				stmtInsEditQuery = m_conn.prepareStatement(
					"INSERT INTO COGIPF_EDITQUERY (" + headerNames +
					" COGIPF_TARGET_TYPE, COGIPF_QUERYPATH, COGIPF_STATUS, " +
					"COGIPF_ERRORDETAILS, COGIPF_RUNTIME, COGIPF_QUERYNAME, " +
					"COGIPF_PACKAGE, COGIPF_MODEL)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// 19 parameters. LOGON_OPERATION is at 14, then USERNAME, USERID and NAMESPACE at
				// 15 to 17, STATUS at 18 and ERRORDETAILS at 19.
				stmtInsUserLogon = m_conn.prepareStatement(
                    "INSERT INTO COGIPF_USERLOGON (" + headerNames +
                    " COGIPF_LOGON_OPERATION, COGIPF_USERNAME, COGIPF_USERID, "+
                    "COGIPF_NAMESPACE, COGIPF_STATUS, COGIPF_ERRORDETAILS)"+
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                // Like the run report insert but without a RUNTIME column. REPORTNAME moves to 18
                // and REPORTFORMAT takes 21.
                stmtInsViewReport = m_conn.prepareStatement(
					"INSERT INTO COGIPF_VIEWREPORT (" + headerNames +
					" COGIPF_TARGET_TYPE, COGIPF_REPORTPATH, COGIPF_STATUS, " +
					"COGIPF_ERRORDETAILS, COGIPF_REPORTNAME, COGIPF_PACKAGE, COGIPF_MODEL," +
					" COGIPF_REPORTFORMAT)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// 23 parameters. SCHEDULETIME at 21 is bound with setInt and the rest of 14 to 23
				// as strings. The AgentRun insert below adds MESSAGEID as parameter 24.
				stmtInsAgentBuild = m_conn.prepareStatement(
					"INSERT INTO COGIPF_AGENTBUILD (" + headerNames +
					" COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH, " +
					"COGIPF_TARGET_NAME, COGIPF_STATUS, COGIPF_ERRORDETAILS, " +
					"COGIPF_AGENT_PATH, COGIPF_SCHEDULETIME, COGIPF_USER," +
                    " COGIPF_EMAIL)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				stmtInsAgentRun = m_conn.prepareStatement(
					"INSERT INTO COGIPF_AGENTRUN (" + headerNames +
					" COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH, " +
					"COGIPF_TARGET_NAME, COGIPF_STATUS, COGIPF_ERRORDETAILS, " +
					"COGIPF_AGENT_PATH, COGIPF_SCHEDULETIME, COGIPF_USER," +
					" COGIPF_EMAIL, COGIPF_MESSAGEID)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// This table has no session, request, step, sub request or thread column, so it
				// cannot use headerNames or stuffHeader. Its 25 parameters are bound directly in
				// the FATAL branch of getLogStatement.
				stmtInsThresholdViolations = m_conn.prepareStatement(
					"INSERT INTO COGIPF_THRESHOLD_VIOLATIONS ("
					+ "COGIPF_HOST_IPADDR, COGIPF_HOST_PORT, COGIPF_PROC_ID,"
					+ " COGIPF_LOCALTIMESTAMP, COGIPF_TIMEZONE_OFFSET"
					+ ", COGIPF_COMPONENTID, COGIPF_BUILDNUMBER, COGIPF_LOG_LEVEL, "
					+ "COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_NAME, "
					+ "COGIPF_TARGET_PATH, COGIPF_RESOURCE_TYPE, COGIPF_RESOURCE_PATH, "
					+ "COGIPF_METRIC_NAME, COGIPF_METRIC_VALUE, COGIPF_METRIC_HEALTH, "
					+ "COGIPF_LOWER_AVG_THRSHLD, COGIPF_LOWER_AVG_THRSHLD_EXCL, "
					+ "COGIPF_LOWER_POOR_THRSHLD, COGIPF_LOWER_POOR_THRSHLD_EXCL, "
					+ "COGIPF_UPPER_AVG_THRSHLD, COGIPF_UPPER_AVG_THRSHLD_EXCL, "
					+ "COGIPF_UPPER_POOR_THRSHLD, COGIPF_UPPER_POOR_THRSHLD_EXCL)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,"
					+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// 25 parameters. MSGNUM at 22 is an integer, and the migration branch stores 0
				// when it cannot be parsed.
				stmtInsMigration = m_conn.prepareStatement(
					"INSERT INTO COGIPF_MIGRATION (" + headerNames +
					" COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH, " +
					"COGIPF_TARGET_NAME, COGIPF_STATUS, COGIPF_DETAILS, " +
					"COGIPF_PACKAGE, COGIPF_MIGRATION_TASK, COGIPF_MSGNUM, " +
					"COGIPF_SOURCE_TYPE, COGIPF_SOURCE_PATH, COGIPF_SOURCE_NAME)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// 26 parameters, shared by the Powerplay8Report and PowerplayService branches.
				// REQUEST_TYPE at 25 is an integer.
				stmtInsPowerPlay = m_conn.prepareStatement(
					"INSERT INTO COGIPF_POWERPLAY (" + headerNames +
					" COGIPF_TARGET_TYPE, COGIPF_REPORTPATH, COGIPF_STATUS, " +
					"COGIPF_RUNTIME, COGIPF_REPORTNAME, " +
					"COGIPF_PACKAGE, COGIPF_DATASOURCE, COGIPF_DATASOURCE_CONNECTION, " +
					"COGIPF_CUBEPATH, COGIPF_OPERATION, COGIPF_MESSAGE, " +
					"COGIPF_REQUEST_TYPE, COGIPF_SUB_COMPONENTID)" +
					" VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// The three usage tables have no header columns. Rows are keyed only by session ID
				// and request ID, plus the dimension code for level rows, and
				// insertPowerPlayUsageTables writes them inside one transaction.
				stmtInsPOWERPLAYLevelUsage = m_conn.prepareStatement(
					"INSERT INTO COGIPF_POWERPLAY_LEVEL_USAGE ("
					+ "COGIPF_SESSIONID, COGIPF_REQUESTID, COGIPF_DIM_CODE, COGIPF_LEVEL_CODE, COGIPF_LEVEL_NAME, COGIPF_LEVEL_COUNT)"
					+ " VALUES (?, ?, ?, ?, ?, ?)");

				stmtInsPOWERPLAYDimUsage = m_conn.prepareStatement(
					"INSERT INTO COGIPF_POWERPLAY_DIM_USAGE ("
					+ "COGIPF_SESSIONID, COGIPF_REQUESTID, COGIPF_DIM_CODE, COGIPF_DIM_NAME, COGIPF_DIM_COUNT)"
					+ " VALUES (?, ?, ?, ?, ?)");

				stmtInsPOWERPLAYMeasureUsage = m_conn.prepareStatement(
					"INSERT INTO COGIPF_POWERPLAY_MEASURE_USAGE ("
					+ "COGIPF_SESSIONID, COGIPF_REQUESTID, COGIPF_MEASURE_CODE, COGIPF_MEASURE_NAME, COGIPF_MEASURE_COUNT)"
					+ " VALUES (?, ?, ?, ?, ?)");

				// With a step ID, the request ID is parameter 1 and the step ID parameter 2;
				// without one, only the request ID is bound.
				stmtSelRunJob = m_conn.prepareStatement(
					genSQLStatementSelect("COGIPF_RUNJOB", false, true));
				stmtSelRunJobWoStepId = m_conn.prepareStatement(
					genSQLStatementSelect("COGIPF_RUNJOB", false, false));

				stmtSelRunJobStep = m_conn.prepareStatement(
					genSQLStatementSelect("COGIPF_RUNJOBSTEP", false, true));
				stmtSelRunJobStepWoStepId = m_conn.prepareStatement(
					genSQLStatementSelect("COGIPF_RUNJOBSTEP", false, false));

				// m_mapStmtSelRunReport
				m_mapStmtSelRunReport.put("SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_RUNREPORT", true, true))
					);
				// Keys must equal the entry ID strings built in getLogStatement: "SubReqId" or
				// "NoSubReqId", a hyphen, then "StepId" or "NoStepId". A lookup with any other key
				// returns null, and the event is dropped with an error log.
				m_mapStmtSelRunReport.put("SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_RUNREPORT", true, false))
					);
				m_mapStmtSelRunReport.put("NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_RUNREPORT", false, true))
					);
				m_mapStmtSelRunReport.put("NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_RUNREPORT", false, false))
					);

				// m_mapStmtSelEditQuery
				m_mapStmtSelEditQuery.put("SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_EDITQUERY" /*table name*/, true /*with subreqid key*/, true))
					);
				// Same four key strings as the run report map, so one entry ID selects a matching
				// select and update statement.
				m_mapStmtSelEditQuery.put("SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_EDITQUERY" /*table name*/, true /*with subreqid key*/, false))
					);
				m_mapStmtSelEditQuery.put("NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_EDITQUERY" /*table name*/, false /*with subreqid key*/, true))
					);
				m_mapStmtSelEditQuery.put("NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelect("COGIPF_EDITQUERY" /*table name*/, false /*with subreqid key*/, false))
					);

				// m_mapStmtSelPowerPlay
				m_mapStmtSelPowerPlay.put( "SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelectPP(true, true))
					);
				// genSQLStatementSelectPP selects all columns rather than three, because
				// needToUpdateRuntimePP reads back every stored value.
				m_mapStmtSelPowerPlay.put( "SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelectPP(true, false))
					);
				m_mapStmtSelPowerPlay.put( "NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementSelectPP(false, true))
					);
				m_mapStmtSelPowerPlay.put( "NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementSelectPP(false, false))
					);

				// Used only on Oracle thin, to fetch back the row just inserted with EMPTY_CLOB()
				// so its CLOB can be filled. The WoStepId form below matches on request ID alone,
				// so it also returns earlier rows of the same request.
				stmtSelNativeQuery = m_conn.prepareStatement(
					"SELECT COGIPF_REQUESTSTRING FROM COGIPF_NATIVEQUERY"
					+ " WHERE (COGIPF_REQUESTID = ? AND COGIPF_STEPID = ?)");
				stmtSelNativeQueryWoStepId = m_conn.prepareStatement(
					"SELECT COGIPF_REQUESTSTRING FROM COGIPF_NATIVEQUERY"
					+ " WHERE (COGIPF_REQUESTID = ?)");

				// Job updates never filter on the sub request ID, because withSubReqid is false
				// here. needToUpdateRuntime is therefore called with hasSubReqID false for jobs.
				stmtUpdRunJob = m_conn.prepareStatement(
					genSQLStatementUpdate("COGIPF_RUNJOB", false, false, true));
				stmtUpdRunJobWoStepId = m_conn.prepareStatement(
					genSQLStatementUpdate("COGIPF_RUNJOB", false, false, false));
				stmtUpdRunJobStep = m_conn.prepareStatement(
					genSQLStatementUpdate("COGIPF_RUNJOBSTEP", false, false, true));
				stmtUpdRunJobStepWoStepId = m_conn.prepareStatement(
					genSQLStatementUpdate("COGIPF_RUNJOBSTEP", false, false, false));

				// m_mapStmtUpdRunReport
				m_mapStmtUpdRunReport.put("SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_RUNREPORT", false /*multiple*/, true, true))
					);
				// The booleans after the multiple flag are the sub request ID and then the step
				// ID, so the key "SubReqId-NoStepId" maps to the arguments (false, true, false).
				m_mapStmtUpdRunReport.put("SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_RUNREPORT", false /*multiple*/, true, false))
					);
				m_mapStmtUpdRunReport.put("NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_RUNREPORT", false /*multiple*/, false, true))
					);
				m_mapStmtUpdRunReport.put("NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_RUNREPORT", false /*multiple*/, false, false))
					);

				// m_mapStmtUpdEditQuery
				m_mapStmtUpdEditQuery.put("SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
					false /*multiple*/, true /*with subreqid key*/, true))
					);
				m_mapStmtUpdEditQuery.put("SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
					false /*multiple*/, true /*with subreqid key*/, false))
					);
				m_mapStmtUpdEditQuery.put("NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
					false /*multiple*/, false /*with subreqid key*/, true))
					);
				m_mapStmtUpdEditQuery.put("NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
					false /*multiple*/, false /*with subreqid key*/, false))
					);

				// m_mapStmtUpdPowerPlay
				m_mapStmtUpdPowerPlay.put("SubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdatePP(true, true))
					);
				m_mapStmtUpdPowerPlay.put("SubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdatePP(true, false))
					);
				m_mapStmtUpdPowerPlay.put("NoSubReqId-StepId",
					m_conn.prepareStatement
					(genSQLStatementUpdatePP(false, true))
					);
				m_mapStmtUpdPowerPlay.put("NoSubReqId-NoStepId",
					m_conn.prepareStatement
					(genSQLStatementUpdatePP(false, false))
					);

                // The same four job and job step updates with the multiple flag set, so timestamp,
                // status and error details are overwritten as well.
                stmtUpdRunJobMultiple = m_conn.prepareStatement(
                    genSQLStatementUpdate("COGIPF_RUNJOB", true, false, true));
                stmtUpdRunJobWoStepIdMultiple = m_conn.prepareStatement(
                    genSQLStatementUpdate("COGIPF_RUNJOB", true, false, false));
                stmtUpdRunJobStepMultiple = m_conn.prepareStatement(
                    genSQLStatementUpdate("COGIPF_RUNJOBSTEP", true, false, true));
                stmtUpdRunJobStepWoStepIdMultiple = m_conn.prepareStatement(
                    genSQLStatementUpdate("COGIPF_RUNJOBSTEP", true, false, false));

                // m_mapStmtUpdRunReportMultiple
                m_mapStmtUpdRunReportMultiple.put("SubReqId-StepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_RUNREPORT", true /*multiple*/, true, true))
                    );
                m_mapStmtUpdRunReportMultiple.put("SubReqId-NoStepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_RUNREPORT", true /*multiple*/, true, false))
                    );
                m_mapStmtUpdRunReportMultiple.put("NoSubReqId-StepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_RUNREPORT", true /*multiple*/, false, true))
                    );
                m_mapStmtUpdRunReportMultiple.put("NoSubReqId-NoStepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_RUNREPORT", true /*multiple*/, false, false))
                    );

                // m_mapStmtUpdEditQueryMultiple
                m_mapStmtUpdEditQueryMultiple.put("SubReqId-StepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
                    true /*multiple*/, true /*with subreqid key*/, true))
                    );
                m_mapStmtUpdEditQueryMultiple.put("SubReqId-NoStepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
                    true /*multiple*/, true /*with subreqid key*/, false))
                    );
                m_mapStmtUpdEditQueryMultiple.put("NoSubReqId-StepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
                    true /*multiple*/, false /*with subreqid key*/, true))
                    );
                m_mapStmtUpdEditQueryMultiple.put("NoSubReqId-NoStepId",
                    m_conn.prepareStatement
                    (genSQLStatementUpdate("COGIPF_EDITQUERY", /*table name*/
                    true /*multiple*/, false /*with subreqid key*/, false))
                    );

				// A separate try, so that a missing Oracle driver class or method only logs a
				// warning. The statements prepared above stay usable, and any handle left null
				// makes bindOracleCLOBToResultSet skip writing.
				try {
					// If this is a thin connection we need to load the ResultSet's getCLOB method
					// call using reflection as that method is Oracle specific
					if (databaseURL.startsWith("jdbc:oracle:thin:")) {
						OracleResultSetClass = Class.forName("oracle.jdbc.OracleResultSet");
						if (OracleResultSetClass != null)
							getCLOBMethod = OracleResultSetClass.getMethod("getCLOB", new Class[] {String.class});

						OracleClobClass = Class.forName("oracle.sql.CLOB");
						if (OracleClobClass != null)
							getCharacterOutputStreamMethod = OracleClobClass.getMethod("getCharacterOutputStream", (Class[])null);
					}
				}
				catch (Exception e) {
					LogIPFLog.warn("LogJDBCAppender::initialize() - Exception when load getCLOB method for ORACLE thin.", e);
				}

			} catch (java.sql.SQLWarning sqlWarn) {
				// SQLWarning extends SQLException, so it has to be caught first. Both handlers
				// return early and leave the statements later in the sequence unprepared. After a
				// warning m_conn stays set, so append does not call initialize again.
				LogIPFLog.warn("LogJDBCAppender::initialize() - SQLWarning: ", sqlWarn);
				return;
			} catch (java.sql.SQLException se) {
				LogIPFLog.warn("LogJDBCAppender::initialize() - SQLException: ", se);
				// Whatever parseException returns replaces m_conn. If that result is null, the
				// next appended event runs initialize again.
				m_conn = m_logConnection.parseException("Failure", se);
				return;
			}
		}
        // Also reached when no connection could be obtained, with m_conn still null.
        LogIPFLog.debug("LogJDBCAppender::initialize() - JDBC appender initial setup succeed.");
	}

	/**
	 * Builds the UPDATE text used by needToUpdateRuntime. Parameter order is runtime, the three
	 * Multiple columns when isMultiple is set, then request ID, sub request ID and step ID.
	 * Example: ("COGIPF_RUNREPORT", true, true, false) yields SET COGIPF_RUNTIME = ?,
	 * COGIPF_LOCALTIMESTAMP = ?, COGIPF_STATUS = ?, COGIPF_ERRORDETAILS = ? WHERE
	 * (COGIPF_REQUESTID = ? AND COGIPF_SUBREQUESTID = ?), which has six parameters.
	 */
	private String genSQLStatementUpdate(String tableName, boolean isMultiple, boolean withSubReqid, boolean withStepid) {
		String isMultiple_Clause = (isMultiple)? ", COGIPF_LOCALTIMESTAMP = ?, COGIPF_STATUS = ?, COGIPF_ERRORDETAILS = ?" : "";
		String withSubReqid_Clause = (withSubReqid)? " AND COGIPF_SUBREQUESTID = ?" : "";
		String withStepid_Clause = (withStepid)? " AND COGIPF_STEPID = ?" : "";
		return "UPDATE " + tableName
			+ " SET COGIPF_RUNTIME = ?" + isMultiple_Clause
			+ " WHERE (COGIPF_REQUESTID = ?" + withSubReqid_Clause + withStepid_Clause + ")";
	}

	/**
	 * Builds the full-row PowerPlay update: thirteen SET parameters in the order
	 * needToUpdateRuntimePP binds them, then the request ID at 14. After it come the sub request
	 * ID at 15 when present and the step ID at 15 or 16.
	 */
	private String genSQLStatementUpdatePP(boolean withSubReqid, boolean withStepid) {
		String withSubReqid_Clause = (withSubReqid)? " AND COGIPF_SUBREQUESTID = ?" : "";
		String withStepid_Clause = (withStepid)? " AND COGIPF_STEPID = ?" : "";
		return "UPDATE COGIPF_POWERPLAY SET COGIPF_LOCALTIMESTAMP = ?, COGIPF_TARGET_TYPE = ?, "
				+ "COGIPF_REPORTPATH = ?, COGIPF_STATUS = ?, COGIPF_RUNTIME = ?, "
				+ "COGIPF_REPORTNAME = ?, COGIPF_PACKAGE = ?, "
			    + "COGIPF_DATASOURCE = ?, COGIPF_DATASOURCE_CONNECTION = ?, "
				+ "COGIPF_OPERATION = ?, COGIPF_MESSAGE = ?, "
				+ "COGIPF_REQUEST_TYPE  = ?, COGIPF_SUB_COMPONENTID = ? "
			    + "WHERE (COGIPF_REQUESTID = ?" + withSubReqid_Clause + withStepid_Clause + ")";
	}

	/**
	 * Selects only the three columns that needToUpdateRuntime reads by name. Keys are request, sub
	 * request and step ID in that order; for example ("COGIPF_RUNJOB", false, true) gives WHERE
	 * (COGIPF_REQUESTID = ? AND COGIPF_STEPID = ?).
	 */
	private String genSQLStatementSelect(String tableName, boolean withSubReqid, boolean withStepid) {
		String withSubReqid_Clause = (withSubReqid)? " AND COGIPF_SUBREQUESTID = ?" : "";
		String withStepid_Clause = (withStepid)? " AND COGIPF_STEPID = ?" : "";
		return "SELECT COGIPF_LOCALTIMESTAMP, COGIPF_STATUS, COGIPF_RUNTIME FROM " + tableName
			+ " WHERE (COGIPF_REQUESTID = ?" + withSubReqid_Clause + withStepid_Clause + ")";
	}

	/**
	 * The PowerPlay counterpart uses SELECT *, with the key placeholders in the same order.
	 */
	private String genSQLStatementSelectPP(boolean withSubReqid, boolean withStepid) {
		String withSubReqid_Clause = (withSubReqid)? " AND COGIPF_SUBREQUESTID = ?" : "";
		String withStepid_Clause = (withStepid)? " AND COGIPF_STEPID = ?" : "";
			return "SELECT * FROM COGIPF_POWERPLAY WHERE (COGIPF_REQUESTID = ?" + withSubReqid_Clause + withStepid_Clause + ")";
	}

	// Check for the legal column length and return it, if required, or else truncate it.
	private String getErrorMessage(com.norbevia.indications.LogAuditAccessIndication aind)
	{
	    String errMsg = aind.getErrorMessage();
        if (null != errMsg && errMsg.length() > ERROR_MESSAGE_MAX_LENGTH) {
            // substring(0, 1999) keeps 1999 characters. A 2500-character message is stored as its
            // first 1999, while one of exactly 2000 characters is kept whole.
            errMsg = errMsg.substring(0, ERROR_MESSAGE_MAX_LENGTH-1);
        } else if( null == errMsg ) {
            // Null becomes the empty string, so callers never bind null into the error column
            // through this method.
            errMsg = m_emptyString;
        }
        return errMsg;
	}

	/**
	 * Does all database work for one event and returns null on every path. It is synchronized
	 * because every branch shares m_conn and the prepared statements with their bound parameters.
	 * It dispatches on level: FATAL for threshold violations, ERROR for logon and logoff, INFO for
	 * PowerPlay cube usage, DEBUG for native queries, and WARN for execution and other audit
	 * actions. Any other level writes nothing.
	 */
	protected synchronized String getLogStatement(LoggingEvent event)
	{
	    // Without a connection the event is dropped, because initialize only runs from append.
	    if (m_conn == null)
            return null;
        // The message must be a LogAuditIndication; any other type makes the cast throw.
        com.norbevia.indications.LogAuditIndication ind =
            (com.norbevia.indications.LogAuditIndication)event.getMessage();

        int level = ind.getLevel();
        String operation = ind.getOperation();
        // a missing request ID is replaced by an empty string
        String tmpReqID = ind.getRequestID();
        // The replacement is written back into the indication, so the empty-string checks in the
        // ERROR, DEBUG and WARN branches drop these events.
        if( null == tmpReqID )
        {
            ind.setRequestID(m_emptyString);
        }

        // Only a ThresholdViolation operation on a Threshold_Manager object, carried by a
        // LogAuditAccessIndication, is stored. Anything else at this level is dropped, either
        // silently or with a warning.
        if (level == Level.FATAL_INT) // Threshold violation (audit 1)
        {
            if (!operation.equalsIgnoreCase("ThresholdViolation"))
                return null;

            if (!(ind instanceof com.norbevia.indications.LogAuditAccessIndication)) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - "+
                    "A ThresholdViolation audit indication is logged on level 1 but it is"+
                    " NOT a LogAuditAccessIndication, drop it from DB. The logger is "+
                    ind.getLoggerName());
                return null;
            }

            com.norbevia.indications.LogAuditAccessIndication aind =
                (com.norbevia.indications.LogAuditAccessIndication)ind;
            String object = aind.getObjectType();
            if (!object.equalsIgnoreCase("Threshold_Manager"))
                return null;
            try {
                // The header fields are bound by hand, because this table lacks the session,
                // request, step, sub request and thread columns that stuffHeader binds.
                stmtInsThresholdViolations.setString(1, ind.getIPAddrStr()); // IP ADD

                stmtInsThresholdViolations.setInt(2, ind.getPort()); // PORT
                stmtInsThresholdViolations.setInt(3, ind.getProcID()); // PID
                stmtInsThresholdViolations.setTimestamp(4, new java.sql.Timestamp(ind.getTime()));// LOCALTIME
                // The offset is divided by 60 with integer division and narrowed to short. For
                // example, -18000 becomes -300 and 90 becomes 1.
                stmtInsThresholdViolations.setShort(5, (short)(ind.getTimeZoneOffset()/60)); // TMZONE

                // the component ID is truncated to 8 characters
                String tmpStr = ind.getComponentID(); // COMP ID (key)
                // For example, "ABCDEFGHIJ" is stored as "ABCDEFGH". A null component ID makes
                // length() throw, and the generic catch logs it.
                if (tmpStr.length() > 8)
                    stmtInsThresholdViolations.setString(6, tmpStr.substring(0, 8));
                else
                    stmtInsThresholdViolations.setString(6, tmpStr);
                stmtInsThresholdViolations.setInt(7, ind.getBuildNumber()); // BLDNUMBER
                stmtInsThresholdViolations.setInt(8, ind.toInteger(ind.getLevel())); // COGIPF_LOG_LEVEL
                stmtInsThresholdViolations.setString(9, operation); // OPERATION
                stmtInsThresholdViolations.setString(10, object); // TARGET_TYPE
                // crackURL returns {path, name}. The name goes to parameter 11 and the path to 12,
                // matching COGIPF_TARGET_NAME before COGIPF_TARGET_PATH in the column list.
                String[] crackURLTmp = crackURL(aind.getObjectPath());
                stmtInsThresholdViolations.setString(11, crackURLTmp[1]); // TARGET_NAME
                stmtInsThresholdViolations.setString(12, crackURLTmp[0]); // TARGET_PATH

                // parseLogData uppercases item names and searchXML uppercases the key, so
                // "ResourceType" matches an item named resourcetype or RESOURCETYPE. A missing
                // item binds the empty string.
                HashMap logDataMap = this.parseLogData(aind.getLogData());
                stmtInsThresholdViolations.setString(13, searchXML(logDataMap, "ResourceType"));
                stmtInsThresholdViolations.setString(14, searchXML(logDataMap, "ResourcePath"));
                stmtInsThresholdViolations.setString(15, searchXML(logDataMap, "MetricName"));
                stmtInsThresholdViolations.setString(16, searchXML(logDataMap, "MetricValue"));
                stmtInsThresholdViolations.setString(17, searchXML(logDataMap, "MetricHealth"));
                stmtInsThresholdViolations.setString(18, searchXML(logDataMap, "LowerSideAverageThreshold"));
                String sExcl = searchXML(logDataMap, "LowerSideAverageThresholdExclusive");
                // new Boolean(String) is true only for "true" in any case. A missing flag arrives
                // as "", so it is stored as false.
                Boolean bExcl = new Boolean(sExcl);
                stmtInsThresholdViolations.setBoolean(19, bExcl.booleanValue());
                stmtInsThresholdViolations.setString(20, searchXML(logDataMap, "LowerSidePoorThreshold"));
                sExcl = searchXML(logDataMap, "LowerSidePoorThresholdExclusive");
                bExcl = new Boolean(sExcl);
                stmtInsThresholdViolations.setBoolean(21, bExcl.booleanValue());
                stmtInsThresholdViolations.setString(22, searchXML(logDataMap, "UpperSideAverageThreshold"));
                sExcl = searchXML(logDataMap, "UpperSideAverageThresholdExclusive");
                bExcl = new Boolean(sExcl);
                stmtInsThresholdViolations.setBoolean(23, bExcl.booleanValue());
                stmtInsThresholdViolations.setString(24, searchXML(logDataMap, "UpperSidePoorThreshold"));
                sExcl = searchXML(logDataMap, "UpperSidePoorThresholdExclusive");
                bExcl = new Boolean(sExcl);
                stmtInsThresholdViolations.setBoolean(25, bExcl.booleanValue());
                // Runs under the connection's current auto-commit setting; no transaction is
                // opened here.
                stmtInsThresholdViolations.execute();


            } catch (java.sql.SQLWarning sqlWarn) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
            }catch (java.sql.SQLException se) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                // Only a real SQLException hands the connection to parseException, whose result
                // becomes m_conn. Warnings and other exceptions leave m_conn alone.
                m_conn = m_logConnection.parseException("Failure to insert in COGIPF_THRESHOLD_VIOLATIONS", se);
            } catch (Exception e) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                    +" COGIPF_THRESHOLD_VIOLATIONS ", e);
            }

        } else if (level == Level.ERROR_INT) // Access (audit 2)
        {
            // Only these three operations are stored at this level. Any other operation falls
            // through, and the method returns null without writing.
            if (operation.equalsIgnoreCase("Logon") || operation.equalsIgnoreCase("Logoff") ||
                operation.equalsIgnoreCase("LogonExpired"))
            {
                if (!(ind instanceof com.norbevia.indications.LogAuditAccessIndication)) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - A "+operation+
                        "audit indication is logged on level 2 but it is"+
                        " NOT a LogAuditAccessIndication, drop it from DB. The logger is "+
                        ind.getLoggerName());
                    return null;
                }
                // Null request IDs were replaced by "" above, so this test catches both a missing
                // and an empty ID.
                if ( (null == ind.getRequestID()) || ind.getRequestID().equals(m_emptyString) ) {
                    LogIPFLog.warn( "LogJDBCAppender::getLogStatement() - Request ID is missing in this "+
                        operation+" audit indication (Level 2), drop it from DB. The logger is "+
                        ind.getLoggerName());
                    return null;
                }

                com.norbevia.indications.LogAuditAccessIndication aind =
                    (com.norbevia.indications.LogAuditAccessIndication)ind;
                try {
                    HashMap logDataMap = this.parseLogData(aind.getLogData());
                    // stuffHeader binds parameters 1 to 13 and must run before the
                    // operation-specific parameters from 14 on.
                    stuffHeader (stmtInsUserLogon, ind);
                    stmtInsUserLogon.setString(14, operation); // operation

                    // Column order is USERNAME, USERID, NAMESPACE. The "display name" item
                    // therefore goes to COGIPF_USERNAME and the "username" item to COGIPF_USERID.
                    stmtInsUserLogon.setString(15, searchXML(logDataMap, "display name"));
                    stmtInsUserLogon.setString(16, searchXML(logDataMap, "username"));
                    stmtInsUserLogon.setString(17, searchXML(logDataMap, "namespace"));

                    stmtInsUserLogon.setString(18, aind.getStatus());
                    String errMsg = aind.getErrorMessage();
                    // The same 1999-character truncation as getErrorMessage, done inline.
                    if( errMsg.length() > ERROR_MESSAGE_MAX_LENGTH ) {
                        stmtInsUserLogon.setString(19, errMsg.substring(0, ERROR_MESSAGE_MAX_LENGTH-1));
                    } else {
                        stmtInsUserLogon.setString(19, errMsg);
                    }

                    stmtInsUserLogon.execute();

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_USERLOGON", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_USERLOGON ", e);
                }

            }
        } else if (level == Level.INFO_INT) // PowerPlay cube usage data
        {
            // PowerPlay cube usage is recognised by the PPS component ID together with a
            // Powerplay8CubeData object type. Other INFO events are ignored.
            if (  (ind.getComponentID() != null) &&
                  (ind.getComponentID().equalsIgnoreCase("PPS" )) )
            {
                if (!(LogAuditAccessIndication.class.isInstance(ind)))
                    return null;
                LogAuditAccessIndication aind = (LogAuditAccessIndication)ind;
                if (aind.getObjectType().equalsIgnoreCase("Powerplay8CubeData")) {
                    String logdata = aind.getLogData();
                    if (m_conn != null && null != logdata && logdata.length() > 0)
                    {
                        try {
                            // If turning auto-commit off fails, the event is dropped before any
                            // usage row is written.
                            m_conn.setAutoCommit(false);
                        } catch (Exception e) {
                            LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                                           + " COGIPF_POWERPLAY tables,"
                                           + "calling m_conn.setAutoCommit(false) ", e);
                            return null;
                        }

                        // Insert the 3 powerplay usage tables in a single transaction
                        try {
                            // An exception from any insert aborts the remaining items. The
                            // rollback below then removes the usage rows already inserted for this
                            // event.
                            insertPowerPlayUsageTables(aind);
                            m_conn.commit();
                        } catch (Exception e) {
                            LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                                           + " COGIPF_POWERPLAY tables " + logdata, e);
                            try {
                                m_conn.rollback();
                            } catch (Exception e1) {
                                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while rollback connection", e1);
                            }
                        }
                        try {
                            // Auto-commit is restored after both commit and rollback, so later
                            // events see per-statement commits again.
                            m_conn.setAutoCommit(true);
                        } catch (Exception e) {
                            LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                                           + " COGIPF_POWERPLAY tables," +
                                           " calling m_conn.setAutoCommit(true) ", e);
                        }
                    }
                }
            }

        } else if (level == Level.DEBUG_INT) // Native query (audit 5)
        {
            // Native query events carry the query text in their log data, and it is stored in
            // COGIPF_REQUESTSTRING. The Oracle path relies on the request ID to find the inserted
            // row again.
            if (ind.getOperation().equalsIgnoreCase("NativeQuery"))
            {
                if ( (null == ind.getRequestID()) || ind.getRequestID().equals(m_emptyString) ) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Request ID is missing in this"+
                    " NATIVEQUERY audit indication (Level 5), drop it from DB. The logger is "+
                    ind.getLoggerName());

                    return null;
                }
                String logData = ind.getLogData();
                if (m_conn != null) {
                    try {
                        // The insert and, on Oracle thin, the later CLOB write are committed
                        // together at the end of the try block. Any failure rolls both back.
                        m_conn.setAutoCommit(false);
                    } catch (Exception e) {
                        LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"+
                        " COGIPF_NATIVEQUERY ", e);
                        return null;
                    }

                    try {
                        if (databaseURL.startsWith("jdbc:oracle:thin:"))
                        {
                            // Only the 13 header parameters are bound; the statement itself
                            // creates the text column with EMPTY_CLOB().
                            stuffHeader (stmtInsOracleNativeQuery, ind);
                            stmtInsOracleNativeQuery.execute();

                            // The step ID decides which lookup finds the row just inserted.
                            // Without a step ID, the select matches the request ID alone.
                            ResultSet nativeQueryResult = null;
                            String stepId = ind.getStepID();
                            if (null != stepId && 0 != stepId.length() ) {
                                stmtSelNativeQuery.setString(1, ind.getRequestID());
                                stmtSelNativeQuery.setString(2, ind.getStepID());

                                nativeQueryResult = stmtSelNativeQuery.executeQuery();
                            } else {
                                stmtSelNativeQueryWoStepId.setString(1, ind.getRequestID());
                                nativeQueryResult = stmtSelNativeQueryWoStepId.executeQuery();
                            }

                            // Every matching row gets the text written into its CLOB, including
                            // earlier rows of the same request when no step ID narrows the select.
                            // For null or empty log data, bindOracleCLOBToResultSet writes nothing
                            // and the row keeps its empty CLOB.
                            while (nativeQueryResult.next())
                            {
                                bindOracleCLOBToResultSet(logData, nativeQueryResult, "COGIPF_REQUESTSTRING");
                            }
                        }
                        else
                        {
                            // Clears the bindings left by the previous event before all 14
                            // parameters are bound again.
                            stmtInsNativeQuery.clearParameters();
                            stuffHeader (stmtInsNativeQuery, ind);
                            // bindCLOBData binds null or empty text as SQL NULL, streams text over
                            // 5000 characters, and binds shorter text as VARCHAR.
                            bindCLOBData( stmtInsNativeQuery, 14, logData);
                            stmtInsNativeQuery.execute();
                        }
                        // This single commit covers the insert and any CLOB writes.
                        m_conn.commit();

                    } catch (Exception e) {
                        LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"+
                            " COGIPF_NATIVEQUERY "+logData, e);
                        try {
                            m_conn.rollback();
                        } catch (Exception e1) {
                            LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while rollback connection", e1);
                        }
                    }
                    try {
                        m_conn.setAutoCommit(true);
                    } catch (Exception e) {
                        LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"+
                            " COGIPF_NATIVEQUERY ", e);
                    }
                }
            }
        } else if (level == Level.WARN_INT) // Execution (audit 3)
        {
            // Result sets from the lookup statements. The branch that uses one closes it, either
            // inside needToUpdateRuntime or just before inserting.
            ResultSet runRepResult = null;
            ResultSet editQueryResult = null;
            ResultSet runJobResult = null;
            ResultSet runJobStepResult = null;
            // Every execution event must be a LogAuditAccessIndication and must carry a request
            // ID. Both checks drop the event before any table is touched, COGIPF_PARAMETER
            // included.
            if (!(ind instanceof com.norbevia.indications.LogAuditAccessIndication)) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - A audit indication is logged on level 3"+
                    " but it is NOT a LogAuditAccessIndication,"+
                    " drop it from DB. The logger is "+
                    ind.getLoggerName());
                return null;
            }

            com.norbevia.indications.LogAuditAccessIndication aind =
                (com.norbevia.indications.LogAuditAccessIndication)ind;
            String object = aind.getObjectType();

            if ( (null == aind.getRequestID()) || aind.getRequestID().equals(m_emptyString) ) {
                LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Request ID is missing in this '"+
                operation+" "+object+"' audit indication (Level 3), drop it from DB. The logger is '"+
                ind.getLoggerName()+"'");
                return null;
            }

			// Parameter rows are written for any accepted level 3 event that has log data, before
			// the branch for the main table is chosen. A failure there is only logged and does not
			// stop the main row.
			try {
				String logData = aind.getLogData();
				if (logData != null && logData.length() != 0) {
					putParameters(aind);
				}
			}
			catch (Exception e) {
				LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while process LEVEL3 indications:", e);
			}

            // if stepID is null or empty, we execute a different SQL statement
            // which doesn't compare the stepID field
            boolean nullStepID = false;
            // nullStepID selects the WoStepId statements or the NoStepId map entries, whose WHERE
            // clause has no COGIPF_STEPID test.
            if ( (null == aind.getStepID()) || aind.getStepID().equals(m_emptyString) )
                nullStepID = true;

            // Each event goes only to the first matching branch of this chain. The last
            // COGIPF_ACTION branch catches whatever none of the earlier branches claimed.
            if (operation.equalsIgnoreCase("Submit") &&
                 (object.equalsIgnoreCase("JobDefinition")))
            {
                try {
                    // Looks for an existing row with the same request ID, and the same step ID
                    // when one is present, to decide between update and insert.
                    if ( nullStepID ) {
                        stmtSelRunJobWoStepId.setString(1, aind.getRequestID());
                        runJobResult = stmtSelRunJobWoStepId.executeQuery();
                    } else {
                        stmtSelRunJob.setString(1, aind.getRequestID());
                        stmtSelRunJob.setString(2, aind.getStepID());
                        runJobResult = stmtSelRunJob.executeQuery();
                    }
                    if (runJobResult.next()) {
                        // a record already exists: compare its stored time and status
                        // to decide whether the runtime has to be updated
                        if ( nullStepID )
                            needToUpdateRuntime(runJobResult, aind, stmtUpdRunJobWoStepId, stmtUpdRunJobWoStepIdMultiple, false, false);
                        else
                            needToUpdateRuntime(runJobResult, aind, stmtUpdRunJob, stmtUpdRunJobMultiple, true, false);
                    } else {
                        // The empty result set is closed before the insert; on the update path,
                        // needToUpdateRuntime closes it instead.
                        runJobResult.close();
                        runJobResult = null;

                        stuffHeader (stmtInsRunJob, ind);

                        stmtInsRunJob.setString(14, aind.getObjectPath());  // JOBPATH
                        // A new job row starts with runtime 0. Later indications for the same key
                        // fill it in through needToUpdateRuntime.
                        stmtInsRunJob.setInt(15, 0);                        // RUNTIME
                        stmtInsRunJob.setString(16, aind.getObjectType());  // TARGET_TYPE
                        stmtInsRunJob.setString(17, aind.getStatus());      // STATUS
                        stmtInsRunJob.setString(18, getErrorMessage(aind)); // ERRORDETAILS

                        stmtInsRunJob.executeUpdate();
                    }

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_RUNJOB", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_RUNJOB ", e);
                }

            } else if (operation.equalsIgnoreCase("Submit") &&
                (object.equalsIgnoreCase("JobStepDefinition")))
            {
                try {
                    // The same lookup-then-update-or-insert pattern as the job branch, applied to
                    // COGIPF_RUNJOBSTEP.
                    if ( nullStepID ) {
                        stmtSelRunJobStepWoStepId.setString(1, aind.getRequestID());
                        runJobStepResult = stmtSelRunJobStepWoStepId.executeQuery();
                    } else {
                        stmtSelRunJobStep.setString(1, aind.getRequestID());
                        stmtSelRunJobStep.setString(2, aind.getStepID());
                        runJobStepResult = stmtSelRunJobStep.executeQuery();
                    }
                    if (runJobStepResult.next()) {
                        if ( nullStepID )
                            needToUpdateRuntime(runJobStepResult, aind, stmtUpdRunJobStepWoStepId, stmtUpdRunJobStepWoStepIdMultiple, false, false);
                        else
                            needToUpdateRuntime(runJobStepResult, aind, stmtUpdRunJobStep, stmtUpdRunJobStepMultiple, true, false);

                    } else {
                        runJobStepResult.close();
                        runJobStepResult = null;

                        stuffHeader (stmtInsRunJobStep, ind);

                        stmtInsRunJobStep.setString(14, aind.getObjectPath());  // JOBSTEPPATH
                        stmtInsRunJobStep.setInt(15, 0);                        // RUNTIME
                        stmtInsRunJobStep.setString(16, aind.getObjectType());  // TARGET_TYPE
                        stmtInsRunJobStep.setString(17, aind.getStatus());      // STATUS
                        stmtInsRunJobStep.setString(18, getErrorMessage(aind)); // ERRORDETAILS

                        stmtInsRunJobStep.executeUpdate();
                    }

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_RUNJOBSTEP", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_RUNJOBSTEP ", e);
                }

            }else if (operation.startsWith("Execute") &&
                ((object.startsWith("Report"))||(object.startsWith("ReportView"))||
                 (object.startsWith("Query"))&&(!object.startsWith("QueryFramework"))||
                 (object.startsWith("Analysis"))||
                 (object.startsWith("PowerplayReport")) ))
            {
                // In the condition above, && binds tighter than ||, so the QueryFramework
                // exclusion only qualifies the Query test. The Report prefix test already covers
                // ReportView.
                try {
                    boolean nullSubReqID = false;
                    if ( (null == aind.getSubRequestID()) || aind.getSubRequestID().equals(m_emptyString) )
                        nullSubReqID = true;

                    boolean nullRunReportStepID = nullStepID;

                    // For example, a sub request ID "7" with an empty step ID gives
                    // "SubReqId-NoStepId". That key selects the statements that filter on request
                    // and sub request ID only.
                    String entryId = ((nullSubReqID)?"NoSubReqId":"SubReqId") + "-" + ((nullRunReportStepID)?"NoStepId":"StepId");
                    java.sql.PreparedStatement stmtSelRunReport = (java.sql.PreparedStatement)
                            m_mapStmtSelRunReport.get(entryId);
                    if (null == stmtSelRunReport) {
                        LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment "
                            +"m_mapStmtSelRunReport.get('"+entryId+"')");
                        return null;
                    }
                    // Positions follow genSQLStatementSelect: request ID, then sub request ID,
                    // then step ID, each only when present. With "NoSubReqId-StepId" the step ID
                    // is parameter 2; with "NoSubReqId-NoStepId" nothing beyond parameter 1 is
                    // bound.
                    stmtSelRunReport.setString(1, aind.getRequestID());
                    if ((false == nullSubReqID) && (false == nullStepID)) {
                        stmtSelRunReport.setString(2, aind.getSubRequestID());
                        stmtSelRunReport.setString(3, aind.getStepID());
                    } else if ((false == nullSubReqID) && (true == nullStepID)) {
                        stmtSelRunReport.setString(2, aind.getSubRequestID());
                    } else if ((true == nullSubReqID) && (false == nullStepID)) {
                        stmtSelRunReport.setString(2, aind.getStepID());
                    }

                    runRepResult = stmtSelRunReport.executeQuery();

                    if (runRepResult.next()) {  // run report result is with same request ID
                        java.sql.PreparedStatement stmtUpdRunReport = (java.sql.PreparedStatement)
                                m_mapStmtUpdRunReport.get(entryId);
                        java.sql.PreparedStatement stmtUpdRunReportMultiple = (java.sql.PreparedStatement)
                                m_mapStmtUpdRunReportMultiple.get(entryId);
                        // The flags are passed as hasStepID then hasSubReqID, the order
                        // needToUpdateRuntime declares. The select and update statements come from
                        // the same entry ID, so their key filters match.
                        if (null != stmtUpdRunReport && null != stmtUpdRunReportMultiple)
                            needToUpdateRuntime(runRepResult, aind, stmtUpdRunReport, stmtUpdRunReportMultiple, !nullRunReportStepID, !nullSubReqID);
                        else
                            LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment m_mapStmtUpdRunReport.get('"+entryId+"')");

                    } else {
                        runRepResult.close();
                        runRepResult = null;

                        // The header takes 1 to 13, then the report columns follow in the order of
                        // the insert statement. REPORTNAME comes from the last segment of the
                        // object path.
                        stuffHeader (stmtInsRunReport, ind);
                        stmtInsRunReport.setString(14, aind.getObjectType());   // TARGET_TYPE
                        stmtInsRunReport.setString(15, aind.getObjectPath());   // REPORTPATH
                        stmtInsRunReport.setString(16, aind.getStatus());       // STATUS
                        stmtInsRunReport.setString(17, getErrorMessage(aind));  // ERRORDETAILS
                        stmtInsRunReport.setInt(18, 0);                         // RUNTIME

                        // crackURL's second element is the text after the last "']/" or "\"]/"
                        // separator, or the whole path when there is neither.
                        String[] crackURLTmp = crackURL(aind.getObjectPath());
                        stmtInsRunReport.setString(19, crackURLTmp[1]);

                        HashMap logDataMap = this.parseLogData(aind.getLogData());
                        String modelName = searchXML(logDataMap, "MODEL");
                        String packageName = searchXML(logDataMap, "PACKAGE");
                        // An empty or missing PACKAGE falls back to the MODEL value. COGIPF_MODEL
                        // always receives MODEL, which may itself be empty.
                        if (packageName != null && packageName.length() > 0)
                            stmtInsRunReport.setString(20, packageName);
                        else
                            stmtInsRunReport.setString(20, modelName);
                        stmtInsRunReport.setString(21, modelName);
                        stmtInsRunReport.executeUpdate();
                    }
                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_RUNREPORT", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_RUNREPORT ", e);
                }
            } else if((operation.startsWith("EditQuery")||operation.startsWith("EditAnalysis"))&&
                      (object.startsWith("Query")||object.startsWith("Analysis"))){
                // Edit events follow the same entry ID, lookup and update-or-insert logic as the
                // run report branch, using the COGIPF_EDITQUERY statements.
                try {
                    boolean nullSubReqID = false;
                    if ( (null == aind.getSubRequestID()) || aind.getSubRequestID().equals(m_emptyString) )
                        nullSubReqID = true;

                    boolean nullEditQueryStepID = nullStepID;

                    String entryId = ((nullSubReqID)?"NoSubReqId":"SubReqId") + "-" + ((nullEditQueryStepID)?"NoStepId":"StepId");
                    java.sql.PreparedStatement stmtSelEditQuery = (java.sql.PreparedStatement) m_mapStmtSelEditQuery.get(entryId);
                    // so we can guarantee the 4 combinations are always handled
                    if (null == stmtSelEditQuery) {
                        LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment "
                            + "m_mapStmtSelEditQuery.get('"+entryId+"')");
                        return null;
                    }
                    stmtSelEditQuery.setString(1, aind.getRequestID());
                    if ((false == nullSubReqID) && (false == nullStepID)) {
                        stmtSelEditQuery.setString(2, aind.getSubRequestID());
                        stmtSelEditQuery.setString(3, aind.getStepID());
                    } else if ((false == nullSubReqID) && (true == nullStepID)) {
                        stmtSelEditQuery.setString(2, aind.getSubRequestID());
                    } else if ((true == nullSubReqID) && (false == nullStepID)) {
                        stmtSelEditQuery.setString(2, aind.getStepID());
                    }

                    editQueryResult = stmtSelEditQuery.executeQuery();
                    // An existing row is updated through the entry ID's plain and Multiple
                    // statements. Both must be present, otherwise the event is only logged.
                    if (editQueryResult.next()) {
                        java.sql.PreparedStatement stmtUpdEditQuery = (java.sql.PreparedStatement) m_mapStmtUpdEditQuery.get(entryId);
                        java.sql.PreparedStatement stmtUpdEditQueryMultiple = (java.sql.PreparedStatement) m_mapStmtUpdEditQueryMultiple.get(entryId);
                        if (null != stmtUpdEditQuery && stmtUpdEditQueryMultiple != null)
                            needToUpdateRuntime(editQueryResult, aind, stmtUpdEditQuery, stmtUpdEditQueryMultiple, !nullEditQueryStepID, !nullSubReqID);
                        else
							LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment m_mapStmtUpdEditQuery.get('"+entryId+"')");

                    } else {
                        editQueryResult.close();
                        editQueryResult = null;

                        stuffHeader (stmtInsEditQuery, ind);

                        stmtInsEditQuery.setString(14, aind.getObjectType());   // TARGET_TYPE
                        stmtInsEditQuery.setString(15, aind.getObjectPath());   // QUERYPATH
                        stmtInsEditQuery.setString(16, aind.getStatus());       // STATUS
                        stmtInsEditQuery.setString(17, getErrorMessage(aind)); // ERRORDETAILS
                        stmtInsEditQuery.setInt(18, 0);                         // RUNTIME

                        String[] crackURLTmp = crackURL(aind.getObjectPath());
                        stmtInsEditQuery.setString(19, crackURLTmp[1]);

                        HashMap logDataMap = this.parseLogData(aind.getLogData());
                        String modelName = searchXML(logDataMap, "MODEL");
                        String packageName = searchXML(logDataMap, "PACKAGE");
                        if (packageName != null && packageName.length() > 0)
                            stmtInsEditQuery.setString(20, packageName);
                        else
                            stmtInsEditQuery.setString(20, modelName);
                        stmtInsEditQuery.setString(21, modelName);

                        stmtInsEditQuery.executeUpdate();
                    }

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_EDITQUERY", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_EDITQUERY ", e);
                }
            } else if ( operation.equalsIgnoreCase("View") &&
                (object.equalsIgnoreCase("Report") || object.equalsIgnoreCase("ReportView") ||
                 object.equalsIgnoreCase("Query")  || object.equalsIgnoreCase("Analysis") ) )
            {

                // Views are always inserted and never looked up, so each view event adds one row.
                // Object types must match exactly here, ignoring case, unlike the prefix tests of
                // the Execute branch.
                try {
                    stuffHeader (stmtInsViewReport, ind);

                    stmtInsViewReport.setString(14, aind.getObjectType());          // TARGET_TYPE
                    stmtInsViewReport.setString(15, aind.getObjectPath());          // REPORTPATH
                    stmtInsViewReport.setString(16, aind.getStatus());              // STATUS
                    stmtInsViewReport.setString(17, getErrorMessage(aind));         // ERRORDETAILS

                    // REPORTNAME
                    String[] crackURLTmp = crackURL(aind.getObjectPath());
                    stmtInsViewReport.setString(18, crackURLTmp[1]);

                    HashMap logDataMap = this.parseLogData(aind.getLogData());
                    String modelName = searchXML(logDataMap, "MODEL");
                    String packageName = searchXML(logDataMap, "PACKAGE");
                    if (packageName != null && packageName.length() > 0)
                        stmtInsViewReport.setString(19, packageName);
                    else
                        stmtInsViewReport.setString(19, modelName);
                    stmtInsViewReport.setString(20, modelName);
                    // REPORTFORMAT comes only from log data; a missing item stores the empty
                    // string.
                    stmtInsViewReport.setString(21, searchXML(logDataMap, "REPORTFORMAT"));

                    stmtInsViewReport.execute();

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_VIEWREPORT", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_VIEWREPORT ", e);
                }

            } else if ( (operation.equalsIgnoreCase("Create") || operation.equalsIgnoreCase("Delete") ||
                 operation.equalsIgnoreCase("Update")) &&
                (object.equalsIgnoreCase("AgentDefinition") || object.equalsIgnoreCase("Memo") ||
                 object.equalsIgnoreCase("StoredProcedureTask") || object.equalsIgnoreCase("AgentDefinitionView") ||
                 object.equalsIgnoreCase("AgentTaskDefinition") || object.equalsIgnoreCase("HeadlineTask") ||
                 object.equalsIgnoreCase("WebServiceTask") || object.equalsIgnoreCase("ContentManagerService")) )
            {

                // Agent definition changes split the object path into path and name, while the
                // report branches store the full path.
                try {
                    stuffHeader (stmtInsAgentBuild, ind);

                    stmtInsAgentBuild.setString(14, aind.getOperation());           // OPERATION
                    stmtInsAgentBuild.setString(15, aind.getObjectType());          // TARGET_TYPE
                    String[] crackURLTmp = crackURL(aind.getObjectPath());
                    stmtInsAgentBuild.setString(16, crackURLTmp[0]);  // TARGETPATH
                    stmtInsAgentBuild.setString(17, crackURLTmp[1]);  // TARGETNAME

                    stmtInsAgentBuild.setString(18, aind.getStatus());              // STATUS
                    stmtInsAgentBuild.setString(19, getErrorMessage(aind));         // ERRORDETAILS

                    HashMap logDataMap = this.parseLogData(aind.getLogData());
                    stmtInsAgentBuild.setString(20, searchXML(logDataMap, "AGENTPATH"));
                    String sScheTime = searchXML(logDataMap, "SCHEDULETIME");
                    // A missing SCHEDULETIME item yields "", which Integer.valueOf rejects, so the
                    // column gets 0. A non-numeric value such as "12:00" also stores 0.
                    int iScheTime = 0;
                    try {
                        iScheTime = Integer.valueOf(sScheTime).intValue();
                    } catch (NumberFormatException nfe) {
                        iScheTime = 0;
                    }
                    stmtInsAgentBuild.setInt(21, iScheTime);
                    stmtInsAgentBuild.setString(22, searchXML(logDataMap, "USER"));
                    stmtInsAgentBuild.setString(23, searchXML(logDataMap, "EMAIL"));

                    stmtInsAgentBuild.execute();

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_AGENTBUILD", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_AGENTBUILD ", e);
                }

            } else if ( (operation.equalsIgnoreCase("Run") || operation.equalsIgnoreCase("RunAt") ||
                    operation.equalsIgnoreCase("Cancel") || operation.equalsIgnoreCase("Wait") ||
                    operation.equalsIgnoreCase("Release") || operation.equalsIgnoreCase("Background")) &&
                (object.equalsIgnoreCase("AgentDefinition") || object.equalsIgnoreCase("Memo") ||
                 object.equalsIgnoreCase("StoredProcedureTask") || object.equalsIgnoreCase("AgentDefinitionView") ||
                 object.equalsIgnoreCase("AgentTaskDefinition") || object.equalsIgnoreCase("HeadlineTask") ||
                 object.equalsIgnoreCase("WebServiceTask") || object.equalsIgnoreCase("ContentManagerService")) )
            {

                // Agent runs use the same layout as agent builds, plus MESSAGEID at 24.
                try {
                    stuffHeader (stmtInsAgentRun, ind);

                    stmtInsAgentRun.setString(14, aind.getOperation());             // OPERATION
                    stmtInsAgentRun.setString(15, aind.getObjectType());            // TARGET_TYPE
                    String[] crackURLTmp = crackURL(aind.getObjectPath());
                    stmtInsAgentRun.setString(16, crackURLTmp[0]);  // TARGETPATH
                    stmtInsAgentRun.setString(17, crackURLTmp[1]);  // TARGETNAME

                    stmtInsAgentRun.setString(18, aind.getStatus());                // STATUS
                    stmtInsAgentRun.setString(19, getErrorMessage(aind));           // ERRORDETAILS

                    HashMap logDataMap = this.parseLogData(aind.getLogData());
                    stmtInsAgentRun.setString(20, searchXML(logDataMap, "AGENTPATH"));
                    String sScheTime = searchXML(logDataMap, "SCHEDULETIME");
                    int iScheTime = 0;
                    try {
                        iScheTime = Integer.valueOf(sScheTime).intValue();
                    } catch (NumberFormatException nfe) {
                        iScheTime = 0;
                    }
                    stmtInsAgentRun.setInt(21, iScheTime);
                    stmtInsAgentRun.setString(22, searchXML(logDataMap, "USER"));
                    stmtInsAgentRun.setString(23, searchXML(logDataMap, "EMAIL"));
                    stmtInsAgentRun.setString(24, searchXML(logDataMap, "MESSAGEID"));

                    stmtInsAgentRun.execute();

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_AGENTRUN", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_AGENTRUN ", e);
                }
            } else if ( operation.equalsIgnoreCase("MigrationAdd") ||
            			operation.equalsIgnoreCase("MigrationCreate") ||
            			operation.equalsIgnoreCase("MigrationValidate") ||
            			operation.equalsIgnoreCase("MigrationExecute") ||
            			operation.equalsIgnoreCase("MigrationUpdate") ||
            			operation.equalsIgnoreCase("MigrationQuery") ||
            			object.equalsIgnoreCase("MIS") ||
            			object.equalsIgnoreCase("MIGS7") ||
            			object.equalsIgnoreCase("MIGS7Service") ||
            			object.equalsIgnoreCase("MigrationTask"))
            {
            	// The test combines operations and object types with ||, so any operation on an
            	// MIS, MIGS7, MIGS7Service or MigrationTask object reaches this branch unless an
            	// earlier branch matched it. The target path is stored whole, and the target name
            	// comes from log data.
            	try {
            		HashMap logDataMap = this.parseLogData(aind.getLogData());

                    stuffHeader (stmtInsMigration, ind);
                    stmtInsMigration.setString(14, aind.getOperation());
            		stmtInsMigration.setString(15, aind.getObjectType());   // TARGETTYPE
            		stmtInsMigration.setString(16, aind.getObjectPath());   // TARGETPATH
            		String targetName = searchXML(logDataMap, "TARGETNAME");
            		stmtInsMigration.setString(17, targetName);
            		stmtInsMigration.setString(18, aind.getStatus());
            		stmtInsMigration.setString(19, getErrorMessage(aind));
            		stmtInsMigration.setString(20, searchXML(logDataMap, "PACKAGE"));
            		stmtInsMigration.setString(21, searchXML(logDataMap, "MIGRATIONTASK"));

            		try {
	            		// A missing or non-numeric MSGNUM makes parseInt throw, and the inner
	            		// catch stores 0 so the row is still written.
	            		int msgnum = Integer.parseInt(searchXML(logDataMap, "MSGNUM"));
	            		stmtInsMigration.setInt(22, msgnum);
            		}
            		catch (Exception ex) {
	            		stmtInsMigration.setInt(22, 0);
            		}

            		stmtInsMigration.setString(23, searchXML(logDataMap, "SOURCETYPE"));
            		stmtInsMigration.setString(24, searchXML(logDataMap, "SOURCEPATH"));
            		stmtInsMigration.setString(25, searchXML(logDataMap, "SOURCENAME"));

                    stmtInsMigration.execute();

            	} catch (java.sql.SQLWarning sqlWarn) {
            		LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
            	} catch (java.sql.SQLException se) {
            		LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
            		m_conn = m_logConnection.parseException("Failure to insert in COGIPF_MIGRATION", se);
            	} catch (Exception e) {
            		LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
            				+" COGIPF_MIGRATION ", e);
            	}
            } else if ( (object.equalsIgnoreCase("Powerplay8Report")
            			||object.equalsIgnoreCase("Powerplay8ReportView")
            			) &&
                  (ind.getComponentID() != null) &&
                  (ind.getComponentID().equalsIgnoreCase("PPS" ))
                  )
            {
                // PowerPlay report executions follow the lookup-then-update-or-insert pattern. An
                // existing row, however, is merged field by field by needToUpdateRuntimePP instead
                // of only receiving a runtime.
                try {
                    boolean nullSubReqID = false;
                    if ( (null == aind.getSubRequestID()) || aind.getSubRequestID().equals(m_emptyString) )
                        nullSubReqID = true;
                    boolean nullPowerPlaystepID = nullStepID;

                    // The entry ID is built as in the run report branch, for example
                    // "NoSubReqId-StepId", and keys both the PowerPlay select map and the update
                    // map.
                    String entryId = ((nullSubReqID)?"NoSubReqId":"SubReqId") + "-" + ((nullPowerPlaystepID)?"NoStepId":"StepId");
                    java.sql.PreparedStatement stmtSelPowerPlay  = (java.sql.PreparedStatement) m_mapStmtSelPowerPlay.get(entryId);
                    if (null == stmtSelPowerPlay) {
                        LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment "
                            + "m_mapStmtSelPowerPlay.get('"+entryId+"')");
                        return null;
                    }
                    stmtSelPowerPlay.setString(1, aind.getRequestID());
                    if ((false == nullSubReqID) && (false == nullStepID)) {
                        stmtSelPowerPlay.setString(2, aind.getSubRequestID());
                        stmtSelPowerPlay.setString(3, aind.getStepID());
                    } else if ((false == nullSubReqID) && (true == nullStepID)) {
                        stmtSelPowerPlay.setString(2, aind.getSubRequestID());
                    } else if ((true == nullSubReqID) && (false == nullStepID)) {
                        stmtSelPowerPlay.setString(2, aind.getStepID());
                    }

                    runRepResult = stmtSelPowerPlay.executeQuery();
                    // runRepResult is reused for the PowerPlay lookup, since only one branch runs
                    // per event.
                    if(runRepResult.next()) {
                        java.sql.PreparedStatement stmtUpdPowerPlay = (java.sql.PreparedStatement)m_mapStmtUpdPowerPlay.get(entryId);
                        if(null != stmtUpdPowerPlay) // the same RequestID is in table, update
                            needToUpdateRuntimePP(runRepResult, aind, stmtUpdPowerPlay,!nullPowerPlaystepID, !nullSubReqID);
                        else
                            LogIPFLog.error("LogJDBCAppender::getLogStatement() - couldn't find PreparedStatment "
                                +"m_mapStmtUpdPowerPlay.get('"+entryId+"')");
                    } else {
                        runRepResult.close();
                        runRepResult = null;

                        // On insert, the report name comes from the REPORT_NAME log data item
                        // rather than from the object path, and RUNTIME starts at 0.
                        stuffHeader (stmtInsPowerPlay, ind);
                        stmtInsPowerPlay.setString(14, aind.getObjectType());   // TARGET_TYPE
                        stmtInsPowerPlay.setString(15, aind.getObjectPath());   // REPORTPATH
                        stmtInsPowerPlay.setString(16, aind.getStatus());       // STATUS
                        stmtInsPowerPlay.setInt(17, 0);                         // RUNTIME

                        HashMap logDataMap = this.parseLogData(aind.getLogData());

                        stmtInsPowerPlay.setString(18, searchXML(logDataMap, "REPORT_NAME"));
                        stmtInsPowerPlay.setString(19, searchXML(logDataMap, "PACKAGE"));
                        stmtInsPowerPlay.setString(20, searchXML(logDataMap, "DATASOURCE"));
                        stmtInsPowerPlay.setString(21, searchXML(logDataMap, "DATASOURCE_CONNECTION"));
                        stmtInsPowerPlay.setString(22, searchXML(logDataMap, "CUBE_PATH"));

                        stmtInsPowerPlay.setString(23, aind.getOperation());
                        stmtInsPowerPlay.setString(24, getErrorMessage(aind)); // MESSAGE

                        try {
                            // REQUEST_TYPE must parse as an int; an empty or textual value stores
                            // 0.
                            int reqType = Integer.parseInt(searchXML(logDataMap, "REQUEST_TYPE"));
						    stmtInsPowerPlay.setInt(25, reqType);
                        }
                        catch (Exception ex) {
						    stmtInsPowerPlay.setInt(25, 0);
                        }

                        stmtInsPowerPlay.setString(26, searchXML(logDataMap, "SUB_COMPONENTID"));

                        stmtInsPowerPlay.executeUpdate();
                    }

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insertttt in COGIPF_POWERPLAY", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_POWERPLAY ", e);
                }
            }else if(  (object.equalsIgnoreCase("PowerplayService")) &&
            		(ind.getComponentID() != null) &&
                    (ind.getComponentID().equalsIgnoreCase("PPS" ))
            )
            {
                // Service-level PowerPlay events are always inserted without a lookup, and their
                // report name comes from crackURL applied to the object path.
                try {

                    stuffHeader (stmtInsPowerPlay, ind);
                    stmtInsPowerPlay.setString(14, aind.getObjectType());   // TARGET_TYPE
                    stmtInsPowerPlay.setString(15, aind.getObjectPath());   // REPORTPATH
                    stmtInsPowerPlay.setString(16, aind.getStatus());       // STATUS
                    stmtInsPowerPlay.setInt(17, 0);                         // RUNTIME
                    String[] crackURLTmp = crackURL(aind.getObjectPath());
                    stmtInsPowerPlay.setString(18, crackURLTmp[1]);

                    HashMap logDataMap = this.parseLogData(aind.getLogData());

                    stmtInsPowerPlay.setString(19, searchXML(logDataMap, "PACKAGE"));
                    stmtInsPowerPlay.setString(20, searchXML(logDataMap, "DATASOURCE"));
                    stmtInsPowerPlay.setString(21, searchXML(logDataMap, "DATASOURCE_CONNECTION"));
                    stmtInsPowerPlay.setString(22, searchXML(logDataMap, "CUBE_PATH"));

                    stmtInsPowerPlay.setString(23, aind.getOperation());
                    stmtInsPowerPlay.setString(24, getErrorMessage(aind)); // MESSAGE

                    try {
                        int reqType = Integer.parseInt(searchXML(logDataMap, "REQUEST_TYPE"));
						stmtInsPowerPlay.setInt(25, reqType);
                    }
                    catch (Exception ex) {
						stmtInsPowerPlay.setInt(25, 0);
                    }

                    stmtInsPowerPlay.setString(26, searchXML(logDataMap, "SUB_COMPONENTID"));

                    stmtInsPowerPlay.executeUpdate();
                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_POWERPLAY", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_POWERPLAY ", e);
                }
            } else if ( !operation.equalsIgnoreCase("CollectParameter") &&
                        !operation.equalsIgnoreCase("Validate") &&
                        !operation.equalsIgnoreCase("GetParameter") &&
                        !operation.equalsIgnoreCase("ReportQuery") &&
                        !operation.equalsIgnoreCase("DrillThrough") &&
                        !(operation.equalsIgnoreCase("Execute")&&
                          (object.startsWith("MetaData")||object.startsWith("QueryFramework")))
                        )
            {
                // Fallback for level 3: every remaining event is written to COGIPF_ACTION. The
                // exceptions are CollectParameter, Validate, GetParameter, ReportQuery,
                // DrillThrough, and Execute on MetaData or QueryFramework objects, which are
                // dropped.
                try {
                    stuffHeader (stmtInsAction, ind);

                    stmtInsAction.setString(14, aind.getOperation());
                    stmtInsAction.setString(15, aind.getObjectType());

					// Limit the TARGET_PATH to 1024 characters
					String objPath = aind.getObjectPath();
					// A path over 1024 characters keeps its first 1019 characters plus "...", 1022
					// characters in total. A path of exactly 1024 characters is stored unchanged.
					if (objPath.length() > 1024)
						stmtInsAction.setString(16, objPath.substring(0, 1019) + "...");
					else
	                    stmtInsAction.setString(16, objPath);

                    stmtInsAction.setString(17, aind.getStatus());
                    stmtInsAction.setString(18, getErrorMessage(aind)); // ERROR_DETAILS
                    stmtInsAction.execute();

                } catch (java.sql.SQLWarning sqlWarn) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLWarning: ", sqlWarn);
                } catch (java.sql.SQLException se) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - SQLException: ", se);
                    m_conn = m_logConnection.parseException("Failure to insert in COGIPF_ACTION", se);
                } catch (Exception e) {
                    LogIPFLog.warn("LogJDBCAppender::getLogStatement() - Exception while inserting into"
                            +" COGIPF_ACTION ", e);
                }
            }
        }
        return null;
    }

    /**
     * The inherited flush passes getLogStatement's result here, and that result is always null;
     * the rows were already written by getLogStatement.
     */
    protected void execute(String sql) throws SQLException {}

	// SAX reader that resolves every external entity and DTD to empty content
	private SAXReader newSAXReader() {
		// A fresh reader is created on each call; putParameters, insertPowerPlayUsageTables and
		// parseLogData each build their own.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Writes one COGIPF_PARAMETER row per item child of the log data's root element. Request ID,
	 * step ID, operation and object type are bound once, and only name and value change per row.
	 * Rows execute one by one and no transaction is opened here, so rows written before a failure
	 * remain.
	 */
	private void putParameters(LogAuditAccessIndication ind) throws Exception  {
		StringReader stringInput = new StringReader(ind.getLogData());
		try {
			stmtInsParameter.setString (1, ind.getRequestID());
			stmtInsParameter.setString (2, ind.getStepID());
			stmtInsParameter.setString (3, ind.getOperation());
			stmtInsParameter.setString (4, ind.getObjectType());

			SAXReader xmlInput = newSAXReader();
			Document doc = xmlInput.read(stringInput);
			Element root = doc.getRootElement();

			// Only direct children named item are read. The value is the element's text, and an
			// item without a name attribute binds null as the name.
			Iterator itemList = root.elementIterator("item");

			while (itemList.hasNext()) {
				Element item = (Element) itemList.next();
				stmtInsParameter.setString (5, item.attributeValue("name"));
				stmtInsParameter.setString(6, item.getText());
				stmtInsParameter.execute();
			}
		} catch (java.sql.SQLWarning sqlWarn) {
			LogIPFLog.warn("LogJDBCAppender::putParameters() - SQLWarning: ", sqlWarn);
			// Warnings and non-SQL errors are rethrown for getLogStatement to log. A real
			// SQLException is not rethrown; it replaces m_conn through parseException instead.
			throw sqlWarn;
		} catch (java.sql.SQLException se) {
			LogIPFLog.warn("LogJDBCAppender::putParameters() - SQLException: ", se);
			m_conn = m_logConnection.parseException("Failure to insert in COGIPF_PARAMETERS", se);
		} catch (Exception e) {
			LogIPFLog.warn("LogJDBCAppender::putParameters() - Exception  ", e);
			throw e;
		}
	}

	/**
	 * Case-insensitive lookup in a map built by parseLogData, whose keys are uppercased; for
	 * example, "Package" finds an item named package. It returns "" for a null map, a null key or
	 * a missing item, never null, so callers can bind the result directly.
	 */
	private String searchXML(HashMap logDataMap, String key) throws Exception {
		if (null == logDataMap || key == null)
			return "";

		// Only the key is uppercased here, which is why parseLogData must store uppercased names.
		String value = (String) logDataMap.get(key.toUpperCase());
		if (value != null)
			return value;

		return "";
	}

	/**
	 * Expects item elements under the root. An item named PPES_MEASURE_USAGE holds
	 * blob/PPES_MEASURE_USAGE/PPES_MEASURE_ITEM entries; one named PPES_DIM_USAGE holds
	 * blob/PPES_DIM_USAGE/PPES_DIM_ITEM entries, each with optional
	 * PPES_LEVEL_USAGE/PPES_LEVEL_ITEM children. Every entry becomes one row, and getLogStatement
	 * wraps the whole call in one transaction.
	 */
	private void insertPowerPlayUsageTables(LogAuditAccessIndication aind) throws Exception
	{
	    String logdata = aind.getLogData();
	    if (null == logdata || 0 == logdata.length() )
	        return;
	    String sessionID = aind.getSessionID();
	    String requestID = aind.getRequestID();

		StringReader stringInput = new StringReader(logdata);
		try
		{
			SAXReader xmlInput = newSAXReader();
			Document doc = xmlInput.read(stringInput);
			Element root = doc.getRootElement();
			Iterator itemList = root.elementIterator("item");

			while (itemList.hasNext()) {
				Element item = (Element) itemList.next();
				String name = item.attributeValue("name");
				// Items without a name attribute, or with any other name, are skipped. The item
				// name match ignores case, but the child element names must match exactly.
				if (name != null && name.length() > 0 ) {

					// Measure usage goes to COGIPF_POWERPLAY_MEASURE_USAGE, dimension usage to
					// COGIPF_POWERPLAY_DIM_USAGE and its levels to COGIPF_POWERPLAY_LEVEL_USAGE
					if (name.equalsIgnoreCase("PPES_MEASURE_USAGE")) {
						// An item without a blob child, or a blob without the matching usage
						// element, contributes no rows.
						Element blobElem = item.element("blob");
						if (blobElem != null)
						{
							Element mUsageElem = blobElem.element("PPES_MEASURE_USAGE");
							if (mUsageElem != null) {
								Iterator mUsageItemList = mUsageElem.elementIterator("PPES_MEASURE_ITEM");
								while (mUsageItemList.hasNext())
								{
									Element mItem = (Element)mUsageItemList.next();

									Element mCodeElem = mItem.element("PPES_MEASURE_CODE");
									String mCode = "";
									if( mCodeElem != null) {
										mCode = mCodeElem.getText();
									}
									Element mNameElem = mItem.element("PPES_MEASURE_NAME");
									String mName = "";
									if( mNameElem != null) {
										mName = mNameElem.getText();
									}
									Element mCountElem = mItem.element("PPES_MEASURE_COUNT");
									String mCount = "";
									if( mCountElem != null) {
										mCount = mCountElem.getText();
									}
									// A missing count element leaves "", so parseInt throws and
									// the row stores -1, which stays distinct from a real count of
									// 0.
									int iCount = 0;
									try {
										iCount = Integer.parseInt(mCount);
									}
									catch (Exception ee) {
										iCount = -1;
									}
									stmtInsPOWERPLAYMeasureUsage.setString(1, sessionID);
									stmtInsPOWERPLAYMeasureUsage.setString(2, requestID);
									stmtInsPOWERPLAYMeasureUsage.setString(3, mCode);
									stmtInsPOWERPLAYMeasureUsage.setString(4, mName);
									stmtInsPOWERPLAYMeasureUsage.setInt(5, iCount);
									stmtInsPOWERPLAYMeasureUsage.execute();
								}
							}
						}
					}
					else if (name.equalsIgnoreCase("PPES_DIM_USAGE")) {

						Element blobElem = item.element("blob");
						if (blobElem != null)
						{

							//first convert dimension usage data
							Element dimUsageElem = blobElem.element("PPES_DIM_USAGE");
							if (dimUsageElem != null) {
								Iterator dimUsageItemList = dimUsageElem.elementIterator("PPES_DIM_ITEM");
								while (dimUsageItemList.hasNext())
								{
									Element dimItem = (Element)dimUsageItemList.next();

									Element dimCodeElem = dimItem.element("PPES_DIM_CODE");
									String dimCode = "";
									if( dimCodeElem != null) {
										dimCode = dimCodeElem.getText();
									}
									Element dimNameElem = dimItem.element("PPES_DIM_NAME");
									String dimName = "";
									if( dimNameElem != null) {
										dimName = dimNameElem.getText();
									}
									Element dimCountElem = dimItem.element("PPES_DIM_COUNT");
									String dimCount = "";
									if( dimCountElem != null) {
										dimCount = dimCountElem.getText();
									}
									int idimCount = 0;
									try {
										idimCount = Integer.parseInt(dimCount);
									}
									catch (Exception ee) {
										idimCount = -1;
									}

									// Each dimension row is inserted before its level rows, which
									// reuse the same dimCode to tie them to it.
									stmtInsPOWERPLAYDimUsage.setString(1, sessionID);
									stmtInsPOWERPLAYDimUsage.setString(2, requestID);
									stmtInsPOWERPLAYDimUsage.setString(3, dimCode);
									stmtInsPOWERPLAYDimUsage.setString(4, dimName);
									stmtInsPOWERPLAYDimUsage.setInt(5, idimCount);
									stmtInsPOWERPLAYDimUsage.execute();

									//now extract data from level usage node of PPES_DIM_ITEM element
									Element levelUsageElem = dimItem.element("PPES_LEVEL_USAGE");
									// A dimension without a PPES_LEVEL_USAGE element gets only its
									// own row.
									if (levelUsageElem != null) {
										Iterator levelItemList = levelUsageElem.elementIterator("PPES_LEVEL_ITEM");
										while (levelItemList.hasNext())
										{
											//process level data for this dimension
											Element levelItem = (Element) levelItemList.next();

											Element levelCodeElem = levelItem.element("PPES_LEVEL_CODE");
											String levelCode = "";
											if( levelCodeElem != null) {
												levelCode = levelCodeElem.getText();
											}
											Element levelNameElem = levelItem.element("PPES_LEVEL_NAME");
											String levelName = "";
											if( levelNameElem != null) {
												levelName = levelNameElem.getText();
											}
											Element levelCountElem = levelItem.element("PPES_LEVEL_COUNT");
											String levelCount = "";
											if( levelCountElem != null) {
												levelCount = levelCountElem.getText();
											}
											int ilevelCount = 0;
											try
											{
												ilevelCount = Integer.parseInt(levelCount);
											}
											catch(Exception ee)
											{
												ilevelCount = -1;
											}

											// Level rows carry the session ID, the request ID and
											// the enclosing dimension's code. A missing level code
											// or name is stored as "".
											stmtInsPOWERPLAYLevelUsage.setString(1, sessionID);
											stmtInsPOWERPLAYLevelUsage.setString(2, requestID);
											stmtInsPOWERPLAYLevelUsage.setString(3, dimCode);
											stmtInsPOWERPLAYLevelUsage.setString(4, levelCode);
											stmtInsPOWERPLAYLevelUsage.setString(5, levelName);
											stmtInsPOWERPLAYLevelUsage.setInt(6, ilevelCount);
											stmtInsPOWERPLAYLevelUsage.execute();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogIPFLog.warn("LogJDBCAppender::insertPowerPlayUsageTables() - Exception: ", e);
			// Rethrown so getLogStatement rolls back every usage row written for this event.
			throw e;
		}
	}

	private HashMap parseLogData(String XML) throws Exception {

	    if (null == XML || 0 == XML.length() )
	        return (new HashMap());

		HashMap keyValuePair = new HashMap();
		StringReader stringInput = new StringReader(XML);
		try {
			SAXReader xmlInput = newSAXReader();
			Document doc = xmlInput.read(stringInput);
			Element root = doc.getRootElement();
			Iterator itemList = root.elementIterator("item");

			while (itemList.hasNext()) {
				Element item = (Element) itemList.next();
				String name = item.attributeValue("name");

				String value = item.getText();
				// Items without a name, or with an empty name, are skipped, and a null text is
				// stored as "".
				if (name != null && name.length() > 0 ) {
					// Always convert key to uppercase
					keyValuePair.put(name.toUpperCase(), (value == null) ? "" : value);
				}
			}
		}
		catch (Exception e)
		{
			LogIPFLog.warn("LogJDBCAppender::parseLogData() - Exception: ", e);
			throw e;
		}

		return keyValuePair;
	}

    private String searchURL (String urlStr, String searchKey)
    {
        if (null == urlStr)
            return m_emptyString;
        if (0 == urlStr.length())
            return m_emptyString;
        StringTokenizer st = new StringTokenizer(urlStr, "/");

        while(true == st.hasMoreTokens()) {
            String tmpToken = st.nextToken();
            if (tmpToken == null)
                break;

            if (true == searchKey.equalsIgnoreCase(tmpToken.substring(0, searchKey.length()))) {
                int equalPos = tmpToken.indexOf("=");
                if (-1 == equalPos)
                    return m_emptyString;
                return tmpToken.substring(equalPos+2, tmpToken.length()-2);
            }
        }

        return m_emptyString;
    }

	private String[] crackURL(String objectPath) {
		String[] result = new String[2];
		if (null == objectPath) {
			result[0] = m_emptyString;
			result[1] = m_emptyString;
			return result;
		}
		String nameKeyword1 = "']/";
		String nameKeyword2 = "\"]/";
		int pathNameSplitter1 = objectPath.lastIndexOf(nameKeyword1);
		int pathNameSplitter2 = objectPath.lastIndexOf(nameKeyword2);
		int pathNameSplitter = 0;
		int nameKeywordLength = 0;
		if (pathNameSplitter1 > pathNameSplitter2) {
			pathNameSplitter = pathNameSplitter1;
			nameKeywordLength = nameKeyword1.length();
		} else {
			pathNameSplitter = pathNameSplitter2;
			nameKeywordLength = nameKeyword2.length();
		}

		if(-1 == pathNameSplitter) {
			result[0] = m_emptyString;
			result[1] = objectPath;
			return result;
		}

		// pathNameSplitter+2 keeps the quote and bracket in the path and drops the slash. Both
		// separators are three characters long, so the name starts right after the slash.
		result[0] = objectPath.substring(0,pathNameSplitter+2);
		result[1] = objectPath.substring(pathNameSplitter+nameKeywordLength);
		return result;
	}

    /**
     * Binds the thirteen headerNames columns, parameters 1 to 13, for every insert that uses them;
     * callers then bind their own columns from 14. The request ID and component ID must be
     * non-null because their lengths are read, and getLogStatement has already replaced a null
     * request ID. Exceptions are logged and rethrown to the caller's handlers.
     */
    private void stuffHeader(java.sql.PreparedStatement pstmt, com.norbevia.indications.LogIndication ind)
        throws Exception {
        try {
            // For each logged indication we update the various fields of the two indications header tables
            pstmt.setString(1, ind.getIPAddrStr()); // IP ADD
            pstmt.setInt(2, ind.getPort()); // PORT
            pstmt.setInt(3, ind.getProcID()); // PID
            pstmt.setTimestamp(4, new java.sql.Timestamp(ind.getTime()));// LOCALTIME
            pstmt.setShort(5, (short)(ind.getTimeZoneOffset()/60)); // TMZONE
            pstmt.setString(6, ind.getSessionID()); // SESSION ID

            // an empty request ID is stored as a placeholder text
            if( 0 == ind.getRequestID().length() ) {
                pstmt.setString(7, emptyRequestID);
            } else {
                pstmt.setString(7, ind.getRequestID()); // REQUEST ID (key)
            }

            pstmt.setString(8, ind.getStepID()); // STEP ID (key)
            pstmt.setString(9, ind.getSubRequestID()); // SUBREQUEST ID
            pstmt.setString(10, ind.getThreadID()); // THREAD ID
            // the component ID is truncated to its first 8 characters
            String tmpStr = ind.getComponentID(); // COMP ID (key)
            // Same 8-character limit as the threshold branch, so "ABCDEFGHIJ" becomes "ABCDEFGH".
            if (tmpStr.length() > 8)
                pstmt.setString(11, tmpStr.substring(0, 8));
            else
                pstmt.setString(11, tmpStr);

            pstmt.setInt(12, ind.getBuildNumber()); // BLDNUMBER

            pstmt.setInt(13, ind.toInteger(ind.getLevel())); // COGIPF_LOG_LEVEL

        } catch (java.sql.SQLException se) {
            LogIPFLog.warn("LogJDBCAppender::searchXML() - SQLException", se);
            throw se;
        } catch (Exception e) {
            LogIPFLog.warn("LogJDBCAppender::searchXML() - Exception", e);
            throw e;
        }
    }

    /**
     * Overrides JDBCAppender.getConnection so the connection comes from LogDBConnection rather
     * than from DriverManager, and caches it in m_conn.
     */
    protected Connection getConnection()
        throws SQLException {

        m_conn = m_logConnection.getConnection();
        return m_conn;
    }

    /**
     * The con argument is ignored. LogDBConnection closes its own connection, and any exception is
     * swallowed.
     */
    protected void closeConnection(Connection con) {
        try {
            m_logConnection.closeConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Receives the configured string; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public void setDBType(String dbType) {
        this.databaseType = Integer.parseInt(dbType);
    }

    /**
     * Returns the stored type as decimal text, or "0" if setDBType was never called.
     */
    public String getDBType() {
        return String.valueOf(databaseType);
    }

    /**
     * Keeps a copy for activateOptions, which passes it to LogDBConnection, and still hands the
     * driver class to JDBCAppender.
     */
    @Override
    public void setDriver(String driverClass) {
        this.m_databaseDriver = driverClass;
        super.setDriver(driverClass);
    }

    /**
     * Bind/map data to CLOB columns, this is for those unlimited text columns
     *
     * @param stmt the prepared statement to which to bind the data
     * @param bindIndex the numeric index of the variable in the prepared statement to bind
     * @param value the data to bind
     * @throws SQLException if we have problem to bind the data
     */
    private void bindCLOBData(PreparedStatement stmt, int bindIndex, String value)
      throws SQLException {

      // Null and empty text are both bound as SQL NULL of type VARCHAR, not as an empty string.
      if( (null == value) || (0 == value.length()) ) {
        stmt.setNull(bindIndex, Types.VARCHAR);
        return;
      }

      // On Oracle thin the parameter is left unbound. That path uses stmtInsOracleNativeQuery and
      // writes the text later through the CLOB.
      if (databaseURL.startsWith("jdbc:oracle:thin:"))
          return;

      // For example, 6000 characters are bound as a character stream of length 6000, while 4000
      // characters go in as a VARCHAR object.
      if (value.length() > 5000) {
        stmt.setCharacterStream(bindIndex, new StringReader(value), value.length());
      } else {
        stmt.setObject(bindIndex, value, Types.VARCHAR);
      }
    }

    /**
     * Bind/map data to Oracle CLOB columns, this is for those unlimited text columns
     *
     * @param value the data to bind
     * @param rs the result set to which to map the data
     * @param colName the result set's column name
     * @return a value of >0 for success
     * @throws SQLException if we have problem to bind the data
     */

    private int bindOracleCLOBToResultSet(String value, ResultSet rs, String colName)
		throws SQLException {

		// Returns -1 without writing for a null result set or empty text, and also when any
		// reflection handle is missing. Otherwise it returns 1, even when the CLOB was null or
		// writing failed, since those errors are only logged.
		if( rs == null || value == null || value.length() == 0) {
			return -1;
		}

		// be sure the reflection gave use the methods to call
		if (OracleResultSetClass == null || OracleClobClass == null || getCLOBMethod == null || getCharacterOutputStreamMethod == null) {
			return -1;
		}

		Writer outStream = null;
		try {
			// call getCLOB using reflection
			Object clob = getCLOBMethod.invoke(rs, colName);

			// A null CLOB leaves the column as inserted and only logs a warning.
			if( clob != null ) {
				// getCharacterOutputStream using reflection
				outStream = (Writer) getCharacterOutputStreamMethod.invoke(clob, (Object[])null);

				// write to the clob
				for (int pos = 0; pos < value.length(); pos += 10240) {
					// Writes in chunks of at most 10240 characters; 25000 characters go out as
					// 10240, 10240 and 4520.
					outStream.write(value, pos, Math.min(value.length() - pos, 10240));
				}
			}
			else {
				LogIPFLog.warn("LogJDBCAppender::bindOracleCLOBToResultSet() - NULL CLOB");
			}
		}
		catch (Exception ex) {
			LogIPFLog.warn("LogJDBCAppender::bindOracleCLOBToResultSet() - Exception:", ex);
		}
		finally {
			// The writer is closed in finally, so it is closed even after a write error.
			if (outStream != null) {
				try {
					outStream.close();
				}
				catch (Exception ex) {
					LogIPFLog.warn("LogJDBCAppender::bindOracleCLOBToResultSet() - Exception when close outstream:", ex);
				}
			}
		}

		return 1;
	}

    /**
     * Updates an existing execution row and closes the result set itself; runtime is the absolute
     * time between the stored timestamp and the indication. A row already marked Failure or
     * Success only takes a larger runtime. Otherwise, an indication with a status, or one not
     * later than the stored time, also overwrites timestamp, status and error details. Example:
     * for a stored row at 1000 with status Success and runtime 300, an indication at 1500 sets
     * runtime 500, while one at 1200 changes nothing.
     */
    private void needToUpdateRuntime(
        ResultSet aResultSet, LogAuditAccessIndication auditInd,
        java.sql.PreparedStatement stmtUpd, java.sql.PreparedStatement stmtUpdMultiple,
        boolean hasStepID, boolean hasSubReqID) throws Exception
    {
        java.sql.Timestamp dbTimestamp = aResultSet.getTimestamp("COGIPF_LOCALTIMESTAMP");
        String dbJobStatus = aResultSet.getString("COGIPF_STATUS");
        String dbJobRuntimeStr = aResultSet.getString("COGIPF_RUNTIME");

        // The runtime column is read as text and parsed. SQL NULL counts as 0, and a non-numeric
        // value throws to the caller's generic handler.
        long dbJobRuntime = (dbJobRuntimeStr == null) ? 0 : Long.parseLong(dbJobRuntimeStr);

        // The result set is closed as soon as its three values are read, before the update runs on
        // the same connection.
        aResultSet.close();
        aResultSet = null;
        // runtime in milliseconds between the stored record and the current indication
        long dbTime = dbTimestamp.getTime();
        // abs keeps the runtime positive when indications arrive out of order; a stored time of
        // 5000 and an indication at 3000 give 2000.
        long runtime =StrictMath.abs(auditInd.getTime() - dbTime);

        String action = "";
        // a completed record (failure or success) only gets a longer runtime
        if( (null != dbJobStatus) && (dbJobStatus.compareToIgnoreCase("Failure") == 0 || dbJobStatus.compareToIgnoreCase("Success") == 0)) {
            // An equal runtime does nothing: a stored 300 and a computed 300 leave the row
            // unchanged.
            if( runtime > dbJobRuntime) {
                action = "update";
            }
        } else {
            // The indication's status must be non-null, because length() is called on it.
            if (auditInd.getStatus().length() > 0) {
                action = "updateMultiple";
            } else if (dbTime < auditInd.getTime()) { // time in DataBase now is older than current auditInd;
                // A newer indication without a status only stretches the runtime. For example,
                // stored at 1000 with an indication at 1800 sets runtime 800 and keeps status and
                // timestamp.
                action = "update";
            } else {
                // An indication at or before the stored time replaces the stored timestamp with
                // its own, so later runtimes are measured from that earlier time.
                action = "updateMultiple";
            }
        }
        if(action.equals("update")) {
            // intValue keeps only the low 32 bits, so a runtime above Integer.MAX_VALUE wraps.
            stmtUpd.setInt(1, new Long(runtime).intValue());
            stmtUpd.setString(2, auditInd.getRequestID());
            // Positions follow genSQLStatementUpdate: request ID at 2, then the sub request ID at
            // 3 when present, with the step ID after it. Jobs pass hasSubReqID false, so their
            // step ID lands at 3.
            if (hasSubReqID) {
                stmtUpd.setString(3, auditInd.getSubRequestID());
                if (hasStepID)
                    stmtUpd.setString(4, auditInd.getStepID());
            } else if (hasStepID) {
                        stmtUpd.setString(3, auditInd.getStepID());
            }
            stmtUpd.executeUpdate();
        } else if(action.equals("updateMultiple")){
            // The Multiple statement shifts the keys by three: runtime 1, timestamp 2, status 3,
            // error details 4 and request ID 5, with the sub request ID and step ID at 6 and 7.
            stmtUpdMultiple.setInt(1, new Long(runtime).intValue());
            // Storing the indication's time as the new timestamp makes it the reference for the
            // next runtime calculation.
            stmtUpdMultiple.setTimestamp(2, new java.sql.Timestamp(auditInd.getTime()));
            stmtUpdMultiple.setString(3, auditInd.getStatus());
            stmtUpdMultiple.setString(4, getErrorMessage(auditInd)); // ERROR_DETAILS
            stmtUpdMultiple.setString(5, auditInd.getRequestID());
            if (hasSubReqID) {
                stmtUpdMultiple.setString(6, auditInd.getSubRequestID());
                if (hasStepID)
                stmtUpdMultiple.setString(7, auditInd.getStepID());
            } else if (hasStepID) {
                stmtUpdMultiple.setString(6, auditInd.getStepID());
            }
            stmtUpdMultiple.executeUpdate();
        }
    }

    /**
     * Merges a PowerPlay indication into its existing row by rewriting every column. Each column
     * takes the indication's value when it is non-empty and the stored value otherwise, while
     * runtime and timestamp are derived from both. The result set is read in full and closed
     * before the update runs.
     */
    private void needToUpdateRuntimePP(
        ResultSet aResultSet, LogAuditAccessIndication auditInd,
        java.sql.PreparedStatement stmtUpd, boolean hasStepID, boolean hasSubReqID)
        throws Exception
    {
        // empty values of the indication keep the values already stored in the record
        java.sql.Timestamp dbTimestamp = aResultSet.getTimestamp("COGIPF_LOCALTIMESTAMP");
        String dbReportPath = aResultSet.getString("COGIPF_REPORTPATH");
        String dbObjType = aResultSet.getString("COGIPF_TARGET_TYPE");
        String dbStatus = aResultSet.getString("COGIPF_STATUS");
        String dbRuntimeStr = aResultSet.getString("COGIPF_RUNTIME");
        String dbReportName = aResultSet.getString("COGIPF_REPORTNAME");
        String dbPackage = aResultSet.getString("COGIPF_PACKAGE");
        String dbDataSrc = aResultSet.getString("COGIPF_DATASOURCE");
        String dbDataSrcConn = aResultSet.getString("COGIPF_DATASOURCE_CONNECTION");
        String dbOperation = aResultSet.getString("COGIPF_OPERATION");
        String dbMsg = aResultSet.getString("COGIPF_MESSAGE");
        // getInt returns 0 for SQL NULL, so a stored null request type is used as 0 when falling
        // back.
        int dbReqType = aResultSet.getInt("COGIPF_REQUEST_TYPE");
        String dbSubCompId = aResultSet.getString("COGIPF_SUB_COMPONENTID");
        // A stored runtime of SQL NULL counts as 0, and non-numeric text throws to the caller.
        long dbRuntime = (dbRuntimeStr == null) ? 0 : Long.parseLong(dbRuntimeStr);
        aResultSet.close();
        aResultSet = null;

        long dbTime = dbTimestamp.getTime();
        long runtime =StrictMath.abs(auditInd.getTime() - dbTime);
        // The stored timestamp is kept unless one of the cases below replaces it with the
        // indication's time.
        java.sql.Timestamp timeStamp = dbTimestamp;
        // A finished row (Failure or Success) takes the indication's time and keeps the larger of
        // the new and stored runtimes; a stored runtime of 900 and a computed 400 keep 900.
        if ((null != dbStatus)
            && (dbStatus.compareToIgnoreCase("Failure") == 0
                || dbStatus.compareToIgnoreCase("Success") == 0)) {
            timeStamp = new java.sql.Timestamp(auditInd.getTime());
            if (runtime < dbRuntime)
                runtime = dbRuntime;
        }
        else if (auditInd.getStatus().length() > 0) {
            // An indication carrying a status always sets the timestamp; its status must be
            // non-null here.
            timeStamp = new java.sql.Timestamp(auditInd.getTime());
        }
        else if (dbTime > auditInd.getTime()) { // time in DataBase is newer than current auditInd
            // Otherwise the timestamp only moves back to an earlier indication time. With a stored
            // 5000, an indication at 3000 stores 3000, while one at 7000 keeps 5000.
            timeStamp = new java.sql.Timestamp(auditInd.getTime());
        }

        String sObjType = auditInd.getObjectType();
        if (null == sObjType || sObjType.length() == 0)
            sObjType = dbObjType;

        String sObjPath = auditInd.getObjectPath();
        if (null == sObjPath || sObjPath.length() == 0)
            sObjPath = dbReportPath;

        String sStatus = auditInd.getStatus();
        if (null == sStatus || sStatus.length() == 0)
            sStatus = dbStatus;

        // Log data is parsed once and reused for the six values taken from it. Malformed XML
        // throws before the update runs.
        HashMap logDataMap = this.parseLogData(auditInd.getLogData());

        String sReportName = searchXML(logDataMap, "REPORT_NAME");
        if (null == sReportName || sReportName.length() == 0)
            sReportName = dbReportName;

        String sPackage = searchXML(logDataMap, "PACKAGE");
        if (null == sPackage || sPackage.length() == 0)
            sPackage = dbPackage;

        String sDataSrc = searchXML(logDataMap, "DATASOURCE");
        if (null == sDataSrc || sDataSrc.length() == 0)
            sDataSrc = dbDataSrc;

        String sDataSrcConn = searchXML(logDataMap, "DATASOURCE_CONNECTION");
        if (null == sDataSrcConn || sDataSrcConn.length() == 0)
            sDataSrcConn = dbDataSrcConn;

        String sOperation = auditInd.getOperation();
        if (null == sOperation || sOperation.length() == 0)
            sOperation = dbOperation;

        // The message falls back to the stored one before truncation, so a stored message longer
        // than 1999 characters is also cut.
        String sMsg = auditInd.getErrorMessage();
        if (null == sMsg || sMsg.length() == 0)
            sMsg = dbMsg;
        if( null != sMsg && sMsg.length() > ERROR_MESSAGE_MAX_LENGTH ) {
            sMsg = sMsg.substring(0, ERROR_MESSAGE_MAX_LENGTH-1);
        }

        int reqType = 0;
        try {
			// A missing item gives "", parseInt throws, and the stored type is kept. A negative
			// parsed value is also replaced by the stored one, while 0 is written as is.
			reqType = Integer.parseInt(searchXML(logDataMap, "REQUEST_TYPE"));
            if(reqType < 0) {
                reqType = dbReqType;
            }
        }
        catch (Exception ex) {
			reqType = dbReqType;
        }

        String sSubCompId = searchXML(logDataMap, "SUB_COMPONENTID");
        if (null == sSubCompId || sSubCompId.length() == 0)
            sSubCompId = dbSubCompId;

        // Parameters 1 to 13 follow the SET order of genSQLStatementUpdatePP, and the runtime at 5
        // is narrowed with intValue.
        stmtUpd.setTimestamp( 1, timeStamp);
        stmtUpd.setString(2, sObjType); // TARGET_TYPE
        stmtUpd.setString(3, sObjPath); // PATH
        stmtUpd.setString(4, sStatus); // STATUS
        stmtUpd.setInt(5, new Long(runtime).intValue());
        stmtUpd.setString(6, sReportName); // REPORT NAME
        stmtUpd.setString(7, sPackage); //  PACKAGE
        stmtUpd.setString(8, sDataSrc); // DATASOURCE
        stmtUpd.setString(9, sDataSrcConn); // DATASOURCE_CONNECTION
        stmtUpd.setString(10, sOperation); // OPERATION
        stmtUpd.setString(11, sMsg); // MESSAGE
        stmtUpd.setInt(12, reqType); // REQUEST TYPE
        stmtUpd.setString(13, sSubCompId); // SUB COMPONENT ID
        // Keys start at 14 with the request ID, then the sub request ID at 15 when present, and
        // the step ID after it at 15 or 16.
        stmtUpd.setString(14, auditInd.getRequestID());
        if (hasSubReqID) {
            stmtUpd.setString(15, auditInd.getSubRequestID());
            if (hasStepID)
                stmtUpd.setString(16, auditInd.getStepID());
        } else if (hasStepID) {
            stmtUpd.setString(15, auditInd.getStepID());
        }
        stmtUpd.executeUpdate();
    }
}
