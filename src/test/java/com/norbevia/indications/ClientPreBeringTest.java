/*
 * Checks that clientInit turns the lsAudit level parameters and the native-query switch into
 * levels on the Audit loggers, and that a second run with a new configuration replaces those
 * levels.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ClientPreBeringTest
{
	/**
	 * Configuration text with the general audit level and the native-query switch as given, usage
	 * fixed at 5, admin empty, other at 1, and an empty IPF section.
	 */
	private static String levels(String auditLevel, String nativeQuery)
	{
		return TestInstall.parameter("lsAuditLevel", auditLevel) + TestInstall.parameter("lsAuditUsageLevel", "5")
		       + TestInstall.parameter("lsAuditAdminLevel", "") + TestInstall.parameter("lsAuditOtherLevel", "1")
		       + TestInstall.parameter("lsAuditNativeQuery", nativeQuery) + TestInstall.ipf("");
	}

	@Test
	public void clientInitSetsTheAuditLevelsAndNativeQueryLoggers() throws Exception
	{
		TestInstall.lay(levels("3", "true"));
		// Made before clientInit runs, so the test shows that clientInit also sets the level of a
		// native-query logger that already exists.
		Logger nativeQuery = LogTypedLogger.getInstance("Audit.RTUsage.3rdparty.x", LogAuditIndication.class);
		LogIPFConfigure.clientInit(TestInstall.configuration());
		// Worked through the IPF scale of LogIndication.toInteger: "3" gives WARN, "5" gives
		// DEBUG, "1" gives FATAL, and an empty value leaves Audit.Admin with no level of its own.
		assertEquals(Level.WARN, Logger.getLogger("Audit").getLevel());
		assertEquals(Level.DEBUG, Logger.getLogger("Audit.RTUsage").getLevel());
		assertNull(Logger.getLogger("Audit.Admin").getLevel());
		assertEquals(Level.FATAL, Logger.getLogger("Audit.Other").getLevel());
		assertEquals(Level.DEBUG, nativeQuery.getLevel());

		// Audit level 0 and native query false must switch both loggers OFF, even though the first
		// run had set them.
		TestInstall.configure(levels("0", "false"));
		LogIPFConfigure.clientInit(TestInstall.configuration());
		assertEquals(Level.OFF, nativeQuery.getLevel());
		assertEquals(Level.OFF, Logger.getLogger("Audit").getLevel());
	}
}
