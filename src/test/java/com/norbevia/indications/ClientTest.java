/*
 * Walks the client through both configurations LogFileWatchdog switches between. While the
 * bootstrap file exists, audit goes to the file appender it names; once it is deleted and the
 * watchdog checks again, the generated configuration comes back and audit reaches the UDP log
 * server. The same logger objects are used throughout, so the test also shows that loggers made
 * earlier follow each switch.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ClientTest
{
	@Test
	public void startFollowsTheBootstrapFileThenSendsAuditToTheLogServer() throws Exception
	{
		// A UDP listener stands in for the log server, since enableTCPConnection is false.
		try (DatagramSocket logServer = TestInstall.udpListener())
		{
			TestInstall.lay(TestInstall.parameter("internalDispatcher", "http://localhost:9300/p2pd")
			                + TestInstall.parameter("cmsAuditLevel", "Trace")
			                + TestInstall.ipf(TestInstall.parameter("logServerPort", logServer.getLocalPort())
			                                  + TestInstall.parameter("enableTCPConnection", "false")));
			// while the bootstrap file is there, log4j is configured from it
			Path bootstrap = TestInstall.CONFIGURATION.resolve("ipfclientconfig.xml");
			// The bootstrap configuration renders audit access indications with
			// LogAuditAccessRenderer and writes one message per line to bootstrap.log, with Audit
			// at debug.
			Files.writeString(bootstrap, "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\"><log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
			                  + "<renderer renderedClass=\"com.norbevia.indications.LogAuditAccessIndication\""
			                  + " renderingClass=\"com.norbevia.indications.LogAuditAccessRenderer\"/>"
			                  + "<appender name=\"boot\" class=\"org.apache.log4j.FileAppender\">"
			                  + "<param name=\"File\" value=\"../logs/bootstrap.log\"/>"
			                  + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%m%n\"/></layout>"
			                  + "</appender><logger name=\"Audit\"><level value=\"debug\"/><appender-ref ref=\"boot\"/></logger>"
			                  + "</log4j:configuration>");
			// The test expects the bootstrap file's configuration to be in force once start
			// returns.
			LogIPFControl.start();
			LogTypedLogger audit = (LogTypedLogger) LogTypedLogger.getInstance("Audit", LogAuditAccessIndication.class);
			// Made while the bootstrap file is in force, then checked after the switch back, when
			// it must carry the generated level.
			Logger cam = LogTypedLogger.getInstance("Audit.RTUsage.CAM.x", LogAuditAccessIndication.class);
			LogAuditAccessIndication during = TestInstall.audit(30000, "During", "Service", "cms");
			audit.log(during);
			LogIndicationRenderer renderer = new LogAuditAccessRenderer();
			// The file must hold exactly this line, so nothing else was logged through Audit while
			// the bootstrap file was in force.
			assertEquals(renderer.doRender(during) + System.lineSeparator(),
			             Files.readString(TestInstall.LOGS.resolve("bootstrap.log")));

			// its removal brings the generated configuration back
			Files.delete(bootstrap);
			// Called directly instead of waiting out the watchdog's delay; with the flag set and
			// the file gone it clears the flag and resumes the generated configuration.
			LogIPFControl.m_watchdog.checkAndConfigure();
			assertFalse(LogFileWatchdog.m_ipfConfigFileExists);
			LogAuditAccessIndication ind = TestInstall.audit(50000, "After", "Service", "cms");
			audit.log(ind);
			// The indication must now reach the log server; receive returns the object taken from
			// the datagram.
			assertEquals(renderer.doRender(ind), renderer.doRender(TestInstall.receive(logServer)));
			// the service audit levels of the configuration
			assertEquals(Level.DEBUG, cam.getLevel());
			assertEquals(Level.OFF, LogTypedLogger.getInstance("Audit.RTUsage.CAM.request", LogAuditAccessIndication.class).getLevel());
			assertEquals(Level.FATAL, LogTypedLogger.getInstance("Audit.RTUsage.ASV.x", LogAuditAccessIndication.class).getLevel());
		}
	}
}
