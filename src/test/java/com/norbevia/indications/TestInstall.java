package com.norbevia.indications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The install the tests run in: surefire starts each test class in its bin
 * folder, target/install/bin; its configuration is the shipped one with a
 * cogstartup.xml of the test's own.
 */
final class TestInstall
{
	/**
	 * Run in target/install/bin, ROOT is target/install.
	 */
	static final Path ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().toPath().getParent();
	static final Path CONFIGURATION = ROOT.resolve("configuration");
	static final Path LOGS = ROOT.resolve("logs");

	/** Empty the install, then lay the shipped configuration with cogstartup.xml holding these parameters */
	static void lay(String parameters) throws IOException
	{
		try (Stream<Path> files = Files.walk(ROOT))
		{
			// Reverse order puts files before their folders, since a folder cannot be deleted
			// while it still holds entries. The bin folder and ROOT itself stay.
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.startsWith(ROOT.resolve("bin")) && !p.equals(ROOT))
			     .forEach(p -> p.toFile().delete());
		}
		// Two levels above ROOT: from target/install this is the project's configuration folder.
		Path shipped = ROOT.getParent().getParent().resolve("configuration");
		try (Stream<Path> files = Files.walk(shipped))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
				{
					Path target = CONFIGURATION.resolve(shipped.relativize(p).toString());
					Files.createDirectories(target.getParent());
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
		}
		// The sweep above deleted the logs folder too.
		Files.createDirectories(LOGS);
		configure(parameters);
	}

	/** Write cogstartup.xml with these parameters */
	static void configure(String parameters) throws IOException
	{
		// The root carries the crn namespace, since the reader looks for crn:parameter children.
		Files.writeString(CONFIGURATION.resolve("cogstartup.xml"),
		                  "<crn:parameters xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\">"
		                  + parameters + "</crn:parameters>");
	}

	/** The configuration as written now, read */
	static ICCLConfiguration configuration() throws CCLConfigurationException
	{
		// This is a fresh object each call, so it reflects the file as written now.
		ICCLConfiguration conf = CCLConfigurationFactory.createConfiguration();
		conf.init();
		return conf;
	}

	static String parameter(String name, Object value)
	{
		// The value is inserted unescaped, so XML passed in, such as the credential below, becomes
		// elements. Any < or & in a value must be intended markup.
		return "<crn:parameter name=\"" + name + "\"><crn:value>" + value + "</crn:value></crn:parameter>";
	}

	/** The IPF parameter: its own parameters, and appender instances */
	static String ipf(String parameters, String... instances)
	{
		// The appender list is always present: ipf("") gives an empty one.
		return parameter("IPF", parameters + "<crn:instances name=\"appender\">" + String.join("", instances)
		                 + "</crn:instances>");
	}

	static String instance(String name, String instanceClass, String content)
	{
		return "<crn:instance name=\"" + name + "\" class=\"" + instanceClass + "\">" + content + "</crn:instance>";
	}

	/** An ipf_database instance of a type: server, database name and user */
	static String database(String type, String server, String name)
	{
		// The name serves as name, servicename and specifier alike.
		return instance("Database", "ipf_database", "<crn:instances name=\"database\">"
		                + instance(type, type, parameter("server", server) + parameter("name", name)
		                           + parameter("servicename", name) + parameter("specifier", name)
		                           + parameter("user", "<credential><username>ipf</username><password>ipf</password></credential>"))
		                + "</crn:instances>");
	}

	static int freePort() throws IOException
	{
		// The socket closes on return, so the port is free but nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/** What the code printed to standard error, where log4j and LogIPFLog write */
	static String stderrOf(ThrowingRunnable code) throws Exception
	{
		// stderr is restored in finally even when the code throws. The captured text is then
		// echoed to the real stderr so it still shows in the test output.
		PrintStream saved = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try
		{
			code.run();
		}
		finally
		{
			System.setErr(saved);
		}
		System.err.print(err);
		return err.toString();
	}

	/**
	 * Unlike Runnable, this may throw checked exceptions, such as those of Class.forName.
	 */
	interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	/** An appender that keeps the events it gets */
	static Appender collector(final List<LoggingEvent> events)
	{
		// AppenderSkeleton's doAppend applies threshold and filters, then calls append. With
		// requiresLayout false, no layout has to be set.
		return new AppenderSkeleton()
		{
			protected void append(LoggingEvent event) { events.add(event); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
	}

	/** A UDP socket on a loopback port, waiting two seconds at most for a datagram */
	static DatagramSocket udpListener() throws IOException
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(2000);
		return socket;
	}

	/** The next datagram's object, null when none comes in time */
	static Object receive(DatagramSocket socket) throws Exception
	{
		// 65536 bytes is more than any UDP payload, so no datagram is cut.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		try
		{
			socket.receive(packet);
		}
		catch (java.net.SocketTimeoutException e)
		{
			return null;
		}
		return new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readObject();
	}

	/** Derby's network server on a free loopback port, its databases in the install */
	static NetworkServerControl startDerby(int port) throws Exception
	{
		// Derby reads this property when it boots, so it must be set before start.
		System.setProperty("derby.system.home", ROOT.resolve("derby").toString());
		NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
		server.start(null);
		// start returns before the server listens. The loop pings up to 51 times with 200 ms
		// between tries, about ten seconds, then rethrows the last failure.
		for (int i = 0; ; i++)
		{
			try
			{
				server.ping();
				return server;
			}
			catch (Exception e)
			{
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** A new audit access indication of the given kind */
	static LogAuditAccessIndication audit(int level, String operation, String objectType, String objectPath)
	{
		LogAuditAccessIndication ind = new LogAuditAccessIndication("TEST", 7);
		ind.setLevel(level);
		ind.setOperation(operation);
		ind.setObjectType(objectType);
		ind.setObjectPath(objectPath);
		return ind;
	}
}
