/*
 * Sends one message per call to a SOAP USSD service and serves as both kinds of message-server
 * sender. loadConfig reads the credentials, endpoint, delivery class and timeout from Properties
 * and creates the temp folder, and sendSMSRaw depends on those stored settings. Each send fills a
 * WSDL template with the number and endpoint, writes it to a temp file, builds a SendTAC service
 * from that file and posts a TacRequest through the UssdPortType proxy. The latest temp file is
 * kept in wsdlFile so cleanup can delete it, and isSMSRawOk turns a null result into a rejection.
 */
package com.meltelix.messageserver.senders.iasgrp;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.SMSSender;
import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

public class IasgrpSender implements SMSSender2, SMSSender {

	/**
	 * Relative to the working directory; loadConfig creates it, and it holds each send's WSDL
	 * file.
	 */
	static final String TMP_F = "tmp/ws1/";

	private static final Logger logger = Logger.getLogger(IasgrpSender.class.getName());

	/**
	 * Passed to SendTAC as the service name, so it must match the service declared in the
	 * filled-in WSDL template.
	 */
	final static QName qName = new QName("http://www.iasgrp.com/wsussd/ussdtypes", "SendTAC");

	/**
	 * Refers only to the latest send's WSDL file, because each sendSMSRaw call reassigns it;
	 * cleanup deletes this one file.
	 */
	File wsdlFile;

	private String senderId;
	private String senderPassword;
	private String senderClient;
	/**
	 * In milliseconds. It is applied both to the JAX-WS request context and to the JVM-wide
	 * connect and read defaults.
	 */
	private int timeout = 15 * 1000;
	private String cURL;

	private boolean mobileNumberFormatCheck = false;

	private String deliveryClass = "1";

