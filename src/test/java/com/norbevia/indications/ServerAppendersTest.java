/*
 * Checks that one audit indication, logged once, reaches every appender the server configuration
 * declares, each over its own channel: a log file, a syslog datagram, an event-log text file and
 * two consolidator sockets, one on IPv4 and one on IPv6. A second, fatal indication then has to
 * arrive at the feedback UDP port as a serialized object.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ServerAppendersTest
{
	/**
	 * Takes exactly one consolidator connection and reads one Java-serialized object from it; the
	 * two-second read timeout makes a silent appender fail the test instead of hanging it.
	 */
	private static LogAuditAccessIndication readFrom(ServerSocket server) throws Exception
	{
		try (Socket socket = server.accept())
		{
			socket.setSoTimeout(2000);
			return (LogAuditAccessIndication) new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}

	@Test
	public void everyConfiguredAppenderGetsTheIndication() throws Exception
	{
		// Port 0 picks free loopback ports, which the configuration below then names; all four
		// sockets close when the test ends.
		try (DatagramSocket feedback = TestInstall.udpListener();
		     DatagramSocket syslog = TestInstall.udpListener();
		     ServerSocket consolidator = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		     ServerSocket consolidator6 = new ServerSocket(0, 5, InetAddress.getByName("::1")))
		{
			TestInstall.lay(TestInstall.parameter("feedbackPort", feedback.getLocalPort())
			    + TestInstall.ipf("",
			        TestInstall.instance("File", "file", TestInstall.parameter("appenderName", "../logs/server.log")
			                             + TestInstall.parameter("useUTF8Encoding", "true")),
			        TestInstall.instance("Syslog", "sysLog", TestInstall.parameter("host", "localhost:" + syslog.getLocalPort())
			                             + TestInstall.parameter("facility", "LOCAL0")),
			        TestInstall.instance("EventLog", "eventLog", TestInstall.parameter("logSource", "IPF Test")),
			        TestInstall.instance("Consolidator", "consolidator",
			                             TestInstall.parameter("consolidatorConnection", "127.0.0.1:" + consolidator.getLocalPort())
			                             + TestInstall.parameter("consolidatorReconnectionDelay", "1")),
			        TestInstall.instance("Consolidator6", "consolidator",
			                             TestInstall.parameter("consolidatorConnection", "[::1]:" + consolidator6.getLocalPort())
			                             + TestInstall.parameter("enableConsolidatorSSL", "false"))));
			String output = TestInstall.stderrOf(() -> LogIPFConfigure.serverInit(TestInstall.configuration()));
			// Passing the captured output as the message shows log4j's complaints when the
			// assertion fails.
			assertFalse(output, output.contains("log4j:ERROR"));

			LogTypedLogger logger = (LogTypedLogger) LogTypedLogger.getInstance("server.Audit", LogAuditAccessIndication.class);
			// The é in the path checks that the file appender, configured with useUTF8Encoding,
			// writes UTF-8.
			LogAuditAccessIndication ind = TestInstall.audit(30000, "Execute", "Report", "/content/report[@name='été']");
			ind.setRequestID("r-1");
			logger.log(ind);
			String rendering = new LogAuditAccessRenderer().doRender(ind);

			// Exact equality proves the file holds this one rendering and nothing else.
			assertEquals(rendering + System.lineSeparator(),
			             Files.readString(TestInstall.LOGS.resolve("server.log"), StandardCharsets.UTF_8));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			syslog.receive(packet);
			String syslogText = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// <132> is the syslog priority: facility LOCAL0 is 16, 16 × 8 = 128, plus syslog
			// severity 4, which matches log4j's level 30000 (WARN).
			assertTrue(syslogText, syslogText.startsWith("<132>") && syslogText.contains("r-1\t"));
			// The event log is a text file whose single line holds the source, the level and the
			// rendering, separated by tabs.
			assertEquals("IPF Test\t30000\t" + rendering + "\n",
			             Files.readString(TestInstall.ROOT.resolve("eventlog.txt"), StandardCharsets.UTF_8));
			assertEquals(rendering, new LogAuditAccessRenderer().doRender(readFrom(consolidator)));
			assertEquals("r-1", readFrom(consolidator6).getRequestID());

			// only fatal indications reach the feedback port
			LogAuditAccessIndication fatal = TestInstall.audit(50000, "Start", "Service", "ls");
			logger.log(fatal);
			assertEquals("Start", ((LogAuditAccessIndication) TestInstall.receive(feedback)).getOperation());
		}
	}
}
