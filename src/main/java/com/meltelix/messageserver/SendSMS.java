/*
 * Holds SMS-sending settings in static fields and loads the .sms files left in the outbox at
 * startup. getInstance(config, qs) must run first: it creates the singleton, keeps the
 * QuickServer, and reads the sender class name, thread count and sleep values from the application
 * configuration. makeSMSSender, getInstance(), addFile and loadOldList all depend on that state.
 * loadOldList scans the outbox, counts expired files, and registers each remaining file through
 * addFile before passing it to Senders. addFile tracks how many files are waiting and logs when
 * the count passes the run-time limit.
 */
package com.meltelix.messageserver;

import com.meltelix.messageserver.senders.Senders;
import com.meltelix.messageserver.util.MSUtils;
import com.meltelix.messageserver.util.SMSFileList;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.ApplicationConfiguration;

/**
 * Holds the SMS sending settings and loads the SMS files waiting
 * in the outbox.
 */
public class SendSMS {
    private static Logger logger = Logger.getLogger(
                SendSMS.class.getName());

    public final static String DIR_OUTBOX = "outbox";
    /**
     * Relative path, resolved against the process working directory.
     */
    public final static File DIR_OUTBOX_F = new File(DIR_OUTBOX);

    public final static String DIR_BAD_SMS = "badsms";

    /**
     * Defaults that getInstance(config, qs) replaces from SLEEP_WHEN_EMPTY, SLEEP_BETWEEN and
     * SLEEP_BETWEEN_EXPIRED when those keys are present.
     */
    public static long sleepWhenEmpty = 10000,
            sleepBw = 2000, sleepBwExp = 2000;

    private static boolean relay = true, postBackStat = false;

    private static String dirExpired = "data/expired";

    /**
     * Replaced from NO_OF_THREADS on the first configured getInstance call.
     */
    private static int noOfThreads = 5;

    private static SendSMS sendSMS;

    /**
     * This is the upper limit of files in outbox at start up
     */
    private static long maxFilesCountStartup = 2000;
    /**
     * Maximum time in mins after which files with time stamp older than
     * expiredTimeMinsRun be dumped (used at run time)
     */
    private static long expiredTimeMinsRun = 5;

    /**
     * Maximum time in mins after which files with time stamp older than
     * expiredTimeMinsStartup be dumped (used on start up)
     */
    private static long expiredTimeMinsStartup = 5;

    public static String defaultFrom = "MsgSrv";

    /**
     * oldFilesCnt grows by one for each readable file passed to addFile. maxFilesCntRun of -1
     * disables the run-time check. logMaxFilesRunLastEmlTime starts at -1, so the first over-limit
     * file always qualifies for a severe log when throttling is on.
     */
    private static long oldFilesCnt = 0,
            maxFilesCntRun = -1,
            /**
             * The minimum of time which be kept between each email send
             * for max files at run time check
             */
            runningMinEmlSendMilli = -1,
            logMaxFilesRunLastEmlTime = -1,
            /**
             * The minimum of time which be kept between each email send
             * for SMTP_ERROR_LEVEL_GT_CHECK check
             */
            logErrsMinEMalSendMilli = -1;

    /**
     * Fully qualified name of the SMSSender implementation, taken from SMS_SENDER_API.
     */
    private String smsSenderApi;

    private static QuickServer quickserver;

    private static int minMobLen = 10;
    private static String instanceNationalCode = "91";

    private SendSMS() {}

    /**
     * Only the first call reads config. Later calls return the same instance and ignore both
     * arguments. A non-numeric NO_OF_THREADS or sleep value throws NumberFormatException after
     * sendSMS has already been assigned.
     */
    public static SendSMS getInstance(ApplicationConfiguration config, QuickServer qs){
         if(sendSMS == null) {

             sendSMS = new SendSMS();
             quickserver = qs;

             if(sendSMS.smsSenderApi == null ) {
                 //get implementing SMS Sender class
                 sendSMS.smsSenderApi = (String) config.get("SMS_SENDER_API");
             }

             if(config.get("NO_OF_THREADS") != null)
                noOfThreads = Integer.parseInt(((String)
                    config.get("NO_OF_THREADS")));

             if(config.get("SLEEP_WHEN_EMPTY") != null)
                sleepWhenEmpty = Long.parseLong((String)
                    config.get("SLEEP_WHEN_EMPTY"));

             if(config.get("SLEEP_BETWEEN") != null)
                sleepBw = Long.parseLong((String)
                    config.get("SLEEP_BETWEEN"));

             if(config.get("SLEEP_BETWEEN_EXPIRED") != null)
                sleepBwExp = Long.parseLong((String)
                    config.get("SLEEP_BETWEEN_EXPIRED"));
         }

         return sendSMS;
    }

