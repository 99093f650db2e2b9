/*
 * Checks the replies to admin port commands on a running server. start launches one server for the
 * whole class through ServerProcess, with a response handler setting that names a missing
 * properties file, and stop closes it. Each test sends commands through server.admin and checks
 * the text it returns.
 */
package com.meltelix.messageserver;

import static com.meltelix.messageserver.ServerProcess.await;
import static com.meltelix.messageserver.ServerProcess.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin port's commands on a running server.
 */
public class AdminTest {
	private static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// The missing response handler file makes the senders reload report a
		// FileNotFoundException for it.
		server = new ServerProcess(18035, 18036,
				Map.of("RESPONSE_HADLER_2", "conf/senders/response/missing.properties")).waitStarted();
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	@Test
	public void infoCommands() throws Exception {
		String out = server.admin("get sender info", "dir :", "help");
		// This line reflects all.senders; after http.senders is reloaded, the same line reads
		// Round robins2 instead.
		assertTrue(out, out.contains("Round robins9[ (1) Http1 (Id http1-"));
		assertTrue(out, out.contains("Intl Fail overs6["));
		assertTrue(out, out.contains(" > folder :conf/senders:-"));
		assertTrue(out, out.contains("conf/senders/all.senders\r\n"));
		assertTrue(out, out.contains("conf/senders/http.senders\r\n"));
		assertTrue(out, out.contains(">: senders-reload:<path-properties-file-will-be-saved-in-xml>"));
	}

	@Test
	public void sendersReloadRewritesTheConfigAndReloads() throws Exception {
		try {
			String out = server.admin("senders-reload:conf/senders/http.senders", "get sender info");
			assertTrue(out, out.contains("Result :Ok"));
			// one header and one end line for each of the two commands
			assertEquals(out, 2, out.split("\\+OK info follows", -1).length - 1);
			// Counts the lines that are a lone dot, one for each command.
			assertEquals(out, 2, Arrays.stream(out.split("\r\n")).filter("."::equals).count());
			assertTrue(out, out.contains("Re Loaded : >load Err java.io.FileNotFoundException: "
					+ "conf/senders/response/missing.properties"));
			assertTrue(out, out.contains("Round robins2["));
			// The reload rewrites MessageServer.xml with the new path and keeps the former file as
			// MessageServer.xml.bak.
			String xml = new String(Files.readAllBytes(server.file("conf/MessageServer.xml").toPath()));
			assertTrue(xml, xml.contains("<property-value>conf/senders/http.senders</property-value>"));
			String bak = new String(Files.readAllBytes(server.file("conf/MessageServer.xml.bak").toPath()));
			assertTrue(bak.contains("<property-value>conf/senders/all.senders</property-value>"));

			out = server.admin("senders-reload:conf/senders/missing.senders");
			assertTrue(out, out.contains(">load Err java.io.FileNotFoundException: conf/senders/missing.senders"));
		} finally {
			// the other tests run on the shipped list, in whatever order
			server.admin("senders-reload:conf/senders/all.senders");
		}
	}

	@Test
	public void sendAndStoreSmsReadTheAdminConnection() throws Exception {
		// The command and its lines go in one admin call, separated by CRLF.
		String out = server.admin("send sms\r\n9000012345\r\nfrom the admin port\r\n1");
		assertTrue(out + server.output(), out.contains(">: Message Sent"));
		assertTrue(received("text=from the admin port -> accepted"));

		out = server.admin("store sms\r\n9000012345\r\nstored from the admin port");
		assertTrue(out, out.contains("Message Stored"));
		// The stored message is checked with await, not with a single check like the sent one.
		await(() -> received("text=stored from the admin port -> accepted"), "stored message sent");
	}
}
