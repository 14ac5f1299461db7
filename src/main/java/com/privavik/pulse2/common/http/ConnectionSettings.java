/*
 * Concrete connection settings that add only a public way to mark a proxy as requiring
 * credentials.
 */
package com.privavik.pulse2.common.http;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Connection settings made from given proxies and non-proxy hosts.
 */
public class ConnectionSettings extends AbstractConnectionSettings {

	public ConnectionSettings(String library, IProxyData[] proxies, String[] nonProxyHosts, URI serverURI) {
		super(library, proxies, nonProxyHosts, serverURI);
	}

	public void addProxyRequiringAuth(IProxyData proxy) {
		markProxyRequiringAuth(proxy);
	}
}
