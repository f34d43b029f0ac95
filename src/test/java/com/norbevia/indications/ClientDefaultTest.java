/*
 * With cogstartup.xml deleted from the laid-out install, LogIPFControl.start has no configuration
 * to read and falls back to the default client configuration, under which a FATAL (50000) audit
 * access indication must land in cogserver.log as exactly its rendered line.
 */
package com.norbevia.indications;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class ClientDefaultTest
{
	@Test
	public void withoutConfigurationAuditGoesToTheDefaultFile() throws Exception
	{
		TestInstall.lay("");
		Files.delete(TestInstall.CONFIGURATION.resolve("cogstartup.xml"));
		LogIPFControl.start();
		LogAuditAccessIndication ind = TestInstall.audit(50000, "Start", "Service", "cms");
		((LogTypedLogger) LogTypedLogger.getInstance("Audit", LogAuditAccessIndication.class)).log(ind);
		assertEquals(new LogAuditAccessRenderer().doRender(ind) + System.lineSeparator(),
		             Files.readString(TestInstall.LOGS.resolve("cogserver.log")));
	}
}
