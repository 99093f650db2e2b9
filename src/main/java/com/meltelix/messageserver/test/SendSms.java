package com.meltelix.messageserver.test;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.MessageServerAPI;
import com.meltelix.messageserver.RcpPhone;
import com.meltelix.messageserver.SMSMessage;
import com.meltelix.messageserver.SendSMS;

import java.io.IOException;

import org.quickserver.util.xmlreader.ApplicationConfiguration;

public class SendSms {

	public static void main(String[] args) {
		// With no argument, one message is sent.
		if(args.length<1) {
			args = new String[]{"1"};
		}
		int noOfMsgs = Integer.parseInt(args[0]);
		long phNoSeed = 55000L;
		String phNo = "+910000012345";
		
		try {		 
			ApplicationConfiguration ac = new ApplicationConfiguration();
			ac.put("", "");
			SendSMS.getInstance(ac, null);
			SendSMS.setRelay(false);
		    
		    for(int i=0; i<noOfMsgs; i++) {
		    	phNoSeed++;
		    	String n = ""+phNoSeed;
		    	int j = n.length();
		    	// Keeps the first 10 - j characters of the base number and appends the counter, so
		    	// seed 55001 (j = 5) gives "+9100" + "55001" = "+910055001".
		    	String number = phNo.substring(0, 10-j) + n;
		    	storeMsg(number, "m "+i);
		    }
		    System.out.println("done "+noOfMsgs);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }		
	}

	public static void storeMsg(String mobileNo, String text) {
		System.out.println(">: sms storing in progress");
	    EnMessage enM = new EnMessage();
		
		RcpPhone rcpPhone=new RcpPhone();
		rcpPhone.setNumber(mobileNo);
		
		SMSMessage smsMessage =new SMSMessage();
		smsMessage.setSMSType("SMS");
		smsMessage.setRcpPhone(rcpPhone);
		smsMessage.setFrom("MServer Test1");
		smsMessage.setBody(text);
		enM.setSMSMessage(smsMessage);
		enM.setRefId(123L);
	
	    try {
	      MessageServerAPI.sendMessage(enM, "127.0.0.1", 8025);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }  
	} 
}
