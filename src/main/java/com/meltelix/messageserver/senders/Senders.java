/*
 * Keeps four shared static lists of SMS senders, national and international in round robin and
 * failover forms, and dispatches send tasks. load reads a master properties file and calls
 * loadPro, which runs loadLoop once per key prefix. Each loadLoop builds a fresh list through
 * loadSender, swaps it into the matching static list in place, and then cleans up the senders it
 * replaced. send wraps a file and message in a SendTask and either runs it on the calling thread
 * or queues it on a named EnsPool pool. Load failures collect in loadErrs for getLoadErrors, while
 * getCount, clear and getSendersInfo report on or drain the shared state.
 */
package com.meltelix.messageserver.senders;

import com.meltelix.commonutil.threads.EnsPool;
import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.MessageServer;
import com.meltelix.messageserver.SMSSender;
import com.meltelix.messageserver.SendSMS;
import com.meltelix.messageserver.response.ResponseFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.ApplicationConfiguration;

/**
 * Holds the configured SMS senders (national and international, round robin and failover)
 * and dispatches send tasks either synchronously or through the message server pool.
 */
public class Senders {

    private static Logger logger = Logger.getLogger(Senders.class.getName());
    /**
     * send compares this with EnMessage.getSyncMode using case-sensitive equals, so only the exact
     * value "Sync" runs the task on the caller's thread.
     */
    public static final String MSG_SEND_SYNC= "Sync";//SYNC by the same thread

    /**
     * This is the default pool for send(File, EnMessage). Both this pool and the _OLD pool are
     * counted in getCount and drained in clear.
     */
    public static final String MSG_SVR_THREAD_POOL = "MSG_SVR";
    public static final String MSG_SVR_THREAD_POOL_OLD = "MSG_SVR_OLD";
    public static final String MSG_SVR_ROUND_ROBIN_TYPE = "r";
    public static final String MSG_SVR_FAILOVER_TYPE = "f";

    /**
     * getSenders accepts these keys after lowercasing its argument, so "RI" selects the
     * international round robin list.
     */
    public static final String SENDERS_ROUND_ROBIN_NATIONAL = "rn";
    public static final String SENDERS_FAILOVER_NATIONAL = "fn";
    public static final String SENDERS_ROUND_ROBIN_INTER = "ri";
    public static final String SENDERS_FAILOVER_INTER = "fi";

    /**
     * loadLoop replaces the contents of these lists in place rather than reassigning the fields,
     * so lists already returned by getSenders, getFailOvers or getRoundRobins stay attached to the
     * live senders.
     */
    private static ArrayList<SMSSender2> failOverSenders = new ArrayList<SMSSender2>();
    private static ArrayList<SMSSender2> roundRobinSenders = new ArrayList<SMSSender2>();//use the round robin path

    private static ArrayList<SMSSender2> failOverIntlSenders = new ArrayList<SMSSender2>();
    private static ArrayList<SMSSender2> roundRobinIntlSenders = new ArrayList<SMSSender2>();//use the round robin path

    /**
     * getNextIndex advances this counter and resetSenderCount sets it back to 1. Neither method
     * takes a lock.
     */
    private static int nextIndex = 0;
    /**
     * loadPro sets this from TRY_ALL_ROUND_ROBINS on each load.
     */
    private static boolean tryAllRoundRobins = false;

    private static boolean useIntl = false;
    private static boolean fallBackNtl = false;
    /**
     * load empties this buffer at its start. load, loadPro, loadSender and ResponseFactory.load
     * then append to it, so it reports only the latest load.
     */
    private static StringBuilder loadErrs = new StringBuilder();
    private static String sendersProFile = "";
    private static String serverDesc = "Not set";

    /**
     * This counts synchronous sends; send increments it under the class lock.
     */
    private static long syncCnt = 0;

    public static boolean isUseIntl() { return useIntl; }

    public static boolean isFallBackNational() { return fallBackNtl; }

