/*
 * Sends an SMS by writing the phone number and text, form-encoded, to an HTTP URL and reading back
 * the whole response body. The URL is read lazily from a properties file on the first send and
 * cached in a static field shared by all instances. exchangeHTTP makes up to three attempts one
 * second apart. sendSMS counts any body it gets back as success and any exception as failure.
 */
package com.meltelix.messageserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Sends SMS through a NowSMS HTTP gateway.
 */
public class NowSMSAPI {

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(NowSMSAPI.class.getName());
	private static String from = "ExampleSender";
	public static String urlToSendSMS = null;
	
	/**
	 * Nothing to release: each exchange opens its own connection and closes its own streams.
	 */
	public void cleanup() {
	}

	public boolean sendSMS(String phoneNumber, String fromSentByCaller,
			String message) {
		try {
			String op = sendSMSRaw(phoneNumber, fromSentByCaller, message);
			logger.fine("Op:" + op);
			if (isSMSRawOk(op)) {
				return true;
			} else {
				logger.warning("SMS Sending failed : " + op);
				return false;
			}
		} catch (Exception e) {
			logger.fine("Error : " + e);
			e.printStackTrace();
			return false;
		}
	}

	public String sendSMSRaw(String phoneNumber, String fromSentByCaller,
			String message) throws Exception {
			
		try {
			// A failed load leaves the URL null, so the next send tries the load again; in the
			// meantime exchangeHTTP fails on the null URL and sendSMS returns false.
			if(urlToSendSMS == null) {
				Properties props = null;
				try {
					props = new Properties();					
					FileInputStream in = new FileInputStream("conf/NowSMS.properties");
					try {
						props.load(in);
					} finally {
						in.close();
					}
					urlToSendSMS = (String)props.get("urlToSendSMS");					
				} catch(IOException e) {					
					logger.fine("Properties File had error : "+e);
				}
			}
			
			// Both values are URL-encoded as UTF-8, so "Hi & bye" is sent as "Hi+%26+bye"; a null
			// number or message throws here.
			String data = "PhoneNumber=" + URLEncoder.encode(phoneNumber,"UTF-8") +  "&Text=" + URLEncoder.encode(message,"UTF-8");
			logger.fine("currentUrlToSendSMS: "+urlToSendSMS);
			logger.fine("data: "+data);
			
			// Three attempts, with a 1000 ms wait after each one that fails.
			String op = exchangeHTTP(data,urlToSendSMS,3,"1000");
			logger.fine("Op:" + op);			
			return op;
			}
		catch(Exception e) {			
			logger.fine("Error : " + e);			
			throw e;
			}	
	}

