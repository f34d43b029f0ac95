package com.norbevia.indications;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndicationTest
{
	@BeforeClass
	public static void install() throws Exception
	{
		TestInstall.lay(TestInstall.parameter("internalDispatcher", "http://localhost:9311/p2pd"));
		// no java process: the built-in service map
		Files.writeString(TestInstall.CONFIGURATION.resolve("ipfstartup.xml"), "<startup/>");
	}

	@Test
	public void valueTraceIndicationTravelsAndRenders() throws Exception
	{
		LogValueTraceIndication ind = new LogValueTraceIndication("CAM", 12);
		// Level 20000 (INFO) is ranked 4, which is what field 1 of the rendering shows.
		ind.setLevel(20000);
		ind.setName("size");
		ind.setValue("42");
		ind.setRequestID("req-1");
		ind.setLoggerName("Trace.CAM");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(ind);
		}
		LogValueTraceIndication read = (LogValueTraceIndication)
			new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		String rendering = new LogValueTraceRenderer().doRender(read);
		assertEquals(new LogValueTraceRenderer().doRender(ind), rendering);
		// The time survives serialization because readExternal overwrites the time set by the
		// receiving constructor.
		assertEquals(ind.getTime(), read.getTime());
		// The port comes from the internalDispatcher URL laid in install.
		assertEquals(9311, read.getPort());
		// A limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
		String[] fields = rendering.split("\t", -1);
		assertEquals("4", fields[1]);
		assertEquals("Trace.CAM", fields[2]);
		assertEquals("CAM", fields[8]);
		assertEquals("req-1", fields[11]);
		assertTrue(rendering.endsWith("\tsize\t42"));
		// The audit renderer gives "" for an indication that is not an audit one.
		assertEquals("", new LogAuditRenderer().doRender(read));
	}

	@Test
	public void typedLoggerLogsAtTheIndicationsLevel()
	{
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		Appender collector = TestInstall.collector(events);
		Logger logger = LogTypedLogger.getInstance("server.Audit.Test", LogAuditAccessIndication.class);
		logger.addAppender(collector);
		// Level 40000 makes the typed logger log at ERROR.
		LogAuditAccessIndication ind = TestInstall.audit(40000, "Logon", "User", "/users/jo");
		ind.setLogData("<parameters><item name=\"username\">jo</item></parameters>");
		((LogTypedLogger) logger).log(ind);
		((LogTypedLogger) logger).log("not an indication");

		assertEquals(1, events.size());
		assertEquals(Level.ERROR, events.get(0).getLevel());
		assertEquals("server.Audit.Test", ind.getLoggerName());
		String rendering = new LogAuditAccessRenderer().doRender(events.get(0).getMessage());
		assertTrue(rendering.contains("\tserver.Audit.Test\t"));
		assertTrue(rendering.contains("<item name=\"username\">jo</item>"));
		// The last two fields are empty in this indication, which is why the rendering ends with
		// two tabs.
		assertTrue(rendering.endsWith("\tUser\t/users/jo\t\t"));
		// the service goes into audit logger names, but for components shared by services
		assertEquals("Audit.RTUsage.cms.CAM.x",
		             LogTypedLogger.getInstance("Audit.RTUsage.CAM.x", LogAuditAccessIndication.class).getName());
		assertEquals("Audit.JSM.x", LogTypedLogger.getInstance("Audit.JSM.x", LogAuditAccessIndication.class).getName());
		assertEquals(Level.FATAL, LogTypedLogger.getInstance("Audit.RTUsage.LOGSV.x", LogAuditAccessIndication.class).getLevel());
		assertTrue(((LogTypedLogger) logger).isEnabled(ind));
		assertFalse(((LogTypedLogger) logger).isEnabled(new LogTraceIndication()));

		// traces: with their throwable, and only at the logger's level
		LogTypedLogger trace = (LogTypedLogger) LogTypedLogger.getInstance("Trace.Test", LogTraceIndication.class);
		trace.addAppender(collector);
		trace.setLevel(Level.INFO);
		LogValueTraceIndication detail = new LogValueTraceIndication("CAM", 1);
		// A new indication's level is DEBUG, which is below the logger's INFO.
		assertFalse(trace.isEnabled(detail));
		assertTrue(trace.isEnabled(20000));
		detail.setLevel(20000);
		trace.logTrace(detail, new IllegalStateException("traced"));
		assertEquals("traced", events.get(1).getThrowableInformation().getThrowable().getMessage());
		assertEquals("Trace.Test", detail.getLoggerName());
		// one message base type a logger
		assertNull(LogTypedLogger.getInstance("server.Audit.Test", LogTraceIndication.class));
		// none for a logger got by name: it takes any indication
		LogTypedLogger untyped = (LogTypedLogger) LogTypedLogger.getLogger("Perf.Test");
		untyped.addAppender(collector);
		// An untyped logger accepts an audit indication as well as any other.
		assertTrue(untyped.isEnabled(ind));
		untyped.log(ind);
		assertEquals(ind, events.get(2).getMessage());
	}
}
