/*
 * Adds message-server commands to the QuickServer admin console. handleCommand matches a
 * lower-cased, trimmed copy of each command against fixed phrases and returns true when it handled
 * the command, false otherwise. Multi-line replies start with "+OK info follows" and end with a
 * lone ".". The send and store commands read further lines from the client's reader to build an
 * EnMessage. The senders-reload command backs up the server's XML config, rewrites its
 * SENDERS_PROP_FILE value and reloads Senders through the server stored by PrepareHook.
 */
package com.meltelix.messageserver;

import com.meltelix.commonutil.FileUtil;
import com.meltelix.commonutil.FilenamesFilter;
import com.meltelix.messageserver.senders.Senders;
import com.meltelix.messageserver.util.MSUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.quickserver.net.qsadmin.CommandPlugin;
import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.QuickServer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class QSAdminCommandPlugin implements CommandPlugin {
	private static Logger logger = Logger.getLogger(QSAdminCommandPlugin.class
			.getName());

	/**
	 * Matching uses commandLwr, but the reload file name is cut from the original command, so its
	 * letter case is kept.
	 */
	public boolean handleCommand(ClientHandler handler, String command)
			throws SocketTimeoutException, IOException {
		String commandLwr = command.toLowerCase().trim();
		String SNDRS_RELOAD = "senders-reload:";

		logger.log(Level.FINE, "Cmd :" + command + ".");

		if (commandLwr.equals("get sms count")) {
			handler.sendClientMsg("+OK " + Senders.getCount());
			return true;

		} else if (commandLwr.startsWith(SNDRS_RELOAD)) {
			String fileName = "";
			handler.sendClientMsg("+OK info follows");

			try {

				// For example "senders-reload:conf\senders\a.senders" yields
				// "conf/senders/a.senders" once backslashes become forward slashes.
				fileName = command.substring(SNDRS_RELOAD.length());
				fileName = fileName.replace("\\", "/");

				doSendersReload(fileName, handler);

			} catch (Exception e) {
				logger.log(Level.WARNING, "err SNDRS_RELOAD :" + e, e);
				handler.sendClientMsg("-ERR Senders Reload excp with file :"
						+ fileName + ", e : " + e);
			}
			// The terminator is sent even after an error, so the client's multi-line read always
			// ends.
			handler.sendClientMsg(".");
			return true;
		} else if (commandLwr.equals("get sender info")
				|| commandLwr.equals("get sender(s) info")) {

			handler.sendClientMsg("+OK info follows");
			handler.sendClientMsg(Senders.getSendersInfo());
			handler.sendClientMsg(".");
			return true;
		} else if (commandLwr.startsWith("dir :")) {

			// Any command starting with "dir :" lists conf/senders; text after the prefix is
			// ignored.
			getDirSenders(handler);
			return true;
		} else if (commandLwr.equals("get sms relay")) {
			// + OK <any response string>
			SendSMS.getInstance();
			handler.sendClientMsg("+OK SMS Relay : " + SendSMS.getRelay());
			return true;
		} else if (commandLwr.equals("stop sms relay")) {
			// + OK <any response string>
			SendSMS.setRelay(false);
			handler.sendClientMsg("+OK SMS Relay Stoped");
			return true;
		} else if (commandLwr.equals("start sms relay")) {
			// + OK <any response string>
			SendSMS.getInstance();
			SendSMS.setRelay(true);
			handler.sendClientMsg("+OK SMS Relay Started");
			return true;
		} else if (commandLwr.equals("clear sms")) {
			// + OK <any response string>
			int i = Senders.clear();
			// Senders.clear returns how many messages were removed, and that number is reported.
			handler.sendClientMsg("+OK " + i + " SMS Cleared");
			return true;
		} else if (commandLwr.equals("send sms")) {
			try {
				handler.sendClientMsg(sendSMS(handler));
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendClientMsg(">: Message send failed - " + e);
			}
			return true;
		} else if (commandLwr.equals("store sms")) {
			try {
				handler.sendClientMsg(storeSMS(handler));
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendClientMsg("Message Not Stored : " + e);
			}
			return true;
		} else if (commandLwr.equals("help") || commandLwr.equals("/?")) {
			handler.sendClientMsg(">: MessageServer Commands--");
			handler.sendClientMsg(">: get sms count");
			handler.sendClientMsg(">: get sms relay");
			handler.sendClientMsg(">: stop sms relay");
			handler.sendClientMsg(">: start sms relay");
			handler.sendClientMsg(">: clear sms");
			handler.sendClientMsg(">: send sms");
			handler.sendClientMsg(">: store sms");
			handler
					.sendClientMsg(">: senders-reload:<path-properties-file-will-be-saved-in-xml>");
			handler.sendClientMsg(">: get sender info");
			handler.sendClientMsg(">: ------------------------");
		}
		// Reached for unrecognised commands and also after help, so help still returns false.
		logger.log(Level.FINE, "defeault end");
		return false;
	}

	// for admin command
	private boolean doSendersReload(String fileName, ClientHandler handler) {
		// Backs up the config file to a ".bak" copy, then parses it and replaces the
		// SENDERS_PROP_FILE value with fileName. It writes the document back, reloads Senders from
		// the new file and re-parses the written config as a check. Any exception is reported to
		// the client as "+ERR" and the method returns false; handleCommand does not use the return
		// value.
		try {

			// The config and backup paths are both passed through MSUtils.getFilePathWithoutParent
			// against the working directory.
			File parent = new File("./");
			DocumentBuilderFactory dbfac = DocumentBuilderFactory
					.newInstance();
			// no external entities when reading the config
			dbfac.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			dbfac.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

			QuickServer quickserver = PrepareHook.getQuickServer();

			// copy config to config.bak
			String xmlInit = quickserver.getConfig().getConfigFile();
			File fXmlConfg = new File(xmlInit);

			fXmlConfg = MSUtils.getFilePathWithoutParent(parent, fXmlConfg,
					null);
			xmlInit = fXmlConfg.getAbsolutePath().replace("\\", "/");

			// For example conf/server.xml is copied to conf/server.xml.bak before the original is
			// overwritten below.
			File fXmlConfgCopy = new File(xmlInit + ".bak");
			fXmlConfgCopy = MSUtils.getFilePathWithoutParent(parent,
					fXmlConfgCopy, null);

			handler.sendClientMsg("Copying :" + fXmlConfg + " to "
					+ fXmlConfgCopy + ".");
			String copyResult = FileUtil.fileCopy(fXmlConfg, fXmlConfgCopy,
					true);
			// A null result from fileCopy is reported as "Ok"; any other string is shown as the
			// copy error.
			handler.sendClientMsg("Result :"
					+ (copyResult == null ? "Ok" : copyResult));

			Document doc = docBuilder.parse(fXmlConfg);
			doc.getDocumentElement().normalize();

			doc.getElementById("application-configuration");

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			// Selects the value element of the property whose property-name child is
			// SENDERS_PROP_FILE, the key PrepareHook reads at startup.
			XPathExpression expr = xpath
					.compile("//quickserver/application-configuration/property[property-name='SENDERS_PROP_FILE']/property-value");

			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			logger.info("Current file:"
					+ nodes.item(0).getChildNodes().item(0).getNodeValue());

			// Only the first text child of the first match is replaced; with no match, item(0) is
			// null, and the resulting exception is reported as +ERR after the backup has already
			// been written.
			nodes.item(0).getChildNodes().item(0).setNodeValue(fileName);

			// setup tranformer to xmls
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource source = new DOMSource(doc);
			// The output stream targets the same config file that was just parsed, so the file is
			// rewritten in place.
			OutputStream fileOut = new BufferedOutputStream(
					new FileOutputStream(fXmlConfg));
			StreamResult result = new StreamResult(fileOut);

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);

			// Closing flushes the buffered stream before Senders reloads and before the file is
			// parsed again.
			fileOut.close();

			// now reload again
			Senders.resetSenderCount();
			Senders.load(quickserver, fileName);

			String loadErrors = Senders.getLoadErrors();
			handler.sendClientMsg("Re Loaded :" + loadErrors);

			// Parsing the written file again confirms it is well-formed; a parse failure goes to
			// the catch and is reported.
			doc = docBuilder.parse(fXmlConfg);
			doc.getDocumentElement().normalize();

			handler.sendClientMsg("Checked reloaded " + fXmlConfg);
			return true;
		} catch (Exception e) {

			// Sending the error can itself fail, so that failure is only logged.
			try {
				handler.sendClientMsg("+ERR " + e);
			} catch (IOException e1) {
				logger.log(Level.WARNING, "doSendersReload sendClientMsg +ERR :"
						+ e, e1);
			}
			logger.log(Level.WARNING, "doSendersReload :" + e, e);
			return false;
		}
	}

	/**
	 * Reads the mobile number, the text and the sender from the client's reader, builds a
	 * synchronous SMS and returns a status line. The prompts go to System.out, so only the
	 * returned string reaches the client.
	 */
	private String sendSMS(ClientHandler handler) throws Exception {
		BufferedReader in = handler.getBufferedReader();
		String line = "";
		String mobileNo = null;
		String text = null;
		String response = "Message Not sent";
		System.out.print(">: Enter mobile No[Q to quit] >: ");
		try {
			// If the stream has ended, readLine returns null and the call below throws
			// NullPointerException; that is not an IOException, so it propagates to
			// handleCommand's catch.
			line = in.readLine();

			if (line.equalsIgnoreCase("Q")) {
				return "Message Not sent";
			}

			mobileNo = line;

			System.out.print(">: Enter Text to send[Q to quit] >: ");
			line = in.readLine();
			if (line.equalsIgnoreCase("Q")) {
				return "Message Not sent";
			}
			text = line;

			String from = SendSMS.getDefaultFrom();
			System.out.println(">:Default from is :" + from + ".");
			System.out
					.print(">: Enter From to send[Q to quit, Enter/ 1 to use default] >: ");
			line = in.readLine();

			// Input "1", "" or " " keeps the default sender, "Q" aborts, and anything else
			// replaces it; for example an empty line uses SendSMS.getDefaultFrom().
			if (!line.equalsIgnoreCase("1")
					&& !line.equalsIgnoreCase("")
					&& !line.equalsIgnoreCase(" ")) {
				if (line.equalsIgnoreCase("Q")) {
					return "Message Not sent";
				}
				from = line;
			}
			System.out.println(">:Using from :" + from + ".");

			if (text != null && mobileNo != null) {
				System.out.println(">: sms sending in progress");

				EnMessage enM = new EnMessage();
				RcpPhone rcpPhone = new RcpPhone();
				rcpPhone.setNumber(mobileNo);

				SMSMessage smsMessage = new SMSMessage();
				smsMessage.setSMSType("SMS");
				smsMessage.setRcpPhone(rcpPhone);

				logger.log(Level.FINE, "from :" + from);
				logger.log(Level.FINE, "text :" + text);
				logger.log(Level.FINE, "mobileNo :" + mobileNo);

				smsMessage.setFrom(from);
				smsMessage.setBody(text);
				enM.setSMSMessage(smsMessage);
				// A fixed reference id of 123 is used for console-entered messages.
				enM.setRefId(123L);
				enM.setSyncMode(Senders.MSG_SEND_SYNC); // sync

				Senders.send(null, enM);

				// The success code is read right after Senders.send on a message marked sync, with
				// no manager argument.
				if (SMSSender.MSG_SUCCESS.equals(enM.getSuccessCode())) {
					response = ">: Message Sent";
				} else {
					response = ">: Message send failed :"
							+ enM.getSuccessCode();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			response = ">: Message send failed - " + e.getMessage();
		}

		return response;
	}

	/**
	 * Builds the same kind of message as sendSMS from two input lines, always uses the default
	 * sender and saves it with Data.saveSMS instead of sending it.
	 */
	private String storeSMS(ClientHandler handler) throws Exception {
		BufferedReader in = handler.getBufferedReader();
		String line = "";
		String mobileNo = null;
		String text = null;
		System.out.print(">: Enter mobile No[Q to quit] >: ");

		try {
			line = in.readLine();

			if (line.equalsIgnoreCase("Q")) {
				return "Message Not Stored";
			}

			mobileNo = line;

			System.out.print(">: Enter Text to store[Q to quit] >: ");
			line = in.readLine();
			if (line.equalsIgnoreCase("Q")) {
				return "Message Not Stored";
			}
			text = line;

			if (text != null && mobileNo != null) {
				System.out.println(">: sms storing in progress");

				EnMessage enM = new EnMessage();
				RcpPhone rcpPhone = new RcpPhone();
				rcpPhone.setNumber(mobileNo);

				SMSMessage smsMessage = new SMSMessage();
				smsMessage.setSMSType("SMS");
				smsMessage.setRcpPhone(rcpPhone);

				logger.log(Level.INFO, "SendSMS.getDefaultFrom() :"
						+ SendSMS.getDefaultFrom());

				smsMessage.setFrom(SendSMS.getDefaultFrom());
				smsMessage.setBody(text);
				enM.setSMSMessage(smsMessage);
				enM.setRefId(123L);

				Data.saveSMS(enM);

			} else {
				return "Message Not Stored";
			}

		} catch (IOException e) {
			logger.log(Level.WARNING, "err " + e, e);

			return "Message Not Stored : " + e.getMessage();
		}
		return "Message Stored";
	}

	/**
	 * Lists the ".senders" files in conf/senders under the working directory, each printed
	 * relative to "." with forward slashes. If the folder is missing, a "-ERR" line is sent first;
	 * f.list then returns null and the loop throws, which sends a second "-ERR". The finally block
	 * always sends the closing ".", even after the return inside catch.
	 */
	private static void getDirSenders(ClientHandler h) {
		StringBuilder sb = new StringBuilder();
		logger.fine("1");
		File f = null;
		try {
			h.sendClientMsg("+OK info follows");
			f = new File("conf/senders");

			if (f.exists() == false) {
				sb.append("Path not found " + f);
				h.sendClientMsg("-ERR " + sb);
			}
			if (f.isDirectory() == false) {
				sb.append("Not a folder " + f);
				h.sendClientMsg("-ERR " + sb);
			}
			if (f.isDirectory() == false) {
				sb.append("Not a folder " + f);
				h.sendClientMsg("-ERR " + sb);
			}

			String[] extensions = { ".senders" };
			FilenamesFilter filter = new FilenamesFilter(extensions);
			String[] names = f.list(filter);

			logger.fine("2");

			h.sendClientMsg(" > folder :" + f + ":-");

			File parent = new File(".");
			// Each name is canonicalised before being made relative, so entries reached through
			// "." or ".." print as real paths.
			for (int s = 0; s < names.length; s++) {
				File file = new File(f, names[s]).getCanonicalFile();

				File pathFile = MSUtils.getFilePathWithoutParent(parent, file, null);

				h.sendClientMsg(pathFile.getPath().replace("\\", "/"));
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "err " + e, e);
			try {
				h.sendClientMsg("-ERR " + e);
				return;
			} catch (IOException e1) {
				logger.log(Level.WARNING, "err2 " + e, e);
				return;
			}
		}finally {
			try {
				h.sendClientMsg(".");
			} catch (IOException e) {
				logger.log(Level.WARNING, "err2 " + e, e);
			}
		}
		logger.fine("end");
	}

	@SuppressWarnings("unused")
	private static void getDir(String path, ClientHandler h) {
		StringBuilder sb = new StringBuilder();
		logger.fine("1");
		File f = null;
		try {
			h.sendClientMsg("+OK info follows");
			int i;
			// For example "dir :/tmp" gives "/tmp"; without a colon f stays null, and the exists
			// call throws into the catch.
			i = path.indexOf(":");
			if (i > -1 && path.length() > i) {
				f = new File(path.substring(i + 1));
			}
			if (f.exists() == false) {
				sb.append("Path not found " + f);
				h.sendClientMsg("-ERR " + sb);
			}
			if (f.isDirectory() == false) {
				sb.append("Not a folder " + path);
				h.sendClientMsg("-ERR " + sb);
			}
			if (f.isDirectory() == false) {
				sb.append("Not a folder " + path);
				h.sendClientMsg("-ERR " + sb);
			}
			String[] lst = f.list();
			h.sendClientMsg("+OK info follows");
			logger.fine("2");
			h.sendClientMsg(" > folder :" + f);

			for (i = 0; i < lst.length; i++) {

				File entry = new File(f, lst[i]);
				File canonical = entry.getCanonicalFile();
				h.sendClientMsg(" >" + entry.getPath() + "; is file :"
						+ canonical.isFile() + "; " + canonical);
			}
			logger.fine("3");
		} catch (Exception e) {
			logger.log(Level.WARNING, "err " + e, e);
			try {
				h.sendClientMsg("-ERR " + e);
				return;
			} catch (IOException e1) {
				logger.log(Level.WARNING, "err2 " + e, e);
				return;
			}
		}finally {
			// Runs after both normal and error exits, so every reply ends with ".".
			try {
				h.sendClientMsg(".");
			} catch (IOException e) {
				logger.log(Level.WARNING, "err2 " + e, e);
			}
		}
		logger.fine("end");
	}
}
