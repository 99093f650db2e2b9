/*
 * Extends the sender contract with loading settings from properties under a config id, plus id and
 * description accessors.
 */
package com.meltelix.messageserver.senders;

import com.meltelix.messageserver.SMSSender;

import java.util.Properties;

public interface SMSSender2 extends SMSSender {
	public boolean loadConfig(Properties props, String cnfgId);

	public String getId();

	public String getDescription();
}
