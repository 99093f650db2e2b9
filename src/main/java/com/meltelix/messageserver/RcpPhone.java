package com.meltelix.messageserver;

/**
 * The recipient of an SMS: the number and, when given, its international (country) code.
 */
public class RcpPhone {
	String number;
	String intlCode;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getIntlCode() {
		return intlCode;
	}
}