	// sender server id
	private String id = "1";

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean loadConfig(Properties properties, String confFile) {
		File f = null;
		try {
			// Joins the configured id and Senders.getNextIndex() with a dash, so id gw and index 2
			// give gw-2.
			id = properties.getProperty("id") + "-" + Senders.getNextIndex();
			logger.log(Level.FINE, "id :" + id);
			senderId = (String) properties.get("sender.id");
			senderPassword = (String) properties.get("sender.password");
			senderClient = (String) properties.get("sender.client");
			// Only the exact string 1 turns the check on; an absent key or any other value leaves
			// it off.
			mobileNumberFormatCheck = "1".equals(properties.get("mobileNumberFormatCheck"));

			if (properties.get("URL") != null) {
				cURL = (String) properties.get("URL");
			}
			if (properties.get("deliveryClass") != null) {
				deliveryClass = (String) properties.get("deliveryClass");
			}
			logger.fine("deliveryClass :" + deliveryClass + ", cURL :" + cURL);
			// -2 means "not parsed": a missing or non-numeric timeout makes parseInt throw, so the
			// 15000 default stays. Any value of -1 or more replaces the default, so 30000 gives
			// 30000, while -5 is ignored.
			int parsed = -2;
			try {
				parsed = Integer.parseInt((String) properties.get("timeout"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "time out not found using default value :" + timeout);
			}
			if (parsed > -2) {
				timeout = parsed;
			}
			logger.log(Level.INFO, "id :" + id + ", time out :" + timeout);
		} catch (Exception e) {
			logger.warning("Poperties File had error : " + e);
			return false;
		}
		try {
			// createTempFile in sendSMSRaw needs this directory to exist.
			f = new File(TMP_F);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			logger.warning("tmp folder for ws :" + f);
			logger.log(Level.SEVERE, "tmp folder for ws error:" + e, e);
			return false;
		}

		return true;
	}

	@Override
	public void cleanup() {
		try {
			// When delete returns false, deleteOnExit queues the file for removal at JVM shutdown.
			if (wsdlFile != null) {
				boolean b = wsdlFile.delete();
				if (!b) {
					logger.warning("could not delete :" + wsdlFile + " requesting delete on exit");
					wsdlFile.deleteOnExit();
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cleanup error:" + e, e);
		}
	}

	@Override
	public String isSMSRawOk(String retCode) {

		// Any non-null code, including 101 from sendSMSRaw, is passed through unchanged.
		if (retCode == null) {
			logger.warning("SMS Sending failed :null code");
			return MSG_REJECTED;
		}
		return retCode;
	}

	@Override
	public String sendSMSRaw(EnMessage enMsg, String[] numbers, String from, String to_number, String from_number,
			String message) throws Exception {
		// Starts as rejected, so a caught exception below returns MSG_REJECTED instead of
		// propagating.
		String retCode = MSG_REJECTED;
		try {

			StringBuilder wsdl;
			SendTAC locator;
			UssdPortType snd;
			File saveDir;

			// not valid, null
			if (to_number == null) {
				retCode = "101";
				return retCode;
			}

			if (mobileNumberFormatCheck) {
				// For example, 9876543210 has length 10 and becomes 919876543210, while
				// +919876543210 only loses its plus.
				if (to_number.length() == 10) {
					to_number = "91" + to_number;
				}
				if (to_number.charAt(0) == '+') {
					to_number = to_number.substring(1);
				}
			}

			logger.fine("setup :" + to_number);

			long timeStart = System.currentTimeMillis();

			String msisdn = to_number;
			// This URL is only logged; the request goes to the endpoint written into the WSDL
			// file.
			URL url = new URL(cURL + URLEncoder.encode(msisdn));
			// the WSDL template gets the number and the endpoint url filled in,
			// then is loaded by the service from a temp file
			wsdl = new StringBuilder();
			readFileIn(wsdl, "conf/senders/iasgrp/ws.txt");
			// replace token
			String NO_TOKEN = "<number>";
			String URL_TOKEN = "<url>";
			// Only the first occurrence of each token is replaced. If a token is absent, indexOf
			// gives -1, replace throws, and the send ends as rejected.
			int idx = wsdl.indexOf(NO_TOKEN);
			wsdl.replace(idx, idx + NO_TOKEN.length(), msisdn);

			idx = wsdl.indexOf(URL_TOKEN);
			wsdl.replace(idx, idx + URL_TOKEN.length(), cURL);

			saveDir = new File(TMP_F);
			// createTempFile inserts a unique part between the ws_<msisdn>_ prefix and the suffix,
			// so repeated sends to one number never collide.
			wsdlFile = File.createTempFile("ws_" + msisdn + "_", ".txt", saveDir);
			saveFile(wsdl.toString(), wsdlFile.getPath());

			URL wsdlUrl = wsdlFile.getCanonicalFile().toURI().toURL();
			// Building the service parses the WSDL file, so saveFile must have finished writing it
			// first.
			locator = new SendTAC(wsdlUrl, qName);

			logger.fine("locator " + locator + "\n file :" + wsdlFile);

			snd = locator.getSendTAC();

			logger.fine("tac url:" + url);
			logger.fine("sender :" + snd);
			TacRequest.Sender sender = new TacRequest.Sender();

			sender.setId(senderId);
			sender.setClient(senderClient);
			sender.setPassword(senderPassword);
			Random rnd = new Random();
			// A random signed long as decimal text, so it may begin with a minus sign.
			String transactionId = rnd.nextLong() + "";
			String allAscii = "YES";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd hh:mm:ss");
			String delivery_class = deliveryClass;

			logger.fine("make req transactionId :" + transactionId + "\nmsg :" + message + "\nlen :" + message.length());
			TacRequest req = new TacRequest();
			req.setSender(sender);
			req.setMsisdn(URLEncoder.encode(msisdn));
			logger.fine("Request Msisdn :" + req.getMsisdn());
			req.setTransactionId(transactionId);
			req.setAllAscii(allAscii);
			req.setMessage(message);
			req.setDeliveryClass(delivery_class);
			// timeout used jaxb ws
			logger.finest("set timeout  ... " + timeout);
			try {
				// Sets both the JAX-WS RI keys and the JDK-internal keys, so the timeout reaches
				// whichever runtime backs the proxy. A failure here is logged and the send
				// continues.
				Map<String, Object> ctxt = ((BindingProvider) snd).getRequestContext();
				if (ctxt != null) {
					String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
					ctxt.put(REQUEST_TIMEOUT, timeout);
					ctxt.put("com.sun.xml.internal.ws.request.timeout", timeout);
					ctxt.put("com.sun.xml.internal.ws.connect.timeout", timeout);
					ctxt.put(REQUEST_TIMEOUT, timeout);
					ctxt.put("com.sun.xml.ws.connect.timeout", timeout);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warning("set timeout  err " + e);
			}

			String stimeout = timeout + "";
			// These system properties are JVM-wide, so they change the defaults for every URL
			// connection in the process.
			System.setProperty("sun.net.client.defaultConnectTimeout", stimeout);
			System.setProperty("sun.net.client.defaultReadTimeout", stimeout);

			logger.fine("initiating req :" + req);
			long sendStart = System.currentTimeMillis();
			TacResponse res = snd.sendTAC(req);
			long sendEnd = System.currentTimeMillis();
			logger.info("\nresponse code:" + res.getStatusCode() + "\n Desc :" + res.getStatusDescription() + "\ntx :"
					+ res.getTransactionId() + "\nSend time :" + (sendEnd - sendStart) + "\nTotal time :"
					+ (sendEnd - timeStart)
					+ "\nMsg len :" + message.length());
			// Only status 0 is success; any other code, null included, yields MSG_REJECTED.
			if (!"0".equals(res.getStatusCode())) {
				retCode = MSG_REJECTED;
				return retCode;
			}

			retCode = MSG_SUCCESS;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "" + id + " error :" + ex, ex);
			logger.finest("\nEND");
		}

		return retCode;
	}

	/**
	 * Overwrites the file; errors are only logged, so the caller goes on to load whatever was
	 * written.
	 */
	private void saveFile(String content, String path) {
		try {
			// Create file
			FileWriter fstream = new FileWriter(path);
			BufferedWriter in = new BufferedWriter(fstream);
			in.write("" + content.toString());
			// Close the output stream
			in.close();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "" + id + " error :" + ex, ex);
		}
	}

	/**
	 * Reads character by character in the platform default charset. On error, sb keeps what was
	 * read, possibly nothing, and the token lookup then fails.
	 */
	void readFileIn(StringBuilder sb, String path) {
		try {
			// Open
			BufferedReader in = new BufferedReader(new FileReader(path));
			int k = 0;
			while ((k = in.read()) > -1) {
				sb.append((char) (k));
			}

			in.close();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "" + id + " error :" + ex, ex);
		}
	}

	@Override
	public String getDescription() {
		// With id gw-2 and cURL null, this gives "iasgrp (Id gw-2,  c null)", with two spaces
		// after the comma.
		StringBuilder sb = new StringBuilder();
		sb.append("iasgrp");
		sb.append(" (Id ");
		sb.append(id);
		sb.append(", ");
		sb.append(" c ");
		sb.append(cURL);
		sb.append(")");
		return sb.toString();
	}
}
