package com.meltelix.messageserver;

import static com.meltelix.messageserver.ServerProcess.await;
import static com.meltelix.messageserver.ServerProcess.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import providers.ProviderStandIn;

/**
 * The server started from its main, taking requests on the client port.
 */
public class MessageServerTest {
	/**
	 * Shared by every test. A test that stops the relay must start it again, as
	 * stoppedRelayHoldsQueuedMessagesAndRefusesSync does in its finally block.
	 */
	private static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerProcess(18025, 18026, Map.of("SMS_MAX_LENGTH", "20")).waitStarted();
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	/**
	 * Builds a minimal request: type SMS, sender "test", the given syncMode ("Async" or "Sync")
	 * and refId 42, which the reply must echo.
	 */
	static EnMessage sms(String number, String body, String syncMode) {
		EnMessage enM = new EnMessage();
		RcpPhone rcpPhone = new RcpPhone();
		rcpPhone.setNumber(number);
		SMSMessage smsMessage = new SMSMessage();
		smsMessage.setSMSType("SMS");
		smsMessage.setRcpPhone(rcpPhone);
		smsMessage.setFrom("test");
		smsMessage.setBody(body);
		enM.setSMSMessage(smsMessage);
		enM.setSyncMode(syncMode);
		enM.setRefId(42L);
		return enM;
	}

	/**
	 * Reads the report afresh on each call and gives an empty string until the file exists, so
	 * callers can poll it.
	 */
	private static String report() throws Exception {
		File f = server.file("reports/sms_report.csv");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void startsLogsAndDeliversAnAsyncRequest() throws Exception {
		// The server runs in its prepared folder, so its log is under log/ there.
		String log = new String(Files.readAllBytes(server.file("log/MessageServer_00.txt").toPath()));
		// The start message must be logged at SEVERE by PrepareHook, with a date, a time and a
		// bracketed number.
		assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d [\\d:.]+ SEVERE \\[\\d+\\] "
				+ "com.meltelix.messageserver.PrepareHook - Message Server Started!.*"));
		assertTrue(server.file("log/MessageServer_QuickServer_00.txt").exists());