    /**
     * The counter is incremented before it is returned. After resetSenderCount, the next call
     * returns 2; on a fresh start the first call returns 1.
     */
    public static int getNextIndex()
    {
        nextIndex++;
        return (nextIndex);
    }

    public static ArrayList<SMSSender2> getFailOvers() { return (failOverSenders); }
    public static ArrayList<SMSSender2> getRoundRobins() { return (roundRobinSenders); }

    /**
     * A null type or any unrecognised key falls back to the national failover list.
     */
    public static ArrayList<SMSSender2> getSenders(String type) {
        if (type== null)
            return(failOverSenders);

        type = type.toLowerCase();
        if (SENDERS_ROUND_ROBIN_NATIONAL.equals(type))
            return(roundRobinSenders);
        else if (SENDERS_FAILOVER_NATIONAL.equals(type))
            return(failOverSenders);
        else if (SENDERS_ROUND_ROBIN_INTER.equals(type))
            return(roundRobinIntlSenders);
        else if (SENDERS_FAILOVER_INTER.equals(type))
            return(failOverIntlSenders);
        else
            return(failOverSenders);
    }

    public static EnMessage send(File f, EnMessage enM) {
        return(send(f, enM, MSG_SVR_THREAD_POOL));
    }

    /**
     * The response starts as success with response code "na" and a message that reflects the
     * current relay setting. Only the synchronous path overwrites its success code and ids.
     */
    public static EnMessage send(File f, EnMessage enM, String pool) {
        SendTask task = new SendTask(f, enM);
        EnMessage enMessageRes = new EnMessage();
        enMessageRes.setSuccessCode(SMSSender.MSG_SUCCESS);
        String msg= "na";
        enMessageRes.setResponseCode(msg);
        SendSMS sndSMS = SendSMS.getInstance();
        if (sndSMS.getRelay())
            enMessageRes.setResponseMessage("SMS Saved. Relay On");
        else
            enMessageRes.setResponseMessage("SMS Saved. Relay Off");
        // A null enM never enters this branch, so it always goes to the pool.
        if ((enM != null) && (MSG_SEND_SYNC.equals(enM.getSyncMode()))) {
            // The task must finish before the success code and sender, provider and client ids are
            // copied, so they are read from enM after the task has run.
            task.runGuarded();
            synchronized (Senders.class) {
                syncCnt++;
            }
            enMessageRes.setSuccessCode(enM.getSuccessCode());
            enMessageRes.setSenderId(enM.getSenderId());
            enMessageRes.setProviderId(enM.getProviderId());
            enMessageRes.setClientId(enM.getClientId());
            
            logger.fine("enM.getProviderId() "+ enM.getProviderId());

            // clean runs only after every field has been copied from enM.
            task.clean();
        } else {
            // The task is queued under the given pool name, and success is returned at once,
            // before the send has actually happened.
            EnsPool.execute(pool, task);
            enMessageRes.setSuccessCode(SMSSender.MSG_SUCCESS);
        }

        return enMessageRes;
    }

    /** returns a information string of the current message server.
     * it is queue count and complete counts. */
    public static String getCount()
    {
        // Reports queued task counts, then completed task counts, for both pools, followed by the
        // synchronous send count. The text is logged and returned.
        long cnt = 0;
        cnt = EnsPool.tasksCount(MSG_SVR_THREAD_POOL);
        long cntOld = EnsPool.tasksCount(MSG_SVR_THREAD_POOL_OLD);
        StringBuilder sb= new StringBuilder();
        sb.append("cnt from pool :").append(MSG_SVR_THREAD_POOL);
        sb.append(" is ").append(cnt+" & pool ").append(MSG_SVR_THREAD_POOL_OLD).append(" is ").append(cntOld);

       cnt = EnsPool.tasksCompletedCount(MSG_SVR_THREAD_POOL);
       cntOld = EnsPool.tasksCompletedCount(MSG_SVR_THREAD_POOL_OLD);
        sb.append(". Completed cnt from pool :").append(MSG_SVR_THREAD_POOL);
        sb.append(" is ").append(cnt+" & pool ").append(MSG_SVR_THREAD_POOL_OLD).append(" is ").append(cntOld);

        sb.append(" sync count is ").append(syncCnt);


        logger.info(sb.toString());
        return(sb.toString());
    }

