package com.privavik.pulse2.common.util;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Outcome of a connection test against a Pulse server URI. A failure carries a short summary,
 * equal for equal kinds of failure, a message with the details and the exception.
 */
public class ConnectionStatus extends Status {

	public static final String PLUGIN_ID = "com.privavik.pulse2.common";

	public static final ConnectionStatus OK_CONNECTION_STATUS = new ConnectionStatus(true, null, null,
			"Connected", false, null);

	private final boolean connected;
	private final URI serverURI;
	private final String summary;
	private final boolean requiresProxyAuthorization;

	public ConnectionStatus(boolean connected, URI serverURI, String summary, String message,
			boolean requiresProxyAuthorization, Throwable exception) {
		super(connected ? IStatus.OK : IStatus.ERROR, PLUGIN_ID, message, exception);
		this.connected = connected;
		this.serverURI = serverURI;
		this.summary = summary;
		this.requiresProxyAuthorization = requiresProxyAuthorization;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean requiresProxyAuthorization() {
		return requiresProxyAuthorization;
	}

	public String getSummary() {
		return summary;
	}

	public URI getServerURI() {
		return serverURI;
	}
}
