/*
 * Stand-in for the QuickServer library: asked once per connection before its commands are taken.
 */
package org.quickserver.net.server;

import java.io.IOException;

import org.quickserver.net.AppException;

public abstract class QuickAuthenticator {
	public abstract boolean askAuthorisation(ClientHandler clientHandler) throws IOException, AppException;
}
