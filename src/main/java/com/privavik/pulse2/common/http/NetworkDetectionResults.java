package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Results of a detection of connection settings, filled in by its test threads as they end.
 */
public class NetworkDetectionResults {

	public enum ConnectionStyle {
		DIRECT, AUTO_PROXY, SPECIFIED_PROXIES
	}

	private final Set<ConnectionStyle> completed = EnumSet.noneOf(ConnectionStyle.class);
	private final List<AbstractConnectionSettings> viable = new ArrayList<AbstractConnectionSettings>();
	private final List<ConnectionStatus> failures = new ArrayList<ConnectionStatus>();
	private final boolean offerProxiesRequiringAuth;

	/**
	 * @param offerProxiesRequiringAuth
	 *            true to count settings whose proxy asked for credentials as viable, so that the
	 *            user can enter them
	 */
	NetworkDetectionResults(boolean offerProxiesRequiringAuth) {
		this.offerProxiesRequiringAuth = offerProxiesRequiringAuth;
	}

	synchronized void addResult(AbstractConnectionSettings settings, ConnectionStatus status) {
		if (status.isConnected() || (offerProxiesRequiringAuth && status.requiresProxyAuthorization())) {
			viable.add(settings);
		}
		if (!status.isConnected()) {
			failures.add(status);
		}
	}

	synchronized void complete(ConnectionStyle style) {
		completed.add(style);
	}

	public synchronized boolean isComplete() {
		return completed.size() == ConnectionStyle.values().length;
	}

	public synchronized boolean isComplete(ConnectionStyle style) {
		return completed.contains(style);
	}

	/**
	 * The settings that connected, or that reached a proxy asking for credentials.
	 *
	 * @param preferredFirst
	 *            true to list the settings for the preferred server URI first
	 */
	public synchronized Set<AbstractConnectionSettings> getViableSettings(boolean preferredFirst) {
		Set<AbstractConnectionSettings> result = new LinkedHashSet<AbstractConnectionSettings>();
		if (preferredFirst) {
			for (AbstractConnectionSettings settings : viable) {
				if (settings.isServerURIPreferred()) {
					result.add(settings);
				}
			}
		}
		result.addAll(viable);
		return result;
	}

	public synchronized List<ConnectionStatus> getConnectionFailures() {
		return new ArrayList<ConnectionStatus>(failures);
	}
}
