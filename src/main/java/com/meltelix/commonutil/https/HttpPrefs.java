package com.meltelix.commonutil.https;

/**
 * HTTP settings of a sender: timeout in milliseconds, connection type, post type (4 posts a
 * template body, others name value pairs) and whether the system proxy is used.
 */
public class HttpPrefs {
	private int timeout = 15 * 1000;
	private int connectionType = 0;
	private int postType = 0;
	private boolean useProxy = false;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public int getPostType() {
		return postType;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
}
