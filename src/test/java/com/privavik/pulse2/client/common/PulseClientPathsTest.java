/*
 * Runs PulseClientPaths.initialize against a fresh temporary home in each test and answers its
 * prompts with the Answers callback. Each test checks which questions were asked, in what order,
 * and which base, logs and configuration directories result. The tests also expect the choice to
 * be remembered under the home's .pulse2 directory between calls, and check which folders count as
 * restricted.
 */
package com.privavik.pulse2.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PulseClientPathsTest {

	private String oldHome;
	private File home;

	/**
	 * Each test gets an empty home, so no choice from another test is remembered.
	 */
	@Before
	public void newHome() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("paths").toFile();
		System.setProperty("user.home", home.getPath());
	}

	/**
	 * Restores the home for other tests in the same JVM.
	 */
	@After
	public void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	/**
	 * Answers the prompts with the given directories in turn and records every question.
	 */
	static class Answers implements IBaseDirectoryCallbackUI {
		/**
		 * Answers are used in order; once they run out, poll returns null, which the tests treat
		 * as a cancelled prompt.
		 */
		final LinkedList<File> choices;
		final boolean chooseAlternate;
		final List<String> asked = new ArrayList<String>();

		Answers(boolean chooseAlternate, File... choices) {
			this.chooseAlternate = chooseAlternate;
			this.choices = new LinkedList<File>(Arrays.asList(choices));
		}

		public File promptForBaseDirectoryForPulse(File suggested) {
			asked.add("prompt " + suggested);
			return choices.poll();
		}

		public boolean shouldChooseAlternatePath(File old) {
			asked.add("alternate " + old);
			return chooseAlternate;
		}

		/**
		 * Always declines to keep a restricted folder, so the tests expect a new prompt after it.
		 */
		public boolean shouldContinueUsingRestrictedLocation(File dir) {
			asked.add("restricted " + dir);
			return false;
		}
	}

	@Test
	public void chosenDirectoryIsRememberedAndUsedWithoutAsking() throws Exception {
		File chosen = new File(home, "chosen");
		Answers first = new Answers(false, chosen);
		PulseClientPaths.initialize(first);
		assertEquals(Arrays.asList("prompt " + new File(home, "Pulse")), first.asked);
		assertEquals(new File(chosen, "logs"), PulseClientPaths.getInstance().getLogsDirectory());
		assertEquals(new File(chosen, "configuration"), PulseClientPaths.getInstance().getConfigurationDirectory());

		// No answers are queued, so any prompt would cancel; the run passes only if the remembered
		// directory is used.
		Answers second = new Answers(false);
		PulseClientPaths.initialize(second);
		assertTrue(second.asked.isEmpty());
		assertEquals(chosen, PulseClientPaths.getInstance().getBaseDirectory());
	}

	@Test
	public void cancelFailsAndRemembersNothing() throws Exception {
		try {
			// With no answer the prompt counts as cancelled, which is expected to end in
			// IllegalStateException.
			PulseClientPaths.initialize(new Answers(false));
			fail("a cancelled prompt must fail");
		} catch (IllegalStateException expected) {
			assertFalse(new File(home, ".pulse2/installdir.properties").exists());
		}
	}

	@Test
	public void vanishedDirectoryIsChosenAgainOrCreatedAgain() throws Exception {
		File old = new File(home, "old");
		PulseClientPaths.initialize(new Answers(false, old));
		// File.delete removes a directory only while it is empty, as this freshly chosen one is.
		old.delete();

		Answers keep = new Answers(false);
		// Declining an alternate path is expected to recreate the remembered directory without a
		// prompt.
		PulseClientPaths.initialize(keep);
		assertEquals(Arrays.asList("alternate " + old), keep.asked);
		assertTrue(old.isDirectory());

		old.delete();
		File other = new File(home, "other");
		Answers choose = new Answers(true, other);
		// Accepting one is expected to prompt with the vanished directory as the suggestion.
		PulseClientPaths.initialize(choose);
		assertEquals(Arrays.asList("alternate " + old, "prompt " + old), choose.asked);
		assertEquals(other, PulseClientPaths.getInstance().getBaseDirectory());
	}

	@Test
	public void restrictedLocationIsQuestionedAndPromptedAgain() throws Exception {
		File restricted = new File("/usr/pulse");
		File chosen = new File(home, "chosen");
		Answers answers = new Answers(false, restricted, chosen);
		PulseClientPaths.initialize(answers);
		// The restricted answer is questioned and the next prompt suggests it again; the folder
		// must not be created.
		assertEquals(Arrays.asList("prompt " + new File(home, "Pulse"), "restricted " + restricted, "prompt " + restricted),
				answers.asked);
		assertEquals(chosen, PulseClientPaths.getInstance().getBaseDirectory());
		assertFalse(restricted.exists());
	}

	@Test
	public void nullCallbackTakesTheRememberedElseTheDefault() throws Exception {
		PulseClientPaths.initialize(null);
		assertEquals(new File(home, "Pulse"), PulseClientPaths.getInstance().getBaseDirectory());
		File chosen = new File(home, "chosen");
		// Forgets the remembered default so the next call prompts instead of using it.
		new File(home, ".pulse2/installdir.properties").delete();
		PulseClientPaths.initialize(new Answers(false, chosen));
		PulseClientPaths.initialize(null);
		assertEquals(chosen, PulseClientPaths.getInstance().getBaseDirectory());
	}

	@Test
	public void systemFoldersAreRestricted() {
		assertTrue(PulseClientPaths.isRestrictedLocation(new File("/usr")));
		assertTrue(PulseClientPaths.isRestrictedLocation(new File("/etc/pulse")));
		assertTrue(PulseClientPaths.isRestrictedLocation(new File("/")));
		// A path that only shares the text "/usr" as a prefix is not inside /usr, so it is not
		// restricted.
		assertFalse(PulseClientPaths.isRestrictedLocation(new File("/usrpulse")));
		assertFalse(PulseClientPaths.isRestrictedLocation(home));
	}
}
