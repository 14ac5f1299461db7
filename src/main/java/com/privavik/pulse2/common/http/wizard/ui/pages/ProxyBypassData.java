package com.privavik.pulse2.common.http.wizard.ui.pages;

/**
 * A host of the non-proxy hosts list.
 */
public class ProxyBypassData {

	private final String host;

	public ProxyBypassData(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}
}