    /**
     * Loads the configured class through QuickServer and returns a new instance on every call. Any
     * failure, including a call before configuration, becomes a RuntimeException carrying the
     * original message.
     */
    public static SMSSender makeSMSSender(){
        try {
            return (SMSSender) quickserver.getClass(sendSMS.smsSenderApi, true).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error loading " + sendSMS.smsSenderApi + " class : " + e.getMessage());
        }
    }

    /**
     * Only for callers that run after getInstance(config, qs); earlier calls throw
     * IllegalStateException.
     */
    public static SendSMS getInstance() {
        if(sendSMS == null)
           throw new IllegalStateException("Not yet ready!");

        return sendSMS;
    }

    public static int getMinMobLen() {
        return minMobLen;
    }

    public static void setMinMobLen(int minMobLen) {
        SendSMS.minMobLen = minMobLen;
    }

    public static String getInstanceNationalCode() {
        return instanceNationalCode;
    }

    public static void setInstanceNationalCode(String code) {
        // A null code is ignored and the previous value is kept.
        if(code != null) {
            instanceNationalCode=code;
        }
    }

    public static boolean getRelay() {
        return relay;
    }

    public static void setRelay(boolean relayP) {
        relay = relayP;
    }

    public static boolean getPostBackMsgStat() {
        return postBackStat;
    }

    public static void setPostBackMsgStat(boolean b) {
        postBackStat = b;
        // Also passed to EnMessage, so both classes hold the same flag.
        EnMessage.setPostBackMsgStat(b);
    }

    public static int getNoOfThreads() {
        return noOfThreads;
    }

    public static long getExpiredTimeMinsStartup() {
        return expiredTimeMinsStartup;
    }

    public static void setExpiredTimeMinsStartup(long expiredTimeMinsStartupP) {
        expiredTimeMinsStartup = expiredTimeMinsStartupP;
    }

    public static String getDefaultFrom() {
        return defaultFrom;
    }

    public static void setDefaultFrom(String defaultFrom) {
        SendSMS.defaultFrom = defaultFrom;
    }

    public static void setDirExpired(String s) {
        dirExpired = s;
    }


    public static String getDirExpired() {
        return dirExpired;
    }

    public static long getExpiredTimeMinsRun() {
        return expiredTimeMinsRun;
    }

    public static void setExpiredTimeMinsRun(long expiredTimeMinsRunP) {
        expiredTimeMinsRun = expiredTimeMinsRunP;
    }

    public static long getMaxFilesCountStartup() {
        return maxFilesCountStartup;
    }

    public static void setMaxFilesCountStartup(long maxFilesCountStartupP) {
        maxFilesCountStartup = maxFilesCountStartupP;
    }

    public static long getMaxFilesCountRun() {
        return maxFilesCntRun;
    }

    public static void setMaxFilesCountRun(long maxFilesCntRunP) {
        maxFilesCntRun = maxFilesCntRunP;
    }

    public static long getErrsMinEMailSendMilli() {
        return logErrsMinEMalSendMilli;
    }

    public static void setErrsMinEMailSendMilli(long logErrsMinEMalSendMilliP) {
        logErrsMinEMalSendMilli = logErrsMinEMalSendMilliP;
    }

    public static long getRunningMinEmlSendMilli() {
        return runningMinEmlSendMilli;
    }

    public static void setRunningMinEmlSendMilli(long runningMinEmlSendMilliP) {
        runningMinEmlSendMilli = runningMinEmlSendMilliP;
    }

