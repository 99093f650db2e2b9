/*
 * Holds one message exchanged with the message server and converts it to and from its XML text.
 * toXML writes each non-null field as an attribute of the root element, and adds the SMS part from
 * SMSMessage.toXML and the escaped old message as child elements. fromXML parses that text back
 * with DOM, and fromFile reads a saved file and hands its text to fromXML. Writing relies on
 * escape and attr, which SMSMessage also uses, so a null field is left out when written and comes
 * back null when read.
 */
package com.meltelix.messageserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A request to the message server, or its RESPONSE, as sent over the socket and saved in the
 * outbox:<br>
 * &lt;enMessage clientId=".." messageType="SMS" syncMode="Async" refId=".." ...&gt;
 * &lt;SMSMessage ...&gt;..&lt;/SMSMessage&gt;&lt;oldMessage&gt;..&lt;/oldMessage&gt;&lt;/enMessage&gt;
 */
public class EnMessage {
	static Logger logger = Logger.getLogger(EnMessage.class.getName());

	private static boolean postBackMsgStat = false;

	/**
	 * messageType and syncMode start as SMS and Async, and fromXML keeps those defaults when the
	 * attributes are absent, while the other fields become null.
	 */
	private String clientId, messageType = "SMS", syncMode = "Async", bankId, postBackUrl;
	private String successCode, responseCode, responseMessage, senderId, providerId, oldMessage;
	/**
	 * A primitive, so it is always written and reads back as 0 when missing or empty.
	 */
	private long refId;
	private SMSMessage smsMessage;

	public static void setPostBackMsgStat(boolean b) {
		postBackMsgStat = b;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSyncMode() {
		return syncMode;
	}

	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}

	public long getRefId() {
		return refId;
	}

	public void setRefId(long refId) {
		this.refId = refId;
	}

	public String getBankId() {
		return bankId;
	}

	public String getPostBackUrl() {
		return postBackUrl;
	}

	public String getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(String successCode) {
		this.successCode = successCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setOldMessage(String oldMessage) {
		this.oldMessage = oldMessage;
	}

	public SMSMessage getSMSMessage() {
		return smsMessage;
	}

	public void setSMSMessage(SMSMessage smsMessage) {
		this.smsMessage = smsMessage;
	}

	/**
	 * The ampersand is replaced first so the entities added after it are not escaped again: a<b
	 * gives a&lt;b, not a&amp;lt;b. CR and LF become character references because an XML parser
	 * turns raw ones in attribute values into spaces.
	 */
	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;");
	}

	/**
	 * A null value writes nothing, not even the attribute name.
	 */
	static void attr(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<enMessage");
		attr(sb, "clientId", clientId);
		attr(sb, "messageType", messageType);
		attr(sb, "syncMode", syncMode);
		attr(sb, "refId", "" + refId);
		attr(sb, "bankId", bankId);
		attr(sb, "postBackUrl", postBackUrl);
		attr(sb, "successCode", successCode);
		attr(sb, "responseCode", responseCode);
		attr(sb, "responseMessage", responseMessage);
		attr(sb, "senderId", senderId);
		attr(sb, "providerId", providerId);
		sb.append('>');
		if (smsMessage != null) {
			sb.append(smsMessage.toXML());
		}
		if (oldMessage != null) {
			sb.append("<oldMessage>").append(escape(oldMessage)).append("</oldMessage>");
		}
		return sb.append("</enMessage>").toString();
	}

	/**
	 * getAttribute returns an empty string for a missing attribute, so hasAttribute is checked to
	 * keep missing and empty apart.
	 */
	private static String get(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static EnMessage fromXML(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new MyErrorHandler());
		// Trimmed because any content before an XML declaration makes the parse fail.
		Element root = db.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();

		EnMessage m = new EnMessage();
		m.clientId = get(root, "clientId");
		if (root.hasAttribute("messageType")) {
			m.messageType = root.getAttribute("messageType");
		}
		if (root.hasAttribute("syncMode")) {
			m.syncMode = root.getAttribute("syncMode");
		}
		String refId = get(root, "refId");
		// A non-numeric refId throws NumberFormatException to the caller.
		m.refId = refId == null || refId.length() == 0 ? 0 : Long.parseLong(refId);
		m.bankId = get(root, "bankId");
		m.postBackUrl = get(root, "postBackUrl");
		m.successCode = get(root, "successCode");
		m.responseCode = get(root, "responseCode");
		m.responseMessage = get(root, "responseMessage");
		m.senderId = get(root, "senderId");
		m.providerId = get(root, "providerId");
		// getElementsByTagName searches all descendants, so the first match is taken wherever it
		// sits, and the order of elements inside the message does not matter.
		NodeList l = root.getElementsByTagName("oldMessage");
		if (l.getLength() > 0) {
			m.oldMessage = l.item(0).getTextContent();
		}
		l = root.getElementsByTagName("SMSMessage");
		if (l.getLength() > 0) {
			Element s = (Element) l.item(0);
			m.smsMessage = new SMSMessage();
			m.smsMessage.SMSType = get(s, "SMSType");
			m.smsMessage.from = get(s, "from");
			l = s.getElementsByTagName("body");
			if (l.getLength() > 0) {
				m.smsMessage.body = l.item(0).getTextContent();
			}
			l = s.getElementsByTagName("RcpPhone");
			if (l.getLength() > 0) {
				m.smsMessage.rcpPhone = new RcpPhone();
				m.smsMessage.rcpPhone.number = get((Element) l.item(0), "number");
				m.smsMessage.rcpPhone.intlCode = get((Element) l.item(0), "intlCode");
			}
		}
		return m;
	}

	/**
	 * Reads a message saved in the outbox.
	 */
	public static EnMessage fromFile(File f) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			in.transferTo(data);
			// Decodes the file's bytes with the platform default charset before parsing.
			return fromXML(data.toString());
		} catch (IOException e) {
			// IOExceptions pass through as they are; parse and number errors are wrapped with the
			// file name so callers see which outbox file was bad.
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad message file " + f + " : " + e, e);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
