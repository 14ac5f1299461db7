/*
 * Starts the real installer process through the Installer helper, with server URIs that reach
 * nothing, and works its windows from outside with xdotool. The helpers click at window-relative
 * positions, press keys, type text and wait for windows by title. Each test then checks the exit
 * code, the files left under the temporary home and base directories, and the installer's output
 * and log.
 */
package com.privavik.pulse2.client.installer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.testsupport.Installer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The installer's start-up, up to its connectivity check: the installation directory, the logs
 * and the compatibility check. No server runs, so a run that gets past those ends in the
 * communications wizard, whose cancel ends the installer.
 */
public class InstallerStartupTest {

	/**
	 * Title shared by the directory prompt and the installer's questions, so several waits below
	 * look for it.
	 */
	private static final String DIALOG = "Pulse Installer";

	/**
	 * Both URIs use port 9 on localhost, where the tests expect no server to answer.
	 */
	private static Installer noServer(Installer installer) {
		return installer.set("com.privavik.pulse.installer.server.preferred.uri", "https://localhost:9/pulse/")
				.set("com.privavik.pulse.installer.server.fallback.uri", "http://localhost:9/pulse/");
	}

	private static void choose(String dialog, String path) throws Exception {
		// the path field, where a click gives back the focus that a closed error box took
		Installer.run("xdotool", "mousemove", "--window", dialog, "200", "75", "click", "1");
		// Select-all before typing replaces whatever path the field held.
		Installer.key(dialog, "ctrl+a");
		Installer.type(dialog, path);
		Installer.key(dialog, "Return");
	}

	private static void clickCancel(String dialog) throws Exception {
		String geometry = Installer.run("xdotool", "getwindowgeometry", dialog);
		// Reduces xdotool's output to "W H", the two numbers after "Geometry: ".
		String[] size = geometry.replaceAll("(?s).*Geometry: (\\d+)x(\\d+).*", "$1 $2").trim().split(" ");
		// Clicks 30 pixels left of the right edge and 27 above the bottom, where the cancel button
		// is expected; for a 500x400 window that is 470,373.
		Installer.run("xdotool", "mousemove", "--window", dialog, Integer.toString(Integer.parseInt(size[0]) - 30),
				Integer.toString(Integer.parseInt(size[1]) - 27), "click", "1");
	}

	@Test
	public void cancelOfTheDirectoryPromptEndsQuietly() throws Exception {
		Installer installer = noServer(new Installer()).start();
		clickCancel(installer.waitForWindow(DIALOG, 120));
		// Cancel is expected to end the installer with exit code 0 and remember no directory.
		assertEquals(0, installer.waitFor(30));
		assertFalse(new File(installer.home, ".pulse2/installdir.properties").exists());
		assertTrue(installer.output().contains("Unable to initialize the installer"));
	}

	@Test
	public void chosenDirectoryIsCheckedAndRememberedForTheNextRun() throws Exception {
		// the windows do without a branding icon that is not set
		Installer installer = noServer(new Installer()).set("com.privavik.pulse.client.image.pulse.branding.16", "").start();
		String dialog = installer.waitForWindow(DIALOG, 120);
		// The "!" in the name is expected to be refused with an "Invalid Path Selected" box,
		// closed with Return.
		choose(dialog, installer.home + "/bad!path");
		Installer.key(installer.waitForWindow("Invalid Path Selected", 10), "Return");
		// the levels that the check made are gone again when the innermost cannot be made
		choose(dialog, installer.home + "/new/deeper/" + "x".repeat(300));
		Installer.key(installer.waitForWindow("Invalid Path Selected", 10), "Return");
		assertFalse(new File(installer.home, "new").exists());
		File file = new File(installer.home, "a-file");
		Files.write(file.toPath(), new byte[0]);
		// A regular file is refused as a base directory, and so is /proc/pulse after it.
		choose(dialog, file.getPath());
		Installer.key(installer.waitForWindow("Invalid Path Selected", 10), "Return");
		choose(dialog, "/proc/pulse");
		Installer.key(installer.waitForWindow("Invalid Path Selected", 10), "Return");
		// the dialog accepts it, but its write probe leads where nothing can be written
		File unwritable = new File(installer.home, "unwritable");
		unwritable.mkdirs();
		// Making the probe name a link into /proc lets the write fail inside an existing folder
		// that passes the path checks.
		Files.createSymbolicLink(new File(unwritable, ".writetest").toPath(), new File("/proc/none/probe").toPath());
		choose(dialog, unwritable.getPath());
		installer.answerMessageBox(10, 0.5);
		File chosen = new File(installer.home, "chosen");
		// After the message box the prompt opens again for another choice.
		choose(installer.waitForWindow(DIALOG, 10), chosen.getPath());
		installer.endAtWizard();
		// The first run logs to installer-0.log under the chosen base.
		assertTrue(new File(chosen, "logs/installer-0.log").isFile());

		// Same home and no choose call, so the remembered directory must be used without a prompt,
		// adding a second numbered log.
		Installer next = noServer(new Installer(installer.home)).start();
		next.endAtWizard();
		assertEquals(2, new File(chosen, "logs").list((d, n) -> n.matches("installer-\\d\\.log")).length);
	}

