/*
 * Command-line sender that pushes a run of SMS messages to a message server named by host and port
 * arguments. main reads the message count, recipient, message prefix and pause between sends from
 * the arguments, then calls storeMsg once per message; storeMsg builds the EnMessage and sends it
 * through MessageServerAPI. The sender name comes from the SMS_FROM system property and the sync
 * mode from SMS_SYNC. A first argument of "file" makes main call sendFile instead.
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

public class SendSmsAPI {
   /**
    * Sender name shared with storeMsg; main sets it before any message is built.
    */
   static String smsFrom ;
 
   public static void main(String[] args) { 
     long sleepAmt = 9;
     printUsage();
     smsFrom = System.getProperty("SMS_FROM", "Acme");
     try {
        // The sixth argument is the pause in milliseconds. When it is missing or not a number, the
        // default of 9 stays and the run pauses one second so the printed message can be read.
        sleepAmt = Integer.parseInt(args[5]);
     } catch(Exception e) {
         e.printStackTrace();
         System.out.println("\nIgnorable parse int err, sleepAmt :"+ sleepAmt);
         try { Thread.sleep(1000); } catch (Exception e2) { }
     }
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

	int noOfMsgs = Integer.parseInt(args[0]);
	long phNoSeed = 55000L;
	String phNo = args[1];
		
	try {		 
		StringBuilder msgPrefix = new StringBuilder();
                msgPrefix.append(args[4]);
                // The prefix is cut to 156 characters before a space and the message index are
                // added, so prefix "m-" yields the bodies "m- 0", "m- 1" and so on.
                if(msgPrefix.length() > 156) {
                   msgPrefix.delete(156, msgPrefix.length());
                   System.out.println("Truncated msg prefix to 156 chars :"+msgPrefix);
                }
                msgPrefix.append(" ");

		for(int i=0; i<noOfMsgs; i++) {
		   System.out.print(" msg " +(i+1)+ " of "+noOfMsgs+ " ");
                   storeMsg(phNo, msgPrefix.toString()+i, args);
		   try { Thread.sleep(sleepAmt); } catch(Exception e) { e.printStackTrace(); }
		}
		System.out.println("Sent "+noOfMsgs);
          } catch(Exception e) {
             e.printStackTrace();
          }
    }

    private static void sendFile(String[] args) {
      InputStream is = null;
       try {
          // Reads args[1] as a Java properties file and opens args[2]; the stream is closed at the
          // end whether or not loading succeeded.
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
     System.out.println("\nTest message server\nUsage\nparams \n 1 : number of messages to send\n 2 : mobile no to send to \n 3 : server ip of message server\n 4 : port of msg svr");
     System.out.println(" 5 : prefix for each message\n 6. sleep between sending messages to server\n\nUse testSend.bat to easily call this");
     System.out.println(" \n SMS_FROM : java sys property -DSMS_FROM=Acme1");
   }

   public static void storeMsg(String mobileNo, String text, String[] args) {
       System.out.println(">: sms api send in progress");
       EnMessage enM = new EnMessage();
       // SMS_SYNC defaults to "Async" when the property is unset.
       String sync = System.getProperty("SMS_SYNC", "Async");
       if(sync==null) sync = "Async";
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
          // Host and port are read from the third and fourth arguments on every send. Any failure,
          // including a port that is not a number, is printed with the usage text, and the calling
          // loop goes on.
          MessageServerAPI.sendMessage(enM, args[2], Integer.parseInt(args[3]));			
       } catch(Exception e) {
          System.out.println("Err sending are properties good?"+e);
          e.printStackTrace();
          printUsage();
      }
   }
}
