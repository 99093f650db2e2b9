package com.meltelix.messageserver;

import com.meltelix.commonutil.AppUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.quickserver.net.AppException;
import org.quickserver.net.server.QuickServer;

/**
 * This is the Server.
 */
public class MessageServer {

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(MessageServer.class
			.getName());

	public static String version = "1.3";
	public static String name = "MessageServer";
	public static String serverIP = null;
	public static String port = "";

	static {
		try {
			serverIP = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {			
			serverIP = "UnknownHost";
		}
		// A host name shorter than 3 characters gets 3 random characters appended, e.g. "db"
		// becomes "db" plus 3 more.
		if (serverIP == null || serverIP.length() < 3) {
			serverIP += AppUtility.generateRandomString(3);
		}
	}

	/** Creates new MessageServer */
	public MessageServer() {
	}

	public static void init(QuickServer qs) {
		port = qs.getPort() + "";
	}

	/**
	 * Used to start Meltelix MessageServer Server.
	 */
	public static void main(String[] s) {
		QuickServer messageServer = new QuickServer();
		// If initService fails, nothing starts and nothing is printed.
		String confFile = "conf" + File.separator + "MessageServer.xml";
		Object[] config = { confFile };
		if (messageServer.initService(config)) {
			try {
				messageServer.startServer();
				messageServer.startQSAdminServer();
			} catch (AppException ae) {
				System.err.println("AppError in server : " + ae);
				ae.printStackTrace();
			} catch (Exception e) {
				System.err.println("Error in server : " + e);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Read tmp data. Don't use it else where. Blocks for the first byte and
	 * then reads whatever else is already available. Returns null on EOF.
	 */
	public static byte[] readInputStream(InputStream _in) throws IOException {

		byte[] data = null;

		if (_in == null) {
			throw new IOException("InputStream can't be null!");
		}

		int s = _in.read();
		if (s == -1) {
			return null;
		} // EOF

		// The array holds the first byte plus the available count. It is trimmed when read returns
		// less: 1 + 9 available with only 6 read gives 7 bytes.
		int alength = _in.available();
		if (alength > 0) {
			data = new byte[alength + 1];
			data[0] = (byte) s;
			int len = _in.read(data, 1, alength);
			if (len < alength) {
				data = Arrays.copyOf(data, len + 1);
			}
		} else {// bad read- snag what we can
			// Nothing else was buffered, so only the first byte is returned.
			data = new byte[1];
			data[0] = (byte) s;
		}

		return data;

	}

}
