/*
 * Lays an install with an ipfstartup.xml process map, then forces LogIPFConfigure's class to load
 * and captures what it printed. The tests then check the dispatcher id, how a logger name gains a
 * service, the version string, and the database URL that serverInit builds for each database type.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest
{
	private static String s_startupOutput;

	@BeforeClass
	public static void install() throws Exception
	{
		TestInstall.lay(TestInstall.parameter("internalDispatcher", "http://localhost:9300/p2pd")
		                + TestInstall.ipf(""));
		// CAM sits in bs under cpp and in rs under java; JSM sits in two java services, rs and qs.
		Files.writeString(TestInstall.CONFIGURATION.resolve("ipfstartup.xml"),
		                  "<startup><process id=\"cpp\"><service id=\"bs\"><component id=\"CAM\"/></service></process>"
		                  + "<process id=\"java\"><service id=\"rs\"><component id=\"CAM\"/><component id=\"JSM\"/></service>"
		                  + "<service id=\"qs\"><component id=\"JSM\"/></service></process></startup>");
		// Class.forName initializes the class, running its static block inside the stderr capture.
		s_startupOutput = TestInstall.stderrOf(() -> Class.forName("com.norbevia.indications.LogIPFConfigure"));
	}

	@Test
	public void staticBlockLoadsNativeLibraryAndServiceMap()
	{
		assertFalse(s_startupOutput, s_startupOutput.contains("log4j:"));
		assertEquals(ProcessHandle.current().pid(), LogIPFConfigure.DispatcherID);
		Logger cam = LogTypedLogger.getInstance("Audit.RTUsage.CAM.x", LogAuditAccessIndication.class);
		// The name gains rs after RTUsage, while the JSM name below keeps its given form.
		assertEquals("Audit.RTUsage.rs.CAM.x", cam.getName());
		Logger jsm = LogTypedLogger.getInstance("Audit.Admin.JSM.y", LogAuditAccessIndication.class);
		assertEquals("Audit.Admin.JSM.y", jsm.getName());
	}

	@Test
	public void versionNumbersComeFromTheFile()
	{
		assertEquals("8.4.3.1", Version.getMajorVersionStr() + "." + Version.getMinorVersion() + "."
		             + Version.getMajorBuild() + "." + Version.getMinorBuildStr());
	}

	@Test
	public void serverInitBuildsTheURLOfEachDatabaseType() throws Exception
	{
		// freePort closes its socket before returning, so nothing listens on this port, and the
		// connection yields FAILED below.
		String server = "localhost:" + TestInstall.freePort();
		// Each row holds a type, a server and the expected URL; the db2 and derby rows with an
		// empty server expect the server-less forms.
		String[][] types = {
			{"oracle", server, "jdbc:oracle:thin:@//" + server + "/ipflog"},
			{"oracleadvanced", server, "jdbc:oracle:thin:@ipflog"},
			{"microsoft", server, "jdbc:sqlserver://" + server + ";databaseName=ipflog"},
			{"microsoftwinauth", server, "jdbc:sqlserver://" + server + ";databaseName=ipflog;integratedSecurity=true"},
			{"db2", server, "jdbc:db2://" + server + "/ipflog"},
			{"db2", "", "jdbc:db2:ipflog"},
			{"sybase", server, "jdbc:sybase:Tds:" + server + "/ipflog"},
			{"derby", server, "jdbc:derby://" + server + "/ipflog"},
			{"derby", "", " ipflog"},
			{"informix", server, server + " ipflog"}};
		for (String[] type : types)
		{
			// cogstartup.xml is rewritten on each pass, and serverInit reads it fresh through
			// configuration().
			TestInstall.configure(TestInstall.ipf("", TestInstall.database(type[0], type[1], "ipflog")));
			LogIPFConfigure.serverInit(TestInstall.configuration());
			assertEquals(type[0], type[2], LogIPFConfigure.getDBURL());
			assertEquals("FAILED", LogIPFConfigure.getDBInitializationStatus());
			// only the feedback appender is left
			assertEquals(type[0], 1, Collections.list(Logger.getLogger("server.Audit").getAllAppenders()).size());
		}
	}
}
