package com.meltelix.messageserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.quickserver.net.server.QuickServer;

/**
 * MessageServer's main, then stopServer when a line is read on the console: lets a test see the
 * shut-down hooks run.
 */
public class StoppableServer {
	public static void main(String[] args) throws Exception {
		QuickServer messageServer = new QuickServer();
		if (messageServer.initService(new Object[] { "conf/MessageServer.xml" })) {
			messageServer.startServer();
			messageServer.startQSAdminServer();
			new BufferedReader(new InputStreamReader(System.in)).readLine();
			messageServer.stopServer();
		}
	}
}
