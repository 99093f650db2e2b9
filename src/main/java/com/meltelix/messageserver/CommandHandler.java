/*
 * Handles each client connection of a QuickServer socket server that exchanges XML in byte mode.
 * On connect it loads application settings once, records the client's address and sends a Welcome
 * element. Each command is then either a quit request, an enMessage request, or anything else,
 * which is answered with an Error element. An SMS enMessage is checked for a recipient number and
 * a maximum body length. It is then either saved to the outbox (Async) or, when the SendSMS relay
 * is on, sent at once through Senders. A RESPONSE enMessage carrying the original SMS and the
 * request's refId is written back.
 */
package com.meltelix.messageserver;

import com.meltelix.commonutil.AppUtility;
import com.meltelix.messageserver.senders.Senders;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.net.server.ClientCommandHandler;
import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.DataMode;
import org.quickserver.net.server.DataType;

public class CommandHandler implements ClientCommandHandler {
	private static Logger logger = Logger.getLogger(MessageServer.class
			.getName());

	/**
	 * Static, so loadAppConfig runs on the first connection seen by any CommandHandler in the JVM
	 * and not again.
	 */
	private static boolean initFlag = false;

	/**
	 * Maximum SMS body length in characters; stays 160 unless SMS_MAX_LENGTH parses as an integer.
	 */
	private int smsMaxLength = 160;

	private DelayedWriter delayedWriter;

	public CommandHandler() {
		delayedWriter = new DelayedWriter();
	}

	@Override
	public void gotConnected(ClientHandler handler) throws SocketTimeoutException,
			IOException {

		if (!initFlag) {
			loadAppConfig(handler);
		}

		// The cast requires the server's client data object to be a Data. getHostName may perform
		// a reverse DNS lookup.
		Data data = (Data) handler.getClientData();
		InetAddress ipAddr = handler.getSocket().getInetAddress();
		data.ip = ipAddr.getHostAddress();
		data.host = ipAddr.getHostName();
		handler.sendSystemMsg("Connection opened : " + data.host, Level.FINE);
		// Both directions are set to byte mode, so replies are sent with sendClientBytes.
		handler.setDataMode(DataMode.BYTE, DataType.IN);
		handler.setDataMode(DataMode.BYTE, DataType.OUT);
		handler.sendClientBytes("<Welcome name=\"" + MessageServer.name
				+ "\" version=\"" + MessageServer.version + "\" />");
	}

	@Override
	public void lostConnection(ClientHandler handler) throws IOException {
		handler.sendSystemMsg(
				"Connection lost : " + handler.getSocket().getInetAddress(),
				Level.FINE);
	}

	@Override
	public void closingConnection(ClientHandler handler) throws IOException {
		handler.sendSystemMsg(
				"Connection closed : " + handler.getSocket().getInetAddress(),
				Level.FINE);
	}

