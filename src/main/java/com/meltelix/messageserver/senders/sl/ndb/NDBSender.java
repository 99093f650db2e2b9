/*
 * Sends one SMS by posting name value pairs to a remote agent over HTTPS. loadConfig must run
 * first: it reads which request parameter names to use, reads the id and submit values through
 * those names, and builds the SslPrefs from a configured or a fixed truststore path. sendSMSRaw
 * formats the recipient, fills the parameter map and maps the reply to a status: no reply means
 * down, a reply containing "Done|" means success and anything else means rejected. Exceptions
 * while sending report MSG_WEB_DOWN.
 */
package com.meltelix.messageserver.senders.sl.ndb;

import com.meltelix.commonutil.https.NetConnectionHelper;
import com.meltelix.commonutil.https.SslPrefs;
import com.meltelix.messageserver.EnMessage;
import com.meltelix.messageserver.senders.SMSSender2;
import com.meltelix.messageserver.senders.Senders;
import com.meltelix.messageserver.senders.valueFirst.VFSender;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SMS sender posting name value pairs to the NDB remote agent.
 */
public class NDBSender implements SMSSender2 {
	
	private static final Logger logger = Logger.getLogger(NDBSender.class.getName());

	/**
	 * MessageFormat patterns used by getDataParameter: one ADDRESS element per recipient is placed
	 * into the {3} slot of the message document.
	 */
	private static String ADDRESS_TAG = "<ADDRESS FROM=\"{0}\" TO=\"{1}\" SEQ=\"{2}\" />";

	private static String DATA_TAG = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
			+ "<!DOCTYPE MESSAGE SYSTEM \"http://127.0.0.1/psms/dtd/message.dtd\" >"
			+ "<MESSAGE>"
			+ "<USER USERNAME=\"{0}\" PASSWORD=\"{1}\"/>"
			+ "<SMS UDH=\"0\" CODING=\"1\" TEXT=\"{2}\" PROPERTY=\"\" ID=\"1\">{3}</SMS>"
			+ "</MESSAGE>";

	/**
	 * prefs is the SslPrefs used for every post; loadConfig builds it.
	 */
	private SslPrefs prefs;
	private String from;// get from prop files
	private String targetURL = "https://127.0.0.1:4538/sms/remote/send/ndb";

	/**
	 * The timeout in milliseconds, 10 s by default, replaced when the timeout property parses.
	 */
	private int timeout = 10*1000;
	private String jksPath=null;
	private String id = null;
	SslPrefs sslPrefs;
	String userName = "";
	String password = "";

	private String submitEndEns = null;
	private String jksPassword=null;

	/**
	 * These hold the request parameter names, each read from a param_*_name property.
	 */
	private String paramIdName = null;
	private String paramSubmitName = null;
	private String paramPhnoName = null;
	private String paramMsgName = null;
	private String paramSenderName = null;
	private String paramDbgName = null;

	private String getDataParameter(String from, List toList, String text) {

		String userName = "YOUR_USERNAME";
		String password = "YOUR_PASSWORD";
		StringBuilder addressTags = new StringBuilder();
		for (int i = 0; i < toList.size(); i++) {
			String address = (String) toList.get(i);
			// Sequence numbers start at 1, so the first recipient gets SEQ="1".
			addressTags.append(MessageFormat.format(ADDRESS_TAG, from, address, new Integer(i + 1)));
		}
		return MessageFormat.format(DATA_TAG, userName, password, text, addressTags);
	}