    /** return cnt of tasks removed from the pool */
    public static int clear()
    {
        // The relay is switched off while the pools drain, so new messages are not queued, and the
        // saved setting is restored afterwards.
        boolean oldRelay = SendSMS.getRelay();
        SendSMS.setRelay(false);// sms not going to be saved into the queue and this will prevent working threads from doing more work.
        try {
            Thread.sleep(10);//sleep for times sake... make sure most of the sleeping threads wake up!
            //e.g. enter into this route as the last enqueue here happens the same time.
        } catch (Exception ex) { logger.log(Level.WARNING, "Pool clear sleep err "+ ex); }
        // The result is the total removed from both pools, for example 3 + 1 = 4.
        int removed= EnsPool.clearPoolRequest(MSG_SVR_THREAD_POOL);
        int removedOld= EnsPool.clearPoolRequest(MSG_SVR_THREAD_POOL_OLD);
        logger.log(Level.INFO, "Pool removed "+ removed +" tasks; old pool :"+ removedOld);
        SendSMS.setRelay(oldRelay);
        return(removed + removedOld);
    }

    public static void resetSenderCount()
    {
        nextIndex = 1;
    }

    /** load the senders config.
     *
     * @param propsFileName senders properties file listing the sender config files.
     * @throws java.lang.Exception
     */
    public static void load(QuickServer qs, String propsFileName) throws Exception {
        Properties sendersProps = null;
        InputStream is= null;
        sendersProFile = propsFileName;
        // Clearing first means getLoadErrors shows only problems from this load.
        loadErrs.delete(0, loadErrs.length());
        try {
            ApplicationConfiguration config = qs.getConfig().getApplicationConfiguration();
            // If the key is absent, serverDesc keeps its earlier value, starting as "Not set".
            if(config.containsKey("server-description"))
            {
                serverDesc = (String) config.get("server-description");
            }

            sendersProps = new Properties();
            logger.info("props File Name :"+ propsFileName);
            is =new BufferedInputStream(new FileInputStream(propsFileName));
            sendersProps.load(is);

            loadPro(qs, sendersProps);
            // This step runs only if everything before it succeeded, because any exception jumps
            // to the catch block. That catch block records the error instead of rethrowing it.
            ResponseFactory.load(qs, propsFileName, loadErrs);

        } catch (Exception e) {
            logger.log(Level.WARNING, "loading :"+ e, e);
            loadErrs.append(" >load Err ");
            loadErrs.append(e.toString());
            loadErrs.append("; propsFileName :");
            loadErrs.append(propsFileName);
            loadErrs.append("\n");

        } finally {
            if (is!= null) {
                try {
                    is.close();
                } catch (IOException ex) { logger.log(Level.WARNING, "loading is.close:"+ ex, ex); }
            }
        }

    }//end load

