/*
 * Prepares the message server when QuickServer raises its pre-startup event. It initialises
 * MessageServer, makes sure the outbox, bad-SMS and expired directories exist, and copies
 * application-configuration values into SendSMS's static settings. It then loads the senders,
 * creates the SendSMS instance, registers two EnsPool queues and loads the old list. Each setting
 * is read in its own try block, so a missing or unparsable value only logs a warning and leaves
 * SendSMS's current value in place. The server passed to initHook is kept statically for
 * handleEvent and for other classes through getQuickServer, so initHook must run before any event
 * is handled.
 */
package com.meltelix.messageserver;

import com.meltelix.commonutil.threads.EnsPool;
import com.meltelix.messageserver.senders.Senders;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.net.ServerHook;
import org.quickserver.net.server.QuickServer;

public class PrepareHook implements ServerHook {

	/**
	 * Set once in initHook and shared statically; QSAdminCommandPlugin reads it to reach the live
	 * config file.
	 */
	private static QuickServer quickserver;
	private static Logger logger = Logger
			.getLogger(PrepareHook.class.getName());

	public String info() {
		return "Prepare Hook to setup dirs.";
	}

	public static QuickServer getQuickServer() {
		return quickserver;
	}

	public void initHook(QuickServer quickserver) {
		PrepareHook.quickserver = quickserver;
	}

