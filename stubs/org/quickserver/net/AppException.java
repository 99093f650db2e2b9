/*
 * Stand-in for the QuickServer library (not served by any registry): the members the Message
 * Server calls, written from how it calls them.
 */
package org.quickserver.net;

public class AppException extends Exception {
	public AppException(String msg) {
		super(msg);
	}
}
