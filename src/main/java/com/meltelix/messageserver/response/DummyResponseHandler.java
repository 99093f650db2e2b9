package com.meltelix.messageserver.response;

import com.meltelix.messageserver.EnMessage;

import java.util.Properties;

public class DummyResponseHandler implements ResponseHandler {
	private boolean addRespToClienbtRspInMsg = true;
	private boolean treatEmptyRespAsErr = false;

	@Override
	public String parseResponse(String resp, EnMessage enMsg) {
		if (resp == null || resp.trim().length() == 0) {
			if (treatEmptyRespAsErr) {
				return "20";
			}
		}
		if (addRespToClienbtRspInMsg) {
			enMsg.setProviderId(resp);
		}

		return "00";
	}

	@Override
	public String init(Properties props, String id, String propsFileName) {
		return null;
	}
}
