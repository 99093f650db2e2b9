/*
 * Holds per-connection client data for QuickServer and provides the static step that persists an
 * accepted SMS. The server pools Data objects through the factory from getPoolableObjectFactory.
 * Its passivate and destroy steps call clean, so a reused object carries no address from its
 * previous connection. saveSMS writes the message XML to a uniquely named .sms file in the outbox,
 * registers the file id with SendSMS and then passes the file and message to Senders.
 */
package com.meltelix.messageserver;

import com.meltelix.messageserver.senders.Senders;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.logging.Logger;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.quickserver.net.server.ClientData;
import org.quickserver.util.pool.PoolableObject;

public class Data implements ClientData, PoolableObject {
	private static Logger logger = Logger.getLogger(Data.class.getName());
	private static Random random = new Random();
	public static SendSMS sendSMS = null;
	public String ip = null;
	public String host = null;
	public StringBuffer dataGot = null;

	
	@Override
	public void clean() {
		ip = null;
		host = null;
		dataGot = null;
	}

	public static String saveSMS(EnMessage enM)
			throws IOException {
		String data = enM.toXML();
		// createTempFile creates a new file whose name joins a serverIP_port prefix, a generated
		// middle part and the .sms suffix, so concurrent saves get distinct files.
		File saveLoc = File.createTempFile(""+MessageServer.serverIP+"_"+MessageServer.port, ".sms", SendSMS.DIR_OUTBOX_F);
		write(saveLoc, data);
		// The id is the file name minus ".sms"; a file named <prefix>12345.sms gives the id
		// <prefix>12345.
		String id = saveLoc.getName().substring(0, saveLoc.getName().length() - ".sms".length());
		SendSMS.getInstance().addFile(id);

		logger.fine("SMS saved : " + id);
		
		// The result of Senders.send is not used here; the caller receives only the id.
		Senders.send(saveLoc, enM);

		return id;
	}

	private static String generateMessageId() {
		/**
		 * append 10 random numbers, then @ and the server IP
		 */
		StringBuffer sb = new StringBuffer();
		int r = 0;
		for (int i = 0; i < 10; i++) {
			r = (char) (random.nextInt(255) + 1);
			if (r >= 97 && r <= 122 && r != '\\') {
				sb.append(r);
			} else if (r >= 65 && r <= 90 && r != '\\') {
				sb.append(r);
			} else {
				sb.append(r);
			}
		}
		sb.append('@');
		sb.append(MessageServer.serverIP);

		return sb.toString();
	}

	private static void write(File file, String text) throws IOException {
		// Create file
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				file, false)));
		out.print(text);
		// Close the output stream
		out.close();
		// PrintWriter swallows I/O errors, so checking the error flag after close is the only
		// signal that the write failed.
		if (out.checkError()) {
			throw new IOException("Could not write " + file);
		}
	}

	@Override
	public boolean isPoolable() {
		return true;
	}

	@Override
	public PoolableObjectFactory getPoolableObjectFactory() {
		return new BasePoolableObjectFactory() {
			public Object makeObject() {
				return new Data();
			}

			public void passivateObject(Object obj) {
				Data d = (Data) obj;
				d.clean();
			}

			public void destroyObject(Object obj) {
				if (obj == null) {
					return;
				}
				passivateObject(obj);
				obj = null;
			}

			// An object counts as valid only by being non-null.
			public boolean validateObject(Object obj) {
				if (obj == null) {
					return false;
				} else {
					return true;
				}
			}
		};
	}

}