	@Test
	public void restrictedLocationAndVanishedDirectoryAreQuestioned() throws Exception {
		Installer installer = noServer(new Installer()).start();
		// nanoTime gives the folder a new name for every run, so it does not exist beforehand.
		File restricted = new File("/usr/local/pulse-test-" + System.nanoTime());
		choose(installer.waitForWindow(DIALOG, 120), restricted.getPath());
		// Return answers the restricted-location question, which is expected to lead back to the
		// prompt.
		Installer.key(installer.waitForWindow(DIALOG, 20), "Return");
		File chosen = new File(installer.home, "chosen");
		choose(installer.waitForWindow(DIALOG, 20), chosen.getPath());
		installer.endAtWizard();
		assertTrue(new File(chosen, "logs").isDirectory());

		Installer.run("rm", "-rf", chosen.getPath());
		Installer again = noServer(new Installer(installer.home)).start();
		// The vanished directory is questioned; Tab moves the focus before Return answers, and the
		// run is expected to recreate the chosen directory.
		Installer.key(again.waitForWindow(DIALOG, 120), "Tab", "Return");
		again.endAtWizard();
		assertTrue(new File(chosen, "logs").isDirectory());
	}

	@Test
	public void skippedPromptLogsTheBuildAndRedirectsTheConsole() throws Exception {
		Installer installer = noServer(new Installer().skipPrompt()).start();
		installer.endAtWizard();
		// Build 1.0.0 is the version the compatibility test below compares with.
		assertTrue(installer.log().contains("Pulse Build Identifier : 1.0.0"));
		assertTrue(installer.output().contains("Redirecting System.out and System.err to "
				+ new File(installer.logs(), "installer-console.log")));

		Installer blueprint = noServer(new Installer().skipPrompt()).set("com.privavik.pulse.client.blueprint.id", "abc").start();
		blueprint.endAtWizard();
		// A blueprint id puts its own name into the console log's file name.
		assertTrue(new File(blueprint.logs(), "profile-abc-console.log").isFile());

		Installer console = noServer(new Installer().skipPrompt()).start("-console");
		console.endAtWizard();
		// With -console no file ending in console.log may exist; the expression maps that case to
		// null.
		assertNull(console.logs().list((d, n) -> n.endsWith("console.log")).length == 0 ? null : "console log");
	}

	@Test
	public void unwritableLogsDirectoryIsReported() throws Exception {
		Installer installer = noServer(new Installer().skipPrompt());
		installer.base().mkdirs();
		// A file where the logs directory belongs keeps it from being created, and an error box is
		// expected before exit code 0.
		Files.write(installer.logs().toPath(), new byte[0]);
		installer.start();
		installer.answerMessageBox(120, 0.5);
		assertEquals(0, installer.waitFor(30));
	}

	@Test
	public void compatibilityFileRequiringANewerVersionEndsTheInstaller() throws Exception {
		Installer installer = noServer(new Installer().skipPrompt());
		installer.configuration().mkdirs();
		File compatibility = new File(installer.configuration(), "compatibility.properties");
		// Requires 1.0.1 while the build is 1.0.0, so the installer is expected to show
		// "Incompatible versions" and exit with 0.
		Files.write(compatibility.toPath(), "com.privavik.pulse.installer.compatibility.version=1.0.1\n".getBytes());
		installer.start();
		Installer.key(installer.waitForWindow("Incompatible versions", 120), "Return");
		assertEquals(0, installer.waitFor(30));

		// An equal version passes the check, and the run reaches the wizard.
		Files.write(compatibility.toPath(), "com.privavik.pulse.installer.compatibility.version=1.0.0\n".getBytes());
		noServer(new Installer(installer.home).skipPrompt()).start().endAtWizard();
	}
}
