/*
 * Handler that accepts every reply: parseResponse returns success without reading the reply or
 * message, and init ignores its arguments.
 */
package com.meltelix.messageserver.response;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.SMSSender;

import java.util.Properties;

public class XpathResponseHandler implements ResponseHandler {

	@Override
	public String parseResponse(String resp, EnMessage enMsg) {
		return SMSSender.MSG_SUCCESS;
	}

	@Override
	public String init(Properties props, String id, String propsFileName) {
		return null;
	}
}
