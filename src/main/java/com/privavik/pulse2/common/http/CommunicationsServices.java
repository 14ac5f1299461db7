package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.http.NetworkDetectionResults.ConnectionStyle;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.proxy.IUseInsecureConnectionMsg;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The connection settings in use for the Pulse server, their detection and their saving.
 */
@SuppressWarnings("restriction")
public class CommunicationsServices {

	/**
	 * The communications library of all settings: the JRE's own HTTP client.
	 */
	public static final String JRE_LIBRARY = "java.net.HttpURLConnection";

	private static final Logger LOGGER = Logger.getLogger(CommunicationsServices.class.getName());

	private static URI preferredServerURI;
	private static URI fallbackServerURI;
	private static boolean allowFallback;
	private static URI activeServerURI;
	private static AbstractConnectionSettings activeSettings;
	private static IUseInsecureConnectionMsg insecureConnectionMsg;

	/**
	 * Sets the server URIs and makes the last saved settings active, or a direct connection when
	 * none were saved. Called again with the same URIs it keeps the settings already active.
	 */
	public static synchronized void initialize(URI preferred, URI fallback, boolean allowFallbackURI) {
		allowFallback = allowFallbackURI;
		if (activeSettings != null && preferred.equals(preferredServerURI)
				&& (fallback == null ? fallbackServerURI == null : fallback.equals(fallbackServerURI))) {
			return;
		}
		preferredServerURI = preferred;
		fallbackServerURI = fallback;
		URI saved = ConnectionSettingsSerializer.getLastKnownGoodServerURI();
		activeServerURI = allowFallback && fallback != null && fallback.equals(saved) ? fallback : preferred;
		activeSettings = new ConnectionSettings(JRE_LIBRARY, ConnectionSettingsSerializer.getLastKnownGoodProxies(),
				ConnectionSettingsSerializer.getLastKnownGoodNonProxiedHosts(), activeServerURI);
		applyToProxyService(activeSettings);
	}

	public static synchronized AbstractConnectionSettings getActiveSettings() {
		return activeSettings;
	}

	public static String getActiveLibrary() {
		return JRE_LIBRARY;
	}

	public static synchronized URI getActiveServerURI() {
		return activeServerURI;
	}

	public static synchronized URI getPreferredServerURI() {
		return preferredServerURI;
	}

	public static synchronized URI getFallbackServerURI() {
		return fallbackServerURI;
	}

