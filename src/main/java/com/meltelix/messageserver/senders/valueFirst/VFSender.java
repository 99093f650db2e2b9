/*
 * Sends one SMS to many numbers through an http form post. The constructor reads the URL, user
 * name and password from the config file. sendSMS fills the XML templates with them and passes the
 * result as the data parameter, with action=send, to NetConnectionHelper.post. It then returns the
 * reply text.
 */
package com.meltelix.messageserver.senders.valueFirst;

import com.meltelix.commonutil.https.NetConnectionHelper;
import com.meltelix.commonutil.https.SslPrefs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Posts one XML MESSAGE (a USER with the user name and password, an SMS with the text and an
 * ADDRESS per number) as the "data" parameter to the URL in conf/senders/valueFirst/vf.properties.
 */
public class VFSender {
	private static final Logger logger = Logger.getLogger(VFSender.class.getName());
	private static final String CONF_FILE = "conf/senders/valueFirst/vf.properties";

	private static String ADDRESS_TAG = "<ADDRESS FROM=\"{0}\" TO=\"{1}\" SEQ=\"{2}\" />";
	private static String DATA_TAG = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><MESSAGE>"
			+ "<USER USERNAME=\"{0}\" PASSWORD=\"{1}\"/><SMS UDH=\"0\" CODING=\"1\" TEXT=\"{2}\" PROPERTY=\"\" ID=\"1\">{3}</SMS></MESSAGE>";

	private String targetURL, userName, password;
	private SslPrefs sslPrefs = new SslPrefs();

	public VFSender() {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(CONF_FILE);
			props.load(in);
		} catch (Exception e) {
			// A missing or unreadable file is only logged and leaves the three settings null, so
			// the failure shows up later, when sendSMS posts and returns null.
			logger.log(Level.WARNING, "could not read " + CONF_FILE + " : " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "could not close " + CONF_FILE + " : " + e);
				}
			}
		}
		targetURL = props.getProperty("URL");
		userName = props.getProperty("userName");
		password = props.getProperty("password");
	}

	/**
	 * Returns the provider's reply, or null when the post failed.
	 */
	public String sendSMS(String from, List to, String text) {
		StringBuilder addressTags = new StringBuilder();
		for (int i = 0; i < to.size(); i++) {
			// SEQ numbers the addresses from 1. It is passed as a string so MessageFormat does not
			// format it as a number with locale grouping, for example 1,000 instead of 1000.
			addressTags.append(MessageFormat.format(ADDRESS_TAG, from, to.get(i), "" + (i + 1)));
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("data", MessageFormat.format(DATA_TAG, userName, password, text, addressTags));
		params.put("action", "send");
		try {
			// Posts without a proxy, using the default SslPrefs and its 15 second timeout; any
			// failure is logged and returned as null.
			String resp = NetConnectionHelper.post(targetURL, params, sslPrefs, 0, false);
			logger.info("VF reply :" + resp);
			return resp;
		} catch (Exception e) {
			logger.log(Level.WARNING, "VF send failed :" + e, e);
			return null;
		}
	}
}
