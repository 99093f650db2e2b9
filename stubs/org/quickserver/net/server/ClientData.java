/*
 * Stand-in for the QuickServer library: the per-connection data a ClientHandler carries.
 */
package org.quickserver.net.server;

public interface ClientData {
}
