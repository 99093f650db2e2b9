package com.meltelix.messageserver;

import static com.meltelix.messageserver.MessageServerTest.sms;
import static com.meltelix.messageserver.ServerProcess.await;
import static com.meltelix.messageserver.ServerProcess.received;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * Outbox, expiry, file counts and post-back on a running server.
 */
public class DeliveryRulesTest {
	/**
	 * Two hours before class load (2 * 3600 * 1000 = 7,200,000 ms). It is set as a file's modified
	 * time so the server's expiry checks see that file as two hours old.
	 */
	private static final long TWO_HOURS_AGO = System.currentTimeMillis() - 2 * 3600 * 1000;

	/**
	 * prepare only copies conf/, so outbox/ does not exist yet and is made first. HooksTest reuses
	 * this method to build a start-up backlog.
	 */
	static File outboxFile(Path dir, String name, String body) throws Exception {
		File f = dir.resolve("outbox/" + name + ".sms").toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sms("9000012345", body, "Async").toXML().getBytes("UTF-8"));
		return f;
	}

	@Test
	public void startUpResendsTheOutboxAndMovesExpiredFiles() throws Exception {
		// the run-time limit is above the old file's age, so only the start-up check can move it
		Path dir = ServerProcess.prepare(18045, 18046, Map.of("EXPIRED_TIME_MINS_RUN", "180"));
		File fresh = outboxFile(dir, "fresh", "left from the last run");
		File old = outboxFile(dir, "old", "expired at start up");
		// Only the second file is back-dated. The first keeps the current time, so it must be
		// resent rather than expired.
		old.setLastModified(TWO_HOURS_AGO);
		try (ServerProcess server = new ServerProcess(dir, 18045, 18046).waitStarted()) {
			await(() -> received("text=left from the last run -> accepted"), "resend");
			await(() -> !fresh.exists(), "resent file deleted");
			// The moved file keeps its name under data/expired/.
			assertTrue(server.file("data/expired/old.sms").exists());
		}
	}

	@Test
	public void expiredWhileQueuedIsMovedUnsentAndStatusIsPostedBack() throws Exception {
		// POST_BACK_STATUS is set to 1 and MAX_FILES_COUNT_RUN to 1. The last assertion expects
		// the server to log a count of 2.
		try (ServerProcess server = new ServerProcess(18055, 18056,
				Map.of("POST_BACK_STATUS", "1", "MAX_FILES_COUNT_RUN", "1")).waitStarted()) {
			EnMessage withPostBack = EnMessage.fromXML(sms("9000012345", "posted back", "Async").toXML()
					.replace("<enMessage ", "<enMessage bankId=\"b7\" postBackUrl=\"http://127.0.0.1:"
							+ ServerProcess.HTTP + "/postback\" "));
			EnMessage res = MessageServerAPI.sendMessage(withPostBack, "127.0.0.1", 18055);
			await(() -> received("postback {") && received("bankId=b7") && received("responseCode=00"), "post back");

			// With the relay stopped, the next file stays in outbox long enough to be back-dated.
			server.admin("stop sms relay");
			res = MessageServerAPI.sendMessage(sms("9000012345", "expired in the queue", "Async"), "127.0.0.1", 18055);
			// The response code doubles as the outbox file's name.
			File queued = server.file("outbox/" + res.getResponseCode() + ".sms");
			// setLastModified returns false when it fails, so this checks that the back-dating
			// took effect.
			assertTrue(queued.setLastModified(TWO_HOURS_AGO));
			server.admin("start sms relay");
			File expired = server.file("data/expired/" + queued.getName());
			await(expired::exists, "expired file moved");
			// The body never reached a provider: expiry moved the file without sending it.
			assertFalse(received("expired in the queue"));
			assertTrue(server.output().contains("Number of files to process is 2"));
		}
	}
}
