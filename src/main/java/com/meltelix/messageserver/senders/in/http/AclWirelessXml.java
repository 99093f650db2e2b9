package com.meltelix.messageserver.senders.in.http;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.SMSSender;
import com.meltelix.messageserver.util.MSUtils;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads the provider's XML reply:<br>
 * accepted: &lt;RESULT&gt;&lt;STATUS&gt;ACCEPTED&lt;/STATUS&gt;&lt;MSGID&gt;provider message id&lt;/MSGID&gt;&lt;/RESULT&gt;<br>
 * rejected: &lt;RESULT&gt;&lt;STATUS&gt;REJECTED&lt;/STATUS&gt;&lt;REASON&gt;why&lt;/REASON&gt;&lt;/RESULT&gt;<br>
 * "00" with the MSGID set as the message's provider id when accepted; "20" when rejected or when
 * the reply is not that XML.
 */
public class AclWirelessXml {
	static private final Logger logger = Logger.getLogger(AclWirelessXml.class.getName());

	public static String parseResponse(String resp, EnMessage enMsg) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(resp.trim().getBytes("UTF-8")))
					.getDocumentElement();
			String msgId = MSUtils.getXmlTagValue("MSGID", root);
			if ("ACCEPTED".equals(MSUtils.getXmlTagValue("STATUS", root)) && msgId != null) {
				enMsg.setProviderId(msgId);
				return SMSSender.MSG_SUCCESS;
			}
			logger.info("rejected :" + resp);
		} catch (Exception e) {
			logger.log(Level.WARNING, "not an acl reply :" + resp + " : " + e);
		}
		return SMSSender.MSG_REJECTED;
	}
}
