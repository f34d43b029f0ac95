/*
 * Checks how JSM audit loggers get their level from the per-service AuditLevel parameters, in
 * which one service is Full and the rest Minimal. It also checks that config observers are told
 * once at start and once again on reconfiguration.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ServiceLevelTest
{
	/** JSM's services, as;ds;js;ms;ems, all Minimal but the one given */
	private static String levels(String fullService)
	{
		// ipf("") yields an IPF parameter with no appender instances; the AuditLevel parameters
		// then follow it.
		StringBuilder parameters = new StringBuilder(TestInstall.ipf(""));
		for (String service : new String[] {"as", "ds", "js", "ms", "ems"})
			parameters.append(TestInstall.parameter(service + "AuditLevel", service.equals(fullService) ? "Full" : "Minimal"));
		return parameters.toString();
	}

	private static Logger jsmLogger(String name)
	{
		return LogTypedLogger.getInstance("Audit.RTUsage.JSM." + name, LogAuditAccessIndication.class);
	}

	@Test
	public void sharedComponentGetsTheMostDetailedLevelOfItsServices() throws Exception
	{
		TestInstall.lay(levels("ems"));
		Logger before = jsmLogger("before");
		AtomicInteger told = new AtomicInteger();
		// The observer counts configuration notifications so the test can check how many came.
		LogIPFControl.addConfigObserver((observable, arg) -> told.incrementAndGet());
		LogIPFControl.start();
		assertEquals(1, told.get());
		assertEquals(Level.DEBUG, before.getLevel());
		assertEquals(Level.DEBUG, jsmLogger("after").getLevel());

		TestInstall.configure(levels("as"));
		Logger beforeChange = jsmLogger("beforeChange");
		LogIPFConfigure.clientIniBering(TestInstall.configuration());
		assertEquals(2, told.get());
		// A logger that existed before the reconfiguration is still at DEBUG after it.
		assertEquals(Level.DEBUG, beforeChange.getLevel());
		assertEquals(Level.DEBUG, jsmLogger("afterChange").getLevel());
	}
}
