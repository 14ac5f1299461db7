/*
 * Checks three installer rules driven by system properties: host replacement in request URIs,
 * enabling the offline bundle, and the wait for the alive marker. Each property a test sets is
 * listed in KEYS, saved before the test and restored after it.
 */
package com.privavik.pulse2.client.installer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.installer.ui.application.InstallerApplication;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class InstallRulesTest {

	/**
	 * Each property any test here sets; restore puts back or clears exactly these.
	 */
	private static final String[] KEYS = { "com.privavik.pulse.installer.hostname.mappings",
			"com.privavik.pulse.installer.hostname.mapping.source.a", "com.privavik.pulse.installer.hostname.mapping.destination.a",
			"com.privavik.pulse.installer.hostname.mapping.source.b", "com.privavik.pulse.installer.offline.bundle.dir",
			"com.privavik.pulse.installer.alive.marker.timeout", "user.home" };
	private final String[] saved = new String[KEYS.length];

	{
		// JUnit builds a new instance for each test, so this initializer saves the values before
		// each test runs.
		for (int i = 0; i < KEYS.length; i++) {
			saved[i] = System.getProperty(KEYS[i]);
		}
	}

	@After
	public void restore() {
		for (int i = 0; i < KEYS.length; i++) {
			// A property that was unset before the test is cleared, since System.setProperty
			// rejects a null value.
			if (saved[i] == null) {
				System.clearProperty(KEYS[i]);
			} else {
				System.setProperty(KEYS[i], saved[i]);
			}
		}
	}

	@Test
	public void mappedHostsAreReplacedInTheInstallsRequests() {
		// Names two mappings, a and b; b gets a source but no destination.
		System.setProperty(KEYS[0], "a,b");
		System.setProperty(KEYS[1], "pulse.example.invalid");
		System.setProperty(KEYS[2], "localhost");
		System.setProperty(KEYS[3], "half.example.invalid");
		// Hands the mappings read from the properties to the replacement service before any
		// replace call.
		HostnameReplacementServices.setHostnamesToReplace(InstallerApplication.getHostnamesToReplace());
		// The host matches regardless of case and is swapped, while scheme, port, path and query
		// stay.
		assertEquals(URI.create("http://localhost:8080/pulse/repository/?x=1"),
				HostnameReplacementServices.replace(URI.create("http://PULSE.example.invalid:8080/pulse/repository/?x=1")));
		// Mapping b lacks a destination, so its host is left alone.
		assertEquals(URI.create("http://half.example.invalid/"), HostnameReplacementServices.replace(URI.create("http://half.example.invalid/")));
		// A URI without a host comes back unchanged.
		assertEquals(URI.create("file:/tmp/offline/"), HostnameReplacementServices.replace(URI.create("file:/tmp/offline/")));
	}

	@Test
	public void offlineBundleIsEnabledByItsInstructions() throws Exception {
		File folder = Files.createTempDirectory("offline").toFile();
		System.setProperty(KEYS[4], folder.getPath());
		// The folder alone is not enough; the bundle counts as enabled once
		// instructions.properties exists in it.
		assertFalse(OfflineInstallerBundleService.getInstance().isEnabled());
		Files.write(new File(folder, "instructions.properties").toPath(), "units=x\n".getBytes());
		assertTrue(OfflineInstallerBundleService.getInstance().isEnabled());
	}

	@Test
	public void aliveMarkerIsAwaitedForTheSetTime() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("marker").toString());
		// A timeout of "1" is expected to make the wait give up after at least 1000 ms.
		System.setProperty(KEYS[5], "1");
		PulseClientPaths.initialize(null);
		final PulseInstallDefinition definition = new PulseInstallDefinition();
		InstallHandler handler = new InstallHandler(definition);
		long start = System.currentTimeMillis();
		assertFalse(handler.waitForAliveMarker());
		assertTrue(System.currentTimeMillis() - start >= 1000);

		System.setProperty(KEYS[5], "30");
		// The parent directory is made so the writer thread can create the marker 500 ms into a
		// wait set to 30.
		definition.getAliveMarker().getParentFile().mkdirs();
		new Thread(() -> {
			try {
				Thread.sleep(500);
				Files.write(definition.getAliveMarker().toPath(), "alive".getBytes());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		assertTrue(handler.waitForAliveMarker());
		handler.clearAliveMarker();
		assertFalse(definition.getAliveMarker().exists());
	}
}
