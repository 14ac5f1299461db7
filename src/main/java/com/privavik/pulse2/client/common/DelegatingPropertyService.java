package com.privavik.pulse2.client.common;

/**
 * Texts and resource paths of the user interface, looked up by key in the client's settings.
 */
public class DelegatingPropertyService {

	private static final DelegatingPropertyService instance = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return instance;
	}

	/**
	 * @return the setting of that key, else the given default (which may be null)
	 */
	public String getStringProperty(String key, String defaultValue) {
		return PulseClientProperties.getProperty(key, defaultValue);
	}
}
