package com.privavik.pulse2.common.http;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * What a detection of connection settings tries besides the direct and system settings: the given
 * proxies and non-proxy hosts, and whether the proxies go first.
 */
public class ConnectionSettingsDetectionRequest {

	private final IProxyData[] proxies;
	private final String[] nonProxyHosts;
	private final boolean preferProxies;

	public ConnectionSettingsDetectionRequest(IProxyData[] proxies, String[] nonProxyHosts, boolean preferProxies) {
		this.proxies = proxies;
		this.nonProxyHosts = nonProxyHosts;
		this.preferProxies = preferProxies;
	}

	public IProxyData[] getProxies() {
		return proxies;
	}

	public String[] getNonProxyHosts() {
		return nonProxyHosts;
	}

	public boolean isPreferProxies() {
		return preferProxies;
	}
}
