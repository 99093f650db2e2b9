package com.meltelix.commonutil.https;

/**
 * How an https connection is made: the trust store to check the server against, or a dummy
 * trust manager that takes any server, a dummy name verifier that takes any host name, and the
 * timeout in milliseconds. The trust store is only read when an https connection is made.
 */
public class SslPrefs {
	private String trustStoreFile;
	private String trustStorePassword;
	private boolean dummyTrustManager = false;
	private boolean dummyNameVerifier = false;
	private int timeout = 15 * 1000;

	public SslPrefs() {
	}

	public SslPrefs(String trustStoreFile, String trustStorePassword) {
		this.trustStoreFile = trustStoreFile;
		this.trustStorePassword = trustStorePassword;
	}

	public String getTrustStoreFile() {
		return trustStoreFile;
	}

	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public boolean isDummyTrustManager() {
		return dummyTrustManager;
	}

	public void setDummyTrustManager(boolean dummyTrustManager) {
		this.dummyTrustManager = dummyTrustManager;
	}

	public boolean isDummyNameVerifier() {
		return dummyNameVerifier;
	}

	public void setDummyNameVerifier(boolean dummyNameVerifier) {
		this.dummyNameVerifier = dummyNameVerifier;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
