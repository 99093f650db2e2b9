/*
 * Stand-in for the QuickServer library: answers the admin port's commands; false when not handled.
 */
package org.quickserver.net.qsadmin;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.quickserver.net.server.ClientHandler;

public interface CommandPlugin {
	boolean handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException;
}
