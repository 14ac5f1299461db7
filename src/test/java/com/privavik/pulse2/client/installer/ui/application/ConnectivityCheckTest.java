/*
 * Runs the installer as a separate process against a StubServer that the class starts once and
 * closes after all tests, and checks how it reaches that server: through a proxy saved in
 * connection-settings.properties, through the environment's https_proxy offered by Automatic
 * Detection in the wizard, with proxy credentials typed into a prompt, and over the HTTP fallback
 * URI when the HTTPS one cannot be verified. Helper builders chain Installer settings before start
 * is called. Windows are answered by title with key presses, and each test then checks the exit
 * code, the installed jar, the installer log or the proxy log.
 */
package com.privavik.pulse2.client.installer.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.testsupport.Installer;
import com.privavik.pulse2.testsupport.StubServer;
import com.privavik.pulse2.testsupport.Tinyproxy;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installer's connectivity check against the stand-in server, directly, through tinyproxy
 * and with the insecure fallback.
 */
public class ConnectivityCheckTest {

	/**
	 * Shared by all tests; requests() returns the accumulated request log, which the last test
	 * slices at its earlier length.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(Collections.<String, String> emptyMap());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * An installer that can resolve no host name: it reaches the server, named by this machine's
	 * name, only through a proxy.
	 */
	private static Installer unresolving() throws Exception {
		// An empty temporary file is handed to the installer's JVM as its jdk.net.hosts.file, so
		// that JVM finds no names and can only reach the host through the proxy, which resolves
		// the name itself.
		File hosts = File.createTempFile("hosts", "");
		String host = InetAddress.getLocalHost().getHostName();
		// Skips the test rather than failing it when the system resolver returns no entry for the
		// machine name, since the proxy could not resolve it either.
		Assume.assumeTrue("the proxy resolves this machine's name", Installer.run("getent", "hosts", host).trim().length() > 0);
		return new Installer().skipPrompt().set("jdk.net.hosts.file", hosts.getPath())
				.set("com.privavik.pulse.installer.server.preferred.uri", "https://" + host + ":8443/pulse/")
				.set("com.privavik.pulse.installer.server.fallback.uri", "http://" + host + ":8080/pulse/");
	}

	/**
	 * An unresolving installer with the proxy saved by an earlier run.
	 */
	private static Installer behindProxy() throws Exception {
		Installer installer = unresolving();
		installer.configuration().mkdirs();
		// Written before start, so the installer reads it as the settings of an earlier run: one
		// HTTP proxy on localhost at the Tinyproxy port.
		Files.write(new File(installer.configuration(), "connection-settings.properties").toPath(),
				("proxy.count=1\nproxy.0.type=HTTP\nproxy.0.host=localhost\nproxy.0.port=" + Tinyproxy.PORT + "\n").getBytes());
		return installer;
	}

	@Test
	public void serverIsReachedThroughTheSavedProxy() throws Exception {
		// Null user and password: this proxy asks for no credentials.
		try (Tinyproxy tinyproxy = new Tinyproxy(null, null)) {
			Installer installer = behindProxy().start();
			assertEquals(0, installer.waitFor(240));
			assertTrue(new File(installer.base(), StubServer.EXPLORER_JAR).isFile());
			// A CONNECT to the machine name on 8443 shows that the preferred HTTPS URI set in
			// unresolving, not the fallback, was tunnelled through the proxy.
			assertTrue(tinyproxy.log().contains("CONNECT " + InetAddress.getLocalHost().getHostName() + ":8443"));
		}
	}