    private static void loadPro(QuickServer qs, Properties sendersProps) throws Exception
    {
        String configFile = null;
        try {
            logger.fine("sendersProps :"+ sendersProps);

            String tryAllRoundRobinsValue = sendersProps.getProperty("TRY_ALL_ROUND_ROBINS");
            // For example, "1" or "TRUE" gives true, while "yes" or a missing key gives false.
            tryAllRoundRobins = (tryAllRoundRobinsValue!=null && ("1".equals(tryAllRoundRobinsValue) || "true".equalsIgnoreCase(tryAllRoundRobinsValue)));

            // Keys are the prefix plus an integer. "SMS_SENDER_API_R_I_1" therefore never matches
            // the "SMS_SENDER_API_R_" loop, which looks only for SMS_SENDER_API_R_1,
            // SMS_SENDER_API_R_2 and so on.
            String propFilePre = "SMS_SENDER_API_R_";
            loadLoop(sendersProps, propFilePre, qs, " local round robin ", roundRobinSenders);

            propFilePre = "SMS_SENDER_API_F_";
            loadLoop(sendersProps, propFilePre, qs, " local failover ", failOverSenders);


            propFilePre = "SMS_SENDER_API_R_I_";
            loadLoop(sendersProps, propFilePre, qs, " intl round robin ", roundRobinIntlSenders);

            propFilePre = "SMS_SENDER_API_F_I_";
            loadLoop(sendersProps, propFilePre, qs, " local failover ", failOverIntlSenders);

            logger.info("round robin loaded :"+ roundRobinSenders.size());
            logger.info("fail over loaded :"+ failOverSenders.size());
            logger.info("round robin intl loaded :"+ roundRobinIntlSenders.size());
            logger.info("fail over intl loaded :"+ failOverIntlSenders.size());
            logger.info("SendSMS.DIR_BAD_SMS :"+ SendSMS.DIR_BAD_SMS);
            logger.info("Try All Round Robins :"+ tryAllRoundRobinsValue +" (null ok means not set.) tryAllRoundRobins :"+ tryAllRoundRobins);

        } catch (Exception e) {
            logger.log(Level.WARNING, "loading :"+ e, e);

            loadErrs.append(" >loadPro Err ");
            loadErrs.append(e.toString());
            loadErrs.append("; configFile :");
            loadErrs.append(configFile);
            loadErrs.append("\n");

        }
    }//end loadPro



    /**
     * Calls cleanup on each replaced sender and then empties the copied list. An exception stops
     * the remaining cleanups and is only logged.
     */
    private static void cleanUp(ArrayList<SMSSender2> oSenders)
    {
        try {
        Iterator<SMSSender2> o = oSenders.iterator();
        while (o.hasNext())
        {
            SMSSender2 sndr = o.next();
            sndr.cleanup();
            sndr = null;
        }
        oSenders.clear();
        oSenders = null;
        } catch (Exception ex) { logger.log(Level.WARNING, "(non fatal)clean up err :"+ ex, ex); }
    }


    /**
     * Reads prefix+1, prefix+2 and so on until the first missing key. With keys _1, _2 and _4,
     * only two configs are tried.
     */
    private static void loadLoop(Properties sendersProps, String propFilePre, QuickServer qs, String typeLabl, ArrayList<SMSSender2> sendersTo)
    {
        ArrayList<SMSSender2> newSenders = new ArrayList<SMSSender2>();
        int i = 1;
        String configFile = sendersProps.getProperty(propFilePre+ i);
        logger.fine("looking for :"+ propFilePre+ i +", got :"+ configFile);

        while (configFile!= null)//repeat in round robins
        {
            // loadSender leaves out a sender that fails to load, but i still advances, so the list
            // can hold fewer senders than keys read.
            loadSender(qs, sendersProps, typeLabl, configFile, i, newSenders);
            i++;
            configFile = sendersProps.getProperty(propFilePre+ i);
        }

        // The old senders are copied first so they can still be cleaned up after the live list has
        // been emptied.
        ArrayList<SMSSender2> oSenders = new ArrayList<SMSSender2>(sendersTo);

        // Removing the list from itself empties it in place, keeping the same object that callers
        // hold.
        sendersTo.removeAll(sendersTo);

        sendersTo.addAll(newSenders);

        // Old senders are cleaned only after the new ones are installed.
        cleanUp(oSenders);
    }//loadLoop