	/**
	 * Returns true for the pre- and post-startup events, false for any other event, and false if
	 * any Throwable escapes setup.
	 */
	public boolean handleEvent(int event) {
		try {
			if (event == ServerHook.PRE_STARTUP) {
				logger
						.warning("Message Server - pre start up tasks : expiry, max files etc");
				MessageServer.init(quickserver);
				HashMap appConfig = quickserver.getConfig()
						.getApplicationConfiguration();

				File outbox = new File(SendSMS.DIR_OUTBOX);
				// The outbox is created only when it cannot be read, and mkdir creates just the
				// final directory, unlike the mkdirs call used for the expired directory.
				if (!outbox.canRead()) {
					outbox.mkdir();
				}

				File baddir = new File(SendSMS.DIR_BAD_SMS);
				if (!baddir.exists()) {
					baddir.mkdir();
				}

				try {
					// DIR_EXPIRED is applied before the expired directory is built below, so the
					// configured path is the one created; if applying it fails, SendSMS's earlier
					// value is used.
					String s = (String) appConfig.get("DIR_EXPIRED");
					SendSMS.setDirExpired(s);
					logger.info("Set up :DIR_EXPIRED :"
							+ SendSMS.getDirExpired());
				} catch (Exception e) {
					logger.warning("Bad DIR_EXPIRED set in ApplicationConfiguration XML ! : "
							+ e);
				}

				File expiredDir = new File(SendSMS.getDirExpired());
				if (!expiredDir.exists()) {
					expiredDir.mkdirs();
				}

				try {
					// Only the exact string "1" turns relay on; a missing key gives null and
					// "true" gives false, both without throwing.
					String s = (String) appConfig.get("START_WITH_RELAY");
					SendSMS.setRelay("1".equals(s));
				} catch (Exception e) {
					logger.warning("Bad START_WITH_RELAY_OFF set in ApplicationConfiguration XML ! : "
							+ e);
				}
				logger.info("Set up : start with relay on:"
						+ SendSMS.getRelay() + " start with relay config :"
						+ appConfig.get("START_WITH_RELAY"));

				try {
					String s = (String) appConfig.get("POST_BACK_STATUS");
					SendSMS.setPostBackMsgStat("1".equals(s));
				} catch (Exception e) {
					logger.warning("Bad POST_BACK_STATUS set in ApplicationConfiguration XML ! : "
							+ e);
				}
				logger.info("Set up : post back history :"
						+ SendSMS.getPostBackMsgStat() + ", config :"
						+ appConfig.get("POST_BACK_STATUS"));

				try {
					// Long.parseLong throws on a null or non-numeric value, so an absent key keeps
					// the previous value; for example "30" becomes 30.
					long i = Long.parseLong((String) appConfig
							.get("EXPIRED_TIME_MINS_STARTUP"));
					SendSMS.setExpiredTimeMinsStartup(i);
				} catch (Exception e) {
					logger.warning("Bad EXPIRED_TIME_MINS_STARTUP set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					String from = (String) appConfig.get("DEFAULT_FROM");
					// An absent or empty DEFAULT_FROM keeps SendSMS's existing default sender.
					if (from != null && from.length() > 0) {
						SendSMS.setDefaultFrom(from);
					}
				} catch (Exception e) {
					logger.warning("Bad EXPIRED_TIME_MINS_STARTUP set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					long i = Long.parseLong((String) appConfig
							.get("EXPIRED_TIME_MINS_RUN"));
					SendSMS.setExpiredTimeMinsRun(i);
				} catch (Exception e) {
					logger.warning("Bad EXPIRED_TIME_MINS_RUN set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					long i = Long.parseLong((String) appConfig
							.get("EMAIL_MIN_TIME_FOR_MAX_FILES_RUN"));
					SendSMS.setRunningMinEmlSendMilli(i);
				} catch (Exception e) {
					logger.warning("Bad EMAIL_MIN_TIME_FOR_MAX_FILES_RUN set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					long i = Long.parseLong((String) appConfig
							.get("MAX_FILES_COUNT_STARTUP"));
					SendSMS.setMaxFilesCountStartup(i);
				} catch (Exception e) {
					logger.warning("Bad MAX_FILES_COUNT_STARTUP set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					long i = Long.parseLong((String) appConfig
							.get("MAX_FILES_COUNT_RUN"));
					SendSMS.setMaxFilesCountRun(i);
				} catch (Exception e) {
					logger.warning("Bad MAX_FILES_COUNT_RUN set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					long i = Long.parseLong((String) appConfig
							.get("EMAIL_MIN_TIME_FOR_ERRS"));
					SendSMS.setErrsMinEMailSendMilli(i);
				} catch (Exception e) {
					logger.warning("Bad EMAIL_MIN_TIME_FOR_ERRS set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					String s = (String) appConfig.get("NATIONAL_CODE");
					SendSMS.setInstanceNationalCode(s);
				} catch (Exception e) {
					logger.warning("Bad EMAIL_MIN_TIME_FOR_ERRS set in ApplicationConfiguration XML ! : "
							+ e);
				}

				try {
					String s = (String) appConfig.get("MOBILE_MIN_LEN");
					// A blank MOBILE_MIN_LEN is skipped silently, while a value such as "ten"
					// throws and is logged.
					if (s != null && s.length() > 0) {
						SendSMS.setMinMobLen(Integer.parseInt(s));
					}
				} catch (Exception e) {
					logger.warning("Bad MOBILE_MIN_LEN set in ApplicationConfiguration XML ! : "
							+ e);
				}

				// These lines log the values in effect after parsing, including any that kept
				// their earlier value because the config entry failed.
				logger.info("Set up : EMAIL MIN TIME FOR ERRS :"
						+ SendSMS.getErrsMinEMailSendMilli());
				logger.info("Set up : MAX FILES COUNT RUN :"
						+ SendSMS.getMaxFilesCountRun());
				logger.info("Set up : MAX FILES COUNT STARTUP :"
						+ SendSMS.getMaxFilesCountStartup());
				logger.info("Set up : EMAIL MIN TIME FOR MAX FILES RUN :"
						+ SendSMS.getRunningMinEmlSendMilli());
				logger.info("Set up : EXPIRED IME MINS RUN :"
						+ SendSMS.getExpiredTimeMinsRun());
				logger.info("Set up : EXPIRED TIME MINS STARTUP :"
						+ SendSMS.getExpiredTimeMinsStartup());
				logger.info("Set up : MOBILE MIN LEN :"
						+ SendSMS.getMinMobLen());
				logger.info("Set up : NATIONAL CODE :"
						+ SendSMS.getInstanceNationalCode());

				// SENDERS_PROP_FILE is the same property that the admin senders-reload command
				// rewrites in the XML config.
				String propsFileName = (String) appConfig
						.get("SENDERS_PROP_FILE");
				Senders.load(quickserver, propsFileName);

				// The instance is created only after every setting above has been applied.
				SendSMS.getInstance(quickserver.getConfig()
						.getApplicationConfiguration(), quickserver);

				// The main pool receives SendSMS.getNoOfThreads() in both sizing positions, and
				// the second pool receives 1 and 3 in the same positions.
				EnsPool.queueAdd(Senders.MSG_SVR_THREAD_POOL, SendSMS.getNoOfThreads(),
						SendSMS.getNoOfThreads(), false, Senders.MSG_SVR_THREAD_POOL, 55500);
				EnsPool.queueAdd(Senders.MSG_SVR_THREAD_POOL_OLD, 1, 3, false, Senders.MSG_SVR_THREAD_POOL_OLD,
						55500);

				// Runs last, after both pools have been registered.
				SendSMS.loadOldList();
				return true;
			} else if (event == ServerHook.POST_STARTUP) {
				logger.severe("Message Server Started!");
				return true;
			} else {
				return false;
			}

		} catch (Throwable e) {
			// Catching Throwable means even Errors during setup are logged and reported as a false
			// return, not propagated.
			logger.log(Level.WARNING, "setup ERROR " + e, e);
			return false;
		}
	}
}
