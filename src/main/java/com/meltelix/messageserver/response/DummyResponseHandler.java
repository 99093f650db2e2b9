/*
 * Response handler that copies the raw provider reply into the message's provider id and reports
 * success, ignoring its init arguments.
 */
package com.meltelix.messageserver.response;

import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.SMSSender;

import java.util.Properties;

public class DummyResponseHandler implements ResponseHandler {
	private boolean addRespToClientRspInMsg = true;
	private boolean treatEmptyRespAsErr = false;

	@Override
	public String parseResponse(String resp, EnMessage enMsg) {
		// With the default flags a null or blank reply still succeeds and is stored; it is
		// rejected only when treatEmptyRespAsErr is true.
		if (resp == null || resp.trim().length() == 0) {
			if (treatEmptyRespAsErr) {
				return SMSSender.MSG_REJECTED;
			}
		}
		if (addRespToClientRspInMsg) {
			enMsg.setProviderId(resp);
		}

		return SMSSender.MSG_SUCCESS;
	}

	@Override
	public String init(Properties props, String id, String propsFileName) {
		return null;
	}
}
