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
@XmlType(name = "", propOrder = { "sender", "msisdn", "transactionId", "allAscii", "message", "deliveryClass" })
@XmlRootElement(name = "tacRequest")
public class TacRequest {

	// propOrder fixes the wire order: sender, msisdn, transactionId, allAscii, message,
	// delivery_class. JAXB does not check required = true when marshalling, so a null field is
	// simply left out.
	@XmlElement(required = true)
	protected Sender sender;
	// Both callers store the number already URL-encoded with URLEncoder.
	@XmlElement(required = true)
	protected String msisdn;
	@XmlElement(required = true)
	protected String transactionId;
	// Both callers send "YES".
	@XmlElement(required = true)
	protected String allAscii;
	@XmlElement(required = true)
	protected String message;
	// The XML name comes from name = "delivery_class", not the field name. Renaming the field
	// keeps the wire format, but dropping the attribute changes it.
	@XmlElement(name = "delivery_class", required = true)
	protected String deliveryClass;

	/**
	 * Gets the value of the sender property.
	 * 
	 * @return
	 *         possible object is {@link Sender }
	 * 
	 */
	public Sender getSender() {
		return sender;
	}

	/**
	 * Sets the value of the sender property.
	 * 
	 * @param value
	 *            allowed object is {@link Sender }
	 * 
	 */
	public void setSender(Sender value) {
		this.sender = value;
	}

	/**
	 * Gets the value of the msisdn property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * Sets the value of the msisdn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMsisdn(String value) {
		this.msisdn = value;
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

	/**
	 * Gets the value of the allAscii property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getAllAscii() {
		return allAscii;
	}

	/**
	 * Sets the value of the allAscii property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAllAscii(String value) {
		this.allAscii = value;
	}

	/**
	 * Gets the value of the message property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the value of the message property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMessage(String value) {
		this.message = value;
	}

	/**
	 * Gets the value of the deliveryClass property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getDeliveryClass() {
		return deliveryClass;
	}

	/**
	 * Sets the value of the deliveryClass property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDeliveryClass(String value) {
		this.deliveryClass = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "id", "client", "password" })
	public static class Sender {

		// Marshalled in the order id, client, password. IasgrpSender fills these from the
		// sender.id, sender.client and sender.password properties.
		@XmlElement(required = true)
		protected String id;
		@XmlElement(required = true)
		protected String client;
		@XmlElement(required = true)
		protected String password;

		/**
		 * Gets the value of the id property.
		 * 
		 * @return
		 *         possible object is {@link String }
		 * 
		 */
		public String getId() {
			return id;
		}

		/**
		 * Sets the value of the id property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setId(String value) {
			this.id = value;
		}

		/**
		 * Gets the value of the client property.
		 * 
		 * @return
		 *         possible object is {@link String }
		 * 
		 */
		public String getClient() {
			return client;
		}

		/**
		 * Sets the value of the client property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setClient(String value) {
			this.client = value;
		}

		/**
		 * Gets the value of the password property.
		 * 
		 * @return
		 *         possible object is {@link String }
		 * 
		 */
		public String getPassword() {
			return password;
		}

		/**
		 * Sets the value of the password property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setPassword(String value) {
			this.password = value;
		}

	}

}
