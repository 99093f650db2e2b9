/*
 * Stand-in for the QuickServer library: what initService read from the XML configuration.
 */
package org.quickserver.util.xmlreader;

public class QuickServerConfig {
	private final ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
	private String configFile;

	public ApplicationConfiguration getApplicationConfiguration() {
		return applicationConfiguration;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
}
