/*
 * Stand-in for the QuickServer library: a hook the server runs at start-up and shut-down.
 */
package org.quickserver.net;

import org.quickserver.net.server.QuickServer;

public interface ServerHook {
	int PRE_STARTUP = 100;
	int POST_STARTUP = 101;
	int PRE_SHUTDOWN = 201;
	int POST_SHUTDOWN = 202;

	String info();

	void initHook(QuickServer quickserver);

	boolean handleEvent(int event);
}
