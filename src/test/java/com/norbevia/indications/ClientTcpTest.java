/*
 * Checks that with enableTCPConnection true, start sends an audit indication to the log server's
 * port as a stream of serialised objects, and that the object read back renders the same as the
 * one logged.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ClientTcpTest
{
	@Test
	public void startSendsAuditToTheLogServerOverTCP() throws Exception
	{
		// the client reaches the log server at this host's address: only where that is a loopback one
		assumeTrue(InetAddress.getLocalHost().isLoopbackAddress());
		// Port 0 takes any free port; the backlog of 5 holds the appender's connection until
		// accept is called after the log.
		try (ServerSocket logServer = new ServerSocket(0, 5, InetAddress.getLocalHost()))
		{
			// The log server port in the IPF section is taken from the listening socket, so the
			// client connects to this test.
			TestInstall.lay(TestInstall.parameter("internalDispatcher", "http://localhost:9300/p2pd")
			                + TestInstall.ipf(TestInstall.parameter("logServerPort", logServer.getLocalPort())
			                                  + TestInstall.parameter("enableTCPConnection", "true")));
			LogIPFControl.start();
			LogAuditAccessIndication ind = TestInstall.audit(50000, "Start", "Service", "cms");
			((LogTypedLogger) LogTypedLogger.getInstance("Audit", LogAuditAccessIndication.class)).log(ind);
			// The appender connects and writes while log runs, so the connection is already
			// waiting here.
			try (Socket socket = logServer.accept())
			{
				// A two-second read timeout makes the test fail rather than hang if nothing is
				// sent.
				socket.setSoTimeout(2000);
				Object read = new ObjectInputStream(socket.getInputStream()).readObject();
				// Compared through the renderer because LogIndication does not define equals, so
				// only the rendered fields are checked.
				assertEquals(new LogAuditAccessRenderer().doRender(ind), new LogAuditAccessRenderer().doRender(read));
			}
		}
	}
}
