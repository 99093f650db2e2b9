/*
 * Sends one SMS over HTTP, with the request built from a properties setup. loadConfig must run
 * first: it reads the main keys, merges the params file into the same Properties, builds the param
 * maps, fills the SSL and HTTP prefs and reads the post template. For each message, sendSMSRaw
 * builds a map from wrapped tags to message fields through fillEnMsgMap. For post type 4 it fills
 * the template and posts it as raw bytes; for any other type it posts name value pairs. The reply
 * goes to AclWirelessXml or to a ResponseFactory handler, chosen by respHandler. Sends only read
 * the maps and prefs that loadConfig fills.
 */
package com.meltelix.messageserver.senders.in.http;

import com.meltelix.messageserver.MessageServer;
import com.meltelix.commonutil.https.HttpPrefs;
import com.meltelix.commonutil.https.NetConnectionHelper;
import com.meltelix.commonutil.https.SslPrefs;
import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.response.ResponseFactory;
import com.meltelix.messageserver.response.ResponseHandler;
import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;
import com.meltelix.messageserver.util.MSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP SMS sender configured from properties. <br>
 * Main config: URL, paramsFile, httpContFile, description, startRplcTag, endRplcTag,
 * respHandler, respHandlerPropsFile. <br>
 * The params file holds p1name/p1value, p2name/p2value, ... (read until a name is missing)
 * and the SSL and HTTP settings (dummyTrustManager, dummyNameVerifier, timeout,
 * connectionType, postType, useProxy, trustStoreFile, trustStorePwd). <br>
 * With post type 4 the contents of httpContFile are posted after replacing the tagged
 * param names and the message tags (msgSvrCId, msgSvrMsg, msgSvrFrom, msgSvrTo,
 * msgSvrToCountryCode, msgSvrToTelephone), each wrapped in startRplcTag/endRplcTag. The message
 * tags' values are XML-escaped; a missing value is replaced by nothing.
 * Otherwise the params are posted as name value pairs. <br>
 */
public class Http1 implements SMSSender2 {

	static private final Logger logger = Logger.getLogger(Http1.class.getName());
	private SslPrefs sslPrefs = new SslPrefs();
	private HttpPrefs httpPrfs = new HttpPrefs();
	private String targetURL = "";
	private String id, desc;
	/**
	 * paramNames maps "p1".."pN" to the configured name, and paramNamesRplc maps the same ids to
	 * that name wrapped in the start and end tags. paramVals maps the name to its value, so two pN
	 * entries with the same name share the later value.
	 */
	private Map<String, String> paramNames, paramNamesRplc, paramVals;
	/**
	 * httpCont is the template text read from httpContFile in loadConfig; sendSMSRaw only uses it
	 * when the post type is 4.
	 */
	private String paramsFile, httpCont, httpContFile;
	private String startRplcTag, endRplcTag;
	/**
	 * respHandler "1" (the default) selects AclWirelessXml; any other value builds a handler from
	 * respHandlerPropsFile.
	 */
	private String respHandler, respHandlerPropsFile;

