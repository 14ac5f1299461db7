package com.privavik.pulse2.client.common;

/**
 * The client's settings. The runtime makes the settings file and the -D options system
 * properties, so they are read from there.
 */
public class PulseClientProperties {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