	public static boolean isUriSecure(URI uri) {
		return uri != null && "https".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isProxyAuthenticationFailure(ConnectionStatus status) {
		return status != null && !status.isConnected() && status.requiresProxyAuthorization();
	}

	/**
	 * The question asked before the insecure fallback URI is used by the startup check.
	 */
	public static synchronized void setUseInsecureConnectionMsg(IUseInsecureConnectionMsg msg) {
		insecureConnectionMsg = msg;
	}

	static synchronized boolean canOfferFallback(URI uri) {
		return allowFallback && fallbackServerURI != null && insecureConnectionMsg != null
				&& uri.equals(preferredServerURI) && !fallbackServerURI.equals(preferredServerURI);
	}

	static boolean confirmInsecureConnection() {
		IUseInsecureConnectionMsg msg;
		synchronized (CommunicationsServices.class) {
			msg = insecureConnectionMsg;
		}
		return msg != null && msg.show() == 0;
	}

	static synchronized void useFallbackServerURI() {
		activeServerURI = fallbackServerURI;
		LOGGER.log(Level.INFO, "Using the insecure server URI " + fallbackServerURI);
	}

	/**
	 * Makes the settings active, hands their proxies to the platform's proxy service and saves
	 * them for the next run, with their credentials when saveAuthInfo.
	 */
	public static void setActiveConnectionSettings(AbstractConnectionSettings settings, boolean saveAuthInfo) {
		synchronized (CommunicationsServices.class) {
			activeSettings = settings;
			if (settings.getServerURI() != null
					&& (settings.getServerURI().equals(preferredServerURI) || settings.getServerURI().equals(fallbackServerURI))) {
				activeServerURI = settings.getServerURI();
			}
		}
		applyToProxyService(settings);
		ConnectionSettingsSerializer.save(settings, saveAuthInfo);
	}

	/**
	 * New credentials of the active settings' proxies reach the proxy service too.
	 */
	static void proxyCredentialsChanged(AbstractConnectionSettings settings) {
		if (settings == getActiveSettings()) {
			applyToProxyService(settings);
		}
	}

	private static void applyToProxyService(AbstractConnectionSettings settings) {
		IProxyService proxyService = (IProxyService) P2Provider.service(IProxyService.class);
		if (proxyService == null) {
			return;
		}
		// one entry a type, as selectProxy picks them, so that https downloads use an HTTP proxy too
		List<IProxyData> proxies = new ArrayList<IProxyData>();
		for (String type : new String[] { IProxyData.HTTP_PROXY_TYPE, IProxyData.HTTPS_PROXY_TYPE, IProxyData.SOCKS_PROXY_TYPE }) {
			IProxyData proxy = settings.proxyForType(type);
			if (proxy != null && (type.equals(proxy.getType()) || IProxyData.HTTP_PROXY_TYPE.equals(proxy.getType()))) {
				ProxyData entry = ConnectionSettingsSerializer.copy(proxy);
				entry.setType(type);
				proxies.add(entry);
			}
		}
		try {
			proxyService.setSystemProxiesEnabled(false);
			proxyService.setProxyData(proxies.toArray(new IProxyData[0]));
			proxyService.setNonProxiedHosts(settings.getNonProxyHosts());
			proxyService.setProxiesEnabled(settings.hasProxies());
		} catch (CoreException e) {
			LOGGER.log(Level.WARNING, "Unable to hand the proxies to the proxy service", e);
		}
	}

	/**
	 * Starts the connection tests in background threads and answers their results at once; they
	 * fill in as the tests end. With autodetect each style is tried: direct, the system's proxies
	 * and the requested proxies. Without it only the requested settings are tried.
	 */
	public static NetworkDetectionResults autoDetectConnectionSettings(ConnectionSettingsDetectionRequest request,
			boolean autodetect, IProgressMonitor monitor) {
		NetworkDetectionResults results = new NetworkDetectionResults(autodetect);
		if (autodetect) {
			startTests(results, ConnectionStyle.DIRECT, new IProxyData[0], request.getNonProxyHosts(), monitor);
			IProxyService proxyService = (IProxyService) P2Provider.service(IProxyService.class);
			IProxyData[] systemProxies = new IProxyData[0];
			String[] systemNonProxyHosts = new String[0];
			if (proxyService instanceof ProxyManager && proxyService.hasSystemProxies()) {
				systemProxies = ((ProxyManager) proxyService).getNativeProxyData();
				systemNonProxyHosts = ((ProxyManager) proxyService).getNativeNonProxiedHosts();
			}
			startTests(results, ConnectionStyle.AUTO_PROXY, systemProxies, systemNonProxyHosts, monitor);
			startTests(results, ConnectionStyle.SPECIFIED_PROXIES, request.getProxies(), request.getNonProxyHosts(), monitor);
		} else {
			ConnectionStyle style = request.isPreferProxies() ? ConnectionStyle.SPECIFIED_PROXIES : ConnectionStyle.DIRECT;
			for (ConnectionStyle other : ConnectionStyle.values()) {
				if (other != style) {
					results.complete(other);
				}
			}
			startTests(results, style, request.getProxies(), request.getNonProxyHosts(), monitor);
		}
		return results;
	}

	/**
	 * Tests the style on the preferred URI and, when that fails and it is allowed, on the fallback
	 * URI. A style other than direct with no proxies has nothing to test.
	 */
	private static void startTests(final NetworkDetectionResults results, final ConnectionStyle style,
			final IProxyData[] proxies, final String[] nonProxyHosts, final IProgressMonitor monitor) {
		final URI preferred;
		final URI fallback;
		synchronized (CommunicationsServices.class) {
			preferred = preferredServerURI;
			fallback = allowFallback ? fallbackServerURI : null;
		}
		if (style != ConnectionStyle.DIRECT && (proxies == null || proxies.length == 0)) {
			results.complete(style);
			return;
		}
		Thread thread = new Thread("Connection test " + style) {
			public void run() {
				try {
					ConnectionSettings settings = new ConnectionSettings(JRE_LIBRARY, proxies, nonProxyHosts, preferred);
					ConnectionStatus status = settings.test(preferred, monitor);
					results.addResult(settings, status);
					if (!status.isConnected() && fallback != null && !fallback.equals(preferred) && !monitor.isCanceled()) {
						settings = new ConnectionSettings(JRE_LIBRARY, copy(proxies), nonProxyHosts, fallback);
						results.addResult(settings, settings.test(fallback, monitor));
					}
				} catch (RuntimeException e) {
					LOGGER.log(Level.WARNING, "Connection test " + style + " failed", e);
				} finally {
					results.complete(style);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static IProxyData[] copy(IProxyData[] proxies) {
		IProxyData[] copies = new IProxyData[proxies.length];
		for (int i = 0; i < proxies.length; i++) {
			copies[i] = ConnectionSettingsSerializer.copy(proxies[i]);
		}
		return copies;
	}
}