	@Override
	public String sendSMSRaw(EnMessage enMsg, String[] numberStatus, String intlCode, String phoneNumber, String from, String message) throws Exception {
		// The phoneNumber argument is ignored and rebuilt from country code element 4 and
		// telephone element 1, e.g. "94" + "771234567" gives "94771234567", so numberStatus needs
		// at least five elements.
		phoneNumber = numberStatus[4]+numberStatus[1];
		if (enMsg == null || enMsg.getSMSMessage() == null) {
			return MSG_BAD_EN_MSG;
		}
		String resp = null;

		String finalURL = this.targetURL;
		// The URL is built outside the try block, so a malformed URL throws out of the method
		// instead of returning MSG_BAD_EN_MSG.
		URL url = new URL(finalURL);

		// Strings are immutable, so the replacements below work on a per-call copy and leave the
		// shared template unchanged.
		String postCont = this.httpCont;

		logger.log(Level.FINE, "postType :" + this.httpPrfs.getPostType() + "|");

		try {
			logger.log(Level.FINER, "finalURL :" + finalURL);
			Map<String, String> enMsgMap = new HashMap<String, String>();
			// Keys are the wrapped tag names, e.g. with tags "[[" and "]]" the key for the
			// recipient is "[[msgSvrTo]]".
			Http1.fillEnMsgMap(enMsg, enMsgMap, this.startRplcTag, this.endRplcTag,numberStatus);
			// post ...
			if (4 == this.httpPrfs.getPostType()) {
				// First pass: String.replace swaps every occurrence of each wrapped param name for
				// its configured value, unescaped; a null value becomes empty. Because this pass
				// runs first, a param value that itself contains a message tag is filled in by the
				// second pass.
				Iterator<String> ite = this.paramNamesRplc.keySet().iterator();
				while (ite.hasNext()) {
					String paramId = ite.next();
					String paramNameEscaped = this.paramNamesRplc.get(paramId);
					String paramValue = this.paramVals.get(this.paramNames.get(paramId));
					postCont = postCont.replace(paramNameEscaped, paramValue == null ? "" : paramValue);
				}
				ite = enMsgMap.keySet().iterator();
				while (ite.hasNext()) {
					String paramNameEscaped = ite.next();
					String paramValue = enMsgMap.get(paramNameEscaped);
					// Second pass: every occurrence of a message tag gets the escaped field. With
					// tags "[[" and "]]", "<to>[[msgSvrTo]]</to>" becomes "<to>94771234567</to>".
					postCont = postCont.replace(paramNameEscaped, paramValue == null ? "" : EnMessage.escape(paramValue));
				}
				logger.log(Level.FINER, "Post 4 Contents (starts next line) :\n" + postCont);
				HttpURLConnection urlConn = NetConnectionHelper.prepareUrlConnection(url, this.sslPrefs, this.httpPrfs.isUseProxy());
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Length", (postCont.length() + ""));
				OutputStream wr = new BufferedOutputStream(urlConn.getOutputStream());
				// getBytes() encodes with the platform default charset.
				byte[] xmlStringBytes = postCont.getBytes();
				wr.write(xmlStringBytes, 0, xmlStringBytes.length);
				wr.flush();
				InputStream bis = new BufferedInputStream(urlConn.getInputStream());
				StringBuilder sb = null;
				byte[] b = null;
				// Chunks are read until readInputStream returns null, and each chunk is decoded as
				// UTF-8. If no chunk arrives, sb stays null, resp stays null and the call returns
				// MSG_WEB_DOWN.
				do {
					b = MessageServer.readInputStream(bis);
					if (b != null) {
						if (sb == null) {
							sb = new StringBuilder();
						}
						sb.append(new String(b, "UTF-8"));
					}
				} while (b != null);

				if (sb != null) {
					resp = sb.toString();
				}
			} else {
				// post type based on name value pairs.
				Map<String, String> dataPost = new HashMap<String, String>();
				// create params from config file, can have small help from the
				// enmsg
				Iterator<String> ite = this.paramVals.keySet().iterator();
				// A configured value is swapped only when the whole value equals a wrapped tag,
				// e.g. "[[msgSvrMsg]]" becomes the message body, unescaped. Values that merely
				// contain a tag are sent as written, and the param names become the posted keys.
				while (ite.hasNext()) {
					String paramId = ite.next();
					String paramValue = this.paramVals.get(paramId);
					// do tag subs.
					if (enMsgMap.containsKey(paramValue)) {
						paramValue = enMsgMap.get(paramValue);
					}
					dataPost.put(paramId, paramValue);
				}
				logger.finer("dataPost :" + dataPost);
				logger.finer("httpPrfs :" + this.httpPrfs);
				// Post style, connection type, timeout and proxy use all come from httpPrfs as set
				// in loadConfig.
				resp = NetConnectionHelper.post(finalURL, dataPost, this.sslPrefs, this.httpPrfs);
			}
			// A null or empty reply is treated as the gateway being down rather than as a
			// rejection.
			if (resp == null || resp.length() == 0) {
				logger.info("Got no data ");
				return MSG_WEB_DOWN;
			}
			logger.fine("4 Got respose data len:" + resp.length());
			logger.fine("resp :" + resp);
			if ("1".equals(this.respHandler)) {
				logger.fine("acl handler.");
				String stat = AclWirelessXml.parseResponse(resp,enMsg);
				return stat;
			} else {
				// The handler is looked up again on every send, using the props file named in the
				// config.
				ResponseHandler hn = ResponseFactory.get(this.respHandlerPropsFile);
				String stat = hn.parseResponse(resp,enMsg); //  response handler
				return stat;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, " " + e, e);
			return MSG_BAD_EN_MSG;
		}
	}
	/**
	 * Fills the map with the message tags, each wrapped in the start and end tags.
	 * 
	 * @param enMsg
	 * @param mpe
	 *            :the map to be filled. Tags msgSvrCId, msgSvrMsg, msgSvrFrom, msgSvrTo,
	 *            msgSvrToCountryCode, msgSvrToTelephone
	 * @param startRplcTag
	 * @param endRplcTag
	 * @param numberStatus
	 */
	static public void fillEnMsgMap(EnMessage enMsg, Map<String, String> mpe, String startRplcTag, String endRplcTag,String[] numberStatus) {
		// The recipient is composed the same way as in sendSMSRaw. The caller must have checked
		// that getSMSMessage() is non-null, as sendSMSRaw does before calling here.
		String phoneNumber = numberStatus[4]+numberStatus[1];
		mpe.put(startRplcTag + "msgSvrCId" + endRplcTag, enMsg.getClientId());
		mpe.put(startRplcTag + "msgSvrMsg" + endRplcTag, enMsg.getSMSMessage().getBody());
		mpe.put(startRplcTag + "msgSvrFrom" + endRplcTag, enMsg.getSMSMessage().getFrom());
		mpe.put(startRplcTag + "msgSvrTo" + endRplcTag, phoneNumber);
		mpe.put(startRplcTag + "msgSvrToCountryCode" + endRplcTag, numberStatus[4]);
		mpe.put(startRplcTag + "msgSvrToTelephone" + endRplcTag, numberStatus[1]);
	}

