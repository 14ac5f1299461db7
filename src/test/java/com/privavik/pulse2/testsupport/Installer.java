package com.privavik.pulse2.testsupport;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The installer started by bin/installer in its own process, on a fresh user home, and its windows
 * found and answered with xdotool.
 */
public class Installer {

	public static final File TOP = new File(System.getProperty("user.dir"));

	public final File home;
	private final List<String> options = new ArrayList<String>();
	private final java.util.Map<String, String> env = new java.util.HashMap<String, String>();
	private Process process;
	private File output;

	private static final List<File> HOMES = new ArrayList<File>();

	static {
		// each home holds a copy of the Java runtime: they go when the tests end
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (File home : HOMES) {
				try {
					run("rm", "-rf", home.getPath());
				} catch (Exception e) {
					// left behind
				}
			}
		}));
	}

	public Installer() throws IOException {
		this(Files.createTempDirectory("pulse-home").toFile());
		HOMES.add(home);
	}

	/**
	 * Another run on the same user home.
	 */
	public Installer(File home) {
		this.home = home;
		set("user.home", home.getAbsolutePath());
	}

	public Installer set(String key, String value) {
		options.add("-D" + key + "=" + value);
		return this;
	}

	public Installer env(String key, String value) {
		env.put(key, value);
		return this;
	}

	public Installer skipPrompt() {
		return set("com.privavik.pulse.installer.installdir.prompt.skip", "true");
	}

	public Installer start(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(TOP, "bin/installer").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		output = File.createTempFile("installer", ".out");
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(output);
		builder.environment().put("JAVA_OPTS", String.join(" ", options));
		builder.environment().putAll(env);
		process = builder.start();
		return this;
	}

	/**
	 * @return the exit status; fails when the installer does not end within the time
	 */
	public int waitFor(int seconds) throws Exception {
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			kill();
			fail("The installer did not end within " + seconds + " s; windows: " + windows() + "\n" + output());
		}
		return process.exitValue();
	}

	private void kill() {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	/**
	 * @return the id of the window of that title, or null when none appears within the time
	 */
	public static String findWindow(String title, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			for (String id : run("xdotool", "search", "--onlyvisible", "--name", ".*").trim().split("\\s+")) {
				if (id.length() > 0 && run("xdotool", "getwindowname", id).trim().equals(title)) {
					Thread.sleep(700);
					return id;
				}
			}
			Thread.sleep(300);
		}
		return null;
	}

	public String waitForWindow(String title, int seconds) throws Exception {
		String window = findWindow(title, seconds);
		if (window == null) {
			kill();
			fail("No window \"" + title + "\" within " + seconds + " s; windows: " + windows() + "\n" + output());
		}
		return window;
	}

	/**
	 * Cancels the communications wizard and answers "No Connection"; the installer then ends.
	 */
	public void endAtWizard() throws Exception {
		key(waitForWindow("Pulse Communications Wizard", 120), "Escape");
		key(waitForWindow("No Connection", 30), "Return");
		if (waitFor(30) != 0) {
			fail("The installer ended with an error");
		}
	}

	/**
	 * An SWT MessageBox shows its title inside its window, which has no name. Its buttons fill its
	 * bottom row: buttonAt is the place of the button to click across its width (0.5 for a single
	 * OK, 0.25 for No and 0.75 for Yes).
	 */
	public void answerMessageBox(int seconds, double buttonAt) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			for (String id : run("xdotool", "search", "--onlyvisible", "--name", "^$").trim().split("\\s+")) {
				String[] size = id.length() == 0 ? new String[0]
						: run("xdotool", "getwindowgeometry", id).replaceAll("(?s).*Geometry: (\\d+)x(\\d+).*", "$1 $2").trim().split(" ");
				if (size.length == 2 && Integer.parseInt(size[0]) > 50 && Integer.parseInt(size[0]) < 1280) {
					Thread.sleep(700);
					run("xdotool", "mousemove", "--window", id, Integer.toString((int) (Integer.parseInt(size[0]) * buttonAt)),
							Integer.toString(Integer.parseInt(size[1]) - 15), "click", "1");
					return;
				}
			}
			Thread.sleep(300);
		}
		kill();
		fail("No message box within " + seconds + " s; windows: " + windows() + "\n" + output());
	}

	public static String windows() throws Exception {
		return run("bash", "-c", "for w in $(xdotool search --onlyvisible --name .); do xdotool getwindowname $w; done");
	}

	/**
	 * Focuses the window, then presses the keys.
	 */
	public static void key(String window, String... keys) throws Exception {
		run("xdotool", "windowfocus", window);
		List<String> command = new ArrayList<String>(Arrays.asList("xdotool", "key"));
		command.addAll(Arrays.asList(keys));
		run(command.toArray(new String[0]));
		Thread.sleep(300);
	}

	public static void type(String window, String text) throws Exception {
		run("xdotool", "windowfocus", window);
		run("xdotool", "type", "--delay", "20", text);
		Thread.sleep(300);
	}

	public static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	public File base() {
		return new File(home, "Pulse");
	}

	public File logs() {
		return new File(base(), "logs");
	}

	public File configuration() {
		return new File(base(), "configuration");
	}

	public String log() throws IOException {
		return read(new File(logs(), "installer-0.log"));
	}

	public String output() throws IOException {
		return read(output);
	}

	public static String read(File file) throws IOException {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
