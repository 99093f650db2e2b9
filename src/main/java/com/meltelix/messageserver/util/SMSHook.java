/*
 * Server hook that texts a list of mobile numbers after the QuickServer instance starts and again
 * after it shuts down. initHook must be called first to store the server, because handleEvent
 * reads the message server host, port and recipient list from its application configuration on
 * every event. handleEvent then passes the list to sendSMSAlerts, which sends one message per
 * number through MessageServerAPI.
 */
package com.meltelix.messageserver.util;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.MessageServerAPI;
import com.meltelix.messageserver.RcpPhone;
import com.meltelix.messageserver.SMSMessage;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.quickserver.net.ServerHook;
import org.quickserver.net.server.QuickServer;

/**
 * Server hook that sends SMS alerts when the server starts or stops.
 *
 */
public class SMSHook implements ServerHook {
   private static Logger logger = Logger.getLogger(SMSHook.class.getName());
   private QuickServer quickserver;
   
   public String info() {
      return "Prepare Hook to setup dirs.";
   }
    
   public void initHook(QuickServer quickserver) {
     this.quickserver = quickserver;
   }

   public boolean handleEvent(int event) {
     HashMap appConfig = quickserver.getConfig().getApplicationConfiguration();
     String host = (String)appConfig.get("MESSAGE_SERVER_HOST");
     String port = (String)appConfig.get("MESSAGE_SERVER_PORT");
     String toMob = (String)appConfig.get("SMS_TO_MOB");
     // No alert is sent unless the host, port and recipient list are all non-empty.
     if(host==null || port==null || toMob==null || host.equals("") || port.equals("") || toMob.equals("")) {
       //host, port or mobile list missing
       return false;       
     }
 
     // server started
     if(event==ServerHook.POST_STARTUP) {
       sendSMSAlerts(toMob, "WSProxy started at -"+new Date(), host, port); 
     }
     // server stopped
     if(event==ServerHook.POST_SHUTDOWN) {
       sendSMSAlerts(toMob, "WSProxy stopped at -"+new Date(), host, port); 
     } 
     // Returns false for every event.
     return false;
   }

private void sendSMSAlerts(String to, String message,String host, String port) {
String mobNumber = null;
// Numbers are split on commas only, so any spaces around them stay part of each number.
StringTokenizer tokens = new StringTokenizer(to,",");
long referenceId = 123;
EnMessage enM = new EnMessage();
// One EnMessage is reused: each recipient replaces its SMSMessage before sending, and the
// reference id is 123 for all of them.
enM.setMessageType("SMS");
while(tokens.hasMoreTokens())
{

mobNumber=tokens.nextToken();
RcpPhone rcpPhone = new RcpPhone();

if (mobNumber != null && !mobNumber.equals(""))
{
  rcpPhone.setNumber(mobNumber);
}
else
{
  continue;
}

	SMSMessage smsMessage = new SMSMessage();
	smsMessage.setSMSType("SMS");
	smsMessage.setRcpPhone(rcpPhone);
	smsMessage.setBody(message);
	enM.setSMSMessage(smsMessage);
	enM.setRefId(referenceId);

    try {
     logger.fine("enM :"+ enM.toXML());
     EnMessage enMessageRes = MessageServerAPI.sendMessage(enM, host, Integer.parseInt(port));			
     logger.fine("Res : " + enMessageRes.toXML());
     logger.fine("SuccessCode : " + enMessageRes.getSuccessCode());
    }  catch(IOException io) {
	logger.warning("Error in append"+io);
        io.printStackTrace();
     }
}
}
}