	@Override
	public void handleCommand(ClientHandler handler, String command)
			throws SocketTimeoutException, IOException {

		String id = null;
		// Quit is matched case-insensitively after trimming, in both the spaced and unspaced
		// self-closing forms.
		if (command.trim().toLowerCase().equals("<quit />")
				|| command.trim().toLowerCase().equals("<quit/>")) {

			handler.sendClientBytes("<Bye />");
			handler.closeConnection();
			return;
		}
        // &lt;enMessage clientId = &quot;string&quot; messageType = &quot;string &quot;syncMode=&quot;string&quot;&gt;      

		if (command.startsWith("<enMessage")) {
			EnMessage enMessage = null;
			try {

				// parse xml
				enMessage = EnMessage.fromXML(command);

				// A missing, empty or literal "null" client id is replaced by "msgSvrC_" plus a
				// yyyy_MM_dd_HHmmss timestamp and a random string from AppUtility.
				if (enMessage.getClientId() == null
						|| enMessage.getClientId().length() == 0
						|| "null".equalsIgnoreCase(enMessage.getClientId())) {

					Date d = new Date();
					SimpleDateFormat sdf = AppUtility
							.getSDF("yyyy_MM_dd_HHmmss");
					String tm = sdf.format(d);

					enMessage.setClientId("msgSvrC_" + tm
							+ AppUtility.generateRandomString(15));
				}

				EnMessage enMessageRes = null;
				logger.fine("enMessage " + enMessage);

				// The null check on getSMSMessage keeps this log line from failing for messages
				// without an SMS part.
				logger.fine("cId:" + enMessage.getClientId() + ", "
						+ (enMessage.getSMSMessage() == null ? null : enMessage.getSMSMessage().getRcpPhone().getNumber()));

				// Only the exact type "SMS" is handled. Any other type is only reported through
				// sendSystemMsg, and the client gets no reply.
				if (enMessage.getMessageType().equals("SMS")) {

					if (enMessage.getSMSMessage().getRcpPhone()
							.getNumber() == null
							|| enMessage.getSMSMessage().getRcpPhone()
									.getNumber().length() == 0) {
						enMessageRes = new EnMessage();

						enMessageRes.setSuccessCode("01");
						enMessageRes
								.setResponseMessage("SMS Not Sent, Blank RcpPhone.Number");
					} else if (enMessage.getSMSMessage().getBody().length() > smsMaxLength) {
						enMessageRes = new EnMessage();
						enMessageRes.setSuccessCode("01");
						enMessageRes.setResponseCode("04");
						enMessageRes
								.setResponseMessage("SMS Body length exceeds max length : "
										+ smsMaxLength);

					}else{
						// save SMS file
						if (enMessage.getSyncMode().equals("Async")) {

							// Only the exact sync mode "Async" reaches here. The message is saved
							// to the outbox, and the generated file id becomes the response code
							// whatever the relay state; only the response text reports the relay.
							id = Data.saveSMS(enMessage);
							enMessageRes = new EnMessage();
							enMessageRes.setSuccessCode(SMSSender.MSG_SUCCESS);
							enMessageRes.setResponseCode(id);

							if(SendSMS.getInstance().getRelay()){
								enMessageRes.setResponseMessage("SMS Saved. Relay On");
							}else{
								enMessageRes.setResponseMessage("SMS Saved. Relay Off");
							}

						} else {
							// this is a synchronous request, the message is
							// sent right away if the relay is on

							if(!SendSMS.getInstance().getRelay()){
								enMessageRes = new EnMessage();
								enMessageRes.setSuccessCode("01");
								enMessageRes.setResponseCode("05");
								enMessageRes.setResponseMessage("SMS Relay Off");
								logger.fine("sync relay off enMessageRes " + enMessageRes);

							}else{

							// Passes no saved file, unlike the async path, which hands Senders the
							// outbox file.
							enMessageRes = Senders.send(null, enMessage);
							logger.fine("sync enMessageRes "
									+ enMessageRes
									+ ", sndr id (who sent):"
									+ enMessageRes.getSenderId()
									+ " provider msg id :"
									+ enMessageRes.getProviderId()
									+ " our id :" + enMessageRes.getClientId());
						}}
					}

					// Every SMS branch above assigns enMessageRes, so these shared fields are set
					// for all outcomes.
					enMessageRes.setMessageType("RESPONSE");
					enMessageRes.setOldMessage(enMessage.getSMSMessage()
							.toXML());
					enMessageRes.setSyncMode(enMessage.getSyncMode());
					enMessageRes.setRefId(enMessage.getRefId());

					handler.sendClientBytes(enMessageRes.toXML()); // send reply in
																// XML - via
																// socket

					// end of SMS sub type
					return;
				} else {
					// unknown message -
					handler.sendSystemMsg(
							enMessage.getMessageType()
									+ " message type is not implemented",
							Level.WARNING);
					return;
				}

			} catch (Exception e) {
				try {
					handler.sendSystemMsg("Error : " + e, Level.WARNING);
					// check if there are any "oldMessages" and use that in the
					// response based
					// upon the type of message that was sent in
					EnMessage enMessageRes = new EnMessage();
					enMessageRes.setMessageType("RESPONSE");
					enMessageRes.setSyncMode("Async");

					// When parsing itself failed there is no request, so the reply carries an
					// empty oldMessage and refId 0.
					if (enMessage != null) {

						if (enMessage.getSMSMessage() != null) {
							enMessageRes.setOldMessage(enMessage
									.getSMSMessage().toXML());
						}
						enMessageRes.setRefId(enMessage.getRefId());
					} else {
						enMessageRes.setOldMessage("");
						enMessageRes.setRefId(0L);
					}

					// Errors reply with success 01 and response 05, the same codes as relay off,
					// plus the exception message.
					enMessageRes.setSuccessCode("01");
					enMessageRes.setResponseCode("05");
					enMessageRes.setResponseMessage("Error : " + e.getMessage());
					handler.sendClientBytes(enMessageRes.toXML()); // send reply in
																// XML particular
																// to the
																// client/sender.
					return;

				} catch (Exception er) {
					// If even the error reply cannot be built or sent, this falls back to a bare
					// error element and then to logging only.
					handler.sendSystemMsg("Error Sending error : " + er);
					try {
						handler.sendClientBytes("<error>" + er.getMessage()
								+ "</error>");
						return;

					} catch (Exception err) {
						handler.sendSystemMsg("Error Sending error2 : " + err);
						return;
					}
				}
			}

		}
		// unknown command
		handler.sendClientBytes("<Error message=\"Unknown command ->" + command
				+ "<- />");

	}

	private void sendError(ClientHandler handler, String msg) throws IOException {
		if (handler.getDataMode(DataType.OUT) == DataMode.BYTE) {
			handler.sendClientBytes("<Error message=\"Bad praram in comand ->"
					+ msg + "<- />");
		} else {
			handler.sendClientMsg("<Error message=\"Bad praram in comand ->" + msg
					+ "<- />");
		}
	}

	
	/**
	 * A missing or non-numeric SMS_MAX_LENGTH throws in parseInt and keeps the current limit.
	 * MSG_BUFFER_SIZE defaults to 1000 when absent or bad and is passed to the DelayedWriter.
	 * initFlag is set even when there is no application configuration, so that warning appears
	 * only once.
	 */
	public void loadAppConfig(ClientHandler clientHandler) {

		HashMap appConfig = clientHandler.getServer().getConfig()
				.getApplicationConfiguration();
		if (appConfig != null) {
			try {
				smsMaxLength = Integer.parseInt((String)appConfig.get("SMS_MAX_LENGTH"));
			} catch (Exception e) {
				clientHandler.sendSystemMsg(
						"Bad SMS_MAX_LENGTH set in ApplicationConfiguration XML ! : "
								+ e, Level.WARNING);
			}

			int msgBufferSize = 1000;
			try {
				if(appConfig.get("MSG_BUFFER_SIZE") != null){
					msgBufferSize = Integer.parseInt((String)appConfig.get("MSG_BUFFER_SIZE"));
				}
			} catch (Exception e) {
				clientHandler.sendSystemMsg(
					"Bad MSG_BUFFER_SIZE set in ApplicationConfiguration XML ! : "
							+ e, Level.WARNING);
			}
			//set the size to delayed strategy
			delayedWriter.setMsgBufferSize(msgBufferSize);
				
		} else {
			clientHandler.sendSystemMsg(
					"No ApplicationConfiguration in XML !!", Level.WARNING);
		}

		initFlag = true;
	}

}
