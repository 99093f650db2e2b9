/*
 * Stand-in for the QuickServer library: one client connection, served on its own thread.
 */
package org.quickserver.net.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public class ClientHandler {
	private final QuickServer server;
	private final Socket socket;
	private final ClientData clientData;
	private final InputStream in;
	private final OutputStream out;
	private final BufferedReader reader;
	private DataMode modeIn = DataMode.STRING, modeOut = DataMode.STRING;
	private volatile boolean closed = false;

	ClientHandler(QuickServer server, Socket socket, ClientData clientData) throws IOException {
		this.server = server;
		this.socket = socket;
		this.clientData = clientData;
		this.in = new BufferedInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
		this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** The client's lines, in STRING mode. */
	public BufferedReader getBufferedReader() {
		return reader;
	}

	public void sendClientMsg(String msg) throws IOException {
		write(msg + "\r\n");
	}

	public void sendClientBytes(String data) throws IOException {
		write(data);
	}

	private synchronized void write(String data) throws IOException {
		out.write(data.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void sendSystemMsg(String msg) {
		sendSystemMsg(msg, Level.INFO);
	}

	public void sendSystemMsg(String msg, Level level) {
		server.getAppLogger().log(level, msg);
	}

	public void setDataMode(DataMode mode, DataType type) throws IOException {
		if (type == DataType.IN) {
			modeIn = mode;
		} else {
			modeOut = mode;
		}
	}

	public DataMode getDataMode(DataType type) {
		return type == DataType.IN ? modeIn : modeOut;
	}

	public ClientData getClientData() {
		return clientData;
	}

	public Socket getSocket() {
		return socket;
	}

	public QuickServer getServer() {
		return server;
	}

	public void closeConnection() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			server.getCommandHandler().closingConnection(this);
		} catch (IOException e) {
			sendSystemMsg("closing : " + e, Level.FINE);
		}
		try {
			socket.close();
		} catch (IOException e) {
			sendSystemMsg("close : " + e, Level.FINE);
		}
	}

	boolean isClosed() {
		return closed;
	}

	/** The next command: a line in STRING mode, the next chunk read in BYTE mode; null at the end. */
	String readCommand() throws IOException {
		if (modeIn == DataMode.BYTE) {
			byte[] buf = new byte[8192];
			int n = in.read(buf);
			return n < 0 ? null : new String(buf, 0, n, StandardCharsets.UTF_8);
		}
		return reader.readLine();
	}
}
