/*
 * Stand-in for the QuickServer library (not served by any registry): reads the XML configuration,
 * runs the server hooks, serves the client port and the admin (QSAdmin) port. Only the members the
 * Message Server calls are here.
 */
package org.quickserver.net.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.quickserver.net.AppException;
import org.quickserver.net.ServerHook;
import org.quickserver.net.qsadmin.CommandPlugin;
import org.quickserver.util.pool.PoolableObject;
import org.quickserver.util.xmlreader.QuickServerConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QuickServer {
	private static final Logger logger = Logger.getLogger(QuickServer.class.getName());

	private final QuickServerConfig config = new QuickServerConfig();
	private final List<ServerHook> hooks = new ArrayList<ServerHook>();
	private Logger appLogger = logger;
	private String name, bindAddress;
	private int port, adminPort = -1;
	private ClientCommandHandler commandHandler;
	private QuickAuthenticator authenticator;
	private CommandPlugin commandPlugin;
	private ObjectPool dataPool;
	private ServerSocket serverSocket, adminSocket;

	public boolean initService(Object[] args) {
		try {
			String file = (String) args[0];
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
					.getDocumentElement();
			config.setConfigFile(file);
			name = text(root, "name", "QuickServer");
			port = Integer.parseInt(text(root, "port", "9876"));
			bindAddress = text(root, "bind-address", "0.0.0.0");
			commandHandler = (ClientCommandHandler) newInstance(text(root, "client-command-handler", null));
			String auth = text(root, "authenticator", null);
			authenticator = auth == null ? null : (QuickAuthenticator) newInstance(auth);
			String data = text(root, "client-data", null);
			if (data != null) {
				Object o = newInstance(data);
				if (o instanceof PoolableObject && ((PoolableObject) o).isPoolable()) {
					dataPool = new StackObjectPool(((PoolableObject) o).getPoolableObjectFactory());
				}
			}
			Element admin = first(root, "qsadmin-server");
			if (admin != null) {
				adminPort = Integer.parseInt(text(admin, "port", "9877"));
				commandPlugin = (CommandPlugin) newInstance(text(admin, "command-plugin", null));
			}
			NodeList props = root.getElementsByTagName("property");
			for (int i = 0; i < props.getLength(); i++) {
				Element p = (Element) props.item(i);
				config.getApplicationConfiguration().put(text(p, "property-name", ""), text(p, "property-value", ""));
			}
			Element hookList = first(root, "server-hooks");
			NodeList hookNames = hookList == null ? null : hookList.getElementsByTagName("class-name");
			for (int i = 0; hookNames != null && i < hookNames.getLength(); i++) {
				ServerHook hook = (ServerHook) newInstance(hookNames.item(i).getTextContent().trim());
				hook.initHook(this);
				hooks.add(hook);
			}
			return true;
		} catch (Exception e) {
			System.err.println("Could not init " + args[0] + " : " + e);
			return false;
		}
	}

	private static Element first(Element parent, String tag) {
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	private static String text(Element parent, String tag, String def) {
		Element e = first(parent, tag);
		return e == null ? def : e.getTextContent().trim();
	}

	private Object newInstance(String className) throws Exception {
		return getClass(className, true).getDeclaredConstructor().newInstance();
	}

	public Class getClass(String className, boolean reload) throws ClassNotFoundException {
		return Class.forName(className);
	}

	private void runHooks(int event) {
		for (ServerHook hook : hooks) {
			hook.handleEvent(event);
		}
	}

	public void startServer() throws AppException {
		runHooks(ServerHook.PRE_STARTUP);
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName(bindAddress));
		} catch (IOException e) {
			throw new AppException("Could not listen on " + port + " : " + e);
		}
		listen(serverSocket, false);
		appLogger.info(name + " started on port " + port);
		runHooks(ServerHook.POST_STARTUP);
	}

	public void startQSAdminServer() throws AppException {
		if (adminPort < 0) {
			throw new AppException("No qsadmin-server in " + config.getConfigFile());
		}
		try {
			adminSocket = new ServerSocket(adminPort, 50, InetAddress.getByName(bindAddress));
		} catch (IOException e) {
			throw new AppException("Could not listen on admin port " + adminPort + " : " + e);
		}
		listen(adminSocket, true);
		appLogger.info(name + " admin started on port " + adminPort);
	}

	public void stopServer() throws AppException {
		runHooks(ServerHook.PRE_SHUTDOWN);
		for (ServerSocket s : new ServerSocket[] { serverSocket, adminSocket }) {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				appLogger.fine("close " + e);
			}
		}
		runHooks(ServerHook.POST_SHUTDOWN);
	}

	private void listen(final ServerSocket ss, final boolean admin) {
		new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					// Each connection gets a new thread here, whereas the QuickServer library
					// serves connections from its thread pool.
					new Thread(() -> serve(s, admin), (admin ? "qsadmin-" : "client-") + s.getPort()).start();
				} catch (IOException e) {
					appLogger.fine("accept ended : " + e);
				}
			}
		}, admin ? "qsadmin-accept" : name + "-accept").start();
	}

	private void serve(Socket socket, boolean admin) {
		ClientData data = null;
		ClientHandler handler = null;
		try {
			if (!admin && dataPool != null) {
				data = (ClientData) dataPool.borrowObject();
			}
			handler = new ClientHandler(this, socket, data);
			// Admin connections take commands with no authorisation here, whereas QuickServer's
			// QSAdmin server asks its authenticator for a login first.
			if (!admin) {
				commandHandler.gotConnected(handler);
				if (authenticator != null && !authenticator.askAuthorisation(handler)) {
					handler.closeConnection();
				}
			}
			String command;
			while (!handler.isClosed() && (command = handler.readCommand()) != null) {
				if (admin) {
					if (!commandPlugin.handleCommand(handler, command)) {
						handler.sendClientMsg("-ERR No handler for : " + command);
					}
				} else {
					commandHandler.handleCommand(handler, command);
				}
			}
			if (!handler.isClosed() && !admin) {
				commandHandler.lostConnection(handler);
			}
		} catch (Exception e) {
			if (handler == null || !handler.isClosed()) {
				appLogger.log(Level.FINE, "client ended : " + e);
			}
		} finally {
			try {
				socket.close();
				if (data != null) {
					dataPool.returnObject(data);
				}
			} catch (Exception e) {
				appLogger.fine("release : " + e);
			}
		}
	}

	public QuickServerConfig getConfig() {
		return config;
	}

	public int getPort() {
		return port;
	}

	public void setAppLogger(Logger appLogger) {
		this.appLogger = appLogger;
	}

	Logger getAppLogger() {
		return appLogger;
	}

	ClientCommandHandler getCommandHandler() {
		return commandHandler;
	}
}
