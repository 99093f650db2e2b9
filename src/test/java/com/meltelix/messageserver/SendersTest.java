package com.meltelix.messageserver;

import static com.meltelix.messageserver.MessageServerTest.sms;
import static com.meltelix.messageserver.ServerProcess.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.ApplicationConfiguration;

import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.in.http.Http1;
import com.meltelix.messageserver.senders.sl.ndb.NDBSender;
import com.meltelix.messageserver.senders.sl.ndb.TestNDB;
import com.meltelix.messageserver.util.MSUtils;

import providers.ProviderStandIn;

/**
 * Each sender through its own class and the providers' stand-in, on the shipped settings, and
 * the reply rules they rest on.
 */
public class SendersTest {

	@BeforeClass
	public static void standIn() throws Exception {
		ProviderStandIn.start(8090, 6000);
	}

	/**
	 * The path is relative, so conf/ must be found in the working folder.
	 */
	static Properties props(String conf) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(conf)) {
			p.load(in);
		}
		return p;
	}

	static SMSSender2 load(String conf) throws Exception {
		Properties p = props(conf);
		// The class property names the implementation, which needs an accessible no-argument
		// constructor.
		SMSSender2 sender = (SMSSender2) Class.forName(p.getProperty("class")).getDeclaredConstructor().newInstance();
		// loadConfig returns false when setup fails, as the missing paramsFile case below shows.
		assertTrue(sender.loadConfig(p, conf));
		return sender;
	}

	/** As SendTask.sendThrough sends: sendSMSRaw, isSMSRawOk, cleanup. */
	static String send(SMSSender2 sender, String number, String text) throws Exception {
		EnMessage enM = sms(number, text, "Async");
		enM.setClientId("test-client");
		// The same number rules as MessageRulesTest (length 10, default code 91), so 9000012345
		// reaches providers as 919000012345.
		String[] numberStatus = MSUtils.getMobileNumberStatus2(number, null, 10, "91", false);
		String stat = sender.isSMSRawOk(sender.sendSMSRaw(enM, numberStatus, null, number, "test", text));
		// cleanup runs after every send, and smsInterfaceSignsOnAgainAfterCleanup checks that a
		// sender still works after it.
		sender.cleanup();
		return stat;
	}

	@Test
	public void http1PostsAndReadsTheReply() throws Exception {
		for (String conf : new String[] { "http1", "http1-post4", "http1-dummy", "http1-xpath" }) {
			// Every variant of the http1 settings must deliver in the same way.
			assertEquals(conf, "00", send(load("conf/senders/" + conf + ".conf"), "9000012345", "via " + conf));
			assertTrue(received("acl to=919000012345 text=via " + conf + " -> accepted"));
		}
		// An empty body gives 20.
		assertEquals("20", send(load("conf/senders/http1-post4.conf"), "9000012345", ""));
		assertEquals("00", send(load("conf/senders/http1-post4.conf"), "9000012345", "Fish & chips"));
		assertTrue(received("acl to=919000012345 text=Fish & chips -> accepted"));

		Properties p = props("conf/senders/http1.conf");
		p.setProperty("paramsFile", "conf/senders/http1/missing.properties");
		// A paramsFile that does not exist makes loadConfig return false.
		assertFalse(new Http1().loadConfig(p, "conf/senders/http1.conf"));
	}

	@Test
	public void httpSendersOverTheirOwnSockets() throws Exception {
		for (String conf : new String[] { "ndb", "air2web", "smsjunction", "iasgrp" }) {
			SMSSender2 sender = load("conf/senders/" + conf + ".conf");
			assertEquals(conf, "00", send(sender, "9000012345", "via " + conf));
			assertTrue(received(conf + " to="));
			assertTrue(received("text=via " + conf + " -> accepted"));
			// Each of these senders turns an empty body into 20.
			assertEquals(conf, "20", send(sender, "9000012345", ""));
		}
		// The dashes are dropped and 91 added, so 900-001-2345 arrives as 919000012345.
		assertEquals("00", send(load("conf/senders/smsjunction.conf"), "900-001-2345", "dashed"));
		assertTrue(received("smsjunction to=919000012345 text=dashed -> accepted"));
	}

	@Test
	public void smsInterfaceSignsOnAgainAfterCleanup() throws Exception {
		SMSSender2 sender = load("conf/senders/smsinterface.conf");
		assertEquals("00", send(sender, "9000012345", "gateway one"));
		assertEquals("00", send(sender, "9000012345", "gateway two & #2"));
		// A blank number gives 20 instead of throwing.
		assertEquals("20", send(sender, " ", "gateway three"));
		assertTrue(received("gateway to=919000012345 text=gateway two & #2 -> accepted"));
		assertTrue(((SMSInterface) sender).sendSMS("9000012345", "test", "OTP|gateway four"));
		assertTrue(received("text=gateway four -> accepted"));
	}

	@Test
	public void iciciMadeBySendSmsAndSentThroughSendSms() throws Exception {
		// SMS_SENDER_API names the class that makeSMSSender builds, and getInstance is given that
		// configuration before the factory is called.
		ApplicationConfiguration config = new ApplicationConfiguration();
		config.put("SMS_SENDER_API", "com.meltelix.messageserver.ICICIsmsAPI");
		SendSMS.getInstance(config, new QuickServer());
		ICICIsmsAPI icici = (ICICIsmsAPI) SendSMS.makeSMSSender();
		assertTrue(icici.sendSMS("9000012345", "test", "icici one & two"));
		assertTrue(received("gateway to=919000012345 text=icici one & two -> accepted"));
		// A blank number makes sendSMS return false.
		assertFalse(icici.sendSMS(" ", "test", "icici two"));
	}

	@Test
	public void nowSmsAndClickatell() throws Exception {
		// NowSMS and Clickatell pass the number on as given, with its plus sign and code.
		assertTrue(new NowSMSAPI().sendSMS("+919000012345", "test", "now one"));
		assertTrue(received("nowsms to=+919000012345 text=now one -> accepted"));
		ClickatellAPI clickatell = new ClickatellAPI();
		assertTrue(clickatell.sendSMS("+919000012345", "test", "click one"));
		assertTrue(received("clickatell to=+919000012345 text=click one -> accepted"));
		// An empty body makes sendSMS return false.
		assertFalse(clickatell.sendSMS("919000012345", "test", ""));
	}

	@Test
	public void handRunSenders() throws Exception {
		// The main methods send fixed test messages to 910000000000. TestNDB with arguments 2 and
		// 2 must give four sends, matched by thread name.
		NDBSender.main(new String[0]);
		assertTrue(received("vf to=910000000000 text=test&#32;2 -> accepted"));
		TestNDB.main(new String[] { "2", "2" });
		synchronized (ProviderStandIn.received) {
			assertEquals(4, ProviderStandIn.received.stream()
					.filter(l -> l.matches("ndb to=\\S+ text=TestNDB on Thread-\\d+ -> accepted \\d+")).count());
		}
		com.meltelix.messageserver.senders.iasgrp.Main.main(new String[0]);
		assertTrue(received("iasgrp to=910000000000 text=acme - jdoe test USSD 2. -> accepted"));
	}

	@Test
	public void replyRules() throws Exception {
		// Both older senders read a gateway reply the same way: ACK!1 is success, while CON!0 and
		// null are failure.
		for (SMSSender s : new SMSSender[] { new SMSInterface(), new ICICIsmsAPI() }) {
			assertEquals("00", s.isSMSRawOk("ACK!1"));
			assertEquals("20", s.isSMSRawOk("CON!0"));
			assertEquals("20", s.isSMSRawOk(null));
			s.cleanup();
		}
		// the gateway's timestamp is on the 24-hour clock
		String now = new SimpleDateFormat("yyyy-MM-dd HH:").format(new Date());
		// HH gives the current hour in 24-hour form, so a 12-hour stamp would not match after
		// noon.
		assertTrue(new SMSInterface().getXMLData("919000012345", "test", "t").contains(">" + now));
	}
}
