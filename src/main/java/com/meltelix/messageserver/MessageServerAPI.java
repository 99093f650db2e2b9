package com.meltelix.messageserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Client side of the message server's socket protocol: reads the Welcome, sends the enMessage,
 * reads the RESPONSE and says quit.
 */
public class MessageServerAPI {
	private static Logger logger = Logger.getLogger(MessageServerAPI.class.getName());

	public static EnMessage sendMessage(EnMessage enMessage, String host, int port) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			socket.setSoTimeout(60 * 1000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String welcome = read(in, "/>");
			logger.fine("Got :" + welcome);

			out.write(enMessage.toXML().getBytes("UTF-8"));
			out.flush();
			String resp = read(in, "</enMessage>");
			logger.fine("Got :" + resp);

			out.write("<quit />".getBytes("UTF-8"));
			out.flush();
			try {
				return EnMessage.fromXML(resp);
			} catch (Exception e) {
				throw new IOException("Bad reply from server : " + resp, e);
			}
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads until the text read ends with the given end, or the server closes.
	 */
	private static String read(InputStream in, String end) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] b;
		while (!sb.toString().trim().endsWith(end)) {
			b = MessageServer.readInputStream(in);
			if (b == null) {
				throw new IOException("Server closed the connection, got :" + sb);
			}
			sb.append(new String(b, "UTF-8"));
		}
		return sb.toString().trim();
	}
}
