/*
 * Holds one set of proxies, non-proxy hosts and a server URI, picks the proxy for a URI, and tests
 * through it whether the server answers, using the JRE's HttpURLConnection. selectProxy and
 * proxyForType choose by scheme and non-proxy host, openConnection applies that choice with
 * timeouts and credentials, and test turns the response or exception into a ConnectionStatus. A
 * 407 marks the proxy in a per-instance set that isProxyRequiringAuth consults.
 * updateProxyCredentials writes new credentials into the proxy object and tells
 * CommunicationsServices, and testConnectionToServer adds a fallback step that may replace the
 * server URI.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * One way of reaching a Pulse server: the server URI, the proxies (none for a direct connection)
 * with their credentials, and the hosts reached without a proxy.
 */
public abstract class AbstractConnectionSettings {

	private static final Logger LOGGER = Logger.getLogger(AbstractConnectionSettings.class.getName());

	protected final IProxyData[] proxies;
	protected final String[] nonProxyHosts;
	protected URI serverURI;
	/**
	 * Holds type|host|port keys, so a different proxy object with the same fields counts as the
	 * same proxy; only markProxyRequiringAuth adds to it.
	 */
	private final Set<String> proxiesRequiringAuth = new HashSet<String>();

	protected AbstractConnectionSettings(String library, IProxyData[] proxies, String[] nonProxyHosts, URI serverURI) {
		// Null arrays become empty ones, so hasProxies and the loops below need no null checks.
		this.proxies = proxies == null ? new IProxyData[0] : proxies;
		this.nonProxyHosts = nonProxyHosts == null ? new String[0] : nonProxyHosts;
		this.serverURI = serverURI;
	}

	public IProxyData[] getProxies() {
		return proxies;
	}

	public String[] getNonProxyHosts() {
		return nonProxyHosts;
	}

	public URI getServerURI() {
		return serverURI;
	}

	public boolean hasProxies() {
		return proxies.length > 0;
	}

	public boolean isServerURIPreferred() {
		// Compares with the preferred URI that CommunicationsServices holds at the time of the
		// call, not at construction.
		return serverURI != null && serverURI.equals(CommunicationsServices.getPreferredServerURI());
	}

	protected void markProxyRequiringAuth(IProxyData proxy) {
		proxiesRequiringAuth.add(key(proxy));
	}

	public boolean isProxyRequiringAuth(IProxyData proxy) {
		// A proxy that already has a user id counts as requiring credentials even when no 407 was
		// seen.
		return proxiesRequiringAuth.contains(key(proxy)) || proxy.getUserId() != null;
	}

	public IProxyData selectProxy() {
		return selectProxy(serverURI);
	}

	/**
	 * The proxy for the URI's scheme (an HTTP proxy also serves https when no HTTPS proxy is set,
	 * a SOCKS proxy serves both), or null for a direct connection and for a non-proxy host.
	 */
	public IProxyData selectProxy(URI uri) {
		// A URI without a host has a null host, which is never a non-proxy host; a null server URI
		// also gives a direct connection.
		if (uri == null || proxies.length == 0 || isNonProxyHost(uri.getHost())) {
			return null;
		}
		// Any scheme but https, including a null scheme, asks for the HTTP proxy.
		return proxyForType("https".equalsIgnoreCase(uri.getScheme()) ? IProxyData.HTTPS_PROXY_TYPE : IProxyData.HTTP_PROXY_TYPE);
	}

	/**
	 * The proxy of that type, else the HTTP proxy, else the SOCKS proxy, else null.
	 */
	IProxyData proxyForType(String type) {
		IProxyData http = null;
		IProxyData socks = null;
		// The first proxy of the exact type wins, while http and socks keep the last one seen; for
		// example, with [SOCKS s, HTTP h] and type HTTPS the loop ends with h, which is returned
		// ahead of s.
		for (IProxyData proxy : proxies) {
			if (type.equals(proxy.getType())) {
				return proxy;
			} else if (IProxyData.HTTP_PROXY_TYPE.equals(proxy.getType())) {
				http = proxy;
			} else if (IProxyData.SOCKS_PROXY_TYPE.equals(proxy.getType())) {
				socks = proxy;
			}
		}
		return http != null ? http : socks;
	}

