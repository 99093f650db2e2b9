/*
 * Authenticator for QuickServer clients that approves every connection: askAuthorisation returns
 * true without reading anything from the client.
 */
package com.meltelix.messageserver;

import java.io.IOException;

import org.quickserver.net.AppException;
import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.QuickAuthenticator;

public class Authenticator extends QuickAuthenticator {
    public boolean askAuthorisation(ClientHandler clientHandler) 
throws IOException, AppException {
        return true;
    }
}
