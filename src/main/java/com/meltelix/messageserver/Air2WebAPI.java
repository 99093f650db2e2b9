/*
 * Sends SMS messages through an HTTP gateway as an SMSSender2. loadConfig must run first: it reads
 * the endpoint, timeouts, credentials and number-formatting flags, and it builds a TLS socket
 * factory from a JKS trust store when a password is configured. sendSMSRaw builds the destination
 * number from the numberStatus array and sends only numbers flagged valid. For those, doSendSms
 * builds a URL-encoded form body, and exchangeHTTP posts it as a hand-written HTTP/1.0 request
 * over a plain or TLS socket. The reply becomes MSG_SUCCESS, MSG_REJECTED or MSG_WEB_DOWN, and its
 * ID line or body is stored on the EnMessage as the provider ID.
 */
package com.meltelix.messageserver;

import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;
import com.meltelix.messageserver.util.MSUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Air2WebAPI implements SMSSender2 {
	private static final Logger logger = Logger.getLogger(Air2WebAPI.class.getName());

	private String id;
	private String from;
	/**
	 * loadConfig overwrites this with the URL property, and it does so even when that property is
	 * absent.
	 */
	private String targetURL = "http://luna.a2wi.co.in:7501/failsafe/HttpLink?";
	private String trustStorelocation = "";
	private String password = "";
	/**
	 * Socket read timeout in milliseconds. A value of -1 leaves the socket default, and 0 means
	 * wait forever.
	 */
	private int timeout = 15000;
	private String natAppcode = "";
	private String natPin = "";
	private String natPartnerCode = "";
	private String natAID = "";
	private String natSenderID = "";

	private String intAppcode = "";
	private String intPin = "";
	private String intPartnerCode = "";
	private String intPID = "";
	private String intAID = "";
	private String intSenderID = "";

	/**
	 * Set only by loadSSLContext. It stays null when no password is configured, and an https
	 * target then ends in MSG_REJECTED through the generic exception path.
	 */
	private SSLSocketFactory ssLSocketFactory = null;
	
	/**
	 * Values 2 and 3 select the aid/pin request layout, and 2 also sends a signature. Any other
	 * value uses the partner-code layout.
	 */
	int apiToUse = 1;

	/**
	 * Static, so it is shared by every instance: the time of the last connect failure logged at
	 * SEVERE, used to throttle those logs.
	 */
	private static long errLastEmlSent = 0;

	private boolean addCountryCode = true;
	private boolean addPlusToMobile = false;
	private boolean addDashAfterIntlCode = false;
	/**
	 * exchangeHTTP tries to connect this many times. Zero or a negative value makes no attempt and
	 * yields MSG_WEB_DOWN.
	 */
	private int connectionAttempts = 3;

	public String getId() {
		return id;
	}

	/**
	 * The id becomes the id property plus "-" and Senders.getNextIndex(). Any exception, including
	 * a trust store failure, is logged and rethrown wrapped in a RuntimeException, so this never
	 * returns false.
	 */
	public boolean loadConfig(Properties properties, String configFile) {
		try {
			id = properties.getProperty("id") + "-" + Senders.getNextIndex();
			logger.log(Level.FINE, "id :" + id);
			targetURL = properties.getProperty("URL");
			from = properties.getProperty("from");
			trustStorelocation = properties.getProperty("trustStorelocation");
			password = properties.getProperty("password");
			// This runs before the numeric settings are parsed, so a trust store failure skips all
			// the settings below it.
			loadSSLContexts(configFile);

			// The -2 sentinel keeps the 15000 default when the property is missing or not a
			// number, since parseInt(null) throws. Values of -1 and above replace it; "-5" is
			// ignored.
			int parsed = -2;
			try {
				parsed = Integer.parseInt(properties.getProperty("timeout"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "time out not found using default value :" + this.timeout);
			}
			if (parsed > -2) {
				timeout = parsed;
			}

			parsed = -2;
			// apiToUse stays 1 when the property is absent or not an integer.
			if (properties.getProperty("apiToUse") != null) {
				try {
					apiToUse = Integer.parseInt(properties.getProperty("apiToUse"));
				} catch (Exception e) {
					logger.log(Level.WARNING, "apiToUse not an int using default value :" + this.apiToUse);
				}
			}
			
			if (parsed > -2) {
				apiToUse = parsed;
			}
			logger.log(Level.INFO, "apiToUse :" + apiToUse);

			natAppcode = properties.getProperty("natAppcode");
			natPin = properties.getProperty("natPin");
			natPartnerCode = properties.getProperty("natPartnerCode");
			natAID = properties.getProperty("natAID");
			natSenderID = properties.getProperty("natSenderID");

			intAppcode = properties.getProperty("intAppcode");
			intPin = properties.getProperty("intPin");
			intPartnerCode = properties.getProperty("intPartnerCode");
			intPID = properties.getProperty("intPID");
			intAID = properties.getProperty("intAID");
			intSenderID = properties.getProperty("intSenderID");

			String saddPlusToMobile = properties.getProperty("addPlusToMobile");
			// Only "1" or "true" in any case gives true. A missing property gives false, so
			// addCountryCode's field default of true does not survive a configuration without that
			// key.
			addPlusToMobile = "1".equals(saddPlusToMobile) || Boolean.parseBoolean(saddPlusToMobile);
			logger.fine("addPlusToMobile :" + addPlusToMobile);

			String saddCountryCode = properties.getProperty("addCountryCode");
			addCountryCode = "1".equals(saddCountryCode) || Boolean.parseBoolean(saddCountryCode);
			logger.fine("addCountryCode :" + addCountryCode);

			// The variable is reused to hold the addDashAfterIntlCode property.
			saddPlusToMobile = properties.getProperty("addDashAfterIntlCode");
			addDashAfterIntlCode = "1".equals(saddPlusToMobile) || Boolean.parseBoolean(saddPlusToMobile);
			logger.fine("addDashAfterIntlCode :" + addDashAfterIntlCode);
			
			logger.fine("url :" + targetURL);
			
			String sconnectionAttempts = properties.getProperty("connectionAttempts");
			// The default of 3 stays when the value is missing, empty or not an integer.
			if ((sconnectionAttempts != null && sconnectionAttempts.length() > 0)) {
				try {
					connectionAttempts = Integer.parseInt(sconnectionAttempts);
				} catch (Exception e) {
					logger.log(Level.WARNING, "connectionAttempts in properties not an int ? " + e);
				}
			}
			logger.fine("connectionAttempts :" + connectionAttempts);
			

			return true;
		} catch (Exception e) {
			logger.severe("Properties File had error : " + e);
			logger.log(Level.WARNING, "Error:" + e, e);
			throw new RuntimeException(e);
		}
	}

	public void cleanup() {
	}

	private void loadSSLContexts(String configFile) throws Exception {
		logger.info("sslontext loading...");
		// A null password skips the trust store entirely and leaves ssLSocketFactory null.
		if (password != null) {
			loadSSLContext(password.toCharArray(), trustStorelocation, configFile);
		} else {
			logger.info("no trust cert pwd in config :");
		}
	} 

    /**
     * Loads a JKS trust store and initialises a TLS context with its trust managers only, with no
     * key managers and the default random source. An empty location is only logged; the load still
     * runs and its exception propagates.
     */
    public synchronized void loadSSLContext(char[] passphrase, String certLocation, String configFile) throws Exception {
        try {
			logger.fine("Loading SSLContext.. ");
			if (certLocation == null || "".equals(certLocation)) {
				logger.info("no trust cert in config :" + configFile);
			}

		   KeyStore trustStore = KeyStore.getInstance("JKS");
		   trustStore.load(new FileInputStream(certLocation), passphrase);

		   // Create a TrustManager that trusts the CAs in our KeyStore
		   TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		   tmf.init(trustStore);
		   logger.fine("trust loaded");

			//create the sslcontext
		   SSLContext sslContext = SSLContext.getInstance("TLS");

		   //Initialize the SSLContext to work with our trust managers.
		   sslContext.init(null, tmf.getTrustManagers(), null);
		   ssLSocketFactory = sslContext.getSocketFactory();
		   logger.fine("Done");
        } catch (Exception e) {
        	throw e;
        }
    }

	public static void load() {
	}

	/**
	 * The phoneNumber argument is discarded. numberStatus[4] is the country code, [1] the local
	 * number and [0] the validity flag. With code "91", number "9876543210" and all three flags
	 * on, the result is "+91-9876543210". Returns null without sending when the number is not
	 * valid.
	 */
	public String sendSMSRaw(EnMessage enMsg, String numberStatus[], String intlCode,
	String phoneNumber, String fromSentByCaller, String message)
	throws BadSMSException, Exception {

		String op=null;
		
		phoneNumber = "";
		if (addCountryCode) {
			phoneNumber = numberStatus[4];
			if (phoneNumber == null) phoneNumber = "";

			// The dash is added only when a non-empty country code was actually prepended.
			if (numberStatus[4] != null && numberStatus[4].length() > 0 && this.addDashAfterIntlCode && phoneNumber.length()>0) {
				phoneNumber = phoneNumber + "-";
			}
		}
		phoneNumber = phoneNumber + numberStatus[1];

		logger.fine("phone :" + numberStatus[1] + "| code :" + numberStatus[4]);
		logger.fine("fromSentByCaller :" + fromSentByCaller + "|");

		// An empty or null caller sender falls back to the configured from value.
		if (fromSentByCaller == null || "".equals(fromSentByCaller))
			fromSentByCaller = this.from;

		if (phoneNumber.startsWith("+") == false && addPlusToMobile)
			phoneNumber = "+" + phoneNumber;
		logger.fine("fnl Phone->" + phoneNumber);

		String isValid = numberStatus[0];

		try {
			// Only the exact string "true" sends; anything else leaves op null, which isSMSRawOk
			// maps to MSG_REJECTED.
			if ("true".equals(isValid)) {
				op = doSendSms(fromSentByCaller, phoneNumber, message, numberStatus, enMsg);
			} else {
				logger.fine("Invalid-Phone->:" + phoneNumber);
			}

			return op;
		} catch (BadSMSException ex) {
			logger.fine(id + " BAD SMS :" + ex);
			throw ex;
		} catch (Exception e) {
			logger.fine(id + " Error : " + e);
			logger.fine(MSUtils.getStackTrace(e));

			throw e;
		}
	}

	/**
	 * Builds the form body in one of two layouts and hands it to exchangeHTTP. numberStatus[2] and
	 * [3] are read here but do not shape the request.
	 */
	private String doSendSms(String sender, String toNumber, String message, String numberStatus[], EnMessage enMsg)
	throws BadSMSException, Exception {
		String op = null;

		String national = numberStatus[2];
		String interNational = numberStatus[3];

		try {
			StringBuilder sb = new StringBuilder();
			logger.finer("apiToUse :" + apiToUse + "|");
			// The aid/pin layout is chosen when natSenderID equals the fixed literal or apiToUse
			// is 2 or 3. String.valueOf turns a null from-address into "null".
			if ((this.natSenderID != null && this.natSenderID.equals("EXAMPLEID"))
				|| apiToUse == 2 || apiToUse == 3) {
			
				sb.append("aid=");
				sb.append(URLEncoder.encode(this.natAID, "UTF-8"));
				sb.append("&pin=");
				sb.append(URLEncoder.encode(this.natPin, "UTF-8"));
				sb.append("&mnumber=");
				sb.append(URLEncoder.encode(toNumber, "UTF-8"));

				sb.append("&message=");
				sb.append(URLEncoder.encode(message, "UTF-8"));
				
				if (apiToUse == 2) {
					sb.append("&signature=");
					sb.append(URLEncoder.encode(String.valueOf(enMsg.getSMSMessage().getFrom()), "UTF-8"));
				}
			} else {
				sb.append("pcode=");
				sb.append(URLEncoder.encode(this.natPartnerCode, "UTF-8"));
				sb.append("&acode=");
				sb.append(URLEncoder.encode(this.natAppcode, "UTF-8"));
				sb.append("&mnumber=");
				sb.append(URLEncoder.encode(toNumber, "UTF-8"));

				sb.append("&message=");
				sb.append(URLEncoder.encode(message, "UTF-8"));
				sb.append("&pin=");
				sb.append(URLEncoder.encode(this.natPin, "UTF-8"));

				// A null sender or "MServer" becomes natSenderID, and "EMPTY_STR_1" sends an empty
				// signature.
				if (sender == null)
					sender = this.natSenderID;
				else if (sender.equals("MServer")) {
					sender = this.natSenderID;
				} else if (sender.equals("EMPTY_STR_1")) {
					sender = "";
				}

				sb.append("&signature=");
				sb.append(URLEncoder.encode(sender, "UTF-8"));
			}
			
			String data = sb.toString();
			// The regex masks the pin value before logging.
			logger.fine("data:" + data.replaceAll("pin=[^&]*", "pin=****"));

			logger.fine("phone " + toNumber);
			logger.fine("fromSentByCaller " + sender);
			logger.fine("message " + message);

			op = exchangeHTTP(data, targetURL, connectionAttempts, timeout, enMsg);

			return op;
		} catch (java.net.ConnectException e) {
			logger.fine("ConnectException :" + e);

			return MSG_WEB_DOWN;
		} catch (BadSMSException ex) {
			logger.fine("BAD SMS :" + ex);
			throw ex;
		} catch (Exception e) {
			logger.fine(id + " Error , possibly network: " + e);
			throw e;
		}
	}

	public String sendIntNationalSMS(String sender, String toNumber, String message) {
		return null;
	}

	/**
	 * Maps a null result to MSG_REJECTED and passes any other code through unchanged.
	 */
	public String isSMSRawOk(String code) {
		if (code == null) {
			logger.warning("SMS Sending failed :");
			return MSG_REJECTED;
		}
		return code;
	}

	/**
	 * Connects, sends the request and reads the reply until Content-Length is satisfied or the
	 * stream ends. A connect failure returns MSG_WEB_DOWN. Any other exception stores the
	 * exception text plus the partial reply as the provider ID and returns MSG_REJECTED.
	 */
	private String exchangeHTTP(String reqData, String serverURL, int connectionAttempts, int timeout, EnMessage enMsg)
	throws BadSMSException, IOException {
		Socket air2webInterface = null;
		String fullReply = null;
		String fullHttp = null;
		StringBuffer sb = new StringBuffer();
		try {
			logger.fine("URL >:" + serverURL);
			URL url = new URL(serverURL);
			int port = 0;
			logger.fine("protocol: " + url.getProtocol());

			String error = null;
			for (int i = 0; i < connectionAttempts; i++) {
				try {
					// make connection
					if (serverURL.startsWith("https://")) {
						// When the URL gives no port, 443 is used for https and 80 otherwise.
						port = url.getPort() == -1 ? 443 : url.getPort();
						logger.fine("Connecting.. : " + url.getHost() + ":" + port);
						SSLSocket sslSocket = (SSLSocket) this.ssLSocketFactory.createSocket(url.getHost(), port);
						SSLParameters sslParams = sslSocket.getSSLParameters();
						// The HTTPS identification algorithm makes the handshake check the
						// certificate host name against url.getHost().
						sslParams.setEndpointIdentificationAlgorithm("HTTPS");
						sslSocket.setSSLParameters(sslParams);
						air2webInterface = sslSocket;
					} else {
						port = url.getPort() == -1 ? 80 : url.getPort();
						logger.fine("Connecting.. : " + url.getHost() + ":" + port);
						air2webInterface = new Socket(url.getHost(), port);
					}
					if (air2webInterface.isBound()) {
						logger.fine("already bound cant reuse");
					} else {
						air2webInterface.setReuseAddress(true);
					}
					// A timeout of -1 skips this call, and 0 sets an infinite read timeout.
					if (timeout > -1)
						air2webInterface.setSoTimeout(timeout);
					// The loop stops at the first socket created. Only ConnectException is
					// retried; other IOExceptions, such as an unknown host, leave through the
					// outer catch.
					break; //done
				} catch (ConnectException e) {
					boolean mailSend = false;
					
					// With a window of 600000 ms, at most one SEVERE log per ten minutes is
					// written across all instances, and every other failure is logged as a
					// WARNING. A window of -1 disables SEVERE logging.
					if (SendSMS.getErrsMinEMailSendMilli() > -1) {
						long diff = System.currentTimeMillis() - errLastEmlSent;
						if (diff > SendSMS.getErrsMinEMailSendMilli()) {
							mailSend = true;
							logger.severe("ConnectException failed: " + e);
							errLastEmlSent =  System.currentTimeMillis();
						}		
					}
					
					if (mailSend == false) {
						logger.warning("ConnectException failed: " + e);
					}
					error = "" + e;
					// Retries follow at once, with no delay between attempts.
					continue;
				}
			}

			if (air2webInterface == null) {
				throw new ConnectException(id + " Can not connect! " + error);
			}

			//get input and output streams
			InputStream in = air2webInterface.getInputStream();
			OutputStream out = air2webInterface.getOutputStream();

			BufferedInputStream bin = new BufferedInputStream(in);

			logger.fine(id + " Connected! SO timeout :" + air2webInterface.getSoTimeout());

			byte toSend[] = null;

			// The configured URL's query is moved into the body. With query "a=1" and body
			// "aid=x", the body becomes "a=1&aid=x".
			if (url.getQuery() != null && (url.getQuery().length() != 0)) {
				logger.fine(id + " Adding before req data: " + url.getQuery() + "&");
				reqData = url.getQuery() + "&" + reqData;
				logger.fine("reqData 2:" + reqData.replaceAll("pin=[^&]*", "pin=****"));
			}

			logger.fine("reqData: " + reqData.replaceAll("pin=[^&]*", "pin=****"));
			logger.fine("getPath: " + url.getPath());

			sb.append("POST http://").append(url.getHost()).append(":").append(port).append(url.getPath()).append(" HTTP/1.0\r\n");
			sb.append("Host: ").append(url.getHost()).append(":").append(port).append("\r\n");
			sb.append("User-Agent: User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2\r\n");
			sb.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n");
			sb.append("Accept-Language: en-us,en;q=0.5\r\n");
			sb.append("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n");
			sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			
			toSend = reqData.getBytes("UTF-8");

			// Content-Length counts the UTF-8 bytes of the body, not its characters.
			sb.append("Content-Length: ").append(toSend.length).append("\r\n");
			sb.append("\r\n");

            byte headerToSend[] = sb.toString().getBytes("UTF-8");

			//now send data
			out.write(headerToSend, 0, headerToSend.length);
			out.write(toSend, 0, toSend.length);
			out.flush();

			logger.fine("Data sent!");

			byte temp[]=null;
			sb.setLength(0);
            String chunk=null;
			String crlf = "\r\n";
			// A null from readInputStream marks the end of data, and a null before any data
			// arrives throws "Lost Connection".
			while(true){
				temp = MessageServer.readInputStream(bin);
				if (temp!=null){
					chunk=new String(temp, "UTF-8");
					sb.append(chunk);
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("read was null/ done , read :"+sb.length());
					}
					if (sb.length() == 0 && temp == null) {
						throw new IOException("Lost Connection - App");
					}
				}
				
				fullReply = sb.toString();
						
				// The reply is split at the first blank line. If the remainder starts with another
				// HTTP status and has its own blank line, such as an interim reply, the first
				// header is dropped and parsing repeats.
				while(true) {
					fullHttp = sb.toString();

					String sep = crlf + crlf;
					int sepIndex = fullHttp.indexOf(sep);
					
					if (sepIndex != -1) {
						String header = fullHttp.substring(0, sepIndex);
						fullHttp = fullHttp.substring(sepIndex + sep.length());
						
						if (fullHttp.startsWith("HTTP/")) {
							int nextSep = fullHttp.indexOf(sep);
							if (nextSep != -1) {
								logger.fine("second header was found!");
								sb.setLength(0);
								sb.append(fullHttp);
								continue;
							}
						}
						
						// The offset +2 skips the CRLF and +15 skips "CONTENT-LENGTH:". Appending
						// CRLF terminates a final header line, so "...\r\nContent-Length: 42"
						// yields "42".
						sepIndex = header.toUpperCase().indexOf("\r\nCONTENT-LENGTH:");
						if (sepIndex != -1) {
							int j = (header + "\r\n").indexOf("\r\n",sepIndex+2+15);
							if (j != -1) {
								String len = header.substring(sepIndex+2+15,j).trim();
								
								int lenCL = Integer.parseInt(len);
												
								// Once the body holds the declared length, temp is cleared so the
								// outer read loop ends.
								if (lenCL <= fullHttp.length()) {
									temp=null;
									logger.fine("break of main loop");
								}
							}
						}
					}
					break;
				}
				
				if(temp == null)
					break;
			}
		} catch (java.net.ConnectException e) {
			logger.fine(id + " ConnectException: " + e);
			return MSG_WEB_DOWN;
		} catch (Exception e) {
            logger.log(Level.WARNING, id + " Exception: " + e, e);
            logger.fine("sb :" + sb);
			enMsg.setProviderId(e.toString() + "-" + fullReply);
			return MSG_REJECTED;
		} finally {
			if (air2webInterface != null) {
				try {
					logger.fine("closing socket");
					air2webInterface.close();
				} catch (Exception ee) {
					logger.severe("close socket " + ee);
				}
			}
			
			logger.fine("ex sb2 :" + sb);
		}

		// The buffer now holds the last parsed response. Its status line must end with "200 OK",
		// and an empty buffer is not rejected here.
		String header = sb.toString();

		if (header == null || header.length() == 0) {
			// allow
		} else {
			int i = header.indexOf("\r\n");
			if (i != -1) {
				header = header.substring(0, i);

				if (!header.endsWith("200 OK")) {
					logger.fine("Bad header :" + header);
					return MSG_REJECTED;
				}
			}
		}

		logger.fine("Full Got :" + fullReply);
		
		try {
			// The provider ID runs from "ID=" to the first CR or LF, or to the end:
			// "ID=abc\r\nMessage Accepted" gives "ID=abc". With no "ID=", the whole body is
			// stored.
			int idIndex = fullHttp.indexOf("ID=");
			if (idIndex > -1) {
				int j = fullHttp.indexOf("\n", idIndex + 2);
				int crIndex = fullHttp.indexOf("\r",idIndex + 2);
				
				// take whichever line terminator comes first
				if (crIndex != -1 && (j == -1 || crIndex < j)) {
					j = crIndex;
				}
				
				if (j < 0) {
					j = fullHttp.length();
				}
				enMsg.setProviderId(fullHttp.substring(idIndex, j));
			} else {
				enMsg.setProviderId(fullHttp);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "gettin air2web id" + e, e);
		}
		
		// "Message Accepted" is searched in the full reply, headers included.
		if (fullReply.indexOf("Message Accepted") > -1) {
			return MSG_SUCCESS;
		}

		return MSG_REJECTED;
	}

	/**
	 * Sleeps for the given number of milliseconds. A blank or null value returns at once, and
	 * parse errors or interruption are only logged.
	 */
	private void waitForAWhile(String connectionInterval) {
		String waitPeriod = connectionInterval;
		long waitIntervalInMilliSeconds = 0l;
		if ((waitPeriod == null) || (waitPeriod.trim().equals(""))) {
			return; //skip it.
		}
		try {
			waitIntervalInMilliSeconds = Long.parseLong(waitPeriod);
			logger.warning("waitIntervalInMilliSeconds long value :" + waitIntervalInMilliSeconds);
			Thread.sleep(waitIntervalInMilliSeconds);
		} catch (Exception e) {
			logger.warning("Exception : " + e.toString());
		}
	}

	/**
	 * The pins and the trust store password are left out of this text.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Air2web (Id ");
		sb.append(id);
		sb.append(", targetURL ");
		sb.append(targetURL);
		sb.append(", trustStorelocation ");
		sb.append(trustStorelocation);
		sb.append(", natAppcode ");
		sb.append(natAppcode);
		sb.append(", natPartnerCode ");
		sb.append(natPartnerCode);
		sb.append(", natAID ");
		sb.append(natAID);
		sb.append(", natSenderID ");
		sb.append(natSenderID);
		sb.append(", api ");
		sb.append(apiToUse);
		sb.append(", addPlusToMobile ");
		sb.append(addPlusToMobile);
		sb.append(", addDashAfterIntlCode ");
		sb.append(addDashAfterIntlCode);
		sb.append(")");

		return sb.toString();
	}

	public String getDescription() {
		StringBuilder sb = new StringBuilder();

		sb.append("Air2web (2.1)");
		sb.append("(Id ");
		sb.append(id);
		sb.append(", targetURL ");
		sb.append(targetURL);
		sb.append(", c ");
		sb.append(natAppcode);
		sb.append(", api ");
		sb.append(apiToUse);
		sb.append(")");

		return sb.toString();
	}
}