	// encodes space and ASCII punctuation as numeric character references
	public static String encodeHTML(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Space through '.', ':' through '@', '[' through '`' and '{' through '~' become
			// numeric references, e.g. "test 2" becomes "test&#32;2". Letters, digits, '/',
			// control and non-ASCII characters are copied as they are.
			if (c >= ' ' && c <= '.' || c >= ':' && c <= '@' || c >= '[' && c <= '`' || c >= '{' && c <= '~') {
				out.append("&#" + (int) c + ";");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static void main(String[] args) {
		VFSender vd = new VFSender();
		Object[] array = { "910000000000" };
		List toList = Arrays.asList(array);
		vd.sendSMS("TestSender", toList, encodeHTML("test 2"));

	}

	@Override
	public String getId(){
		return this.id;
	}

	@Override
	public boolean loadConfig(Properties properties, String s) {
		this.paramIdName = properties.getProperty("param_id_name");
		this.paramSubmitName = properties.getProperty("param_submit_name");
		this.paramPhnoName = properties.getProperty("param_phno_name");
		this.paramMsgName = properties.getProperty("param_msg_name");
		this.paramSenderName = properties.getProperty("param_sender_name");
		this.paramDbgName = properties.getProperty("param_dbg_name");
		
		// The lookup is indirect: if param_id_name is "NDB_Id", the id value is read from the
		// property "NDB_Id". The submit value below is read the same way.
		String idValue = properties.getProperty(this.paramIdName);
		this.id = idValue + "-" + Senders.getNextIndex();// just make it unique
		logger.log(Level.FINE,"ndb id :"+ this.id);
		this.targetURL = properties.getProperty("URL");
		logger.fine("targetURL:"+ this.targetURL);
		
		this.jksPath = properties.getProperty("jks_path");
		logger.fine("jksPath:"+ this.jksPath);
		
		this.submitEndEns = properties.getProperty(this.paramSubmitName);
		logger.fine("submitEndEns:"+ this.submitEndEns);
		
		this.jksPassword = properties.getProperty("jks_password");
		logger.fine("jks_password set:"+ (this.jksPassword != null));
		// Without jks_path, a fixed relative truststore path is used.
		if(this.jksPath==null){
			prefs = new SslPrefs("conf/senders/SL/NDB/remoteagent_trustNdb.jks", "TRUSTSTORE_PASSWORD");
		}else{
			prefs = new SslPrefs(this.jksPath, this.jksPassword);	
		}
		prefs.setDummyTrustManager(false);
		prefs.setDummyNameVerifier(false);
		// Without a timeout property, prefs keep 15 s while the timeout field keeps its 10 s
		// default, which is only logged.
		prefs.setTimeout(15*1000);

		logger.log(Level.FINE,"targetURL :"+ this.targetURL);
		// Same sentinel rule as elsewhere: a parsed value of -1 or more replaces both timeouts,
		// while a missing or bad value keeps the defaults.
		int parsed = -2;
		try {
			parsed = Integer.parseInt(properties.getProperty("timeout"));
		} catch (Exception e) {
			logger.log(Level.WARNING,"time out not found using default value :"+ this.timeout);
		}
		if (parsed > -2) {
			this.timeout = parsed;
			prefs.setTimeout(parsed);
		}
		logger.log(Level.FINE,"time out :"+ this.timeout);
		this.from = properties.getProperty("from");
		logger.log(Level.FINER,"from :"+ this.from);
		this.userName = properties.getProperty("userName");
		this.password = properties.getProperty("password");

		logger.log(Level.FINE,"userName :"+ this.userName);
		// Always reports success; missing keys just leave the fields null.
		return true;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public String isSMSRawOk(String code) {
		return code;
	}

	@Override
	public String sendSMSRaw(EnMessage enMsg, String[] numberStatus, String intlCode, String phoneNumber, String from, String message) throws Exception {
		// The number is the country code, a dash and the telephone, e.g. "94" + "-" + "771234567"
		// gives "94-771234567".
		phoneNumber = numberStatus[4]+"-"+numberStatus[1];
		try {
			if(phoneNumber!=null && phoneNumber.startsWith("+")==false){
				phoneNumber="+"+phoneNumber;
			}
			// Short results get "94" inserted after the leading '+'. With an empty country code
			// and telephone "7712345", "+-7712345" (9 chars) becomes "+94-7712345".
			if(phoneNumber!=null && phoneNumber.length()<=10){
				phoneNumber = phoneNumber.substring(0,1)+"94"+phoneNumber.substring(1);
			}
			// Keys are the configured parameter names; if two names are the same, the later put
			// wins.
			HashMap params = new HashMap();
			params.put(this.paramSubmitName, this.submitEndEns);
			params.put(this.paramIdName, this.id);
			params.put(this.paramPhnoName, phoneNumber);
			params.put(this.paramMsgName, message);
			params.put(this.paramSenderName, from);
			//just dbg
			params.put(this.paramDbgName, "at "+(new Date()));

			// A fixed NDB_BankId of "0" is sent with every message.
			params.put("NDB_BankId", "0");
			logger.fine("params :"+params);
			
			String resp = NetConnectionHelper.post(this.targetURL, params, prefs, 0, false);
			
			logger.fine("response :"+resp);
			if(resp==null){
				return MSG_WEB_DOWN;//retry,connection error
			}
			// Success only needs "Done|" to appear anywhere in the reply.
			if(resp.indexOf("Done|")>-1){
				StringBuilder sb = new StringBuilder();
				parseResponse(resp, phoneNumber, sb);
				return MSG_SUCCESS;
			}else{
				return MSG_REJECTED;//fail ,no retry, should be checked
			}	
		} catch (Exception e) {
			// Any exception is reported as MSG_WEB_DOWN, the same status as a missing reply.
			logger.log(Level.WARNING,"Error in sending SMS :"+ e.toString(),e);
			return MSG_WEB_DOWN;
		}
		
	}
	
	private void parseResponse(String resp, String ph, StringBuilder sb) {
		try {
			sb.append(ph).append(" ");
		}catch (Exception e) {
			logger.log(Level.WARNING,"resp bad ? "+e,e);
			sb.append("bad-resp-"+e);
		}
	}

	@Override
	public String getDescription() {
		StringBuilder sb =  new StringBuilder();
		sb.append("NDB (Id ").append(this.id);
		sb.append(", ");
		sb.append(" U ").append(this.targetURL);
		sb.append(")");
		return sb.toString();
	}

	
	
}// ~class