    /**
     * Reads one sender config file, instantiates the class named by its "class" property through
     * the QuickServer class loader, and calls loadConfig. The sender is added only when loadConfig
     * returns true. I/O, class loading or cast exceptions are appended to loadErrs.
     */
    private static void loadSender(QuickServer qs, Properties sendersProps, String typeLabl, String configFile, int i, ArrayList<SMSSender2> senders)
    {
        InputStream in = null;
        try {

            logger.fine("prepare index "+ i +" "+ typeLabl +" provider configFile :"+ configFile);
            Properties properties = new Properties();
            in= new FileInputStream(configFile);
            properties.load(in);
            String clazz= properties.getProperty("class");

            // The class needs an accessible no-argument constructor and must be an SMSSender2, or
            // an exception is recorded.
            SMSSender2 sender= (SMSSender2)qs.getClass(clazz, true).newInstance();

            logger.fine("start index "+ i +" "+ typeLabl +" provider :"+ configFile);
            boolean ok= sender.loadConfig(properties, configFile);
            logger.fine("done index "+ i +" "+ typeLabl +" provider :"+ configFile +", load ok :"+ ok);

            if (ok)
                senders.add(sender);
            else
                logger.log(Level.WARNING, "Init sender error id:"+ (sender==null?"sender null":sender.getId()) +", "+ typeLabl +", "+ configFile);
        }  catch (Exception e) {
             logger.log(Level.WARNING, "Init sender error:"+ e, e);

            loadErrs.append(" >load1 Err ");
            loadErrs.append(e.toString());
            loadErrs.append("; configFile :");
            loadErrs.append(configFile);
            loadErrs.append("\n");
        } finally {
            if (in!= null) {
                try {
                    in.close();
                } catch (IOException ex) { logger.log(Level.WARNING, "Init sender close error (can ignore):"+ ex, ex); }
                finally {
                    in= null;
                }
            }

        }
    }//loadSender

    /**
     * An empty buffer gives "No errors."; otherwise the collected text is returned with an end
     * marker appended.
     */
    public static String getLoadErrors() {
        String s= loadErrs.toString();
        if (s.length()== 0)
            return("No errors.");
        s += "\nEnd Errors.";
        return(s);
    }

    public static boolean getTryAllRoundRobins() {
        return tryAllRoundRobins;
    }

    /** Prepare a text summary of the loaded senders */
    public static String getSendersInfo()
    {

        // If canonicalisation fails, the name of "./" itself is reported.
        File parent= new File("./");
        try { parent= parent.getCanonicalFile(); } catch (Exception ex) { logger.log(Level.WARNING, "parent f:"+ ex, ex); }
        StringBuilder sb= new StringBuilder();
        try {
            sb.append("Senders Info :");
            sb.append(serverDesc);
            sb.append(" :");
            sb.append(sendersProFile);
            sb.append("; Msg Svr version :");
            sb.append(MessageServer.version);
            sb.append(".\nRunning on folder :");
            sb.append(parent.getName());
            sb.append(".\n");

            // Writes a header with the server description, properties file, version and working
            // folder, then one line per sender list.
            senderInfo(sb, roundRobinSenders, "Round robins");

            senderInfo(sb, failOverSenders, "Fail robins");


            senderInfo(sb, roundRobinIntlSenders, "Intl Round robins");

            senderInfo(sb, failOverIntlSenders, "Intl Fail overs");



        } catch (Exception ex) { sb.append("\nERR "+ex); logger.log(Level.WARNING, "e:"+ ex, ex); }

        return ( sb.toString());
    }

    /**
     * The label is followed directly by the list size, giving for example "Round robins2[ (1)
     * descA ;\t (2) descB ;\t]". Null entries are flagged but not numbered.
     */
    private static void senderInfo(StringBuilder sb, ArrayList<SMSSender2> sndrs, String msg)
    {
        int cnt = 1;
            sb.append(msg );
            sb.append(sndrs.size());
            sb.append("[");
            Iterator<SMSSender2> it = sndrs.iterator();
            while (it.hasNext()) {

                SMSSender2 c = it.next();
                if (c == null) {
                    sb.append(" ERROR NULL Fail over SENDER ;");
                    continue;
                }
                sb.append(" (");
                sb.append(cnt);
                sb.append(") ");

                sb.append(c.getDescription());
                sb.append(" ;\t");

                cnt++;
            }
            sb.append("]\n");
    }

    static String getSendersInfo(String option, boolean b)
    {
        return("");
    }
    
    /**
     * Builds the fixed text "ACL HTTP (Id )", which does not depend on any field.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("ACL HTTP (Id ");
        sb.append(")");
        return sb.toString();
    }

}
