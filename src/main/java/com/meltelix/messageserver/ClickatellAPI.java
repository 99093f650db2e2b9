/*
 * Sends SMS messages through an HTTP gateway. sendSMSRaw reloads the gateway URL and credentials
 * from conf/Clickatell.properties into static fields, builds a form-encoded body and posts it with
 * exchangeHTTP. exchangeHTTP retries a given number of times, pausing through waitForAWhile
 * between attempts. sendSMS and isSMSRawOk read the gateway's text reply and treat one beginning
 * with "ID:" as success. The URL and credentials are static and are rewritten on every send, so
 * all instances share them and the values loaded last win.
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

public class ClickatellAPI {

	private static Logger logger = Logger.getLogger(ClickatellAPI.class.getName());
	/**
	 * Overwritten from the properties file on every sendSMSRaw that loads it; a key missing from
	 * that file sets the matching field to null.
	 */
	private static String cURL = "https://api.clickatell.com/http/sendmsg?";
	private static String from = "Accosa";
	public static String apiId = "YOUR_API_ID";
    public static String user = "YOUR_USER";
	public static String password = "YOUR_PASSWORD";


	public void cleanup() {
	}

	/**
	 * Builds the credential part of the body; the values are concatenated without URL encoding, so
	 * they are sent exactly as held in the static fields.
	 */
	private String getApiUserPassword() {
		return "api_id=" + apiId + "&user=" + user
				+ "&password=" + password;
	}

	/**
	 * Returns true only when the raw reply starts with "ID:". Any other reply, or any exception
	 * from sendSMSRaw, is logged and reported as false, so callers never see the exception.
	 */
	public boolean sendSMS(String phoneNumber, String fromSentByCaller, String message) {
		try {
			String op = sendSMSRaw(phoneNumber, fromSentByCaller, message);
			logger.fine("Op:" + op);
			if (op.startsWith("ID:")) {
				return true;
			} else {
				logger.warning("SMS Sending failed : " + op);
				return false;
			}
		} catch (Exception e) {
			logger.warning("Error : " + e);
			e.printStackTrace();
			return false;
		}
	}

	public String sendSMSRaw(String phoneNumber, String fromSentByCaller, String message) throws Exception {
		String data;
		try {

			try {
				Properties properties = new Properties();
				// The relative path is resolved against the process working directory. A missing
				// or unreadable file raises an IOException that is logged below, and the
				// previously held URL and credentials are used.
				FileInputStream in = new FileInputStream("conf/Clickatell.properties");
				try {
					properties.load(in);
				} finally {
					// Closing in finally releases the stream even when load throws.
					in.close();
				}
				cURL = (String)properties.get("URL");
				apiId = (String)properties.get("apiId");
			    user = (String)properties.get("user");
				password =(String)properties.get("password");
			} catch (IOException e) {
				logger.warning("Poperties File had error : " + e);
			}
			
			
			// Phone number and text are URL-encoded as UTF-8, so "Hi there" becomes "Hi+there";
			// the sender name is appended unencoded.
			data = getApiUserPassword() + "&to=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&text="
					+ URLEncoder.encode(message, "UTF-8") + "&from=" + from;
			// Masks the password in the logged body by replacing the exact "&password=<value>"
			// substring with asterisks.
			logger.fine("URL:" + data.replace("&password=" + password, "&password=****"));
			// Posts with 3 attempts and a 1000 ms pause after each failed attempt.
			String op = exchangeHTTP(data, cURL,3, "1000");
			logger.fine("Op:" + op);
			return op;
		} catch (Exception e) {
			logger.fine("Error : " + e);
			throw e;
		}

	}

	/**
	 * Returns true only for replies starting with "ID:", and false for null. An
	 * authentication-failure reply is logged and then ends the JVM with status -1. A no-credit
	 * reply is logged and returns false.
	 */
	public boolean isSMSRawOk(String code) {

		if (code == null)
			return false;
		if (code.equals("ERR: 001, Authentication failed")) {
			new BeepThread().start();
			logger.warning("*****************************");
			logger.warning(code);
			logger.warning("*****************************");
			logger.warning("Terminating to prevent IP lockdown");
			System.exit(-1);
		} else if (code.equals("ERR: 301, No Credit Left")) {
			new BeepThread().start();
			logger.warning("*****************************");
			logger.warning(code);
			logger.warning("*****************************");
		}

		return code.startsWith("ID:");

	}

	/**
	 * Opens a URLConnection to routingURL, writes data as the request body, and returns every
	 * response line joined without separators. Each IOException while connecting or reading counts
	 * as one attempt and is followed by a pause of connectionInterval milliseconds. With 3
	 * attempts and "1000", three failed reads take about three seconds, and then "Connection Timed
	 * out" is thrown.
	 */
	public String exchangeHTTP(final String data, final String routingURL,
			int connectionAttempts, String connectionInterval) throws Exception {

		String serverURL = "";
		String returnData = "";
		boolean success = false;

		serverURL = routingURL.trim();

		int iAttempts = 1;
		int iAttemptsMade = 0;

		String numberOfAttempts = connectionAttempts + "";

		logger.fine("numberOfAttempts string value :" + numberOfAttempts);
		if (numberOfAttempts == null || numberOfAttempts.trim().equals("")) {
		} else {
			try {
				iAttempts = connectionAttempts;
				logger.fine("iAttempts integer value :" + iAttempts);
			} catch (Exception e) {
				logger.warning("Exception : "
						+ e.toString());
			}
		}

		// post the data, retrying up to iAttempts times with a pause between tries
		while (iAttemptsMade < iAttempts) {
			iAttemptsMade++;

			URLConnection connection;
			PrintWriter send;

			try {

				logger.fine("Inside serverlURL:" + serverURL);
				URL url = new URL(serverURL);

				connection = url.openConnection();
				// Enabling output lets the request carry a body; for an HTTP URL, writing that
				// body makes the request a POST.
				connection.setDoOutput(true);
				send = new PrintWriter(connection.getOutputStream());
				logger.fine("Got Send");

			} catch (MalformedURLException e) {
				logger.warning("Inside: MalformedURLException");
				e.printStackTrace();

				String err = "Malformed URL: Communicate.exchange : URL = "
						+ serverURL + " connection errored -Aborted"
						+ e.getMessage();

				if (iAttemptsMade >= iAttempts) {
					logger.fine("Time before wait : " + new Date());
					waitForAWhile(connectionInterval);
					logger.fine("Time after wait : " + new Date());
				} else {
					throw new Exception(err);
				}

				continue;

			}

			catch (IOException e) {
				logger.warning("IOException : " + e);
				e.printStackTrace();
				String err = "IO Error: Communicate.exchange : URL = "
						+ serverURL + " connection errored -Aborted"
						+ e.getMessage();

				if (iAttemptsMade > iAttempts) {
					throw new Exception(err);
				} else {
					logger.fine("Time before wait : " + new Date());

					waitForAWhile(connectionInterval);

					logger.fine("Time after wait : " + new Date());

				}

				continue;
			}

			send.print(data);
			// Closing the writer flushes the body and completes the request before the response is
			// read.
			send.close();

			try {
				BufferedReader receive = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				String inputLine;

				StringBuffer sb = new StringBuffer();
				// readLine drops line terminators, so a multi-line reply is returned as one
				// concatenated string.
				while ((inputLine = receive.readLine()) != null) {
					sb.append(inputLine);
				}
				receive.close();
				String receiveData = sb.toString();

				logger.fine("receiveData : " + receiveData);

				returnData = receiveData;
				success = true;
				break;

			} catch (IOException e) {

				String err = "Method: Communicate.exchange : URL = "
						+ serverURL + " connection errored -Aborted"
						+ e.getMessage();

				if (iAttemptsMade <= iAttempts) {

					logger.fine("Time before wait : " + new Date());
					waitForAWhile(connectionInterval);
					logger.fine("Time after wait : " + new Date());

					continue;
				} else {
					success = false;
					returnData = "";
					throw new Exception(err);
				}

			}
		}

		if (success == false)
			throw new Exception("Connection Timed out");

		return returnData;
	}

	/**
	 * Sleeps for connectionInterval parsed as milliseconds; null or blank means no pause. A
	 * non-numeric value or an interrupt is logged and swallowed, and the method returns without
	 * pausing further.
	 */
	private void waitForAWhile(String connectionInterval) {
		String waitPeriod = connectionInterval;
		long waitIntervalInMilliSeconds = 0;

		if (!(waitPeriod == null || waitPeriod.trim().equals(""))) {

			try {
				waitIntervalInMilliSeconds = Long.parseLong(waitPeriod);
				logger.warning("waitIntervalInMilliSeconds long value :"
						+ waitIntervalInMilliSeconds);
				Thread.sleep(waitIntervalInMilliSeconds);
			} catch (Exception e) {
				logger.warning("Exception : "
						+ e.toString());
			}
		}
	}
}