		EnMessage res = MessageServerAPI.sendMessage(sms("9000012345", "async one", "Async"), "127.0.0.1", 18025);
		assertEquals("RESPONSE", res.getMessageType());
		assertEquals("00", res.getSuccessCode());
		assertEquals("SMS Saved. Relay On", res.getResponseMessage());
		assertEquals(42L, res.getRefId());
		// The code must end in _18025 followed by digits. It is also the outbox file name used
		// below.
		assertTrue(res.getResponseCode(), res.getResponseCode().matches(".+_18025\\d+"));
		File saved = server.file("outbox/" + res.getResponseCode() + ".sms");
		await(() -> received("text=async one -> accepted"), "delivery");
		// Once sent, the file must be deleted from outbox.
		await(() -> !saved.exists(), "outbox file deleted");
		await(() -> {
			try {
				// Report fields are separated by pipes, so the number is matched between two of
				// them.
				return report().contains("|9000012345|") && report().contains("async one");
			} catch (Exception e) {
				return false;
			}
		}, "report line");
	}

	@Test
	public void syncRequestCarriesTheProvidersResult() throws Exception {
		// a server of its own, so that its first national message goes to the first round robin sender
		try (ServerProcess fresh = new ServerProcess(18027, 18028, Collections.emptyMap()).waitStarted()) {
			EnMessage res = MessageServerAPI.sendMessage(sms("9000012345", "sync one", "Sync"), "127.0.0.1", 18027);
			assertEquals("00", res.getSuccessCode());
			assertEquals("http1-1", res.getSenderId());
			assertTrue(ProviderStandIn.received.contains("acl to=919000012345 text=sync one -> accepted "
					+ res.getProviderId()));
		}
	}

	@Test
	public void errorReplies() throws Exception {
		// An empty number is refused with 01.
		EnMessage res = MessageServerAPI.sendMessage(sms("", "x", "Async"), "127.0.0.1", 18025);
		assertEquals("01", res.getSuccessCode());
		assertEquals("SMS Not Sent, Blank RcpPhone.Number", res.getResponseMessage());

		// 21 x's, one above SMS_MAX_LENGTH of 20, gives response code 04.
		res = MessageServerAPI.sendMessage(sms("9000012345", new String(new char[21]).replace('\0', 'x'), "Async"),
				"127.0.0.1", 18025);
		assertEquals("01", res.getSuccessCode());
		assertEquals("04", res.getResponseCode());

		// A broken enMessage tag, an unknown command and quit, each written after the previous
		// reply has been read.
		String raw = server.raw("<enMessage <bad", "hello", "<quit />");
		assertTrue(raw, raw.startsWith("<Welcome name=\"MessageServer\" version=\"1.3\" />"));
		// The broken XML must get a 05 reply, not a closed connection.
		assertTrue(raw, raw.contains("successCode=\"01\" responseCode=\"05\" responseMessage=\"Error : "));
		assertTrue(raw, raw.contains("<Error message=\"Unknown command ->hello<- />"));
		assertTrue(raw, raw.endsWith("<Bye />"));
	}

	@Test
	public void stoppedRelayHoldsQueuedMessagesAndRefusesSync() throws Exception {
		// Two commands on one admin connection; the answer to the second must report the relay as
		// false.
		assertTrue(server.admin("stop sms relay", "get sms relay").contains("+OK SMS Relay : false"));
		try {
			EnMessage res = MessageServerAPI.sendMessage(sms("9000012345", "held one", "Async"), "127.0.0.1", 18025);
			assertEquals("SMS Saved. Relay Off", res.getResponseMessage());
			// While the relay is off, a Sync request is refused with 01 and 05, but Async ones are
			// still saved.
			res = MessageServerAPI.sendMessage(sms("9000012345", "refused one", "Sync"), "127.0.0.1", 18025);
			assertEquals("01", res.getSuccessCode());
			assertEquals("05", res.getResponseCode());
			// After six more Async requests and 1.5 s, the count and clear replies must both
			// report 2, and the first held message must still be delivered once the relay
			// restarts.
			for (int i = 0; i < 6; i++) {
				MessageServerAPI.sendMessage(sms("9000012345", "cleared " + i, "Async"), "127.0.0.1", 18025);
			}
			Thread.sleep(1500);
			assertFalse(received("held one"));
			assertTrue(server.admin("get sms count").contains("+OK cnt from pool :MSG_SVR is 2 "));
			assertTrue(server.admin("clear sms").contains("+OK 2 SMS Cleared"));
		} finally {
			// Inside finally, so the shared server's relay is on again even when an assertion
			// fails.
			server.admin("start sms relay");
		}
		await(() -> received("text=held one -> accepted"), "held message sent after start sms relay");
	}

	@Test
	public void rejectedMessageGoesToBadsmsAfterTheFailoverList() throws Exception {
		// An empty body is rejected by each provider it is tried on, and the file ends up in
		// badsms under its response code.
		EnMessage res = MessageServerAPI.sendMessage(sms("9000012345", "", "Async"), "127.0.0.1", 18025);
		File bad = server.file("badsms/" + res.getResponseCode() + ".sms");
		await(bad::exists, "message in badsms");
		// one national round robin sender, then the six national failover senders
		synchronized (ProviderStandIn.received) {
			assertEquals(7, ProviderStandIn.received.stream().filter(l -> l.endsWith(" text= -> rejected")).count());
		}
	}

	@Test
	public void internationalNumberGoesToTheInternationalLists() throws Exception {
		MessageServerAPI.sendMessage(sms("+44-7700900123", "intl one", "Async"), "127.0.0.1", 18025);
		await(() -> received("text=intl one -> accepted"), "delivery");
		await(() -> {
			try {
				return report().contains("intl one");
			} catch (Exception e) {
				return false;
			}
		}, "report");
		// Report lines end in CRLF. The third pipe field ends in a number after its last dash: a
		// field ending in -20 gives 20.
		for (String line : report().split("\r\n")) {
			if (line.contains("intl one")) {
				int id = Integer.parseInt(line.split("\\|")[2].replaceAll(".*-", ""));
				// The sender's number must fall in 16 to 27, the range this test takes as the
				// international lists.
				assertTrue(line, id >= 16 && id <= 27);
			}
		}
	}
}