	/**
	 * exchangeHTTP either returns a string or throws, so this gives true whenever a response body
	 * was read, whatever it says.
	 */
	public boolean isSMSRawOk(String code) {
		if (code != null) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public String exchangeHTTP(String data, String routingURL, int connectionAttempts, String connectionInterval) throws Exception
	{
			String serverURL = "";
			String returnData = "";
			boolean success = false;
			serverURL = routingURL.trim();
			
	        int iAttempts = 1;
	        String numberOfAttempts = connectionAttempts+"";
	        
	        logger.fine("numberOfAttempts string value :"+numberOfAttempts);
	        // connectionAttempts is used as given; zero or less skips the loop and ends in the
	        // "Connection Timed out" exception.
	        if (numberOfAttempts!=null && !numberOfAttempts.trim().equals("")) {
	        	try{
	        		iAttempts = connectionAttempts;
		        	logger.fine("iAttempts integer value :"+iAttempts);
	        	 } 
	        	catch (Exception e) {
	        		logger.warning("Exception : "+e.toString());
	    		}
	        }
	        
	        int iAttemptsMade = 0;
	        
	        while(iAttemptsMade < iAttempts)
	        {
	        	iAttemptsMade++;
	        	logger.fine("iAttemptsMade"+iAttemptsMade);
	        	URLConnection connection = null;
	        	PrintWriter send = null;
		        try
		        {
					logger.fine("Inside serverlURL:"+serverURL);
					URL url= new URL(serverURL);
					logger.fine("URL:"+url);
					connection=url.openConnection();
					connection.setDoOutput(true);
					send = new PrintWriter(connection.getOutputStream());
					logger.fine("Got Send");
					}
			        catch(MalformedURLException e)
					{
			        	// A malformed URL throws at once on any attempt but the last; on the last
			        	// it waits and lets the loop end in the timed-out exception.
			        	logger.warning("Inside: MalformedURLException");
						e.printStackTrace();
						String err="Malformed URL: Communicate.exchange : URL = " + serverURL
								+ " connection errored -Aborted"+e.getMessage();
						if (iAttemptsMade >= iAttempts) {
							logger.fine("Time before wait : " + new java.util.Date());
							waitForAWhile(connectionInterval);
							logger.fine("Time after wait : " + new java.util.Date());
							continue;
						}else {
							throw new Exception(err);
						}
					}
					catch(IOException e)
					{
						// iAttemptsMade never exceeds iAttempts inside the loop, so every failed
						// connection waits and retries; with three attempts all failing, the
						// method waits three times, about 3 s, then throws "Connection Timed out".
						logger.warning("IOException : "+e);
						e.printStackTrace();
						String err="IO Error: Communicate.exchange : URL = " + serverURL
								+ " connection errored -Aborted"+e.getMessage();
						logger.warning("err"+err);
						if (iAttemptsMade > iAttempts) {
							throw new Exception(err);
						} else {
							logger.fine("Time before wait : " + new java.util.Date());
							waitForAWhile(connectionInterval);
							logger.fine("Time after wait : " + new java.util.Date());
							continue;
						}								
					}
					// Closing the writer finishes the request body before the response is read.
					send.print(data);
					send.close();
	
					try
					{
						// Reads with the platform default charset and joins lines without
						// separators, so a body "OK\nSent" comes back as "OKSent".
						BufferedReader receive = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuffer sb = new StringBuffer();
						String inputLine;
						while ((inputLine = receive.readLine()) != null) {
							sb.append(inputLine);
						}
	
						receive.close();
						final String receiveData = sb.toString();
						logger.fine("receiveData : "+receiveData);
						returnData = receiveData;
						success = true;
						return receiveData;
					}
					catch(java.io.IOException e)
					{
						String err = "Method: Communicate.exchange : " +  "URL = " + serverURL
									+ " connection errored -Aborted"+e.getMessage();
						// As with a failed connection, a failed read waits and retries, and only
						// running out of attempts ends the call.
						if(iAttemptsMade > iAttempts) {
							throw new Exception(err);
						} else {							
							logger.fine("Time before wait : " + new java.util.Date());
							waitForAWhile(connectionInterval);
							logger.fine("Time after wait : " + new java.util.Date());
							continue;
						}
					}
	        }	        
	        if(!success)
	        {
	        	throw new Exception("Connection Timed out");
	        }
	        return returnData;
	          
	}
	

	/**
	 * An empty, null or non-numeric interval means no wait; a parse error or an interrupted sleep
	 * is logged and not rethrown.
	 */
	private void waitForAWhile(String connectionInterval)
	{
		String waitPeriod = connectionInterval;
		long waitIntervalInMilliSeconds = 0;
		if (waitPeriod!=null && !waitPeriod.trim().equals("")) {
        	try{
    			waitIntervalInMilliSeconds = Long.parseLong(waitPeriod);
	        	logger.fine("waitIntervalInMilliSeconds long value :"+waitIntervalInMilliSeconds);
				Thread.sleep(waitIntervalInMilliSeconds);
        	 } 
        	catch (Exception e) {
        		logger.warning("Exception : "+e.toString());
    		}
        }
	}
}
