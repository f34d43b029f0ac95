/*
 * Runs the server side against an Apache Derby network server on a free port. serverInit builds
 * the store from a laid-out configuration holding a file appender and a Derby database; then audit
 * indications are logged through server.Audit and the rows are read back over JDBC. The tests
 * cover which table each operation and object type fills, schema upgrade from script files,
 * refusal of a newer schema, how connection errors are classed, reopening of a closed connection,
 * and the audit of a failed connection. All tests share the database and the logger set up once
 * for the class, so a test that changes the stored schema version puts it back.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import com.norbevia.indications.dbstore.LogDBConnection;
import com.norbevia.indications.dbstore.LogDbStoreFactory;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest
{
	private static NetworkServerControl s_derby;
	private static String s_url;
	private static LogTypedLogger s_logger;

	@BeforeClass
	public static void install() throws Exception
	{
		// The port is chosen before the configuration is laid out, because the database address in
		// it names the port.
		int port = TestInstall.freePort();
		s_url = "jdbc:derby://localhost:" + port + "/ipflog";
		// The two advanced properties feed the upgrade test: its script inserts IPFSCRIPT_NOTE and
		// IPFSCRIPT_NOTES, and the rows come back as upgraded and notes. Derby's create=true makes
		// the database if it does not exist.
		TestInstall.lay(TestInstall.parameter("feedbackPort", TestInstall.freePort())
		                + TestInstall.parameter("advancedProperties",
		                                        "<parameter name=\"IPFSCRIPT_NOTE\"><value>upgraded</value></parameter>"
		                                        + "<parameter name=\"IPFSCRIPT_NOTES\"><value>notes</value></parameter>")
		                + TestInstall.ipf("",
		                                  TestInstall.instance("File", "file", TestInstall.parameter("appenderName", "../logs/server.log")),
		                                  TestInstall.database("derby", "localhost:" + port, "ipflog;create=true")));
		// Derby is started before serverInit, which must reach the database to build the schema.
		s_derby = TestInstall.startDerby(port);
		LogIPFConfigure.serverInit(TestInstall.configuration());
		s_logger = (LogTypedLogger) LogTypedLogger.getInstance("server.Audit", LogAuditAccessIndication.class);
	}

	@AfterClass
	public static void stopDerby() throws Exception
	{
		s_derby.shutdown();
	}

	private static List<String> rows(String query) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(s_url, "ipf", "ipf");
		     Statement stmt = conn.createStatement();
		     ResultSet rs = stmt.executeQuery(query))
		{
			while (rs.next())
			{
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static void execute(String sql) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(s_url, "ipf", "ipf"); Statement stmt = conn.createStatement())
		{
			stmt.execute(sql);
		}
	}

	/**
	 * level is a log4j level number, as 30000 for WARN; the indication is returned so that a test
	 * can log it again.
	 */
	private static LogAuditAccessIndication log(int level, String operation, String objectType, String path,
	                                            String requestID, String logData)
	{
		LogAuditAccessIndication ind = TestInstall.audit(level, operation, objectType, path);
		ind.setRequestID(requestID);
		ind.setLogData(logData);
		s_logger.log(ind);
		return ind;
	}

	/**
	 * Takes name and value pairs and needs an even count; items("REPORTFORMAT", "PDF") gives
	 * <parameters><item name="REPORTFORMAT"><![CDATA[PDF]]></item></parameters>.
	 */
	private static String items(String... nameValues)
	{
		StringBuilder xml = new StringBuilder("<parameters>");
		for (int i = 0; i < nameValues.length; i += 2)
			xml.append("<item name=\"").append(nameValues[i]).append("\"><![CDATA[").append(nameValues[i + 1]).append("]]></item>");
		return xml.append("</parameters>").toString();
	}

	@Test
	public void eachAuditIndicationGoesToItsTable() throws Exception
	{
		assertEquals("SUCCESS", LogIPFConfigure.getDBInitializationStatus());
		// serverInit leaves the schema at version 84.003.
		assertEquals("[84.003]", rows("SELECT PROPVALUE FROM COGIPF_SYSPROPS").toString());

		// Level 30000 is log4j WARN, which toInteger turns into the 3 expected in
		// COGIPF_LOG_LEVEL.
		log(30000, "Create", "Folder", "/content/folder[@name='x']", "r-act", "");
		LogAuditAccessIndication run = log(30000, "Execute", "Report", "/content/package[@name='Sales']/report[@name='Q1']",
		                                   "r-run", items("PACKAGE", "Sales", "MODEL", "model"));
		// The time of the first log; logging an indication sets ipfHasTimeStampControl, so the
		// second log below gives it a new time.
		long start = run.getTime();
		// The 30 ms pause makes the run time between the two logs measurably above zero.
		Thread.sleep(30);
		run.setStatus("Success");
		// Logged a second time with status Success; COGIPF_RUNREPORT must still hold a single row,
		// with its run time equal to the gap between the two logs.
		s_logger.log(run);
		log(30000, "Submit", "JobDefinition", "/content/job[@name='j']", "r-job", "");
		log(30000, "Submit", "JobStepDefinition", "/content/job[@name='j']/step", "r-step", "");
		log(30000, "EditQuery", "Query", "/content/query[@name='q']", "r-edit", "");
		log(30000, "View", "Report", "/content/report[@name='v']", "r-view", items("REPORTFORMAT", "PDF"));
		log(30000, "Create", "AgentDefinition", "/content/agent[@name='a']", "r-agent", items("SCHEDULETIME", "15"));
		log(30000, "Run", "AgentDefinition", "/content/agent[@name='a']", "r-agent", items("MESSAGEID", "m1"));
		log(30000, "MigrationExecute", "MigrationTask", "/content/migration", "r-mig", items("MSGNUM", "12"));
		log(40000, "Logon", "User", "", "r-logon", items("username", "jo", "namespace", "LDAP"));
		// The only audit indication here without a request ID, yet the test expects its row in
		// COGIPF_THRESHOLD_VIOLATIONS.
		log(50000, "ThresholdViolation", "Threshold_Manager", "/metrics/queue", "", items("MetricName", "length"));
		// For a native query the log data is the query text itself, stored as
		// COGIPF_REQUESTSTRING.
		log(10000, "NativeQuery", "", "", "r-native", "select * from sales");
		// Made directly, with component PPS and build 3, and logged twice with a different object
		// type and log data each time.
		LogAuditAccessIndication pp = new LogAuditAccessIndication("PPS", 3);
		pp.setLevel(30000);
		pp.setOperation("Open");
		pp.setObjectType("Powerplay8Report");
		pp.setRequestID("r-pp");
		pp.setLogData(items("REPORT_NAME", "cube report"));
		s_logger.log(pp);
		pp.setLevel(20000);
		pp.setObjectType("Powerplay8CubeData");
		// Usage of dimensions, levels and measures nested in blob elements; it is split over three
		// tables, the level row keeping its dimension code, as d1 with l1.
		pp.setLogData("<parameters><item name=\"PPES_DIM_USAGE\"><blob><PPES_DIM_USAGE><PPES_DIM_ITEM>"
		              + "<PPES_DIM_CODE>d1</PPES_DIM_CODE><PPES_DIM_NAME>Years</PPES_DIM_NAME><PPES_DIM_COUNT>2</PPES_DIM_COUNT>"
		              + "<PPES_LEVEL_USAGE><PPES_LEVEL_ITEM><PPES_LEVEL_CODE>l1</PPES_LEVEL_CODE><PPES_LEVEL_NAME>Year</PPES_LEVEL_NAME>"
		              + "<PPES_LEVEL_COUNT>3</PPES_LEVEL_COUNT></PPES_LEVEL_ITEM></PPES_LEVEL_USAGE></PPES_DIM_ITEM></PPES_DIM_USAGE>"
		              + "</blob></item><item name=\"PPES_MEASURE_USAGE\"><blob><PPES_MEASURE_USAGE><PPES_MEASURE_ITEM>"
		              + "<PPES_MEASURE_CODE>m1</PPES_MEASURE_CODE><PPES_MEASURE_NAME>Revenue</PPES_MEASURE_NAME>"
		              + "<PPES_MEASURE_COUNT>4</PPES_MEASURE_COUNT></PPES_MEASURE_ITEM></PPES_MEASURE_USAGE></blob></item></parameters>");
		s_logger.log(pp);

		assertEquals("[Create|Folder|/content/folder[@name='x']|r-act|3]",
		             rows("SELECT COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH, COGIPF_REQUESTID, COGIPF_LOG_LEVEL FROM COGIPF_ACTION").toString());
		List<String> report = rows("SELECT COGIPF_STATUS, COGIPF_REPORTNAME, COGIPF_PACKAGE, COGIPF_MODEL, COGIPF_RUNTIME FROM COGIPF_RUNREPORT");
		assertEquals(1, report.size());
		assertTrue(report.get(0), report.get(0).startsWith("Success|report[@name='Q1']|Sales|model|"));
		assertEquals(report.get(0), run.getTime() - start, Long.parseLong(report.get(0).replaceAll(".*\\|", "")));
		// Four rows because both logs of the run stored its two parameters.
		assertEquals("[PACKAGE|Sales, MODEL|model, PACKAGE|Sales, MODEL|model]", rows(
			"SELECT COGIPF_PARAMETER_NAME, COGIPF_PARAMETER_VALUE FROM COGIPF_PARAMETER WHERE COGIPF_REQUESTID = 'r-run'").toString());
		assertEquals("[/content/job[@name='j']]", rows("SELECT COGIPF_JOBPATH FROM COGIPF_RUNJOB").toString());
		assertEquals("[/content/job[@name='j']/step]", rows("SELECT COGIPF_JOBSTEPPATH FROM COGIPF_RUNJOBSTEP").toString());
		assertEquals("[/content/query[@name='q']]", rows("SELECT COGIPF_QUERYNAME FROM COGIPF_EDITQUERY").toString());
		assertEquals("[/content/report[@name='v']|PDF]", rows("SELECT COGIPF_REPORTNAME, COGIPF_REPORTFORMAT FROM COGIPF_VIEWREPORT").toString());
		assertEquals("[Create|15]", rows("SELECT COGIPF_OPERATION, COGIPF_SCHEDULETIME FROM COGIPF_AGENTBUILD").toString());
		assertEquals("[Run|m1]", rows("SELECT COGIPF_OPERATION, COGIPF_MESSAGEID FROM COGIPF_AGENTRUN").toString());
		assertEquals("[MigrationExecute|12]", rows("SELECT COGIPF_OPERATION, COGIPF_MSGNUM FROM COGIPF_MIGRATION").toString());
		assertEquals("[Logon|jo|LDAP]", rows("SELECT COGIPF_LOGON_OPERATION, COGIPF_USERID, COGIPF_NAMESPACE FROM COGIPF_USERLOGON").toString());
		assertEquals("[length|false]", rows("SELECT COGIPF_METRIC_NAME, COGIPF_LOWER_AVG_THRSHLD_EXCL FROM COGIPF_THRESHOLD_VIOLATIONS").toString());
		assertEquals("[select * from sales]", rows("SELECT COGIPF_REQUESTSTRING FROM COGIPF_NATIVEQUERY").toString());
		assertEquals("[Open|cube report|PPS]", rows("SELECT COGIPF_OPERATION, COGIPF_REPORTNAME, COGIPF_COMPONENTID FROM COGIPF_POWERPLAY").toString());
		assertEquals("[r-pp|d1|Years|2]", rows("SELECT COGIPF_REQUESTID, COGIPF_DIM_CODE, COGIPF_DIM_NAME, COGIPF_DIM_COUNT FROM COGIPF_POWERPLAY_DIM_USAGE").toString());
		assertEquals("[d1|l1|Year|3]", rows("SELECT COGIPF_DIM_CODE, COGIPF_LEVEL_CODE, COGIPF_LEVEL_NAME, COGIPF_LEVEL_COUNT FROM COGIPF_POWERPLAY_LEVEL_USAGE").toString());
		assertEquals("[m1|Revenue|4]", rows("SELECT COGIPF_MEASURE_CODE, COGIPF_MEASURE_NAME, COGIPF_MEASURE_COUNT FROM COGIPF_POWERPLAY_MEASURE_USAGE").toString());

		// no request ID, or not an audit indication: nothing stored
		log(30000, "Delete", "Folder", "/content/folder[@name='y']", "", "");
		s_logger.log(org.apache.log4j.Level.ERROR, new LogTraceIndication("TEST", 1));
		assertEquals(1, rows("SELECT * FROM COGIPF_ACTION").size());
	}

	/**
	 * A fresh factory on the shared database; init reads the stored schema version and acts on it.
	 */
	private static LogDbStoreFactory newFactory()
	{
		LogDbStoreFactory factory = new LogDbStoreFactory();
		factory.setURL(s_url);
		factory.setUser("ipf");
		factory.setPassword("ipf");
		factory.setType(LogDbStoreFactory.LogDerbyDB);
		return factory;
	}

	@Test
	public void schemaIsUpgradedAndANewerOneRefused() throws Exception
	{
		LogDbStoreFactory factory = newFactory();
		// Set back to 84.001 so that init must run two steps, 84.001 to 84.002 and 84.002 to
		// 84.003, from the scripts named by the versions they join.
		execute("UPDATE COGIPF_SYSPROPS SET PROPVALUE = '84.001'");
		Files.writeString(TestInstall.CONFIGURATION.resolve("schemas/logging/derby/ls_dbupgrade84_001-to-84_002_derby.sql"),
		                  "-- the test's upgrade\nCREATE TABLE COGIPF_UPGRADE (COGIPF_NOTE VARCHAR(40))\n");
		// The test expects the !AddNote line to add a third row, by executor, after the two
		// inserted by the statement.
		Files.writeString(TestInstall.CONFIGURATION.resolve("schemas/logging/derby/ls_dbupgrade84_002-to-84_003_derby.sql"),
		                  "INSERT INTO COGIPF_UPGRADE\nVALUES ('IPFSCRIPT_NOTE'), ('IPFSCRIPT_NOTES')\n\n!AddNote by executor\n");
		factory.init();
		assertEquals("[84.003]", rows("SELECT PROPVALUE FROM COGIPF_SYSPROPS").toString());
		assertEquals("[upgraded, notes, by executor]", rows("SELECT COGIPF_NOTE FROM COGIPF_UPGRADE").toString());

		// a schema that can't be read for another reason than a missing table is not created again
		execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.waitTimeout', '1')");
		try (Connection lock = DriverManager.getConnection(s_url, "ipf", "ipf"))
		{
			lock.setAutoCommit(false);
			// The exclusive lock on the version table stays held in this open transaction while
			// init tries to read it.
			lock.createStatement().execute("LOCK TABLE COGIPF_SYSPROPS IN EXCLUSIVE MODE");
			try
			{
				newFactory().init();
				fail("a locked schema is not read");
			}
			catch (java.sql.SQLException e)
			{
				// SQLState 40XL1 is the one the test expects from the timed-out lock wait, rather
				// than any error from creating the schema again.
				assertEquals(e.getMessage(), "40XL1", e.getSQLState());
			}
			finally
			{
				// Releases the lock, so the later updates to COGIPF_SYSPROPS can go ahead.
				lock.rollback();
			}
		}

		// 84.004 is newer than the 84.003 the code knows; init must fail with a message naming
		// that version.
		execute("UPDATE COGIPF_SYSPROPS SET PROPVALUE = '84.004'");
		factory = newFactory();
		try
		{
			factory.init();
			fail("a newer schema is refused");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("84.004"));
		}
		finally
		{
			// Restored whatever happens, because the other tests share this database.
			execute("UPDATE COGIPF_SYSPROPS SET PROPVALUE = '84.003'");
		}
	}

	@Test
	public void connectionProblemsAreToldByDatabaseTypeAndSQLState()
	{
		// Each case is database type, SQLState, vendor code, message and the expected answer. The
		// two type 3 cases with S1000 differ only in message text, and only the one with text
		// counts as a connection problem.
		Object[][] cases = {
			{1, null, 17002, "", true}, {4, null, 942, "", false}, {2, null, 0, "", true}, {7, null, 5, "", false},
			{6, null, 1, "", true}, {3, null, 0, "", false}, {5, "08S01", 0, "", true}, {1, "61000", 0, "", true},
			{1, "42000", 0, "", false}, {3, "40003", 0, "", true}, {3, "S1000", 0, "[IBM] CLI0601E closed", true},
			{3, "S1000", 0, "", false}, {6, "XJ015", 0, "", true}, {6, "42X05", 0, "", false}};
		for (Object[] c : cases)
		{
			LogDBConnection conn = new LogDBConnection();
			conn.setType((Integer) c[0]);
			// The case itself goes into the failure message, so a failing row can be found.
			assertEquals(java.util.Arrays.toString(c), c[4],
			             conn.isConnectionProblem(new java.sql.SQLException((String) c[3], (String) c[1], (Integer) c[2])));
		}
	}

	@Test
	public void aClosedConnectionIsOpenedAgain() throws Exception
	{
		LogDBConnection conn = new LogDBConnection();
		conn.setURL(s_url);
		conn.setUser("ipf");
		conn.setPassword("ipf");
		conn.setType(LogDbStoreFactory.LogDerbyDB);
		// A connection is opened, closed and then asked for again; the second request must give an
		// open connection.
		conn.getConnection();
		conn.closeConnection();
		assertFalse(conn.getConnection().isClosed());
		conn.closeConnection();
	}

	@Test
	public void connectionProblemIsAuditedButKeptOutOfTheDatabase() throws Exception
	{
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		// Gathers the events logged under server.Audit.IPF for the assertions below.
		Logger.getLogger("server.Audit.IPF").addAppender(TestInstall.collector(events));
		LogDBConnection conn = new LogDBConnection();
		// A free port with nothing listening makes the connection fail.
		conn.setURL("jdbc:derby://localhost:" + TestInstall.freePort() + "/nowhere");
		conn.setType(LogDbStoreFactory.LogDerbyDB);
		// The failure is returned as null rather than thrown, and audited as one event.
		assertNull(conn.getConnection());

		assertEquals(1, events.size());
		LogAuditAccessIndication ind = (LogAuditAccessIndication) events.get(0).getMessage();
		// 50000 is log4j FATAL; the message is the text of error code 5, An operation on the
		// logging database failed.
		assertEquals(50000, ind.getLevel());
		assertEquals("AuditDatabaseConnection", ind.getObjectType());
		assertEquals("Failure", ind.getStatus());
		assertEquals(LogIPFControl.getErrMsg((short) 5), ind.getErrorMessage());
		// The event still reaches the file appender, so the failure is recorded in server.log.
		assertTrue(Files.readString(TestInstall.LOGS.resolve("server.log")).contains(events.get(0).getRenderedMessage()));
		Appender database = Logger.getLogger("server.Audit").getAppender("Database");
		// The Database appender's filter denies the event, so the failure is not written to the
		// database that could not be reached.
		assertEquals(Filter.DENY, database.getFilter().decide(events.get(0)));
	}
}
