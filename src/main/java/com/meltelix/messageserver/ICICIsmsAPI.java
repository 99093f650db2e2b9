/*
 * Sends SMS through a gateway over one long-lived TCP socket, using text frames: a sign-on echo,
 * then one frame per message that carries XML fields and gets a single reply. Connection settings,
 * frame markers and XML defaults are static fields that are replaced from properties files once,
 * when the class loads. The constructor signs on. sendSMS calls sendSMSRaw, which normalises the
 * number, builds the body with getXMLData, frames and writes it, reads one reply and passes that
 * reply to isSMSRawOk. After any send failure the socket is closed and set to null, and the next
 * send reconnects before it writes.
 */
package com.meltelix.messageserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class ICICIsmsAPI implements SMSSender {

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger
			.getLogger(ICICIsmsAPI.class.getName());
	/**
	 * Used both to encode every outgoing frame and to decode every reply.
	 */
	private static String charset = "utf-8";
	private static String testEcho = "CON^`!XML^`!EXAMPLEBANK#END#";
	private static String expectedResponse = "CON!0";
	private static String endMessage = "EXT^`!CLOSE the Message#END#";
	private static String failureAck = "ACK!MSGSTATUS=FALSE";
	private static String passAck = "ACK!MSGSTATUS=TRUE";
	private static String altPassAck = "ACK!1";
	private static int port = 6000;
	private static String host = "127.0.0.1";
	private static String department = "3DS";
	private static String appId = "888";
	private static String httpmode = "N";
	private static String nodeliverytimefrom = "";
	private static String deptmsgid = "xid";
	private static String nodeliverytimeto = "";
	private static String todatetime = "";
	private static String fromdatetime = "";
	private static String textStart = "MSG^`!";
	private static String textEnd = "#END#";
	/**
	 * Maps the prefix before a "|" in a message to the appId sent for it; only getAppId reads it.
	 */
	private static  Properties appIdProperties;
	private static String remarks1 =  "";
	private static String remarks2 =  "";
	private static String remarks3 =  "";
	
	/**
	 * The pattern uses the 24-hour "HH", so 13:05:00 is formatted as "13:05:00".
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss");
	
	
	/**
	 * One connection per instance, shared by every send; signOnMessage assigns it and the failure
	 * paths of sendSMSRaw reset it to null.
	 */
	private Socket socket = null;

	static {
		load();
		logger.fine("Build Date: Tuesday, September 08, 2009 12:53 PM");
	}

	/**
	 * A failed sign-on is only logged, so construction never throws; a socket left null is
	 * reopened by the retry loop in sendSMSRaw.
	 */
	public ICICIsmsAPI() {
		try {
			signOnMessage();
		} catch (Exception e) {
			logger.fine("Unable to Create Socket with SMS Gateway, "
					+ "please check with SMSGateway and restart the Message server ");
			logger.severe("Unable to Create Socket with SMS Gateway, "
					+ "please check with SMSGateway and restart the Message server ");
		}
	}

	/**
	 * Properties.get gives null for an absent key, so a key missing from the file replaces the
	 * default with null rather than keeping it. If the first file cannot be read, every default
	 * stays; if only the second fails, appIdProperties is left empty.
	 */
	public static void load() {
		Properties props = null;
		try {
			props = new Properties();
			props.load(new FileInputStream("conf/ICICISms.properties"));
			
			testEcho = (String) props.get("testEcho");
			expectedResponse = (String) props.get("expectedResponse");
			endMessage = (String) props.get("endMessage");
			failureAck = (String) props.get("failureAck");
			passAck = (String) props.get("passAck");
			altPassAck = (String) props.get("altPassAck");
			port = Integer.parseInt((String) props.get("port"));
			host = (String) props.get("host");
			department = (String) props.get("department");
			appId = (String) props.get("appIds");
			httpmode = (String) props.get("httpmode");
			nodeliverytimefrom = (String) props.get("nodeliverytimefrom");
			deptmsgid = (String) props.get("deptmsgid");
			nodeliverytimeto = (String) props.get("nodeliverytimeto");
			fromdatetime =  (String) props.get("fromdatetime");
			todatetime = (String) props.get("todatetime");
			textStart = (String) props.get("textStart");
			textEnd = (String) props.get("textEnd");
			charset = (String) props.get("charset");
			

			appIdProperties = new Properties();
			appIdProperties.load(new FileInputStream("conf/ICICI_APPID_SMS.properties"));

		} catch (IOException e) {
			logger.warning("Poperties File had error : " + e);
		}
	}

	/**
	 * Returns true when isSMSRawOk takes the raw reply as sent. Any exception gives false.
	 */
	public boolean sendSMS(String phoneNumber, String fromSentByCaller,
			String message) {
		try {
			// A null reply, which sendSMSRaw returns after any socket failure, maps to
			// MSG_REJECTED, so this returns false; a bad or null number throws and is caught
			// below.
			String op = sendSMSRaw(null, null, null, phoneNumber,
					fromSentByCaller, message);
			logger.fine("Op:" + op);
			if (MSG_SUCCESS.equals(isSMSRawOk(op))) {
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

	@Override
	public String sendSMSRaw(EnMessage enMsg, String[] numberStatus,
			String intlCode, String phoneNumber, String fromSentByCaller,
			String message) throws Exception {

		String xmlMessage = null;
		String recData = null;

		// Blocks until a connection exists: each failed sign-on closes the partial socket and
		// waits 10 s before the next try, with no limit on tries.
		if (socket == null) {
			logger.severe("Socket is null, so creating new socket!");
			while (socket == null) {
				try {
					signOnMessage();
				} catch (Exception e) {
					logger.severe("Again socket is null, so creating new socket! "+e);
					cleanup();
					socket = null;
				}
				if (socket == null) {
					Thread.sleep(10000);
				}
			}

		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		byte[] buff = null;

		// Both a null reference and the text "null" throw here, before anything is written to the
		// socket.
		if (phoneNumber == null || "null".equals(phoneNumber)) {
			throw new BadSMSException("Bad phone no!");
		}

		// "+919876543210" becomes "919876543210", a ten-digit "9876543210" becomes "919876543210",
		// and any other form is sent unchanged.
		if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		} else if (phoneNumber.length() == 10) {
			phoneNumber = "91" + phoneNumber;
		}

		// Built before the try, so an exception here, such as a null message reaching getAppId,
		// goes to the caller without resetting the socket.
		xmlMessage = getXMLData(phoneNumber, fromSentByCaller, message);

		try {

			logger.fine("Connecting for " + phoneNumber);
			try {
				// These checks turn a dead socket into an exception so the handler below signs on
				// again before the message is written.
				if(socket == null) throw new IOException("No socket");
				if(!socket.isConnected() ) throw new IOException("socket not connected");
				if(socket.isClosed() ) throw new IOException("socket is closed");
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
			} catch (Exception e) {
				// signOnMessage either assigns a new socket or throws; a throw goes to the outer
				// handlers, which close and drop the socket and make this method return null.
				Thread.sleep(10000);
				while (true) {					
					StringBuilder buf = new StringBuilder();
					buf.append(e).append(" SMS is not reached to ").append(phoneNumber).append("creating new socket");
					logger.severe(buf.toString());
					signOnMessage();
					if (socket != null) {
						break;
					}
				}
				// use the streams of the new socket
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
			}

			StringBuilder buf = new StringBuilder();
			buf.append(textStart).append(xmlMessage).append(textEnd);
			logger.fine(buf.toString());
			buff = buf.toString().getBytes(charset);
			out.write(buff, 0, buff.length);

			out.flush();

			// One read: it blocks for the first byte, up to the 60 s timeout set at sign-on, then
			// keeps only what is already available, so the reply is whatever arrived in that
			// burst.
			buff = MessageServer.readInputStream(in);
			if (buff == null) {
				logger.warning("EOF received!");
				// Thrown so that the handler below closes the socket; the caller then gets null.
				throw new SocketException("EOF received!");
			} else {
				recData = new String(buff, charset);
				logger.fine("S:" + recData);
				recData = recData.trim();
				return recData;
				
			}
		} catch (SocketException e) {
			// Every failure in the exchange, a read timeout included, closes and nulls the socket
			// so the next call reconnects, then falls through to return null.
			logger.severe("SocketException " + e);			
			cleanup();
			socket = null;
		} catch (IOException e) {
			logger.severe("IOException " + e);			
			cleanup();
			socket = null;
		} catch (Exception e) {
			logger.severe("Exception " + e);
			cleanup();
			socket = null;
		}
		return null;
	}

	/**
	 * Substrings are checked in order: passAck, then altPassAck, then failureAck, so a reply
	 * holding both a pass and a fail marker counts as success. With the default markers, "ACK!1"
	 * succeeds and "ACK!MSGSTATUS=FALSE" is rejected; any other reply is logged and rejected.
	 */
	@Override
	public String isSMSRawOk(String code) {
		if (code == null) {
			return MSG_REJECTED;
		}

		if (code.indexOf(passAck) != -1) {
			return MSG_SUCCESS;
		} else if (code.indexOf(altPassAck) != -1) {
			return MSG_SUCCESS;
		} else if (code.indexOf(failureAck) != -1) {
			return MSG_REJECTED;
		} else {
			logger.severe("unknown ack ! ->" + code + "<-");
			return MSG_REJECTED;
		}
	}

	/**
	 * Field values are appended as given, in this fixed tag order; only the message text is
	 * escaped.
	 */
	public String getXMLData(String phoneNo, String fromSentByCaller,
			String message) {
		Date dateTime = new Date();
		StringBuffer sb = new StringBuffer();
		sb.append("<DEPT>");
		sb.append(department);
		sb.append("</DEPT>");

		// For "OTP|Your code is 4821", the key "OTP" is looked up in appIdProperties; a key with
		// no entry yields null and so the default appId.
		String separateAppIdFromMessage = getAppId(message);

		// Fall back to the default appId
		if (separateAppIdFromMessage==null) {
			separateAppIdFromMessage = appId;
		}
		sb.append("<APPID>");
		sb.append(separateAppIdFromMessage);
		logger.fine("APP ID: "+separateAppIdFromMessage);
		sb.append("</APPID>");

		sb.append("<MOBILE>");
		sb.append(phoneNo);
		sb.append("</MOBILE>");

		sb.append("<DEPTMSGID>");
		sb.append(deptmsgid);
		sb.append("</DEPTMSGID>");

		sb.append("<REMARKS1>");
		sb.append(remarks1);
		sb.append("</REMARKS1>");

		sb.append("<REMARKS2>");
		sb.append(remarks2);
		sb.append("</REMARKS2>");

		sb.append("<REMARKS3>");
		sb.append(remarks3);
		sb.append("</REMARKS3>");

		sb.append("<TRN_GENERATE_TIMESTAMP>");
		sb.append(sdf.format(dateTime));
		sb.append("</TRN_GENERATE_TIMESTAMP>");

		// Strip the appId prefix from the message text
		String separateMessageFromAppId = getMessage(message);
		// For "OTP|Your code is 4821" the text sent is "Your code is 4821"; a message without
		// exactly one separator is sent whole.
		if (separateMessageFromAppId ==null) {
			separateMessageFromAppId = message;
		}
		sb.append("<MESSAGE>");
		// XML-escaped, and '#' as a character reference so that the text cannot end the frame.
		sb.append(EnMessage.escape(separateMessageFromAppId).replace("#", "&#35;"));
		sb.append("</MESSAGE>");

		sb.append("<FROMDATETIME>");
		sb.append(fromdatetime);
		sb.append("</FROMDATETIME>");

		sb.append("<TODATETIME>");
		sb.append(todatetime);
		sb.append("</TODATETIME>");

		sb.append("<NODELIVERYTIMEFROM>");
		sb.append(nodeliverytimefrom);
		sb.append("</NODELIVERYTIMEFROM>");

		sb.append("<NODELIVERYTIMETO>");
		sb.append(nodeliverytimeto);
		sb.append("</NODELIVERYTIMETO>");

		sb.append("<HTTPMODE>");
		sb.append(httpmode);
		sb.append("</HTTPMODE>");

		return sb.toString();

	}

	/**
	 * Splits on every "|" and uses the prefix only when there are exactly two parts, so "a|b|c"
	 * gets the default appId. split drops trailing empty parts, so "OTP|" yields one part and also
	 * gets the default. The message must be non-null.
	 */
	private String getAppId(String message) {
		
		// separate appId from Message.
		String[] messageParts= message.split("\\|");
		
		if ((messageParts.length == 2) && (messageParts[0] != null)) {
			return ((String) appIdProperties.get(messageParts[0])); // appId will be present as prefix in Message
		} else {
		
			return appId; // Use default ones.
		}
	}

	/**
	 * Uses the same two-part rule as getAppId, so the appId and the text come from the same split:
	 * "a|b" sends "b", while "a|b|c" and "OTP|" are sent whole, pipes included.
	 */
	private String getMessage(String message) {
		// separate message from Message Text.
		String[] messageParts = message.split("\\|");

		if (messageParts.length != 2) {
			return message;
		} else {
			return messageParts[1];
		}
		
	}

	/**
	 * The socket field is assigned before any exchange, so cleanup can close it if the echo fails,
	 * and the 60 s timeout also covers every later read in sendSMSRaw. Neither an EOF nor a reply
	 * other than expectedResponse makes this throw: both only log and return, leaving the new
	 * socket in place.
	 */
	public void signOnMessage() throws Exception {

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		byte[] buff = null;
		String recData = null;

		logger.fine("Sending Sign On Message ");

		socket = new Socket(host, port);
		socket.setSoTimeout(60 * 1000);
		logger.fine("Connected to " + host + ":" + port + "\n");

		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());

		// Let's exchange testEcho
		logger.fine("C:" + testEcho);
		buff = testEcho.getBytes(charset);
		out.write(buff, 0, buff.length);

		out.flush();

		buff = MessageServer.readInputStream(in);
		if (buff == null) {
			logger.warning("EOF received!");
			return;
		} else {
			recData = new String(buff, charset);
			logger.fine("S:" + recData);
			recData = recData.trim();
			if (!recData.equals(expectedResponse)) {
				logger.warning("We did not get expected response from server! ->"
						+ recData + "<-");
			}
		}
		// signed in
	}

	/**
	 * Closes the socket but does not clear the field; each caller sets socket to null itself after
	 * this.
	 */
	@Override
	public void cleanup() {
		try {
			if (socket != null) {
				socket.close();
			}
			
		} catch (Exception er) {
			logger.warning("Error closing: " + er);
		}
	}

}