    /**
     * Rebuilds the outbox path from the id ("abc" becomes outbox/abc.sms). Only readable files are
     * counted, and a count over maxFilesCntRun produces exactly one severe or warning log.
     */
    public synchronized void addFile(String id) {
        File file = new File(DIR_OUTBOX_F + File.separator +
                id + ".sms");

        if(file.canRead()) {
            oldFilesCnt++;
            if(getMaxFilesCountRun() > -1) {
                if(oldFilesCnt > getMaxFilesCountRun()) {
                    boolean mailSend = false;
                    // Throttles severe logs, which a handler such as SMTPHandler may send as mail.
                    // With 60000 ms, files going over the limit at t and t+30s give one severe log
                    // and then one warning.
                    if(getRunningMinEmlSendMilli() > -1) {
                        //to decide if error is to be marked as severe
                        //so that any logger (like SMTPHandler) send out mail
                        //as per their settings
                        long diff = (System.currentTimeMillis()-logMaxFilesRunLastEmlTime);
                        if(diff > getRunningMinEmlSendMilli()) {
                            mailSend = true;
                            logger.severe("Number of files to process is " + oldFilesCnt);
                            //update time
                            logMaxFilesRunLastEmlTime = System.currentTimeMillis();
                        }
                    }

                    if(!mailSend) {
                        logger.warning("Number of files to process is " + oldFilesCnt);
                    }
                }
            }
        } else {
            logger.warning("Could not read file : " + DIR_OUTBOX +
                    File.separator + id + ".sms");
        }
    }

    /**
     * Static, but it uses sendSMS and quickserver, so getInstance(config, qs) must have run first.
     */
    public static void loadOldList() {
        File file = DIR_OUTBOX_F;
        File[] files = null;

        if(file.canRead()) {

            files = file.listFiles(new SMSFileList());

            long sTime = System.currentTimeMillis(), eTime;
            long cnt = 0;

            if(getExpiredTimeMinsStartup() > -1) {
                logger.info("Will check for expired files now, "
                        + "expired mins :" + getExpiredTimeMinsStartup());
            }

            // Values below 1 skip the expiry check, so every listed file is queued.
            long expTime = getExpiredTimeMinsStartup();
            File f;
            for (int i = 0; files != null && i<files.length; i++) {
                try {
                    // The canonical form is preferred; if it cannot be resolved, the absolute path
                    // is used.
                    f = files[i].getCanonicalFile();
                } catch(IOException e) {
                    e.printStackTrace();
                    f = new File(files[i].getAbsolutePath());
                }

                // Expired files are only counted here. They are neither registered nor sent.
                if(expTime >= 1 && MSUtils.checkFileExpired(f, expTime, false)) {
                    cnt++;
                } else {
                    // Strips the ".sms" extension to get the id that addFile expects: "abc.sms"
                    // gives "abc".
                    sendSMS.addFile(f.getName().substring(0, f.getName().length() - ".sms".length()));
                    Senders.send(f, null, Senders.MSG_SVR_THREAD_POOL_OLD);
                }

                // A 5 ms pause per file, so 2000 files take at least 10 seconds.
                try {Thread.sleep(5);} catch(Exception e) {}

                // True at i = 0, 5001, 10002 and so on, so progress is logged after file 1, 5002
                // and so on.
                if((i%5001) == 0) {
                    logger.warning("Current Expired files count : " + cnt
                            + " after file " + (i+1) + " total " + files.length);
                }
            }

            eTime = System.currentTimeMillis();
            logger.warning("Expired files count : " + cnt
                    + " time taken :" + (eTime - sTime)
                    + " milliseconds, old files :" + oldFilesCnt);

            if(getMaxFilesCountStartup() > -1) {
                // oldFilesCnt here counts the registered, non-expired files. With the default
                // limit of 2000, 2001 such files stop the server and exit with status 0.
                if(oldFilesCnt > getMaxFilesCountStartup()) {
                    logger.severe("App will exit : number of files to process at start up "
                        + "is more than maxFilesCountStartup : "
                        + getMaxFilesCountStartup()
                        + " number of files is :" + oldFilesCnt);

                    try{
                        // A shutdown failure is only logged; the process exits regardless.
                        quickserver.stopServer();
                    } catch(Exception e) {
                        logger.warning("Ignorable shutdown error " + e);
                        e.printStackTrace();
                    }

                    System.exit(0);
                }
            }
        } else {
            logger.warning("Can't read file : " + file);
        }
    }
}
