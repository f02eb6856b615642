/*
 * Runs DefaultSessionLogicServer as separate java processes against one ActiveMQ broker in this
 * JVM, using the portal HTTP server from SessionServerTest for the config and user pages. server()
 * builds each command line, and awaitLog polls the process's combined output file. The tests cover
 * three ways of giving the configuration, a non-zero exit when a setting is missing or unknown,
 * and a second server on the same configuration.
 */
package com.zenvotro.sessionserver;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Servers started as README starts them, each in a process of its own, on a broker in this JVM
 */
class ServerProcessTest
{
	private static BrokerService broker;
	private static String brokerURL;
	private static String portalURL;

	@BeforeAll
	static void start() throws Exception
	{
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 leaves the choice of port to the system; the connect string read back is passed
		// to each child as -Dbroker.
		brokerURL = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
		broker.start();
		// The URL ends in a slash, so the pages are portalURL + "user" and portalURL + "config".
		portalURL = SessionServerTest.startPortal();
	}

	@AfterAll
	static void stop() throws Exception
	{
		SessionServerTest.stopPortal();
		broker.stop();
	}

	@Test
	void startsFromAFileOrFromTheConfigPage(@TempDir Path dir) throws Exception
	{
		// shutdownMinutes that is not a number keeps its default
		Path noNumber = Files.writeString(dir.resolve("demo.properties"),
				Files.readString(Path.of("config/demo.properties")).replace("shutdownMinutes=30", "shutdownMinutes=soon"));
		String[][] configurations = {
				{"-Djsp=file:config/demo.properties", "-DuserJsp=" + portalURL + "user"},
				{"-DmeetingID=demo", "-Djsp=" + portalURL + "config", "-DuserJsp=" + portalURL + "user"},
				{"-Djsp=" + noNumber.toUri(), "-DuserJsp=" + portalURL + "user"}};
		for (String[] configuration : configurations)
		{
			File log = Files.createTempFile(dir, "server", ".log").toFile();
			Process server = server(log, configuration);
			String output = awaitLog(log, "[-----SUCCESS-----]");
			for (String service : List.of("CommunicationService", "ShutdownService", "SessionManager",
					"TokenService", "SharedletManager", "CapabilitiesManager"))
				assertTrue(output.contains("Added service 'services/" + service + "'"), output);
			assertTrue(server.isAlive());
			// Each run ends and is waited for before the next starts on the same demo meeting,
			// since a second live server on it exits.
			server.destroyForcibly().waitFor();
		}
	}

	@Test
	void exitsWithoutWhatItNeeds(@TempDir Path dir) throws Exception
	{
		// The first element is the text the log must contain, and the rest are -D options; the
		// last case names a meeting the portal has no file for.
		String[][] cases = {
				{"Didn't get [config jsp url]", "-DuserJsp=x", "-DmeetingID=demo"},
				{"Didn't get [user info jsp url]", "-Djsp=file:config/demo.properties"},
				{"Didn't get [meeting ID]", "-Djsp=" + portalURL + "config", "-DuserJsp=x"},
				{"Initialization error", "-Djsp=" + portalURL + "config", "-DuserJsp=x", "-DmeetingID=unknown"}};
		for (String[] c : cases)
		{
			File log = Files.createTempFile(dir, "server", ".log").toFile();
			Process server = server(log, Arrays.copyOfRange(c, 1, c.length));
			// waitFor with a timeout returns false if the process still runs after 30 seconds,
			// which fails the test instead of hanging it.
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertNotEquals(0, server.exitValue());
			assertTrue(Files.readString(log.toPath()).contains(c[0]), c[0]);
		}
	}

	@Test
	void aNewerDuplicateServerExitsAndTheOlderStays(@TempDir Path dir) throws Exception
	{
		File olderLog = dir.resolve("older.log").toFile();
		Process older = server(olderLog, "-Djsp=file:config/demo.properties", "-DuserJsp=x");
		// The older server must be up before the newer starts, so which one is the duplicate is
		// fixed.
		awaitLog(olderLog, "[-----SUCCESS-----]");

		File newerLog = dir.resolve("newer.log").toFile();
		Process newer = server(newerLog, "-Djsp=file:config/demo.properties", "-DuserJsp=x");
		assertTrue(newer.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(newerLog.toPath()).contains("Exiting"));
		assertTrue(older.isAlive());
		older.destroyForcibly().waitFor();
	}

	private static Process server(File log, String... properties) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(SessionServerTest.JAVA, "-Dbroker=" + brokerURL,
				"-cp", "target/classes" + File.pathSeparator + "target/lib/*"));
		command.addAll(Arrays.asList(properties));
		command.add(DefaultSessionLogicServer.class.getName());
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static String awaitLog(File log, String text) throws Exception
	{
		// 300 tries 100 ms apart give about 30 seconds; the sleep runs only after a miss, and fail
		// can be returned because its result type is generic.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
		{
			String output = Files.readString(log.toPath());
			if (output.contains(text))
				return output;
		}
		return fail(text + " is not in the log:\n" + Files.readString(log.toPath()));
	}
}
