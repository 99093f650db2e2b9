/*
 * Sends url-encoded form posts over http or https and reads back the reply text. Both post
 * overloads come down to postForm, which builds the body, gets a connection from
 * prepareUrlConnection, writes the body and then reads the reply. prepareUrlConnection chooses a
 * direct connection or the system proxy. For https it installs a socket factory from sslContext,
 * whose trust comes from the SslPrefs: a manager that accepts any chain, a trust store file, or
 * the platform default.
 */
package com.meltelix.commonutil.https;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Posts form data over http or https and returns the reply body.
 */
public class NetConnectionHelper {

	/**
	 * Takes its timeout from sslPrefs and its proxy choice from useProxy.
	 */
	public static String post(String url, Map params, SslPrefs sslPrefs, int postType, boolean useProxy)
			throws IOException {
		return postForm(url, params, sslPrefs, sslPrefs.getTimeout(), useProxy);
	}

	public static String post(String url, Map params, SslPrefs sslPrefs, HttpPrefs httpPrefs) throws IOException {
		return postForm(url, params, sslPrefs, httpPrefs.getTimeout(), httpPrefs.isUseProxy());
	}

	/**
	 * Entries go into the body in the map's iteration order, and an empty map posts an empty body.
	 * Example: a=x y and b=1 give a=x+y&b=1 in that order, since URLEncoder turns a space into +.
	 */
	private static String postForm(String url, Map params, SslPrefs sslPrefs, int timeout, boolean useProxy)
			throws IOException {
		StringBuilder data = new StringBuilder();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (data.length() > 0) {
				data.append('&');
			}
			data.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=');
			data.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection con = prepareUrlConnection(new URL(url), sslPrefs, useProxy);
		// Set again after prepareUrlConnection so the caller's timeout replaces the sslPrefs
		// timeout set there.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		try {
			out.write(data.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// From status 400 up, the reply body is in the error stream, which may be null; an empty
		// string is then returned, so the caller gets no exception for an error status.
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try {
				in.transferTo(body);
			} finally {
				in.close();
			}
		}
		return body.toString("UTF-8");
	}

	/**
	 * Opens a connection ready to write, through the system proxy only when useProxy, with the
	 * SslPrefs applied to https.
	 */
	public static HttpURLConnection prepareUrlConnection(URL url, SslPrefs sslPrefs, boolean useProxy)
			throws IOException {
		HttpURLConnection con = (HttpURLConnection) (useProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setConnectTimeout(sslPrefs.getTimeout());
		con.setReadTimeout(sslPrefs.getTimeout());
		// Plain http connections skip the SSL set up, so the trust store is only read for https.
		if (con instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) con;
			https.setSSLSocketFactory(sslContext(sslPrefs).getSocketFactory());
			if (sslPrefs.isDummyNameVerifier()) {
				https.setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String host, SSLSession session) {
						return true;
					}
				});
			}
		}
		return con;
	}

	/**
	 * A null trustManagers array makes SSLContext.init use the default trust managers, so with
	 * neither option set the JVM's default trust applies.
	 */
	private static SSLContext sslContext(SslPrefs sslPrefs) throws IOException {
		try {
			TrustManager[] trustManagers = null;
			if (sslPrefs.isDummyTrustManager()) {
				trustManagers = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
			} else if (sslPrefs.getTrustStoreFile() != null) {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				InputStream in = new FileInputStream(sslPrefs.getTrustStoreFile());
				try {
					String pwd = sslPrefs.getTrustStorePassword();
					// A null password loads the store without checking its integrity.
					ks.load(in, pwd == null ? null : pwd.toCharArray());
				} finally {
					in.close();
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				trustManagers = tmf.getTrustManagers();
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, trustManagers, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("SSL set up failed : " + e, e);
		}
	}
}
