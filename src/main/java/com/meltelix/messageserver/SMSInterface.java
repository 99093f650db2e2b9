/*
 * Sends SMS through a long-lived TCP session with a gateway that speaks a framed text protocol.
 * signOnMessage opens the socket and exchanges the sign-on frame; sendSMSRaw then wraps the XML
 * from getXMLData in textStart/textEnd, writes it and returns the trimmed reply, which isSMSRawOk
 * maps to a status by substring match. The static settings start from the field initializers and
 * are overwritten by load() during class initialization. Each instance has its own socket: the
 * constructor opens it, and any failure in sendSMSRaw closes it and sets it to null so that the
 * next call signs on again.
 */
package com.meltelix.messageserver;

import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class uses a Socket Connection to send SMS.
 */
public class SMSInterface implements SMSSender2 {
    private static Logger logger = Logger.getLogger(SMSInterface.class.getName());

    private static String charset = "utf-8";

    /**
     * Default sign-on frame; signOnMessage sends it and compares the trimmed reply with
     * expectedResponse.
     */
    private static String testEcho = "CON^`!XML^`!ACMEBANK#END#";

    private static String expectedResponse = "CON!0";

    private static String endMessage = "EXT^`!CLOSE the Message#END#";

    /**
     * The failure and two pass markers are matched as substrings of a reply by isSMSRawOk.
     */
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

    /**
     * Each message frame is textStart, then the XML from getXMLData, then textEnd, encoded with
     * charset.
     */
    private static String textStart = "MSG^`!";

    private static String textEnd = "#END#";

    /**
     * Maps the text before '|' in a message to an application id. Only load() assigns it, after
     * the first file has loaded, so it stays null if that load fails.
     */
    private static Properties appIdProperties;

    /**
     * load() does not set the remarks fields, so the REMARKS elements are sent with these values.
     */
    private static String remarks1 = "";

    private static String remarks2 = "";

    private static String remarks3 = "";

    private static String duplicate = "";

    /**
     * Shared by every instance; "HH" is the 24-hour field.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
	    "yyyy-MM-dd HH:mm:ss");

    /**
     * Gateway session for this instance. Null means not connected, and sendSMSRaw signs on again
     * before it writes.
     */
    private Socket socket = null;

    /**
     * A failed sign-on is only logged. If the connect itself failed, socket stays null and the
     * first sendSMSRaw retries. If it failed later, the socket is kept and the state checks in
     * sendSMSRaw decide.
     */
    public SMSInterface() {
	try {
	    signOnMessage();
	} catch (Exception e) {
	    logger
		    .fine("Unable to Create Socket with SMS Gateway, please check with SMSGateway and restart the Message server ");
	    logger
		    .severe("Unable to Create Socket with SMS Gateway, please check with SMSGateway and restart the Message server ");
	}
    }

    /**
     * Properties.get returns null for a missing key, so each absent entry replaces its default
     * with null. Only IOException is caught: a missing or non-numeric port throws
     * NumberFormatException out of the static initializer.
     */
    public static void load() {
	try {
	    Properties properties = new Properties();

	    properties.load(new FileInputStream("conf/ACMESms.properties"));

	    testEcho = (String) properties.get("testEcho");
	    expectedResponse = (String) properties.get("expectedResponse");
	    endMessage = (String) properties.get("endMessage");
	    failureAck = (String) properties.get("failureAck");
	    passAck = (String) properties.get("passAck");
	    altPassAck = (String) properties.get("altPassAck");
	    port = Integer.parseInt((String) properties.get("port"));

	    host = (String) properties.get("host");
	    department = (String) properties.get("department");
	    appId = (String) properties.get("appIds");
	    httpmode = (String) properties.get("httpmode");
	    nodeliverytimefrom = (String) properties.get("nodeliverytimefrom");
	    deptmsgid = (String) properties.get("deptmsgid");
	    nodeliverytimeto = (String) properties.get("nodeliverytimeto");
	    fromdatetime = (String) properties.get("fromdatetime");
	    todatetime = (String) properties.get("todatetime");
	    textStart = (String) properties.get("textStart");
	    textEnd = (String) properties.get("textEnd");
	    charset = (String) properties.get("charset");
	    duplicate = (String) properties.get("duplicate");
	    appIdProperties = new Properties();
	    appIdProperties
		    .load(new FileInputStream("conf/ACME_APPID_SMS.properties"));

	} catch (IOException e) {
	    logger.warning("Poperties File had error : " + e);
	}
    }

    /**
     * Returns true only when the reply maps to MSG_SUCCESS. A failed exchange returns null, which
     * isSMSRawOk maps to MSG_REJECTED, so the result is false.
     */
    public boolean sendSMS(String phoneNumber, String fromSentByCaller, String message) {
	try {
	    String op = sendSMSRaw(null, null, null, phoneNumber, fromSentByCaller, message);
	    logger.fine("Op:" + op);
	    if (MSG_SUCCESS.equals(isSMSRawOk(op)))
		return true;
	    logger.warning("SMS Sending failed : " + op);
	    return false;
	} catch (Exception e) {
	    logger.warning("Error : " + e);
	    e.printStackTrace();
	    return false;
	}
    }