	/**
	 * Non-proxy hosts are host names or patterns with * standing for any characters.
	 */
	boolean isNonProxyHost(String host) {
		if (host == null) {
			return false;
		}
		for (String pattern : nonProxyHosts) {
			// Each pattern is quoted literally, and each * closes the quote, inserts .* and
			// reopens it, so *.local becomes \Q\E.*\Q.local\E, which matches printer.local but not
			// local. The match must cover the whole host and ignores case.
			String regex = "\\Q" + pattern.trim().replace("*", "\\E.*\\Q") + "\\E";
			if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
				return true;
			}
		}
		return false;
	}

	public void updateProxyCredentials(IProxyData proxy, UIServices.AuthenticationInfo authInfo) {
		// The credentials are set on the given proxy object itself, so every later openConnection
		// that picks this object sends them.
		proxy.setUserid(authInfo.getUserName());
		proxy.setPassword(authInfo.getPassword());
		markProxyRequiringAuth(proxy);
		if (authInfo.saveResult()) {
			ConnectionSettingsSerializer.saveCredentials(proxy);
		}
		// CommunicationsServices passes them on to the platform proxy service only when these are
		// its active settings.
		CommunicationsServices.proxyCredentialsChanged(this);
	}

	/**
	 * Requests the URI through the selected proxy. When the preferred server URI fails and the
	 * insecure fallback URI answers, the user is asked whether it may be used; yes makes it the
	 * active server URI.
	 */
	public ConnectionStatus testConnectionToServer(URI uri, IProgressMonitor monitor) {
		// The fallback is tried only when the first attempt failed for a reason other than proxy
		// credentials, and canOfferFallback agrees: fallback allowed, a question set, the URI is
		// the preferred one and the fallback differs from it.
		ConnectionStatus status = test(uri, monitor);
		if (!status.isConnected() && !status.requiresProxyAuthorization()
				&& CommunicationsServices.canOfferFallback(uri)) {
			URI fallback = CommunicationsServices.getFallbackServerURI();
			ConnectionStatus fallbackStatus = test(fallback, monitor);
			// If the fallback fails or the user declines, the first status is returned, so the
			// caller sees why the preferred URI failed.
			if (fallbackStatus.isConnected() && CommunicationsServices.confirmInsecureConnection()) {
				serverURI = fallback;
				CommunicationsServices.useFallbackServerURI();
				return fallbackStatus;
			}
		}
		return status;
	}

	/**
	 * One request of the URI, without asking anything: connected on a 2xx answer.
	 */
	public ConnectionStatus test(URI uri, IProgressMonitor monitor) {
		// A cancelled monitor gives a failed status without any request; a null monitor counts as
		// not cancelled.
		if (monitor != null && monitor.isCanceled()) {
			return new ConnectionStatus(false, uri, "Connection test cancelled", "The connection test of " + uri
					+ " was cancelled.", false, new OperationCanceledException());
		}
		final IProxyData proxy = selectProxy(uri);
		// Used only in messages, for example "through http proxy host:3128"; openConnection picks
		// the proxy again by the same rule.
		String via = proxy == null ? "directly" : "through " + proxy.getType().toLowerCase() + " proxy "
				+ proxy.getHost() + ":" + proxy.getPort();
		HttpURLConnection connection = null;
		try {
			connection = openConnection(uri);
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				LOGGER.log(Level.FINE, "Connected to " + uri + " " + via);
				return new ConnectionStatus(true, uri, null, "Connected to " + uri + " " + via + ".", false, null);
			}
			// A status with requiresProxyAuthorization set lets callers ask the user for
			// credentials instead of treating the failure as final.
			if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
				return proxyAuthenticationRequired(uri, proxy, via, null);
			}
			return new ConnectionStatus(false, uri, "Server answered HTTP " + code, "Requesting " + uri + " " + via
					+ " was answered by HTTP " + code + " " + connection.getResponseMessage() + ".", false, null);
		} catch (IOException e) {
			// For https through an HTTP proxy, the JRE reports a refused tunnel as an IOException
			// whose message holds the proxy's status line, not as a response code, so the message
			// is searched for 407.
			if (proxy != null && e.getMessage() != null && e.getMessage().contains("407")) {
				return proxyAuthenticationRequired(uri, proxy, via, e);
			}
			LOGGER.log(Level.FINE, "Connection to " + uri + " " + via + " failed", e);
			return new ConnectionStatus(false, uri, summarize(e), "Unable to connect to " + uri + " " + via + ": "
					+ e.getMessage(), false, e);
		} finally {
			// Runs on every path, including the returns inside the try.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A connection to the URI through the proxy that selectProxy picks, answering the proxy's
	 * request for credentials with the proxy's user and password.
	 */
	public HttpURLConnection openConnection(URI uri) throws IOException {
		final IProxyData proxy = selectProxy(uri);
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(toJavaProxy(proxy));
		// The timeout is in milliseconds, defaults to 15000 and applies to both connecting and
		// reading; a non-numeric setting throws NumberFormatException, which the IOException catch
		// in test does not handle.
		int timeout = Integer.parseInt(PulseClientProperties.getProperty(
				"com.privavik.pulse.client.connection.timeout", "15000"));
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		// Credentials are used when either the user or the password is set, and the missing one is
		// sent as empty text.
		if (proxy != null && (proxy.getUserId() != null || proxy.getPassword() != null)) {
			final String user = proxy.getUserId() == null ? "" : proxy.getUserId();
			final String password = proxy.getPassword() == null ? "" : proxy.getPassword();
			connection.setAuthenticator(new Authenticator() {
				private boolean asked = false;

				protected PasswordAuthentication getPasswordAuthentication() {
					// answered once, so that wrong credentials end in a 407 instead of a loop
					if (asked || getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					asked = true;
					return new PasswordAuthentication(user, password.toCharArray());
				}
			});
			// For plain http through an HTTP proxy, the header goes out with the first request, so
			// a proxy wanting Basic credentials need not answer 407 first; user a with password b
			// becomes "Basic YTpi". For https the request runs inside a tunnel, where the header
			// would reach the server rather than the proxy, so the authenticator answers there.
			if ("http".equalsIgnoreCase(uri.getScheme()) && !IProxyData.SOCKS_PROXY_TYPE.equals(proxy.getType())) {
				connection.setRequestProperty("Proxy-Authorization", "Basic "
						+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			}
		}
		return connection;
	}

	private ConnectionStatus proxyAuthenticationRequired(URI uri, IProxyData proxy, String via, Throwable e) {
		// The marking is what isProxyRequiringAuth reports later; the message says "other
		// credentials" when the proxy already had a user id, since the ones it sent were refused.
		markProxyRequiringAuth(proxy);
		return new ConnectionStatus(false, uri, "Proxy authentication required", "The proxy asked for "
				+ (proxy.getUserId() == null ? "credentials" : "other credentials") + " when requesting " + uri
				+ " " + via + ".", true, e);
	}

	/**
	 * The first matching type picks the summary; for example, NoRouteToHostException also reads
	 * "Connection refused", and any unlisted IOException reads "Connection failed".
	 */
	static String summarize(IOException e) {
		if (e instanceof UnknownHostException) {
			return "Unknown host";
		} else if (e instanceof SocketTimeoutException) {
			return "Connection timed out";
		} else if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
			return "Connection refused";
		} else if (e instanceof SSLException) {
			return "Secure connection failed";
		}
		return "Connection failed";
	}

	private static Proxy toJavaProxy(IProxyData proxy) {
		if (proxy == null) {
			return Proxy.NO_PROXY;
		}
		// Every type but SOCKS, HTTPS included, becomes an HTTP proxy, since the JRE has no
		// separate HTTPS proxy type.
		Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(proxy.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		// The proxy host is left unresolved, so an unknown proxy host fails when connecting rather
		// than here.
		return new Proxy(type, InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort()));
	}

	private static String key(IProxyData proxy) {
		// Only type, host and port identify a proxy, so changing its credentials keeps its mark.
		return proxy.getType() + "|" + proxy.getHost() + "|" + proxy.getPort();
	}
}
