/*
 * Sends one SMS with the same body to every number in a recipient list read from a properties
 * file. main loads the file named by the second argument through initProps, which fills the shared
 * server address, port, sender name and properties. main then splits the "to" property and calls
 * storeMsg for each number. storeMsg depends on initProps having run first, because it reads those
 * static fields and the SMS_SYNC property. A first argument of "file" makes main call sendFile
 * instead.
 */
package com.meltelix.messageserver.test;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.MessageServerAPI;
import com.meltelix.messageserver.RcpPhone;
import com.meltelix.messageserver.SMSMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class SendSmsToMany {
   static String smsFrom ;
   private static String serverIP;
   private static int serverPort;
   /**
    * Loaded once by initProps and read later by main for the recipient list and by storeMsg for
    * SMS_SYNC.
    */
   private static Properties props = new Properties();
 
   public static void main(String[] args) { 
     long sleepAmt = 9;
     printUsage();
     if(System.getProperty("ACCOSA_APP_ROOT") == null) {
        System.setProperty("ACCOSA_APP_ROOT", "d:/");
     }
	if(args.length<1) {
          args = new String[]{"1", "9000012345", "127.0.0.1", "8025", "m-", "1"};
        } else {
          if("file".equalsIgnoreCase(args[0])) {
             sendFile(args);
             return;
          }
        }

	int noOfMsgs = 0;
        // Must run before storeMsg; it ends the process if the properties cannot be loaded.
        initProps(args);
	String phNo = null;
		
	try {		 
		StringBuilder msgPrefix = new StringBuilder();
                msgPrefix.append(args[2]);
                if(msgPrefix.length() > 156) {
                   msgPrefix.delete(156, msgPrefix.length());
                   System.out.println("Truncated msg prefix to 156 chars :"+msgPrefix);
                }
                msgPrefix.append(" ");

                // Numbers may be separated by commas or semicolons. A missing "to" property
                // becomes the single token "bad-to-list", and a message is still sent to it.
                String sToList = props.getProperty("to", "bad-to-list");
                StringTokenizer st = new StringTokenizer(sToList, ",;");
                String postMsg = "";
		String msg = args[2];
                System.out.println("msg :"+msg);
		while(st.hasMoreTokens()) {
                   phNo = st.nextToken();
		   // postMsg stays empty, so every recipient gets exactly the third argument as the body.
		   msg = args[2] + postMsg;
                   storeMsg(phNo, msg);
                   // Counts each attempt, since storeMsg catches send errors itself.
                   noOfMsgs++;
 		}
		System.out.println("Sent "+noOfMsgs);
          } catch(Exception e) {
             e.printStackTrace();
          }
    }

    private static void initProps(String[] args) {
      InputStream is = null;
      try {
        String propsFile = args[1];
        System.out.println("propsFile :"+propsFile);
        is = new FileInputStream(propsFile);
        props.load(is);
        is.close();
        serverIP = props.getProperty("msgSvr_ip", "ip-missing");
        // The port defaults to 8025 and the sender to MSGSVR; a missing msgSvr_ip leaves the
        // placeholder "ip-missing" as the host.
        serverPort = Integer.parseInt(props.getProperty("msgSvr_port", "8025"));
        smsFrom = props.getProperty("smsFrom", "MSGSVR");
        System.out.println("serverIP :"+serverIP+", serverPort :"+serverPort+", smsFrom :"+smsFrom);
      } catch(Exception e) {
          System.out.println("initProps err :"+e);
          e.printStackTrace();
          // Any load or parse failure, such as an unreadable file or a port that is not a number,
          // stops the JVM with status 0.
          System.exit(0);
      }
      try { if(is!=null) is.close(); } catch(IOException e) { e.printStackTrace(); }
    }

    private static void sendFile(String[] args) {
      InputStream is = null;
       try {
          System.out.println("file param 2 should be properties file and param 3 should be message file with replacements for <OTP> <CARD> <LAST_4_PAN> ");
          String propsFile = args[1];
          String msgFile = args[2];
          Properties props = new Properties();
          is = new FileInputStream(propsFile);
          props.load(is);
          is.close();
          is = new FileInputStream(msgFile);
       } catch(Exception e) {
          System.out.println("file err ");
          e.printStackTrace();
       }
       try { if(is!=null) is.close(); } catch(IOException e) { e.printStackTrace(); }
   }

    public static void printUsage() {
     System.out.println("\nSMS Message server Utility to send to to many\nUsage\nparams ");
     System.out.println(" \n 1 : mode :r or f ");
     System.out.println(" \n 2 : file with properties, 2: message body (over rides whats in file if any value other than -) 3: to list - over rides whats in file if any other value than -");
   }

   public static void storeMsg(String mobileNo, String text) {
       System.out.println(">: sms api send in progress :"+text);
       EnMessage enM = new EnMessage();
       // Sync mode comes from the loaded properties rather than a system property, and defaults to
       // "Async".
       String sync = props.getProperty("SMS_SYNC", "Async");
       System.out.println("sync :"+sync);
       enM.setSyncMode(sync);

       RcpPhone rcpPhone=new RcpPhone();
       rcpPhone.setNumber(mobileNo);

       SMSMessage smsMessage =new SMSMessage();
       smsMessage.setSMSType("SMS");
       smsMessage.setRcpPhone(rcpPhone);
       smsMessage.setBody(text);
       smsMessage.setFrom(smsFrom);
       enM.setSMSMessage(smsMessage);
       enM.setRefId(123L);
       try {
          EnMessage resp = MessageServerAPI.sendMessage(enM, serverIP, serverPort);			
          // Prints the server's success code, response code and response message from the returned
          // EnMessage.
          System.out.println("Resp success code:"+resp.getSuccessCode()+"; resp code:"+resp.getResponseCode()+"; resp msg:"+resp.getResponseMessage());
       } catch(Exception e) {
          System.out.println("Err sending are properties good?"+e);
          e.printStackTrace();
          printUsage();
      }
   }
}