    @Override
    public String sendSMSRaw(EnMessage enMsg, String[] numberStatus,
	    String intlCode, String phoneNumber, String fromSentByCaller, String message) throws Exception {
	// This loop blocks the caller until a TCP connection exists, retrying every 10 seconds.
	// signOnMessage assigns socket before the handshake, so the loop ends once the connect
	// succeeds, even if the sign-on reply was unexpected.
	if (socket == null) {
	    logger.severe("Socket is null, so creating new socket!");
	    while (socket == null) {
		try {
		    signOnMessage();
		} catch (Exception e) {
		    logger.severe("Again socket is null, so creating new socket! " + e);
		    cleanup();
		    socket = null;
		}
		if (socket == null)
		    Thread.sleep(10000);
	    }

	}
	BufferedInputStream in = null;
	BufferedOutputStream out = null;
	// The number is checked only after a connection exists, so a bad number still waits for the
	// gateway.
	if (phoneNumber == null || "null".equals(phoneNumber))
	    throw new BadSMSException("Bad phone no!");

	// Example: "+919876543210" becomes "919876543210", and "9876543210" gets 91 to become
	// "919876543210". Any other form is sent unchanged.
	if (phoneNumber.startsWith("+"))
	    phoneNumber = phoneNumber.substring(1);
	else if (phoneNumber.length() == 10)
	    phoneNumber = "91" + phoneNumber;
	String xmlMessage = getXMLData(phoneNumber, fromSentByCaller, message);
	byte buff[] = null;
	String recData = null;
	try { // Sending to the SMS Gateway
	    logger.fine("Connecting for " + phoneNumber);
	    try {

		// A socket that exists but is closed or unconnected goes to the reconnect path below, not
		// to the send.
		if (socket == null)
		    throw new IOException("No socket");
		if (socket.isConnected() == false)
		    throw new IOException("socket not connected");
		if (socket.isClosed())
		    throw new IOException("socket is closed");

		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());

	    } catch (Exception e) {
		// Waits 10 seconds and then signs on again. Unlike the first loop, an exception from
		// signOnMessage here reaches the outer catches, which drop the socket and make the call
		// return null.
		Thread.sleep(10000);
		do {
		    StringBuilder buf = new StringBuilder();
		    buf.append(e).append(" SMS is not reached to ")
			    .append(phoneNumber).append("creating new socket");
		    logger.severe(buf.toString());
		    signOnMessage();
		} while (socket == null);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	    }

	    StringBuilder buf = new StringBuilder();
	    buf.append(textStart).append(xmlMessage).append(textEnd);
	    logger.fine(buf.toString());

	    buff = buf.toString().getBytes(charset);
	    out.write(buff, 0, buff.length);
	    out.flush();

	    // Exactly one reply is read per message. Null means the gateway closed the stream, and it
	    // is turned into a SocketException so that the session is dropped.
	    buff = MessageServer.readInputStream(in);
	    if (buff == null) {
		logger.warning("EOF received!");
		throw new SocketException("EOF received!");
	    }

	    recData = new String(buff, charset);
	    logger.fine("S:" + recData);
	    recData = recData.trim();
	    return recData;
	} catch (SocketException e) {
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

    @Override
    public String isSMSRawOk(String code) {
	if (code == null)
	    return MSG_REJECTED;

	if (code.indexOf(passAck) != -1 || code.indexOf(altPassAck) != -1)
	    return MSG_SUCCESS;
	if (code.indexOf(failureAck) != -1)
	    return MSG_REJECTED;
	logger.severe("unknown ack ! ->" + code + "<-");

	return MSG_REJECTED;

    }

    /**
     * Builds a flat run of elements with no enclosing root. Only the message text is escaped;
     * department, ids, times and remarks are inserted as configured. Example: "OTP|Your code
     * 1234", with OTP mapped to 555, gives APPID 555 and MESSAGE "Your code 1234".
     */
    public String getXMLData(String phoneNo, String fromSentByCaller,
	    String message) {
	Date dateTime = new Date();
	logger.log(Level.FINE, "message=============message========================= :"+message);
	StringBuffer sb = new StringBuffer();
	sb.append("<DEPT>");
	sb.append(department);
	sb.append("</DEPT>");

	// getAppId returns null when the prefix has no mapping, and the configured default is used
	// then.
	String separateAppIdFromMessage = getAppId(message);
	if (separateAppIdFromMessage == null) {
	    separateAppIdFromMessage = appId;
	}

	sb.append("<APPID>");
	sb.append(separateAppIdFromMessage);
	logger.fine("APP ID: " + separateAppIdFromMessage);

	sb.append("</APPID>");
	sb.append("<MOBILE>");
	sb.append(phoneNo);
	sb.append("</MOBILE>");
	sb.append("<DEPTMSGID>");
	sb.append(deptmsgid);
	sb.append("</DEPTMSGID>");

	// Uses the same split rule as getAppId, so the prefix is removed exactly when it was used for
	// the id.
	String separateMessageFromAppId = getMessage(message);

	if (separateMessageFromAppId == null) {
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
	sb.append("<REMARKS>");
	sb.append(remarks1);
	sb.append("</REMARKS>");
	sb.append("<REMARKS1>");
	sb.append(remarks2);
	sb.append("</REMARKS1>");
	sb.append("<REMARKS2>");
	sb.append(remarks3);
	sb.append("</REMARKS2>");
	sb.append("<Duplicate_Check>");
	sb.append(duplicate);
	sb.append("</Duplicate_Check>");
	sb.append("<TRN_GENERATE_TIMESTAMP>");
	// The timestamp is taken when the XML is built, not when the gateway answers.
	sb.append(sdf.format(dateTime));
	sb.append("</TRN_GENERATE_TIMESTAMP>");
	logger.log(Level.FINE,"sb :"+sb);
	return sb.toString();
    }

    /**
     * Requires exactly two parts. "a|b|c" has three and "x|" has one, because split drops trailing
     * empty strings, so both keep the default id. "|body" looks up the empty key.
     */
    private String getAppId(String message) {

	String[] messageParts = message.split("\\|");
	if (messageParts.length == 2 && messageParts[0] != null) {
	    logger.log(Level.FINE,"message====================================== :" + message);
	    logger.log(Level.FINE,"appId====================================== :" + appId);
	    return (String) appIdProperties.get(messageParts[0]);
	} else {
	    return appId;
	}
    }

    /**
     * With any count other than two parts the whole text is returned, '|' included.
     */
    private String getMessage(String message) {
	String[] messageParts = message.split("\\|");

	if (messageParts.length == 2) {
	    return messageParts[1];
	}
	return message;
    }

    /**
     * Opens a new connection, stores it in socket before the handshake, sends testEcho and reads
     * one reply. Exceptions from the connect and from the I/O propagate to the caller.
     */
    public void signOnMessage() throws Exception {
	BufferedInputStream in = null;
	BufferedOutputStream out = null;
	byte buff[] = null;
	String recData = null;
	// Sending to the SMS Gateway
	logger.fine("Sending Sign On Message ");
	socket = new Socket(host, port);
	// The 60-second read timeout also bounds each later reply wait in sendSMSRaw on this socket.
	socket.setSoTimeout(1000 * 60);
	logger.fine("Connected to " + host + ":" + port + "\n");

	in = new BufferedInputStream(socket.getInputStream());
	out = new BufferedOutputStream(socket.getOutputStream());

	logger.fine("C:" + testEcho);
	buff = testEcho.getBytes(charset);
	out.write(buff, 0, buff.length);
	out.flush();

	// Every path through this loop reaches a break, so at most one reply is read.
	while (true) {
	    buff = MessageServer.readInputStream(in);

	    if (buff == null) {
		logger.warning("EOF received!");
		break;
	    }
	    recData = new String(buff, charset);
	    logger.fine("S:" + recData);
	    recData = recData.trim();

	    // An EOF or an unexpected reply is only logged. The socket is kept, and sendSMSRaw's state
	    // checks or send errors deal with it.
	    if (recData.equals(expectedResponse)) {
		// OK we are logged in, lets keep this
		// socket here for subsequent requests
	    } else
		logger.warning("We did not get expected response from server! ->" + recData + "<-");
	    break;
	} // while

    }

    @Override
    public void cleanup() {
	try {
	    if (socket != null)
		socket.close();
	} catch (Exception er) {
	    logger.warning("Error closing: " + er);
	}

    }

    static {
	// Static initializers run in source order. Because this block follows every static field
	// above, the loaded values overwrite the defaults instead of being overwritten by them.
	load();
	logger.fine("Build Date: " + "Tuesday, September 08, 2009 12:53 PM");
    }

    private int timeout = 15000;

    private String id = null;

    /**
     * Only id and timeout are set here. The gateway settings come from the static load().
     */
    @Override
    public boolean loadConfig(Properties properties, String configFile) {
	try {

	    // Joins the configured id and a shared index, for example "gw-3", so that instances with
	    // the same config id can be told apart.
	    id = properties.getProperty("id") + "-" + Senders.getNextIndex();
	    logger.log(Level.FINE, "id :" + id);
	    // -2 marks "not parsed". Any parsed value of -1 or more replaces the default of 15000.
	    int parsed = -2;
	    
	    try {
		parsed = Integer.parseInt(properties.getProperty("timeout"));
	    } catch (Exception e) {
		logger.log(Level.WARNING, "time out not found using default value :"
			+ timeout);
	    }
	    if (parsed > -2)
		timeout = parsed;
	    logger.log(Level.INFO, "time out :" + timeout);
	    return true;

	} catch (Exception e) {
	    logger.severe("Properties File had error : " + e);
	    logger.log(Level.WARNING, "Error:" + e, e);
	    return false;

	}
    }

    @Override
    public String getDescription() {
	return null;
    }

    @Override
    public String getId() {
	return id;
    }

}
