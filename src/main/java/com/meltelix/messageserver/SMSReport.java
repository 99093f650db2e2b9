/*
 * Appends one pipe-separated line per SMS message to a report file under ./reports, so the files
 * can serve as a log of messages handled by the server. getInstance creates the single shared
 * instance, creating the file if needed or else resuming the running serial number from the last
 * non-blank line of the existing file. reportSMS then writes a header row before the first record
 * and before the first record after a rotation. After each append, a file over 1024 KB is renamed
 * with a timestamp suffix and reporting continues in a fresh file at the original path.
 */
package com.meltelix.messageserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * This class writes the SMS messages on server to filesystem.
 * These files could be used as a way of logging/reporting these messages
 */
public class SMSReport {

    private static Logger logger = Logger.getLogger(
                SMSReport.class.getName());

    /**
     * Singleton created lazily by getInstance; it stays null if setup throws.
     */
    private static SMSReport smsReport;
    private static String fileName = "SMSReport";
    private static SimpleDateFormat sdf;
    private Date time;
    private File report = null;
    /**
     * Serial number written in the first column; it is static, seeded from the existing file, and
     * incremented before every write attempt, including ones that later fail.
     */
    private static long count = 0;

    /**
     * When true, reportSMS writes the header row before the record; it is cleared only after a
     * successful write, so a failed write leaves the header pending.
     */
    private boolean isNewFile = false;

    /**
     * Used to set the report file
     */
    public void setReportFile(File report) {
        this.report = report;
    }

    public File getReportFile() {
        return report;
    }

    /**
     * Synchronized so that incrementing count, choosing whether to write the header and appending
     * to the file happen as one step per message.
     */
    public synchronized void reportSMS(EnMessage enMessage) {
        FileWriter fw = null;

        BufferedWriter out = null;
        try {
            count++;
            StringBuffer content = new StringBuffer();

            // count reaches 1 only when no earlier serial number was recovered, meaning the file
            // is new or had no usable last line.
            if(count == 1)
              isNewFile = true;

            if(isNewFile) {
                content.append("No.");
                content.append('|');
                content.append("To");
                content.append('|');
                content.append("sender");
                content.append('|');
                content.append("client-id");
                content.append('|');
                content.append("provider-id");
                content.append('|');
                content.append("Message");
                content.append('|');

                content.append("Date and Time");
                content.append('|');

                content.append("Sent Status (SuccessCode)");
                content.append('\r');
                content.append('\n');
            }

            content.append(count);
            content.append('|');

            content.append(enMessage.getSMSMessage().getRcpPhone().getNumber());
            content.append('|');

            content.append(enMessage.getSenderId());
            content.append('|');

            content.append(enMessage.getClientId());
            content.append('|');

            content.append(enMessage.getProviderId());
            content.append('|');

            String xml = enMessage.toXML();

            /**
             * Replace EOL (end of line) characters so that each
             * message stays on a single line of the report.
             */
            xml = xml.replaceAll("\r", "[CR]");
            // The XML goes in a single column, so line breaks are replaced by markers: "a\r\nb"
            // becomes "a[CR][LF]b".
            xml = xml.replaceAll("\n", "[LF]");
            content.append(xml);
            content.append('|');

            content.append(new Date());
            content.append('|');

            content.append(enMessage.getSuccessCode());

            content.append("\r\n");

            // Opened in append mode and closed for every message, so earlier records are kept and
            // each line is on disk once this call returns.
            fw = new FileWriter(report.getAbsolutePath(), true);
            out = new BufferedWriter(fw);
            out.write(content.toString(), 0, content.length());
            out.flush();

            isNewFile = false;
        } catch(Exception e) {
            logger.warning("Error appending to report file : " + e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch(Exception e) {
                logger.warning("Error closing Report file : " + e);
            }
        }

        // Integer kilobytes: 1,049,600 bytes gives 1025 KB, which rotates; exactly 1,048,576 bytes
        // gives 1024 KB, which does not.
        long size = (long) (report.length()/1024.0);

        logger.finest("Report file length : " + size + " KB");
        if(size > 1024) { //more than 1 MB start a new report
            // report keeps the original path, so the next append recreates SMSReport.csv after the
            // current contents are renamed away.
            File oldFile = new File(report.getAbsolutePath());
            // The path must contain ".csv"; otherwise i is -1 and substring throws.
            int i = report.getAbsolutePath().indexOf(".csv");
            // For example, ./reports/SMSReport.csv becomes ./reports/SMSReport_yyyyMMdd_HHmm.csv,
            // filled in from the current time by getDate.
            File newFile = new File(report.getAbsolutePath().substring(0, i) + "_"
                    + getDate() + ".csv");
            report.renameTo(newFile);
            report = oldFile;

            isNewFile = true;
        }
    }

    /**
     * The constructor sets the static count, so a recovered value of 42 makes the next record
     * number 43.
     */
    private SMSReport(long oldCount) {
        count = oldCount;

        if(sdf == null) {
            sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
            sdf.setLenient(false);
        }
    }

    /**
     * Synchronized so that only one instance and one file scan happen. If setup throws, the
     * failure is logged and null is returned, and the next call tries again.
     */
    public static synchronized SMSReport getInstance() {
        if (smsReport == null) {
            try {
                File reportDir = new File("./reports/");
                if(!reportDir.canRead()) {
                    reportDir.mkdir();
                }

                File reportFile = new File("./reports/" + fileName + ".csv");

                long oldCount = 0;
                String lastLine = "0";

                // createNewFile returns false when the file already exists, and only then is the
                // old serial number recovered.
                if(!reportFile.createNewFile()) {
                    //file already exists
                    if(reportFile.canRead()) {
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(reportFile));
                            String temp = "";
                            do {
                                temp = br.readLine();
                                if(temp != null && temp.trim().length() != 0) {
                                    lastLine = temp;
                                }
                            }while(temp != null);

                            // The text before the first '|' is parsed. For "42|9876..." this gives
                            // 42, while a header-only file gives "No.", which throws, is logged,
                            // and leaves oldCount at 0.
                            int i = lastLine.indexOf("|");
                            if(i != -1) {
                                lastLine = lastLine.substring(0, i);
                                oldCount = Long.parseLong(lastLine);
                            }
                        } catch(Exception e) {
                            logger.warning("Error in file : " + e);
                        } finally {
                            try {
                                br.close();
                            } catch(Exception er) {
                                logger.warning("Error closing file : " + er);
                            }
                        }
                    } else {
                        // An existing but unreadable report file ends the process with status -1.
                        logger.warning("Could not create the file for report");
                        System.exit(-1);
                    }
                }

                smsReport = new SMSReport(oldCount);
                smsReport.setReportFile(reportFile);

            } catch(Exception e) {
                logger.warning("Could not create the file for report : " + e);
            }
        }
        return smsReport;
    }

    /**
     * Also stores the formatting time in the time field.
     */
    private String getDate() {
        time = new Date();
        return sdf.format(time);
    }
}
