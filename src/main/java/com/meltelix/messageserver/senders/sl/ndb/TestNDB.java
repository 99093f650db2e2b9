/*
 * Exercises the NDB sender outside the server. getSender builds one NDBSender from
 * conf/senders/ndb.conf on first use and shares it. sendOne builds a fixed test message and sends
 * it through that sender. main polls the objects it creates until each is free, then prints the
 * count sent against the count expected.
 */
package com.meltelix.messageserver.senders.sl.ndb;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.RcpPhone;
import com.meltelix.messageserver.SMSMessage;
import com.meltelix.messageserver.SMSSender;
import com.meltelix.messageserver.SendSMS;
import com.meltelix.messageserver.util.MSUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Load run of the NDB sender: main starts args[0] Th threads (default 2), each sending args[1]
 * messages (default 5), waits until they are free and prints the count sent.
 */
public class TestNDB {
	private static final String CONF_FILE = "conf/senders/ndb.conf";
	private static NDBSender sender;

	/**
	 * Synchronized so that concurrent first calls read the config and build the sender only once;
	 * if reading the file throws, sender stays null and a later call tries again.
	 */
	static synchronized NDBSender getSender() throws Exception {
		if (sender == null) {
			Properties props = new Properties();
			InputStream in = new FileInputStream(CONF_FILE);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			sender = new NDBSender();
			sender.loadConfig(props, CONF_FILE);
		}
		return sender;
	}

	/**
	 * Sends one message through the NDB sender; returns its status code.
	 */
	public static String sendOne() throws Exception {
		EnMessage enM = new EnMessage();
		RcpPhone rcpPhone = new RcpPhone();
		rcpPhone.setNumber("9000012345");
		SMSMessage smsMessage = new SMSMessage();
		smsMessage.setSMSType("SMS");
		smsMessage.setRcpPhone(rcpPhone);
		smsMessage.setFrom("TestNDB");
		smsMessage.setBody("TestNDB on " + Thread.currentThread().getName());
		enM.setSMSMessage(smsMessage);
		// The number status is worked out with the server's minimum mobile length and national
		// code before the raw send.
		String[] numberStatus = MSUtils.getMobileNumberStatus2(rcpPhone.getNumber(), null, SendSMS.getMinMobLen(),
				SendSMS.getInstanceNationalCode(), false);
		String stat = getSender().sendSMSRaw(enM, numberStatus, null, rcpPhone.getNumber(), smsMessage.getFrom(),
				smsMessage.getBody());
		// Any status other than success becomes an exception, so the caller sees a failed send as
		// an error.
		if (!SMSSender.MSG_SUCCESS.equals(stat)) {
			throw new Exception("NDB send failed :" + stat);
		}
		return stat;
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the run expects 2 × 5 = 10 messages, the total printed at the end.
		int threads = args.length > 0 ? Integer.parseInt(args[0]) : 2;
		int msgPerTh = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		Th[] ths = new Th[threads];
		for (int i = 0; i < threads; i++) {
			ths[i] = new Th(msgPerTh);
		}
		for (int i = 0; i < threads; i++) {
			// Checks each free flag every 100 ms until it is set.
			while (!ths[i].free) {
				Thread.sleep(100);
			}
		}
		System.out.println("sent :" + Th.cnt + " of " + (threads * msgPerTh));
	}
}
