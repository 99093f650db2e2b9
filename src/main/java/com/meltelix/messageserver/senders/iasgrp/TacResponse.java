package com.meltelix.messageserver.senders.iasgrp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statusCode", "statusDescription", "transactionId" })
@XmlRootElement(name = "tacResponse")
public class TacResponse {

	// Read in the order statusCode, statusDescription, transactionId. IasgrpSender treats only "0"
	// here as success.
	@XmlElement(required = true)
	protected String statusCode;
	// Callers only log this value.
	@XmlElement(required = true)
	protected String statusDescription;
	@XmlElement(required = true)
	protected String transactionId;

	/**
	 * Gets the value of the statusCode property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the value of the statusCode property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStatusCode(String value) {
		this.statusCode = value;
	}

	/**
	 * Gets the value of the statusDescription property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getStatusDescription() {
		return statusDescription;
	}

	/**
	 * Sets the value of the statusDescription property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStatusDescription(String value) {
		this.statusDescription = value;
	}

	/**
	 * Gets the value of the transactionId property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * Sets the value of the transactionId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTransactionId(String value) {
		this.transactionId = value;
	}
}
