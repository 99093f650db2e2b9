package com.meltelix.messageserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.meltelix.messageserver.util.MSUtils;

/**
 * The request's XML form and the number rules that pick the national or international senders.
 */
public class MessageRulesTest {

	@Test
	public void xmlKeepsEveryFieldAndRefusesMalformedXml() throws Exception {
		String xml = "<enMessage clientId=\"c&amp;1\" messageType=\"SMS\" syncMode=\"Sync\" refId=\"99\" bankId=\"b\" "
				+ "postBackUrl=\"http://h/p?a=1&amp;b=2\" successCode=\"00\" responseCode=\"r\" responseMessage=\"m\" "
				+ "senderId=\"s\" providerId=\"p\"><SMSMessage SMSType=\"SMS\" from=\"f\"><RcpPhone number=\"900\" "
				+ "intlCode=\"44\"/><body>a &lt;b&gt; &quot;c&quot;&#10;d</body></SMSMessage>"
				+ "<oldMessage>&lt;SMSMessage/&gt;</oldMessage></enMessage>";
		EnMessage m = EnMessage.fromXML(xml);
		assertEquals("c&1", m.getClientId());
		assertEquals(99L, m.getRefId());
		assertEquals("http://h/p?a=1&b=2", m.getPostBackUrl());
		assertEquals("44", m.getSMSMessage().getRcpPhone().getIntlCode());
		assertEquals("a <b> \"c\"\nd", m.getSMSMessage().getBody());
		assertEquals(xml, m.toXML());

		EnMessage bare = EnMessage.fromXML("<enMessage><SMSMessage><RcpPhone number=\"1\"/></SMSMessage></enMessage>");
		assertEquals("SMS", bare.getMessageType());
		assertEquals("Async", bare.getSyncMode());
		try {
			EnMessage.fromXML("<enMessage clientId=\"x\"><SMSMessage></enMessage>");
			fail("malformed XML taken");
		} catch (org.xml.sax.SAXParseException e) {
			// expected
		}
	}

	@Test
	public void numberStatusSplitsCountryCodes() {
		assertArrayEquals(new String[] { "true", "9000012345", "true", null, "91" },
				MSUtils.getMobileNumberStatus2("09000012345", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "7700900123", "false", "true", "44" },
				MSUtils.getMobileNumberStatus2("+44-7700900123", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "9000012345", "true", "false", "91" },
				MSUtils.getMobileNumberStatus2("+919000012345", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "123", "false", "true", "1" },
				MSUtils.getMobileNumberStatus2("123", "1", 10, "91", false));
		assertArrayEquals(new String[] { "false", "", "false", "false", "" },
				MSUtils.getMobileNumberStatus2(" ", null, 10, "91", false));
	}
}
