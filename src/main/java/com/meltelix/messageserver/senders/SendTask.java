/*
 * Runnable that delivers one message, taken from its file when none is passed, through pools of
 * senders and records the outcome. sendMessage waits for relay unless the message is synchronous,
 * then validates the number and the file age. It picks national or international pools and tries
 * the round robin pool before the failover pool through sendThrough, reading each result back from
 * the message's success code. Afterwards the file is deleted on success or moved to the bad
 * folder, and the outcome goes to a shared CSV report and, optionally, a post back. Round robin
 * positions are shared by all tasks in a static map.
 */
package com.meltelix.messageserver.senders;

import com.meltelix.commonutil.AppUtility;
import com.meltelix.commonutil.https.NetConnectionHelper;
import com.meltelix.commonutil.https.SslPrefs;
import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.SMSReport;
import com.meltelix.messageserver.SMSSender;
import com.meltelix.messageserver.SendSMS;
import com.meltelix.messageserver.util.MSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendTask implements Runnable {
	private static Logger logger = Logger.getLogger(SendTask.class.getName());
	public static final String reportFilePath = "reports/sms_report.csv";

	private static final String PARAM_SENDER_ID = "senderId";
	private static final String PARAM_RESPONSE_CODE = "responseCode";
	private static final String PARAM_CLIENT_ID = "accountId";
	private static final String PARAM_BANK_ID = "bankId";
	private static final String PARAM_PROVIDER_ID = "providerId";

	// sender type -> index last used
	private static volatile Map<String, Integer> lastIdxInfo = new HashMap<String, Integer>();

	private static SMSReport smsReport = SMSReport.getInstance();
	private static File reportFile = null;

	private static SslPrefs prefs;
	static {
		// Trust store settings with a 15 second timeout, used only by the post back call; trust
		// and host name checks stay on.
		prefs = new SslPrefs("conf/senders/SL/remoteagent_trustNdb.jks", "KEYSTORE_PASSWORD");
		prefs.setDummyTrustManager(false);
		prefs.setDummyNameVerifier(false);
		prefs.setTimeout(15 * 1000);

		try {
			// The reports folder is made at class load so the CSV file can be created later; the
			// mkdirs result is not checked, so an existing folder is fine.
			File f = new File("reports");
			f.mkdirs();
			logger.fine("reports file :" + f.getCanonicalPath());

		} catch (IOException e) {
			logger.log(Level.SEVERE, "reports folder make fail :" + e, e);
		}

		reportFile = new File(reportFilePath);
	}

	private File msgFile;
	private EnMessage enMsg = null;

	/**
	 * If enM is null and reading f throws IOException, enMsg stays null and sendMessage only
	 * sleeps and returns.
	 */
	public SendTask(File f, EnMessage enM) {
		msgFile = f;

		try {
			logger.fine("enM :" + enM);
			if (enM == null) {
				enMsg = EnMessage.fromFile(f);
			} else {
				enMsg = enM;
			}
			logger.fine("got this.enMsg :" + enMsg);
		} catch (IOException e) {
			logger.log(Level.WARNING, "bas msg :" + e, e);
		}
	}

	public EnMessage getMessage() {
		return enMsg;
	}

	public void run() {
		runGuarded();
	}

	// to prevent kill of whole task
	public void runGuarded() {
		// Catching Throwable keeps any failure, errors included, inside this task as a log entry.
		try {
			sendMessage();
		} catch (Throwable e) {
			logger.log(Level.WARNING, "unexpctd " + e, e);
		}
	}

	public void sendMessage() {
		// A message that failed to load waits one sleepBw interval and is dropped without a report
		// or post back.
		if (enMsg == null) {
			try {
				Thread.sleep(SendSMS.sleepBw);
			} 
			catch (Exception ie) {
				logger.warning("Error sleeping : " + ie);
			}

			logger.severe("msg null return");
			return;
		}
		// Synchronous messages skip the relay wait and are not cleaned at the end, so getMessage
		// still returns them with their success code.
		boolean bSync=(enMsg!=null && Senders.MSG_SEND_SYNC.equals(enMsg.getSyncMode()))?true:false;
		// Asynchronous messages poll every sleepBw until relaying is switched on.
		while (SendSMS.getRelay() == false && bSync==false) {
			try {
				Thread.sleep(SendSMS.sleepBw);				
		 } 
		 catch (Exception ie) {
			 logger.warning("Error sleeping : " + ie);
		 }
		}
	 
	String status = SMSSender.MSG_UNKNOWN;
	enMsg.setSuccessCode(status);
	
	logger.fine("enMsg.getClientId() == null  " + (enMsg.getClientId() == null) + ", c id=" + enMsg.getClientId());

	// Missing, empty or literal null client ids are replaced by msgSvr_ followed by a random long
	// before the response map copies the id.
	if (enMsg.getClientId() == null || enMsg.getClientId().length() == 0
			|| "null".equalsIgnoreCase(enMsg.getClientId())) {
		Random rnd = new Random();
		enMsg.setClientId("msgSvr_" + rnd.nextLong());
	}

	Map<String, String> msgResponseMap = new HashMap<String, String>();
	logger.log(Level.FINEST, "starting on thread :" + Thread.currentThread().getName());
	// validate message
	String mobileNo = enMsg.getSMSMessage().getRcpPhone().getNumber();
	String intlCode = enMsg.getSMSMessage().getRcpPhone().getIntlCode();

	boolean checkMobileLen = false;
	// Index 4 of the returned array, when present, chooses international or national routing
	// below.
	String[] numberStatus = MSUtils.getMobileNumberStatus2(mobileNo, intlCode,
			SendSMS.getMinMobLen(), SendSMS.getInstanceNationalCode(), checkMobileLen);

	msgResponseMap.put(PARAM_CLIENT_ID, enMsg.getClientId());
	msgResponseMap.put(PARAM_BANK_ID, enMsg.getBankId());

	if (msgFile != null) {
		// An expired file ends the task with the old run code, before any sender, report or post
		// back, and the file is left in place.
		if (MSUtils.checkFileExpired(msgFile, SendSMS.getExpiredTimeMinsRun(), true)) {
			msgFile = null;
			status = SMSSender.MSG_OLD_RUN;
			enMsg.setSuccessCode(SMSSender.MSG_OLD_RUN);
			return;
		}
	}

	SMSSender2 sender = null;
	// Any array of four or fewer entries, or one whose index 4 equals the instance national code,
	// takes the national branch.
	if (numberStatus.length > 4
			&& !SendSMS.getInstanceNationalCode().equals(numberStatus[4])) {
		// foreign senders
		ArrayList<SMSSender2> senderList = Senders.getSenders(Senders.SENDERS_ROUND_ROBIN_INTER);
		sender = sendThrough(senderList, Senders.SENDERS_ROUND_ROBIN_INTER, Senders.MSG_SVR_ROUND_ROBIN_TYPE, numberStatus);
		status = enMsg.getSuccessCode();

		// Failover runs only when round robin did not succeed; its status and last sender replace
		// the earlier ones.
		if (!SMSSender.MSG_SUCCESS.equals(status)) {
			senderList = Senders.getSenders(Senders.SENDERS_FAILOVER_INTER);
			sender = sendThrough(senderList, Senders.SENDERS_FAILOVER_INTER, Senders.MSG_SVR_FAILOVER_TYPE, numberStatus);
			status = enMsg.getSuccessCode();
		}

	} else {
		ArrayList<SMSSender2> roundRobinSenders = Senders
				.getSenders(Senders.SENDERS_ROUND_ROBIN_NATIONAL);
		sender = sendThrough(roundRobinSenders, Senders.SENDERS_ROUND_ROBIN_NATIONAL, Senders.MSG_SVR_ROUND_ROBIN_TYPE,
				numberStatus);

		status = enMsg.getSuccessCode();
		if (!SMSSender.MSG_SUCCESS.equals(status)) {
			ArrayList<SMSSender2> failOverSenders = Senders
					.getSenders(Senders.SENDERS_FAILOVER_NATIONAL);
			sender = sendThrough(failOverSenders, Senders.SENDERS_FAILOVER_NATIONAL, Senders.MSG_SVR_FAILOVER_TYPE,
					numberStatus);
			status = enMsg.getSuccessCode();
		}
	}

	// The provider id is read after sending because the sender may have set it.
	msgResponseMap.put(PARAM_PROVIDER_ID, enMsg.getProviderId());
	if (sender != null) {
		msgResponseMap.put(PARAM_SENDER_ID, sender.getId());
	}
	
	// A successful file is deleted, or marked for deletion on exit; any other status moves it to
	// the bad SMS folder under the same name.
	if (SMSSender.MSG_SUCCESS.equals(status)) {
		if (msgFile != null) {
			if (!msgFile.delete()) {
				logger.log(Level.WARNING,
						"Cound not delete " + msgFile + " requesting java to delete on exit");
				msgFile.deleteOnExit();
			}
		}
	} 
	else {
		if (msgFile != null) {
			File destLoc = new File(SendSMS.DIR_BAD_SMS + File.separator + msgFile.getName());
			logger.fine("file: " + destLoc);
			boolean b = msgFile.renameTo(destLoc);
			if (!b) {
				logger.log(Level.WARNING,
						"Cound not move " + msgFile + " to " + "bad folder");
			}
		}
	}

	// The report is written for every message that got this far, whatever its status.
	addMsgToReport(enMsg, sender);

	// Requires the global post back flag; postBackMsgStat checks it again along with the URL.
	if(enMsg.getClientId()!= null && SendSMS.getPostBackMsgStat()) {
		msgResponseMap.put(PARAM_RESPONSE_CODE, enMsg.getSuccessCode());
		postBackMsgStat(msgResponseMap);
	}
	
	// Asynchronous tasks drop their message and file references and then pause one sleepBw
	// interval.
	if(bSync==false){
		clean();
		try{Thread.sleep(SendSMS.sleepBw);}catch(InterruptedException ex){}
	}
}

	/**
	 * Makes up to one attempt per list entry, starting at the pool's next shared index and
	 * stopping at the first success. A round robin pool also stops after one attempt that did not
	 * throw, unless try-all is set. An exception skips cleanup and that stop, so the next sender
	 * is tried. The last status is stored on the message, and the last sender tried is returned
	 * even if it failed. An empty list tries nothing, returns null and leaves the status unknown.
	 */
	public SMSSender2 sendThrough(ArrayList<SMSSender2> senderList, String type, String rfType,
			String[] numberStatus) {
		String intlCode = enMsg.getSMSMessage().getRcpPhone().getIntlCode();
		String mobileNo = enMsg.getSMSMessage().getRcpPhone().getNumber();

		String reply = null;
		SMSSender2 sender = null;
		String status = SMSSender.MSG_UNKNOWN;

		int nxtSendrIdx = getNextIndex(type, senderList);
		for (int i = 0; i < senderList.size(); i++) {
			sender = senderList.get(nxtSendrIdx);
			logger.fine("send idx :" + nxtSendrIdx + " id :" + sender.getId() + " type " + type
					+ ", rf :" + rfType);
			try {
				reply = sender.sendSMSRaw(enMsg, numberStatus, intlCode, mobileNo,
						enMsg.getSMSMessage().getFrom(), enMsg.getSMSMessage().getBody());
				status = sender.isSMSRawOk(reply);
				sender.cleanup();

				if (SMSSender.MSG_SUCCESS.equals(status)) {
					logger.fine("Ok send " + type + " idx :" + nxtSendrIdx + " id :"
							+ sender.getId());
					break;
				} else {
					logger.fine("Bad " + type + " idx :" + nxtSendrIdx + " id :" + sender.getId());
				}

				if (!Senders.getTryAllRoundRobins() && Senders.MSG_SVR_ROUND_ROBIN_TYPE.equals(rfType)) {
					// only try one round robin
					break;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "err send idx :" + nxtSendrIdx + " id :" + sender.getId()
						+ e, e);
			}
			nxtSendrIdx = getNextIndex(type, senderList);
		}
		enMsg.setSuccessCode(status);
		return sender;
	}

	public void clean() {
		enMsg = null;
		msgFile = null;
	}

	/**
	 * The first call for a type returns 0. Later calls derive the next index from the stored one
	 * with AppUtility.changeBy, bounded by 0 and size minus 1. Synchronizing on the shared map
	 * makes the read and the update one step across tasks.
	 */
	private static int getNextIndex(String type, ArrayList<SMSSender2> list) {

		int max = list.size() - 1;
		int next = 0;

		synchronized (lastIdxInfo) {
			Integer lastI = lastIdxInfo.get(type);
			int last = lastI == null ? 0 : lastI.intValue();
			next = lastI == null ? 0 : AppUtility.changeBy(last, 1, max, 0, true);
			lastIdxInfo.put(type, Integer.valueOf(next));
		}

		return next;
	}

	/**
	 * Creates the CSV file if it is absent, then writes the message with the id of the last sender
	 * tried, or a dash when there was none. Errors are only logged.
	 */
	private static void addMsgToReport(EnMessage enMsg, SMSSender2 sender) {
		// report
		try {
			if (!reportFile.exists()) {
				try {
					reportFile.createNewFile();
				} catch (IOException e) {
					logger.log(Level.WARNING, "err rprt new " + e, e);
				}
			}

			smsReport.setReportFile(reportFile);
			if (sender == null) {
				enMsg.setSenderId("-");
			} else {
				enMsg.setSenderId(sender.getId());
			}

			smsReport.reportSMS(enMsg);
		} catch (Exception e) {
			logger.log(Level.WARNING, "rpt wrt " + e, e);
		}
	}

	/**
	 * Posts the map as parameters to the message's URL with prefs. A null, empty or literal null
	 * URL only logs the message XML, and a failed post is logged with the bank id.
	 */
	private void postBackMsgStat(Map msgResponseMap) {
		try {
				if (enMsg.getPostBackUrl() != null && !enMsg.getPostBackUrl().equals("null")
						&& !enMsg.getPostBackUrl().equals("") && SendSMS.getPostBackMsgStat()) {
					NetConnectionHelper.post(enMsg.getPostBackUrl(), msgResponseMap, prefs, 0,
							false);
				} else {
					logger.log(Level.FINE, "no post back URL " + enMsg.toXML());
				}
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Error in posting back response for bank:"
					+ enMsg.getBankId(), ex);
		}
	}	
}
