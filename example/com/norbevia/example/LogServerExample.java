/*
 * Configures server logging from the shared configuration, then logs four audit indications
 * through the typed logger "server.Audit" and shuts log4j down. Only then does it read what they
 * produced: the server log file, found through the same configuration, and rows from four tables
 * of the logging database. The order matters, because log4j's shutdown closes the appenders before
 * the file and tables are read.
 */
package com.norbevia.example;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogTypedLogger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.LogManager;

/**
 * Does what the log server does with the library: sets up server logging from
 * configuration/cogstartup.xml, logs a few audit indications to server.Audit,
 * then prints the log file and the database rows they became.
 * Run it from the install's bin folder (see README.md).
 */
public class LogServerExample
{
	/** The database user of configuration/cogstartup.xml */
	private static final String DB_USER = "ipf";

	public static void main(String[] args) throws Exception
	{
		// init must run before serverInit receives the configuration, and resolveEffectivePath
		// later uses the same object.
		ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
		config.init();
		LogIPFConfigure.serverInit(config);
		System.out.println("Logging database " + LogIPFConfigure.getDBURL() + ": " + LogIPFConfigure.getDBInitializationStatus());

		LogTypedLogger audit = (LogTypedLogger) LogTypedLogger.getInstance("server.Audit", LogAuditAccessIndication.class);
		// The millisecond clock in base 36 prefixes every request ID, so this run's rows can be
		// told from earlier runs' rows; for example, 36 would give "10".
		String run = Long.toString(System.currentTimeMillis(), 36);
		audit.log(indication(30000, "Create", "Folder", "/content/folder[@name='Example']", run + "-action", ""));
		// One indication object is logged twice under the same request ID, first with an empty
		// status and then, at least 250 ms later, with "Success".
		LogAuditAccessIndication report = indication(30000, "Execute", "Report",
			"/content/package[@name='Sales']/report[@name='Revenue']", run + "-report",
			"<parameters><item name=\"PACKAGE\">Sales</item></parameters>");
		audit.log(report);
		Thread.sleep(250);
		report.setStatus("Success");
		audit.log(report);
		audit.log(indication(40000, "Logon", "User", "", run + "-logon",
			"<parameters><item name=\"username\">example</item><item name=\"namespace\">LDAP</item></parameters>"));
		// Without this shutdown, output the appenders still buffer might be missing when the file
		// and tables are read.
		LogManager.shutdown();

		String logFile = config.resolveEffectivePath("../logs/cogserver.log");
		System.out.println("\n" + logFile + ":");
		for (String line : Files.readAllLines(Paths.get(logFile)))
			System.out.println(line);
		// The user name doubles as the password; try-with-resources closes the connection even if
		// a query throws.
		try (Connection conn = DriverManager.getConnection(LogIPFConfigure.getDBURL(), DB_USER, DB_USER))
		{
			print(conn, "SELECT COGIPF_REQUESTID, COGIPF_OPERATION, COGIPF_TARGET_TYPE, COGIPF_TARGET_PATH FROM COGIPF_ACTION");
			print(conn, "SELECT COGIPF_REQUESTID, COGIPF_REPORTNAME, COGIPF_PACKAGE, COGIPF_STATUS, COGIPF_RUNTIME FROM COGIPF_RUNREPORT");
			print(conn, "SELECT COGIPF_REQUESTID, COGIPF_PARAMETER_NAME, COGIPF_PARAMETER_VALUE FROM COGIPF_PARAMETER");
			print(conn, "SELECT COGIPF_REQUESTID, COGIPF_LOGON_OPERATION, COGIPF_USERID, COGIPF_NAMESPACE FROM COGIPF_USERLOGON");
		}
	}

	/**
	 * Builds an indication for component "EXAMPLE", build 1, with the given fields; an empty
	 * logData string gives an indication with empty log data.
	 */
	private static LogAuditAccessIndication indication(int level, String operation, String objectType, String objectPath,
	                                                   String requestID, String logData)
	{
		LogAuditAccessIndication ind = new LogAuditAccessIndication("EXAMPLE", 1);
		ind.setLevel(level);
		ind.setOperation(operation);
		ind.setObjectType(objectType);
		ind.setObjectPath(objectPath);
		ind.setRequestID(requestID);
		ind.setLogData(logData);
		return ind;
	}

	/**
	 * Prints the query, then one line per row with the columns joined by " | ", for example "a | b
	 * | c" for three columns. A SQL NULL prints as "null", because StringBuilder appends a null
	 * String that way.
	 */
	private static void print(Connection conn, String query) throws Exception
	{
		System.out.println("\n" + query + ":");
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query))
		{
			while (rs.next())
			{
				StringBuilder row = new StringBuilder();
				// JDBC column indexes start at 1, so the loop runs from 1 to the column count
				// inclusive.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? " | " : "").append(rs.getString(i));
				System.out.println(row);
			}
		}
	}
}