	@Override
	public String isSMSRawOk(String code) {
		// The status code is returned unchanged, so the code a send returns is taken as final.
		return code;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean loadConfig(Properties properties, String s) {
		// A running index is appended so that senders sharing an id stay distinct, e.g. "gw-3" and
		// "gw-4"; a missing id gives "null-3".
		this.id = properties.getProperty("id") + "-" + Senders.getNextIndex();// just make it unique
		logger.log(Level.FINE, "id :" + this.id);

		this.targetURL = properties.getProperty("URL");
		this.paramsFile = properties.getProperty("paramsFile");
		this.httpContFile = properties.getProperty("httpContFile");
		this.desc = properties.getProperty("description");
		// A missing tag is concatenated as the text "null", so the keys would read like
		// "nullmsgSvrCIdnull".
		this.startRplcTag = properties.getProperty("startRplcTag");
		this.endRplcTag = properties.getProperty("endRplcTag");
		this.respHandler = properties.getProperty("respHandler", "1");
		logger.fine("respHandler :" + this.respHandler);
		this.respHandlerPropsFile = properties.getProperty("respHandlerPropsFile");
		logger.fine("respHandlerPropsFile :" + this.respHandlerPropsFile);
		InputStream in = null;
		try {
			// params
			in = new FileInputStream(this.paramsFile);
			// The params file is loaded into the caller's Properties object, so its keys override
			// same-named ones and every lookup below reads the merged set.
			properties.load(in);
			in.close();
			in = null;
			logger.log(Level.INFO, "params specific start");
			this.paramNames = new HashMap<String, String>();
			this.paramNamesRplc = new HashMap<String, String>();
			this.paramVals = new HashMap<String, String>();
			// Reading stops at the first missing pN name: with p1, p2 and p4 defined, only p1 and
			// p2 are loaded. A name without a value is stored with a null value.
			int i = 1;
			String nameKey = "p" + i + "name";
			String name = properties.getProperty(nameKey, null);
			String valueKey = "p" + i + "value";
			String value = properties.getProperty(valueKey, null);
			while (name != null) {
				this.paramNames.put("p" + i, name);
				this.paramNamesRplc.put("p" + i, this.startRplcTag + name + this.endRplcTag);
				this.paramVals.put(name, value);
				// more
				i++;
				nameKey = "p" + i + "name";
				name = properties.getProperty(nameKey, null);
				valueKey = "p" + i + "value";
				value = properties.getProperty(valueKey, null);
			}
			logger.log(Level.INFO, "params end. http config start");
			// ssl
			boolean dummyTrustManager = false;
			try {
				// Only "1" or "true" in any case enables the flag. Boolean.parseBoolean(null)
				// returns false, so a missing key leaves false without reaching the catch.
				dummyTrustManager = "1".equals(properties.getProperty("dummyTrustManager")) || Boolean.parseBoolean(properties.getProperty("dummyTrustManager"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "dummyTrustManager not found using default value :" + dummyTrustManager);
			}
			this.sslPrefs.setDummyTrustManager(dummyTrustManager);

			boolean dummyNameVerifier = false;
			try {
				dummyNameVerifier = "1".equals(properties.getProperty("dummyNameVerifier")) || Boolean.parseBoolean(properties.getProperty("dummyNameVerifier"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "dummyNameVerifier not found using default value :" + dummyNameVerifier);
			}
			this.sslPrefs.setDummyNameVerifier(dummyNameVerifier);

			// -2 is a sentinel for "not parsed": any parsed value of -1 or more replaces the
			// HttpPrefs default. A missing or non-numeric value throws NumberFormatException and
			// the default is kept.
			int parsed = -2;
			try {
				parsed = Integer.parseInt(properties.getProperty("timeout"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "time out not found using default value :" + this.httpPrfs.getTimeout());
			}
			if (parsed > -2) {
				this.httpPrfs.setTimeout(parsed);
			}

			// ConnectionType;
			try {
				// A missing or non-numeric value leaves the HttpPrefs default in place.
				int netConType = Integer.parseInt(properties.getProperty("connectionType"));
				this.httpPrfs.setConnectionType(netConType);
			} catch (Exception e) {
				logger.log(Level.WARNING, "ConnectionType not found using default value :" + this.httpPrfs.getConnectionType());
			}

			// Post type
			try {
				// A value of 4 switches sendSMSRaw to template posting; a missing or invalid value
				// keeps the HttpPrefs default.
				int netPostType = Integer.parseInt(properties.getProperty("postType"));
				this.httpPrfs.setPostType(netPostType);
			} catch (Exception e) {
				logger.log(Level.WARNING, "postType not found using default value :" + this.httpPrfs.getPostType());
			}
			logger.log(Level.FINE, "PostType (get or post):" + this.httpPrfs.getPostType());

			// useProxy
			try {
				String tmp = properties.getProperty("useProxy");
				// The prefs change only when the key is present; "true" in any case, "1", "Y" or
				// "y" turn the proxy on.
				if (tmp != null) {
					boolean bUseProxy = (Boolean.parseBoolean(tmp) || tmp.equalsIgnoreCase("1") || tmp.equalsIgnoreCase("Y") || tmp.equalsIgnoreCase("1") || tmp.equalsIgnoreCase("true"));
					this.httpPrfs.setUseProxy(bUseProxy);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "useProxy not found using default value :" + this.httpPrfs.isUseProxy());
			}
			this.sslPrefs.setTrustStoreFile(properties.getProperty("trustStoreFile"));
			this.sslPrefs.setTrustStorePassword(properties.getProperty("trustStorePwd"));

			logger.log(Level.INFO, "isDummyNameVerifier :" + this.sslPrefs.isDummyNameVerifier());
			logger.log(Level.INFO, "isDummyTrustManager :" + this.sslPrefs.isDummyTrustManager());
			logger.log(Level.INFO, "trustStoreFile :" + this.sslPrefs.getTrustStoreFile());
			logger.log(Level.INFO, "useProxy :" + this.httpPrfs.isUseProxy());
			logger.log(Level.INFO, "postType :" + this.httpPrfs.getPostType());
			logger.log(Level.INFO, "con type :" + this.httpPrfs.getConnectionType());
			logger.log(Level.INFO, "time out :" + this.httpPrfs.getTimeout());

			// The template is read whatever the post type is; only post type 4 needs it for the
			// result below.
			this.httpCont = MSUtils.getFileContents(this.httpContFile);
		} catch (Exception e) {
			// Any failure, such as a missing paramsFile, fails the whole load.
			logger.log(Level.WARNING, "load init :" + e, e);
			return false;
		} finally {
			// in is set to null after a normal close, so this only closes the stream when an
			// exception came between opening and closing it.
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Http1 load Init params file close error (can ignore):" + e, e);
				}
				in=null;
			}
		}
		// The load succeeds when a template was read or when the post type does not need one; post
		// type 4 with no template returns false.
		return this.httpCont != null || 4 != this.httpPrfs.getPostType();
	}

	@Override
	public String getDescription() {
		// Gives text of the form "Http1 (Id gw-3,  U <URL>,<description>)".
		StringBuilder sb = new StringBuilder();
		sb.append("Http1 (Id ").append(this.id).append(", ");
		sb.append(" U ").append(this.targetURL).append(",").append(this.desc);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public void cleanup() {
	}

}// ~class
