/*
 * Sends SMS as an HTTP form POST to a configurable URL, with a fresh socket for each request.
 * loadConfig sets the credentials, default sender, target URL and socket timeout. sendSMSRaw
 * normalizes the number, builds the url-encoded body and calls exchangeHTTP, which writes a
 * hand-built HTTP/1.0 request and reads the response until Content-Length is met or the stream
 * ends. A response containing "MessageID=" counts as success. A non-200 status line, a parse error
 * or an unreachable host becomes MSG_REJECTED or MSG_WEB_DOWN through the exceptions exchangeHTTP
 * throws.
 */
package com.meltelix.messageserver;

import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SMSJunctionAPI implements SMSSender2 {
    private static final Logger logger = Logger.getLogger(SMSJunctionAPI.class
	    .getName());

    /**
     * Used unless the cURL property is present. Any query string on it is prepended to the request
     * body.
     */
    private String cURL = "http://203.0.113.10:8800/";
    private String user;
    private String password;
    private String from;
    /**
     * The root from the system property is concatenated directly, so it has to end with a path
     * separator.
     */
    public String dtdFilePath;

    private int timeout = 15000;

    private String id = null;

    public SMSJunctionAPI() {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public String getId() {
	return id;
    }

    @Override
    public boolean loadConfig(Properties properties, String configFile) {
	try {
	    String MESSAGE_SERVER_APP_ROOT = System.getProperty("ACCOSA_APP_ROOT");
	    this.dtdFilePath = MESSAGE_SERVER_APP_ROOT + "accosa/MessageServer/conf/enMessage.dtd";
	    this.id = properties.getProperty("id") + "-" + Senders.getNextIndex();
	    logger.log(Level.FINE, "id :" + id);
	    user = (String) properties.get("user");
	    password = (String) properties.get("password");
	    this.from = (String) properties.get("from");
	    if (properties.get("cURL") != null) {
		this.cURL = (String) properties.get("cURL");
		logger.info("cURL >:" + cURL);
	    }
	    logger.info("cURL :" + cURL);

	    int parsed = -2;
	    try {
		parsed = Integer
		.parseInt((String) properties.get("timeout"));
	    } catch (Exception e) {
		logger.log(Level.WARNING, "time out not found using default value :"
			+ timeout);
	    }
	    // A parsed -1 disables the read timeout, because exchangeHTTP sets it only when timeout >
	    // -1. A value of 0 is passed on, and for Socket.setSoTimeout 0 means wait without limit.
	    if (parsed > -2)
		timeout = parsed;
	    logger.log(Level.INFO, "time out :" + timeout);


	    logger.info("dtdFilePath: " + dtdFilePath);
	    return true;
	} catch (Exception e) {
	    logger.warning("Poperties File had error : " + e);
	    return false;
	}
    }

    /**
     * Both values are form-encoded, for example "a&b" becomes "a%26b", so they cannot break the
     * parameter list.
     */
    private String getApiUserPassword() throws UnsupportedEncodingException {
	return "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
    }

    /**
     * BadSMSException is caught separately so that it is logged without a stack trace.
     */
    public boolean sendSMS(String[] numberStatus, String intlCode, String phoneNumber, String fromSentByCaller,
	    String message) {
	try {
	    String op = sendSMSRaw(null, null, null, phoneNumber, fromSentByCaller, message);
	    // sendSMSRaw reports success as "00"
	    if (!MSG_SUCCESS.equals(op)) {
		logger.warning("SMS Sending failed : " + op);
		return false;
	    } else {
		return true;
	    }

	} catch (BadSMSException ex) {
	    logger.warning("Error: " + ex);
	} catch (Exception e) {
	    logger.warning("Error : " + e);
	    e.printStackTrace();
	}
	return false;
    }

    @Override
    public String sendSMSRaw(EnMessage enMsg, String[] numberStatus,
	    String intlCode, String phoneNumber, String fromSentByCaller, String message) throws Exception {
	try {
	    // An empty or null sender falls back to the configured from value.
	    if (fromSentByCaller == null || "".equals(fromSentByCaller))
		fromSentByCaller = from;
	    if (phoneNumber == null || "null".equals(phoneNumber)) {
		throw new BadSMSException("Bad phone no!");
	    }

	    // Example: "98765-43210" becomes "9876543210" and then "919876543210". A leading '+' is
	    // kept and sent encoded as %2B.
	    phoneNumber = phoneNumber.replace("-", "");
	    // a 10 digit number without a leading '+' gets the country code 91
	    if (!phoneNumber.startsWith("+")
		    && (phoneNumber.length() == 10)) {
		phoneNumber = "91" + phoneNumber;
	    }

	    String data = getApiUserPassword() + "&Sender="
	    + (URLEncoder.encode(fromSentByCaller, "UTF-8"))
	    + "&PhoneNumber="
	    + (URLEncoder.encode(phoneNumber, "UTF-8"))
	    + "&Text="
	    + (URLEncoder.encode(message, "UTF-8"));
	    // Any non-200 status or read failure reaches this method as BadSMSException and returns
	    // MSG_REJECTED. A failure to connect arrives as IOException, is handled by the general
	    // catch and returns MSG_WEB_DOWN.
	    String op = exchangeHTTP(data, cURL, 3, timeout);
	    logger.fine("Op:" + op);
	    if (op.contains("MessageID="))
		return MSG_SUCCESS;
	    else if (op != null)
		return MSG_REJECTED;
	    return MSG_WEB_DOWN;

	} catch (ConnectException e) {
	    logger.fine("ConnectException :" + e);
	    return MSG_WEB_DOWN;
	} catch (BadSMSException ex) {
	    logger.log(Level.WARNING, "bas sms : " + ex, ex);
	    return MSG_REJECTED;

	} catch (Exception e) {
	    logger.log(Level.WARNING, "Error : " + e, e);
	    return MSG_WEB_DOWN;
	}

    }

    @Override
    public String isSMSRawOk(String code) {
	if (code == null) {
	    logger.warning("SMS Sending failed :");
	    return MSG_REJECTED;
	}

	return code;

    }

    /**
     * The JVM's default SSL socket factory, shared by all instances.
     */
    private static SSLSocketFactory ssLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * Posts the request data to the server URL over a socket and reads the
     * HTTP response, headers included.
     * 
     * @param reqData
     * @param serverURL
     * @param connectionAttempts
     * @param timeout
     * @return the raw HTTP response
     * @throws BadSMSException
     * @throws IOException
     */
    public String exchangeHTTP(String reqData, String serverURL,
	    int connectionAttempts, int timeout) throws BadSMSException,
	    IOException {
	Socket socket = null;

	StringBuffer sb = new StringBuffer();
	try {
	    URL url = new URL(serverURL);
	    // Without a port in the URL, the scheme's own: 80 for http, 443 for https.
	    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

	    logger.fine("Connecting.. : " + url.getHost() + ":" + port + " timeout :" + timeout);

	    String error = null;
	    // Tries to connect up to three times with no pause between attempts. Only ConnectException
	    // leads to another try; any other connect error goes straight to the outer catch.
	    for (int i = 0; i < 3; i++) {
		try {
		    if (serverURL.startsWith("https://")) {

			SSLSocket sslSocket = (SSLSocket) ssLSocketFactory.createSocket(url.getHost(),
				port);
			SSLParameters sslParams = sslSocket.getSSLParameters();
			// Turns on hostname checking against the server certificate, which SSLSocket does not
			// do by default.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParams);
			socket = sslSocket;

		    } else {
			socket = new Socket(url.getHost(), port);
		    }

		    if (timeout > -1)
			socket.setSoTimeout(timeout);
		} catch (ConnectException e) {
		    logger.fine("ConnectException failed: " + e);
		    error = "" + e;
		    continue;
		}
		break;
	    }
	    // Null only when all three attempts failed. The outer catch rethrows this as IOException.
	    if (socket == null)
		throw new ConnectException("Can not connect! " + error);

	    InputStream in = socket.getInputStream();
	    OutputStream out = socket.getOutputStream();

	    BufferedInputStream bin = new BufferedInputStream(in);
	    logger.fine("Connected! SO timeout :" + socket.getSoTimeout());

	    byte[] toSend = null;
	    if (url.getQuery() != null && url.getQuery().length() != 0) {
		logger.fine("Adding before req data: " + url.getQuery() + "&");
		reqData = url.getQuery() + "&" + reqData;
	    }

	    logger.fine("reqData length: " + reqData.length());
	    logger.fine("getPath: " + url.getPath());
	    sb.append("POST http://").append(url.getHost()).append(":")
	    .append(port).append(url.getPath())
	    .append(" HTTP/1.0\r\n");
	    sb.append("Host: ").append(url.getHost()).append(":").append(port)
	    .append("\r\n");
	    sb
	    .append("User-Agent: User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2\r\n");
	    sb
	    .append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n");
	    sb.append("Accept-Language: en-us,en;q=0.5\r\n");
	    sb.append("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n");
	    sb.append("Content-Type: application/x-www-form-urlencoded\r\n");

	    toSend = reqData.getBytes("UTF-8");

	    // The length is counted in UTF-8 bytes of the body, not in characters.
	    sb.append("Content-Length: ").append(toSend.length).append("\r\n");
	    sb.append("\r\n");

	    byte[] headerToSend = sb.toString().getBytes("UTF-8");
	    out.write(headerToSend, 0, headerToSend.length);
	    out.write(toSend, 0, toSend.length);
	    out.flush();
	    logger.fine("Data sent!");

	    byte[] temp = null;

	    // The header buffer is reused to collect the response.
	    sb.setLength(0);
	    String chunk = null;
	    while (true) {
		temp = MessageServer.readInputStream(bin);

		if (temp != null) {
		    chunk = new String(temp, "UTF-8");
		    sb.append(chunk);
		} else {
		    logger.fine("read was null ");

		    // A stream that ends with no data at all is an error. An end after some data only
		    // stops the loop.
		    if (sb.length() == 0 && temp == null) {
			// immediate EOF
			throw new IOException("Lost Connection - App");
		    }
		}

		String fullHttp = null;
		while (true) {
		    fullHttp = sb.toString();
		    String sep = "\r\n\r\n";
		    int i = fullHttp.indexOf(sep);

		    if (i != -1) {
			String header = fullHttp.substring(0, i);
			fullHttp = fullHttp.substring(i + sep.length());
			// A complete header block followed by another status line, as in an interim "100
			// Continue", is discarded, and parsing starts again on what follows.
			if (fullHttp.startsWith("HTTP/")
				&& fullHttp.indexOf(sep) != -1) {
			    // second header;
			    logger.fine("second header was found!");
			    sb.setLength(0);
			    sb.append(fullHttp);
			    continue;
			}
			// The search starts with "\r\n", so it matches Content-Length only as the start of a
			// header line, and it is uppercased so that any letter case is found.
			i = header.toUpperCase().indexOf("\r\nCONTENT-LENGTH:");

			if (i != -1) {
			    // 2 skips "\r\n" and 15 is the length of "CONTENT-LENGTH:". Appending "\r\n" finds
			    // the end of the value even when this is the last header line. Example: with
			    // "\r\n" at index 15, the value starts at index 32.
			    int j = (header + "\r\n").indexOf("\r\n", i + 2 + 15);
			    if (j != -1) {
				String len = header.substring(i + 2 + 15, j)
				.trim();
				int lenCL = Integer.parseInt(len);

				// The body is complete once its decoded length reaches the declared length. temp
				// is set to null only to end the outer loop; without a Content-Length header,
				// reading goes on until the stream ends.
				if (lenCL <= fullHttp.length()) {
				    temp = null;
				    logger.fine("break of main loop");
				}
			    }
			}
		    } // else not finished yet!
		    break;
		}

		if (temp == null)
		    break;
	    }

	} catch (ConnectException e) {
	    logger.log(Level.WARNING, "" + e, e);
	    throw new IOException(e.getMessage());
	} catch (Exception e) {
	    logger.log(Level.WARNING, "" + e, e);
	    throw new BadSMSException("BAD SMS " + e);
	} finally {
	    if (socket != null)
		try {
		    socket.close();
		} catch (Exception ee) {
		}
	}

	// check the HTTP status line
	String header = sb.toString();
	if (header == null || header.length() == 0)
	    return sb.toString();
	int i = header.indexOf("\r\n");
	if (i == -1)
	    return sb.toString();

	header = header.substring(0, i);
	// Only the first line is checked: "HTTP/1.1 200 OK" passes, and anything else, such as a 302,
	// throws with that line in the message.
	if (!header.endsWith("200 OK")) {
	    throw new BadSMSException("Bad HTTP Response! " + header);
	}

	return sb.toString();
    }

    /**
     * A null or blank interval means no wait. Example: "5000" sleeps five seconds. Text that is
     * not a number is logged and skipped.
     */
    private void waitForAWhile(String connectionInterval) {
	String waitPeriod = connectionInterval;
	long waitIntervalInMilliSeconds = 0;
	if ((waitPeriod != null) && (!waitPeriod.trim().equals(""))) {
	    try {
		waitIntervalInMilliSeconds = Long.parseLong(waitPeriod);
		logger.warning("waitIntervalInMilliSeconds long value :"
			+ waitIntervalInMilliSeconds);
		Thread.sleep(waitIntervalInMilliSeconds);
	    } catch (Exception e) {
		logger.warning("Exception : " + e.toString());
	    }
	}
    }

    @Override
    public String getDescription() {
	StringBuilder sb = new StringBuilder();

	sb.append("SMS J ");

	sb.append("(Id ").append(id);
	sb.append(", targetURL ").append(this.cURL).append(")");
	return sb.toString();
    }

}
