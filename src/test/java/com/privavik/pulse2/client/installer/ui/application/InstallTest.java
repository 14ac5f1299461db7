/*
 * Runs full installs of the explorer from a StubServer that the class starts once, by starting the
 * installer process and checking its exit code, its logs and the files it leaves under the
 * installation base and configuration. Several tests run a first install and then further runs on
 * the same home, to check unchanged and changed instructions, repair, new explorer versions and
 * updates. StubServer.publish changes what the server offers, and restoreServer puts the default
 * back after every test. Other tests cover a silent start, an offline bundle, hostname mappings,
 * an explorer that never writes its alive marker, a server that drops requests and a failure
 * before the install.
 */
package com.privavik.pulse2.client.installer.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.testsupport.Installer;
import com.privavik.pulse2.testsupport.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The install from the stand-in Pulse server, run by the installer on its runtime.
 */
public class InstallTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(Collections.<String, String> emptyMap());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@After
	public void restoreServer() throws Exception {
		// The server is shared by the class and several tests publish another version, host or
		// marker behaviour, so the default content is republished after each test.
		StubServer.publish(Collections.<String, String> emptyMap());
	}

	/**
	 * Starts with args and asserts a zero exit within 240 seconds, returning the installer so
	 * callers can read its home, base and logs.
	 */
	private static Installer install(Installer installer, String... args) throws Exception {
		assertEquals(0, installer.start(args).waitFor(240));
		return installer;
	}

	@Test
	public void firstInstallStartsTheExplorerThenNextRunsRepairAndDownloadNothing() throws Exception {
		Installer first = install(new Installer().skipPrompt());
		String explorer = Installer.read(new File(first.logs(), "explorer-console.log"));
		assertTrue(explorer, explorer.contains("started on " + new File(first.base(), "jre") + " with []"));
		assertTrue(explorer.contains("wrote its alive marker"));
		assertTrue(new File(first.base(), "jre/bin/java").canExecute());
		assertTrue(new File(first.base(), StubServer.EXPLORER_JAR).isFile());
		assertTrue(new File(first.configuration(), "org.eclipse.equinox.p2.engine/profileRegistry/PulseExplorer.profile").isDirectory());
		// The first install must fetch the instructions with a handshake query parameter.
		assertTrue(server.requests().contains("GET /pulse/instructions.properties?handshake="));

		// A second run on the same home must find nothing new and skip the download. Deleting the
		// jar makes the third run repair it, and --repair forces a download even when nothing is
		// missing.
		Installer second = install(new Installer(first.home).skipPrompt());
		assertTrue(second.log(), second.log().contains("No new instructions found"));
		assertTrue(second.log().contains("Did not download and install."));

		Files.delete(new File(first.base(), StubServer.EXPLORER_JAR).toPath());
		Installer third = install(new Installer(first.home).skipPrompt());
		assertTrue(third.log().contains("Repairing the installation, missing files"));
		assertTrue(new File(first.base(), StubServer.EXPLORER_JAR).isFile());

		Installer repair = install(new Installer(first.home).skipPrompt(), "--repair");
		assertTrue(repair.log().contains("Repair requested"));
		assertTrue(repair.log().contains("Downloaded and installed"));
	}

	@Test
	public void silentInstallStartsTheExplorerSilently() throws Exception {
		Installer installer = install(new Installer().skipPrompt(), "--explorersilent");
		assertTrue(Installer.read(new File(installer.logs(), "explorer-console.log")).contains("with [--explorersilent]"));
	}

	@Test
	public void changedInstructionsAndUpdateSiteAreNoticed() throws Exception {
		Installer first = install(new Installer().skipPrompt());
		Map<String, String> env = new HashMap<String, String>();
		env.put("EXPLORER_VERSION", "1.0.1");
		// Only the explorer version changes, so the next run must still report no new instructions
		// while the 1.0.1 jar replaces the old one.
		StubServer.publish(env);
		Installer second = install(new Installer(first.home).skipPrompt());
		assertTrue(second.log(), second.log().contains("No new instructions found"));
		assertTrue(new File(first.base(), "explorer/plugins/com.privavik.pulse.explorer.stub_1.0.1.jar").isFile());
		assertFalse(new File(first.base(), StubServer.EXPLORER_JAR).exists());

		// Appending a line changes instructions.properties only: the run must see new instructions
		// while the update sites stay as they were.
		Files.write(new File(StubServer.WWW, "instructions.properties").toPath(), "\nnote=changed\n".getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		Installer third = install(new Installer(first.home).skipPrompt());
		assertTrue(third.log().contains("Found new instructions"));
		assertTrue(third.log().contains("Update sites unchanged"));
	}

	@Test
	public void explorerWithoutMarkerBringsTheFailedToStartWarning() throws Exception {
		StubServer.publish(Collections.singletonMap("EXPLORER_WRITES_MARKER", "false"));
		// The explorer is published so that it writes no alive marker, and the marker timeout is
		// cut to 3 seconds, so the warning window comes soon and the log line names that timeout.
		Installer installer = new Installer().skipPrompt().set("com.privavik.pulse.installer.alive.marker.timeout", "3").start();
		Installer.key(installer.waitForWindow("Pulse Failed to Start", 240), "Return");
		assertEquals(0, installer.waitFor(30));
		assertTrue(installer.log().contains("wrote no alive marker within 3 seconds"));
	}

	@Test
	public void offlineBundleInstallsWithoutTheServer() throws Exception {
		File offline = Files.createTempDirectory("offline").toFile();
		// Copies the whole web root, so the bundle holds the same instructions and repository as
		// the server.
		copy(StubServer.WWW, offline);
		// Both server URIs point at localhost:9, so the test expects the jar to come from the
		// bundle directory, as the logged file URI of its instructions shows.
		Installer installer = install(new Installer().skipPrompt()
				.set("com.privavik.pulse.installer.offline.bundle.dir", offline.getAbsolutePath())
				.set("com.privavik.pulse.installer.server.preferred.uri", "https://localhost:9/pulse/")
				.set("com.privavik.pulse.installer.server.fallback.uri", "http://localhost:9/pulse/"));
		assertTrue(new File(installer.base(), StubServer.EXPLORER_JAR).isFile());
		assertTrue(installer.log().contains("Loading install instructions from " + new File(offline, "instructions.properties").toURI()));
	}

	@Test
	public void updateSiteOfAnUnknownHostIsReachedThroughAHostnameMapping() throws Exception {
		// The published update site names a host under .invalid, a reserved name that never
		// resolves; the mapping with key a rewrites it to localhost, as the logged site URL shows.
		StubServer.publish(Collections.singletonMap("SITE_HOST", "pulse.example.invalid"));
		Installer installer = install(new Installer().skipPrompt()
				.set("com.privavik.pulse.installer.hostname.mappings", "a")
				.set("com.privavik.pulse.installer.hostname.mapping.source.a", "pulse.example.invalid")
				.set("com.privavik.pulse.installer.hostname.mapping.destination.a", "localhost"));
		assertTrue(installer.log().contains("Registering update site http://localhost:8080/pulse/repository/"));
		assertTrue(new File(installer.base(), StubServer.EXPLORER_JAR).isFile());
	}

	@Test
	public void serverThatStopsAnsweringEndsInTheErrorBox() throws Exception {
		// Replaces the shared server with one told to drop requests under the plugins path; the
		// finally block restores a default server so later tests still have one.
		server.close();
		try {
			server = StubServer.start(Collections.singletonMap("STUB_DROP", "/pulse/repository/plugins/"));
			Installer installer = new Installer().skipPrompt().start();
			installer.answerMessageBox(240, 0.5);
			assertEquals(0, installer.waitFor(30));
			// The log must name the bundle whose download failed, and no jar may be installed.
			assertTrue(installer.log().contains("com.privavik.pulse.explorer.stub"));
			assertFalse(new File(installer.base(), StubServer.EXPLORER_JAR).exists());
		} finally {
			server.close();
			server = StubServer.start(Collections.<String, String> emptyMap());
		}
	}

	@Test
	public void failureBeforeTheInstallIsShownAndWritten() throws Exception {
		// An empty preferred URI makes the run fail before any install; after the error box is
		// answered, the exception must be written to installer-error.log.
		Installer installer = new Installer().skipPrompt().set("com.privavik.pulse.installer.server.preferred.uri", "").start();
		installer.answerMessageBox(120, 0.5);
		assertEquals(0, installer.waitFor(30));
		assertTrue(Installer.read(new File(installer.logs(), "installer-error.log")).contains("Exception"));
	}

	@Test
	public void updateOfAnExistingInstallationAnswersRestartOnlyAfterADownload() throws Exception {
		Installer first = install(new Installer().skipPrompt());
		// Builds a fragment jar from the test manifest, fragment.xml and the compiled
		// UpdateCheckApplication class. The installer loads it through PULSE_EXTRA_BUNDLES and
		// runs the application named in PULSE_APPLICATION.
		File fragment = File.createTempFile("updatecheck", ".jar");
		File classes = new File(Installer.TOP, "target/test-classes");
		File resources = new File(classes, "update-fragment");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(fragment),
				new Manifest(new FileInputStream(new File(resources, "META-INF/MANIFEST.MF"))))) {
			// The jar entry name is the class name with slashes, which is also the file's path
			// under target/test-classes.
			String app = UpdateCheckApplication.class.getName().replace('.', '/') + ".class";
			for (String[] entry : new String[][] { { "fragment.xml", new File(resources, "fragment.xml").getPath() },
					{ app, new File(classes, app).getPath() } }) {
				jar.putNextEntry(new JarEntry(entry[0]));
				jar.write(Files.readAllBytes(new File(entry[1]).toPath()));
			}
		}
		// The console log in the first install's home is shared by both update runs, so the later
		// assertion reads the output of both runs.
		File console = new File(first.logs(), "installer-console.log");
		install(new Installer(first.home).skipPrompt().env("PULSE_EXTRA_BUNDLES", fragment.getPath())
				.env("PULSE_APPLICATION", "com.privavik.pulse2.client.installer.ui.updatecheck"));
		// With nothing new on the server, the update must return 0. After version 1.0.1 is
		// published, it must return 23 and the new jar must be present.
		assertTrue(Installer.read(console), Installer.read(console).contains("Update return value 0, profile PulseExplorer"));

		StubServer.publish(Collections.singletonMap("EXPLORER_VERSION", "1.0.1"));
		install(new Installer(first.home).skipPrompt().env("PULSE_EXTRA_BUNDLES", fragment.getPath())
				.env("PULSE_APPLICATION", "com.privavik.pulse2.client.installer.ui.updatecheck"));
		assertTrue(Installer.read(console).contains("Update return value 23, profile PulseExplorer"));
		assertTrue(new File(first.base(), "explorer/plugins/com.privavik.pulse.explorer.stub_1.0.1.jar").isFile());
	}

	/**
	 * Recursive copy that creates each subdirectory before copying into it and overwrites existing
	 * files; from must be a directory, since listFiles returns null otherwise.
	 */
	private static void copy(File from, File to) throws Exception {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