	/**
	 * With no saved settings, Automatic Detection offers the proxy of the environment; with its
	 * credentials the install goes through it.
	 */
	@Test
	public void automaticDetectionOffersTheEnvironmentsProxy() throws Exception {
		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			Installer installer = unresolving().env("https_proxy", "http://localhost:" + Tinyproxy.PORT);
			String wizard = installer.start().waitForWindow("Pulse Communications Wizard", 120);
			// Key presses are spaced by waits on the proxy log, so each key reaches the page that
			// the previous step's network activity leads to.
			Installer.key(wizard, "Return");
			waitForProxyLog(tinyproxy, "GET http://");
			Installer.key(wizard, "Return");
			Installer.type(wizard, "alice");
			Installer.key(wizard, "Tab");
			Installer.type(wizard, "secret");
			Installer.key(wizard, "Return");
			waitForProxyLog(tinyproxy, "Established connection");
			Installer.key(wizard, "Return");
			assertEquals(0, installer.waitFor(240));
			assertTrue(new File(installer.base(), StubServer.EXPLORER_JAR).isFile());
		}
	}

	/**
	 * Polls every half second for at most 120 tries (about 60 seconds), then sleeps two more
	 * seconds whether or not the text appeared, giving the window time to react. It never fails on
	 * timeout; the caller's later assertions catch that.
	 */
	private static void waitForProxyLog(Tinyproxy tinyproxy, String text) throws Exception {
		for (int i = 0; i < 120 && !tinyproxy.log().contains(text); i++) {
			Thread.sleep(500);
		}
		Thread.sleep(2000);
	}

	@Test
	public void proxyAskingForCredentialsBringsThePromptAndSavedCredentialsAreUsedNextRun() throws Exception {
		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			// An unparseable retries value must be logged as such without stopping the run.
			Installer cancelled = behindProxy().set("com.privavik.pulse.client.startup.connection.test.retries", "abc").start();
			// Escape is sent to three Proxy Authentication prompts in turn before the run ends at
			// the wizard, so each cancel is expected to bring the prompt again.
			for (int prompt = 0; prompt < 3; prompt++) {
				Installer.key(cancelled.waitForWindow("Proxy Authentication", 120), "Escape");
			}
			cancelled.endAtWizard();
			assertTrue(cancelled.log().contains("Unable to parse property for default connection attempts"));

			// Same home as the cancelled run, so it starts from the saved proxy settings.
			Installer prompted = new Installer(cancelled.home).skipPrompt().start();
			String prompt = prompted.waitForWindow("Proxy Authentication", 120);
			Installer.type(prompt, "alice");
			Installer.key(prompt, "Tab");
			Installer.type(prompt, "secret");
			// Tab and space toggle the control after the password field before Return; the third
			// run then installs without any prompt, which shows the credentials were kept.
			Installer.key(prompt, "Tab", "space", "Return");
			assertEquals(0, prompted.waitFor(240));
			assertTrue(new File(prompted.base(), StubServer.EXPLORER_JAR).isFile());

			Installer next = new Installer(cancelled.home).skipPrompt().start();
			assertEquals(0, next.waitFor(240));
			assertTrue(next.log().contains("No new instructions found"));
		}
	}

	@Test
	public void silentInstallEndsInsteadOfPrompting() throws Exception {
		try (Tinyproxy tinyproxy = new Tinyproxy("alice", "secret")) {
			// With a proxy that asks for credentials, --explorersilent must end the run with exit
			// code 0 and the logged reason instead of opening a prompt.
			Installer installer = behindProxy().start("--explorersilent");
			assertEquals(0, installer.waitFor(120));
			assertTrue(installer.log().contains("Silent install enabled; no prompts permitted"));
		}
	}

	@Test
	public void insecureFallbackIsUsedOnlyWhenAccepted() throws Exception {
		// A trust store path that does not exist makes the HTTPS check fail and brings the message
		// box. The declined run must end at the wizard; the accepted run must install from the
		// HTTP fallback URI.
		Installer declined = new Installer().skipPrompt().set("javax.net.ssl.trustStore", "/nonexistent").start();
		declined.answerMessageBox(120, 0.25);
		declined.endAtWizard();

		Installer accepted = new Installer().skipPrompt().set("javax.net.ssl.trustStore", "/nonexistent").start();
		accepted.answerMessageBox(120, 0.75);
		assertEquals(0, accepted.waitFor(240));
		assertTrue(accepted.log().contains("Using the insecure server URI http://localhost:8080/pulse/"));
		assertTrue(accepted.log().contains("Loading install instructions from http://localhost:8080/pulse/instructions.properties"));
	}

	@Test
	public void cancelOfTheRequestedWizardEndsTheInstaller() throws Exception {
		// Snapshot taken before the run, so only later requests are searched for
		// instructions.properties.
		String before = server.requests();
		// --netconfig opens the wizard at start; cancelling it must end the run without fetching
		// instructions or installing the jar.
		Installer installer = new Installer().skipPrompt().start("--netconfig");
		Installer.key(installer.waitForWindow("Pulse Communications Wizard", 120), "Escape");
		assertEquals(0, installer.waitFor(30));
		assertFalse(new File(installer.base(), StubServer.EXPLORER_JAR).exists());
		assertFalse(server.requests().substring(before.length()).contains("instructions.properties"));
	}
}
