/*
 * Contract for response handlers: init configures one from properties, and parseResponse maps a
 * provider reply to a status.
 */
package com.meltelix.messageserver.response;

import com.meltelix.messageserver.EnMessage;

import java.util.Properties;

public interface ResponseHandler {
	public String init(Properties props, String id, String propsFileName);

	public String parseResponse(String resp, EnMessage enMsg);
}
