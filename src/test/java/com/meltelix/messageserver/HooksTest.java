package com.meltelix.messageserver;

import static com.meltelix.messageserver.ServerProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import providers.ProviderStandIn;

/**
 * SMSHook's alerts to a second message server, SetupLoggingHook's mail of a SEVERE record,
 * and the stop that a start-up backlog above MAX_FILES_COUNT_STARTUP makes.
 */
public class HooksTest {
	/**
	 * A StringBuffer, because the sink thread appends while the test thread reads with indexOf.
	 */
	private final StringBuffer mails = new StringBuffer();

	/** A small SMTP peer that keeps what it is sent. */
	private int smtpSink() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is returned for the
		// SMTP_SERVER_HOST setting.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Serves connections one after another. An exception from any connection returns from
			// the lambda and ends the thread.
			while (true) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					out.write("220 sink\r\n".getBytes());
					String line;
					boolean data = false;
					// Answers as an SMTP peer must: 354 after DATA, then keeps every line until a
					// lone dot and replies 250. QUIT gets 221 and ends the connection, and every
					// other command, such as HELO, MAIL or RCPT, gets 250.
					while ((line = in.readLine()) != null) {
						if (data) {
							if (line.equals(".")) {
								data = false;
								out.write("250 kept\r\n".getBytes());
							} else {
								mails.append(line).append('\n');
							}
						} else if (line.startsWith("DATA")) {
							data = true;
							out.write("354 go on\r\n".getBytes());
						} else if (line.startsWith("QUIT")) {
							out.write("221 bye\r\n".getBytes());
							break;
						} else {
							out.write("250 ok\r\n".getBytes());
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread, so the JVM can exit while the sink is still blocked in accept.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	private static boolean alert(String number, String text) {
		synchronized (ProviderStandIn.received) {
			return ProviderStandIn.received.stream().anyMatch(l -> l.contains(number) && l.contains(text));
		}
	}

	@Test
	public void alertsWhenStartedAndStoppedAndMailsSevereRecords() throws Exception {
		// Alerts go to the server on 18065 for two numbers, mail goes to the sink,
		// MAX_FILES_COUNT_STARTUP is 1 and START_WITH_RELAY is 0.
		Path dir = ServerProcess.prepare(18075, 18076, Map.of("MESSAGE_SERVER_HOST", "127.0.0.1", "MESSAGE_SERVER_PORT",
				"18065", "SMS_TO_MOB", "9000011111,9000022222", "SMTP_SERVER_HOST", "127.0.0.1:" + smtpSink(),
				"MAX_FILES_COUNT_STARTUP", "1", "START_WITH_RELAY", "0"));
		try (ServerProcess receiver = new ServerProcess(18065, 18066, Collections.emptyMap()).waitStarted()) {
			try (ServerProcess server = new ServerProcess(dir, 18075, 18076).waitStarted()) {
				// Each number in SMS_TO_MOB must get its own started alert.
				await(() -> alert("9000011111", "text=WSProxy started at -") && alert("9000022222", "text=WSProxy started at -"),
						"started alerts");
				// The start message is logged at SEVERE (see MessageServerTest), and it must
				// arrive as a mail with the error subject.
				await(() -> mails.indexOf("Subject: Message Server Error") > -1 && mails.indexOf("Message Server Started!") > -1,
						"mail of the SEVERE start record, got:\n" + mails);
			}
			// a start-up backlog above MAX_FILES_COUNT_STARTUP: SendSMS.loadOldList stops the server
			DeliveryRulesTest.outboxFile(dir, "one", "one");
			DeliveryRulesTest.outboxFile(dir, "two", "two");
			// No waitStarted here: the server is expected to exit on its own instead of finishing
			// its start.
			try (ServerProcess server = new ServerProcess(dir, 18075, 18076)) {
				// waitFor returns false if the process is still running after 30 s, and exit code
				// 0 is required.
				assertTrue(server.process().waitFor(30, TimeUnit.SECONDS));
				assertEquals(0, server.process().exitValue());
				assertTrue(server.output(), server.output().contains("App will exit : number of files to process at "
						+ "start up is more than maxFilesCountStartup : 1 number of files is :2"));
				// The stopped alerts must still reach both numbers even though the server exits
				// during start-up.
				await(() -> alert("9000011111", "text=WSProxy stopped at -") && alert("9000022222", "text=WSProxy stopped at -"),
						"stopped alerts");
			}
		}
	}
}
