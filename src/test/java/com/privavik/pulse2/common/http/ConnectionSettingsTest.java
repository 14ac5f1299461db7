/*
 * Tests ConnectionSettings and CommunicationsServices against an in-process HttpServer, the closed
 * localhost port in CLOSED and a Tinyproxy that asks for credentials. Covers which proxy is chosen
 * for a URI, how failures are summarized, detection of proxy authentication, when the insecure
 * fallback is offered, asynchronous auto-detection and saving of the active settings.
 * CommunicationsServices holds static state, so each test that uses it calls initialize first, and
 * the fallback test clears its message hook at the end.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.NetworkDetectionResults.ConnectionStyle;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.testsupport.Tinyproxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connection tests against a real local server and Debian's tinyproxy.
 */
@SuppressWarnings("restriction")
public class ConnectionSettingsTest {

	/**
	 * Started once on an ephemeral port; up gets 200 under /pulse/ and failing gets 503 under
	 * /broken/.
	 */
	private static HttpServer server;
	private static URI up;
	private static URI failing;
	/**
	 * The tests expect connections here to be refused.
	 */
	private static final URI CLOSED = URI.create("http://localhost:9/pulse/");

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(0), 10);
		server.createContext("/pulse/", exchange -> {
			// A length of -1 sends no body, so the exchange can be closed at once.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/broken/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		up = URI.create("http://localhost:" + server.getAddress().getPort() + "/pulse/");
		failing = URI.create("http://localhost:" + server.getAddress().getPort() + "/broken/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * A localhost proxy of the given type and port, with authentication off and no user.
	 */
	private static ProxyData proxy(String type, int port) {
		return new ProxyData(type, "localhost", port, false, null);
	}

	private static ConnectionSettings settings(URI uri, IProxyData... proxies) {
		// Every settings object built here carries the same two non-proxy hosts, which the
		// selection and saving tests rely on.
		return new ConnectionSettings(CommunicationsServices.JRE_LIBRARY, proxies, new String[] { "*.internal", "db1" }, uri);
	}

	@Test
	public void proxyIsSelectedBySchemeAndNotForNonProxyHosts() {
		ProxyData http = proxy(IProxyData.HTTP_PROXY_TYPE, 1);
		ProxyData https = proxy(IProxyData.HTTPS_PROXY_TYPE, 2);
		ProxyData socks = proxy(IProxyData.SOCKS_PROXY_TYPE, 3);
		// A proxy of the URI's own scheme wins; with only an HTTP or only a SOCKS proxy, that
		// proxy serves HTTPS too. Non-proxy patterns match by wildcard and regardless of case but
		// as whole names, so db10 still goes through the proxy.
		assertSame(https, settings(up, http, https).selectProxy(URI.create("https://pulse/")));
		assertSame(http, settings(up, http, https).selectProxy(URI.create("http://pulse/")));
		assertSame(http, settings(up, http).selectProxy(URI.create("https://pulse/")));
		assertSame(socks, settings(up, socks).selectProxy(URI.create("https://pulse/")));
		assertNull(settings(up, http).selectProxy(URI.create("http://svn.internal/")));
		assertNull(settings(up, http).selectProxy(URI.create("http://DB1/")));
		assertSame(http, settings(up, http).selectProxy(URI.create("http://db10/")));
		// With no proxies, selection gives null.
		assertNull(settings(up).selectProxy(up));
	}

	@Test
	public void failuresAreSummarizedByKind() {
		assertTrue(settings(up).test(up, null).isConnected());
		// Two different closed ports must give the same summary, and the message must name the
		// URI.
		ConnectionStatus refused = settings(CLOSED).test(CLOSED, null);
		ConnectionStatus refusedOther = settings(CLOSED).test(URI.create("http://localhost:7/"), null);
		assertFalse(refused.isConnected());
		assertEquals("Connection refused", refused.getSummary());
		assertEquals(refused.getSummary(), refusedOther.getSummary());
		assertTrue(refused.getMessage().contains(CLOSED.toString()));
		assertEquals("Unknown host", settings(up).test(URI.create("http://pulse.example.invalid/"), null).getSummary());
		// The 503 answered under /broken/ is summarized with its status code.
		assertEquals("Server answered HTTP 503", settings(failing).test(failing, null).getSummary());
	}

	@Test
	public void proxyAskingForCredentialsIsDetected() throws Exception {
		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			ProxyData proxy = proxy(IProxyData.HTTP_PROXY_TYPE, Tinyproxy.PORT);
			ConnectionSettings settings = settings(up, proxy);
			// Without credentials the result reports that proxy authorization is needed, for both
			// HTTP and HTTPS targets. A wrong password fails, the right one connects, and the
			// proxy log shows the GET to up.
			ConnectionStatus noCredentials = settings.test(up, null);
			assertTrue(noCredentials.requiresProxyAuthorization());
			assertTrue(CommunicationsServices.isProxyAuthenticationFailure(noCredentials));
			assertTrue(settings.isProxyRequiringAuth(proxy));
			assertTrue(settings.test(URI.create("https://localhost:8443/pulse/"), null).requiresProxyAuthorization());
			proxy.setUserid("alice");
			proxy.setPassword("wrong");
			assertFalse(settings.test(up, null).isConnected());
			proxy.setPassword("secret");
			assertTrue(settings.test(up, null).isConnected());
			assertTrue(tinyproxy.log().contains("GET " + up));
		}
	}

	@Test
	public void fallbackIsOfferedOnlyWhenAllowedAndAccepted() {
		URI preferred = URI.create("https://localhost:9/pulse/");
		// The hook's answer decides the offer: -1 leaves the preferred URI failed and active,
		// while 0 connects through the fallback, makes it the active URI and marks it not
		// preferred.
		CommunicationsServices.setUseInsecureConnectionMsg(() -> -1);
		// The third argument allows the fallback, and only the preferred URI can have one offered.
		CommunicationsServices.initialize(preferred, up, false);
		assertFalse(CommunicationsServices.canOfferFallback(preferred));
		CommunicationsServices.initialize(preferred, up, true);
		assertTrue(CommunicationsServices.canOfferFallback(preferred));
		assertFalse(CommunicationsServices.canOfferFallback(up));

		AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
		assertFalse(settings.testConnectionToServer(preferred, null).isConnected());
		assertEquals(preferred, CommunicationsServices.getActiveServerURI());
		CommunicationsServices.setUseInsecureConnectionMsg(() -> 0);
		assertTrue(settings.testConnectionToServer(preferred, null).isConnected());
		assertEquals(up, CommunicationsServices.getActiveServerURI());
		assertFalse(settings.isServerURIPreferred());
		// Clears the static hook so later tests see none.
		CommunicationsServices.setUseInsecureConnectionMsg(null);
	}

	@Test
	public void detectionFillsInPerStyleAndOrdersPreferredFirst() throws Exception {
		// Detection runs asynchronously, and the loops poll isComplete every 50 ms. With CLOSED as
		// the preferred URI, only the fallback is viable and the refused preferred one is listed
		// as the first failure.
		CommunicationsServices.initialize(CLOSED, up, true);
		NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
				new ConnectionSettingsDetectionRequest(null, null, false), true, new NullProgressMonitor());
		while (!results.isComplete()) {
			Thread.sleep(50);
		}
		assertTrue(results.isComplete(ConnectionStyle.SPECIFIED_PROXIES));
		assertEquals(1, results.getViableSettings(true).size());
		assertEquals(up, results.getViableSettings(true).iterator().next().getServerURI());
		assertEquals("Connection refused", results.getConnectionFailures().get(0).getSummary());

		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			IProxyData[] proxies = { proxy(IProxyData.HTTP_PROXY_TYPE, Tinyproxy.PORT) };
			CommunicationsServices.initialize(up, null, true);
			NetworkDetectionResults offered = CommunicationsServices.autoDetectConnectionSettings(
					new ConnectionSettingsDetectionRequest(proxies, null, true), true, new NullProgressMonitor());
			NetworkDetectionResults finalTest = CommunicationsServices.autoDetectConnectionSettings(
					new ConnectionSettingsDetectionRequest(proxies, null, true), false, new NullProgressMonitor());
			while (!offered.isComplete() || !finalTest.isComplete()) {
				Thread.sleep(50);
			}
			// The same request with the second argument true offers two viable settings; with
			// false, none is viable and the first failure asks for proxy authorization.
			assertEquals(2, offered.getViableSettings(true).size());
			assertTrue(finalTest.getViableSettings(true).isEmpty());
			assertTrue(finalTest.getConnectionFailures().get(0).requiresProxyAuthorization());
		}

		// A monitor cancelled in advance must still let detection complete, with no viable
		// settings.
		NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		NetworkDetectionResults none = CommunicationsServices.autoDetectConnectionSettings(
				new ConnectionSettingsDetectionRequest(null, null, false), false, cancelled);
		while (!none.isComplete()) {
			Thread.sleep(50);
		}
		assertTrue(none.getViableSettings(false).isEmpty());
	}

	@Test
	public void activeSettingsAreSavedAndReadBack() throws Exception {
		// user.home is pointed at a temporary directory before PulseClientPaths is initialized,
		// and restored in finally.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("settings").toString());
		try {
			PulseClientPaths.initialize(null);
			ProxyData proxy = proxy(IProxyData.HTTPS_PROXY_TYPE, 3128);
			// The saved settings must read back the proxy's type and port, both non-proxy hosts in
			// order, and the server URI.
			CommunicationsServices.setActiveConnectionSettings(settings(up, proxy), false);
			IProxyData[] saved = ConnectionSettingsSerializer.getLastKnownGoodProxies();
			assertEquals(1, saved.length);
			assertEquals(IProxyData.HTTPS_PROXY_TYPE, saved[0].getType());
			assertEquals(3128, saved[0].getPort());
			assertArrayEquals(new String[] { "*.internal", "db1" }, ConnectionSettingsSerializer.getLastKnownGoodNonProxiedHosts());
			assertEquals(up, ConnectionSettingsSerializer.getLastKnownGoodServerURI());
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
