/*
 * Holds the SMS part of an enMessage and writes it as the SMSMessage element that
 * EnMessage.fromXML reads back.
 */
package com.meltelix.messageserver;

/**
 * The SMS part of an enMessage: type, sender, recipient and body.
 */
public class SMSMessage {
	/**
	 * Package visible so that EnMessage.fromXML fills these fields directly.
	 */
	String SMSType;
	String from;
	String body;
	RcpPhone rcpPhone;

	public void setSMSType(String SMSType) {
		this.SMSType = SMSType;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public RcpPhone getRcpPhone() {
		return rcpPhone;
	}

	public void setRcpPhone(RcpPhone rcpPhone) {
		this.rcpPhone = rcpPhone;
	}

	/**
	 * &lt;SMSMessage SMSType="SMS" from=".."&gt;&lt;RcpPhone number=".." intlCode=".."/&gt;&lt;body&gt;..&lt;/body&gt;&lt;/SMSMessage&gt;
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder("<SMSMessage");
		EnMessage.attr(sb, "SMSType", SMSType);
		EnMessage.attr(sb, "from", from);
		sb.append('>');
		// RcpPhone is written as a self-closing element with its values as attributes. A null
		// recipient or body leaves its element out, and fromXML reads that back as null.
		if (rcpPhone != null) {
			sb.append("<RcpPhone");
			EnMessage.attr(sb, "number", rcpPhone.number);
			EnMessage.attr(sb, "intlCode", rcpPhone.intlCode);
			sb.append("/>");
		}
		if (body != null) {
			// Escaped so markup characters in the text cannot end the element.
			sb.append("<body>").append(EnMessage.escape(body)).append("</body>");
		}
		return sb.append("</SMSMessage>").toString();
	}
}
