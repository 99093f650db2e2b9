/*
 * A QuickServer hook that configures java.util.logging once per JVM when it sees the first
 * PRE_STARTUP event. It sets the root logger to FINEST and adds an SMTPHandler built from
 * application configuration keys with defaults. It adds size-rotated text file handlers to the
 * org.quickserver and com.meltelix.messageserver loggers, and the first of these is also set as
 * QuickServer's application logger. Any other event, or any event after setup has succeeded,
 * returns false and changes nothing.
 */
package com.meltelix.messageserver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.net.ServerHook;
import org.quickserver.net.server.QuickServer;

import smtphandler.SMTPHandler;

/**
 * This class will setup the configuration for Logger
 */
public class SetupLoggingHook implements ServerHook {

    private QuickServer quickserver;

    private SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyHHmm");
    private Date time;

    /**
     * Static, so setup runs only once even if several hook instances receive PRE_STARTUP.
     */
    private static boolean initDone = false;

    public SetupLoggingHook() {
         sdf.setLenient(false);
    }

    public String info() {
        return "Server Hook to setup logging.";
    }

    public void initHook(QuickServer quickserver) {
        this.quickserver = quickserver;
    }

    public boolean handleEvent(int event) {
        if(event == ServerHook.PRE_STARTUP && !initDone){
            time = new Date();
            Logger logger = null;
            FileHandler txtLog = null;

            File log = new File("./log/");
            // Creates ./log if it is missing; if it cannot be created, the FileHandler
            // constructors throw IOException.
            if(!log.canRead()) {
                log.mkdir();
            }

            try {
                logger = Logger.getLogger("");
                // FINEST lets every record reach the handlers, so each handler's own level decides
                // what it writes or sends.
                logger.setLevel(Level.FINEST);
                logger.addHandler(makeSMTPHandler(quickserver));

                logger = Logger.getLogger("org.quickserver");
                // %u is a number that keeps concurrent processes apart and %g is the rotation
                // generation. Each file holds up to 1,048,576 bytes, with 50 generations kept, and
                // existing files are appended to.
                txtLog = new FileHandler("log/MessageServer_QuickServer_%u%g.txt",
                        1048576, 50, true);
                txtLog.setFormatter(new SimpleTextFormatterWithThreadId());
                txtLog.setLevel(Level.FINEST);
                logger.addHandler(txtLog);
                quickserver.setAppLogger(logger);

                logger = Logger.getLogger("com.meltelix.messageserver");
                txtLog = new FileHandler("log/MessageServer_%u%g.txt", 1048576, 50, true);
                txtLog.setFormatter(new SimpleTextFormatterWithThreadId());
                txtLog.setLevel(Level.FINEST);
                logger.addHandler(txtLog);
            } catch (IOException e) {
                System.err.println("Could not create txtLog FileHandler : " + e);
                // initDone stays false, so a later PRE_STARTUP event runs setup again.
                return false;
            }

            initDone = true;

            return true;
        } else {
            return false;
        }
    }

    private String getDate() {
        return sdf.format(time);
    }

    /**
     * Each SMTP_* key falls back to a built-in default when absent. A non-numeric SMTP_BUFFER_SIZE
     * throws NumberFormatException.
     */
    private SMTPHandler makeSMTPHandler(QuickServer quickserver) throws IOException {
        HashMap appConfig = quickserver.getConfig().getApplicationConfiguration();

        String temp = null;
        SMTPHandler smtpHandler = new SMTPHandler();

         // SMTP_BUFFER_SIZE
        temp = (String) appConfig.get("SMTP_BUFFER_SIZE");
        if(temp==null) temp = "1";
        smtpHandler.setBufferSize(Integer.parseInt(temp));

        // SMTP_FROM_EMAIL
        temp = (String) appConfig.get("SMTP_FROM_EMAIL");
        if(temp==null) temp = "server@company.example";
        smtpHandler.setFrom(temp);

        // SMTP_SERVER_HOST
        temp = (String) appConfig.get("SMTP_SERVER_HOST");
        if(temp==null) temp = "127.0.0.1";
        smtpHandler.setSMTPHost(temp);

        // SMTP_SUBJECT
        temp = (String) appConfig.get("SMTP_SUBJECT");
        if(temp==null) temp = "Accosa - VDSProxy Error";
        smtpHandler.setSubject(temp);

        // SMTP_TO_EMAIL
        temp = (String) appConfig.get("SMTP_TO_EMAIL");
        if(temp==null) temp = "alerts@company.example";
        smtpHandler.setTo(temp);

        // SMTP_ERROR_LEVEL
        temp = (String) appConfig.get("SMTP_ERROR_LEVEL");
        if(temp==null) temp = "SEVERE";

        // Case-sensitive match: "SEVERE" and "WARNING" map to those levels, and any other value,
        // such as "severe" or "FINE", gives INFO.
        if(temp.equals("SEVERE")) {
            smtpHandler.setLevel(Level.SEVERE);
        } else if(temp.equals("WARNING")) {
            smtpHandler.setLevel(Level.WARNING);
        } else {
            smtpHandler.setLevel(Level.INFO);
        }

        return smtpHandler;
    }
}
