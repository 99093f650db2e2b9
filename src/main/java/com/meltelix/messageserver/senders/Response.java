/*
 * Holder for two provider reply strings, the main response and the delivery response, read and
 * written through plain accessors.
 */
package com.meltelix.messageserver.senders;

public class Response {
	private String resp;
	private String respDelivery;

	public String getMainResponse() {
		return resp;
	}

	public void setMainResponse(String resp) {
		this.resp = resp;
	}

	public String getDeliveryResp() {
		return respDelivery;
	}

	public void setDeliveryResp(String respDelivery) {
		this.respDelivery = respDelivery;
	}
}
