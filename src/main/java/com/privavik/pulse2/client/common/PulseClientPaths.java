/*
 * Settles, once per run, the directory under which Pulse keeps its logs and configuration, and
 * hands out that directory and the folders beneath it. initialize reads the remembered path from a
 * properties file under the user's home, or asks an IBaseDirectoryCallbackUI, or takes the default
 * user.home/Pulse. It then creates the directory if needed and writes it back to that file, and
 * only after that does it publish the singleton. getInstance yields null until initialize has
 * returned, and isInitialized tells whether it has.
 */
package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Pulse base directory and the directories beneath it. The base directory chosen once is
 * remembered in a small file under the user's home and used again by later runs.
 */
public class PulseClientPaths {

	/**
	 * Resolved against user.home, so the remembered choice belongs to the user account, not to one
	 * installation.
	 */
	private static final String REMEMBERED_FILE = ".pulse2/installdir.properties";
	private static final String BASE_DIRECTORY_KEY = "base.directory";

	/**
	 * Set only as the last step of a successful initialize, so it stays null whenever initialize
	 * throws.
	 */
	private static PulseClientPaths instance;

	private final File baseDirectory;

	private PulseClientPaths(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static PulseClientPaths getInstance() {
		return instance;
	}

	/**
	 * Settles the base directory: the remembered one, else the one the callback chooses, else the
	 * default. A null callback asks nothing.
	 *
	 * @throws IllegalStateException when the user cancelled the choice of a directory
	 */
	public static synchronized void initialize(IBaseDirectoryCallbackUI callback) throws IOException {
		// A missing, unreadable or blank remembered file all come back as null here, which sends
		// the flow into the first-run branch.
		File remembered = readRememberedDirectory();
		File base;
		if (remembered == null) {
			// First run: without a callback the default is taken without asking; with one, the
			// user is prompted with the default as the suggestion.
			base = callback == null ? getDefaultBaseDirectory() : choose(callback, getDefaultBaseDirectory());
		} else if (!remembered.isDirectory() && callback != null
				&& callback.shouldChooseAlternatePath(remembered)) {
			// The remembered directory is gone and the user chose to pick another, so the old path
			// is offered as the suggestion. If the user declines, or there is no callback, the
			// next branch keeps the old path and mkdirs below creates it again.
			base = choose(callback, remembered);
		} else {
			base = remembered;
		}
		// The absolute form is what gets remembered, so a relative choice is not read against
		// another working directory on a later run.
		base = base.getAbsoluteFile();
		// mkdirs returning false only counts as a failure when the directory still does not exist;
		// the isDirectory test comes first so an existing directory is accepted.
		if (!base.isDirectory() && !base.mkdirs()) {
			throw new IOException("Unable to create the Pulse directory " + base);
		}
		// Written before instance is set, so a failure to remember the choice throws IOException
		// and leaves the class uninitialized.
		rememberDirectory(base);
		instance = new PulseClientPaths(base);
	}

	/**
	 * Loops until a directory is accepted: an unrestricted one at once, a restricted one only
	 * after the user confirms it. A refused choice becomes the next suggestion, and a cancel
	 * (null) ends the loop with IllegalStateException.
	 */
	private static File choose(IBaseDirectoryCallbackUI callback, File suggested) {
		while (true) {
			File chosen = callback.promptForBaseDirectoryForPulse(suggested);
			if (chosen == null) {
				throw new IllegalStateException("No Pulse installation directory was chosen");
			}
			if (!isRestrictedLocation(chosen) || callback.shouldContinueUsingRestrictedLocation(chosen)) {
				return chosen;
			}
			suggested = chosen;
		}
	}

	/**
	 * True for the operating system's own system and program folders and anything beneath them.
	 */
	static boolean isRestrictedLocation(File directory) {
		String path;
		try {
			// The canonical path resolves links and .. segments, so a path like
			// /home/u/../../usr/x is seen as under /usr; the absolute path is the fallback when
			// resolution fails.
			path = directory.getCanonicalPath();
		} catch (IOException e) {
			path = directory.getAbsolutePath();
		}
		String[] restricted;
		if (System.getProperty("os.name", "").toLowerCase().startsWith("win")) {
			// Any of these variables may be unset; such null entries are skipped in the loop
			// below.
			restricted = new String[] { System.getenv("SystemRoot"), System.getenv("ProgramFiles"),
					System.getenv("ProgramFiles(x86)") };
			// Windows paths compare without case, so the path is lower-cased here and the roots
			// get the same treatment in the loop, keyed on the backslash separator.
			path = path.toLowerCase();
		} else if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
			restricted = new String[] { "/System", "/Library", "/Applications", "/bin", "/sbin", "/usr", "/private" };
		} else {
			restricted = new String[] { "/bin", "/boot", "/dev", "/etc", "/lib", "/lib32", "/lib64", "/opt",
					"/proc", "/sbin", "/sys", "/usr", "/var" };
		}
		for (String location : restricted) {
			if (location == null) {
				continue;
			}
			// A trailing separator makes the prefix test match whole path segments: /usr/ matches
			// /usr/lib but not /usrlocal.
			String root = location.endsWith(File.separator) ? location : location + File.separator;
			if (File.separatorChar == '\\') {
				root = root.toLowerCase();
			}
			// The equality test catches the root folder itself, e.g. /usr, which has no trailing
			// separator.
			if (path.equals(root.substring(0, root.length() - 1)) || path.startsWith(root)) {
				return true;
			}
		}
		// The filesystem root / counts as restricted too.
		return path.equals(File.separator);
	}

	static File getDefaultBaseDirectory() {
		return new File(System.getProperty("user.home"), "Pulse");
	}

	private static File getRememberedFile() {
		return new File(System.getProperty("user.home"), REMEMBERED_FILE);
	}

	private static File readRememberedDirectory() {
		File file = getRememberedFile();
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Logger.getLogger(PulseClientPaths.class.getName()).log(Level.WARNING,
					"Unable to read the remembered Pulse directory from " + file, e);
			return null;
		}
		String path = properties.getProperty(BASE_DIRECTORY_KEY);
		return path == null || path.trim().length() == 0 ? null : new File(path);
	}

	private static void rememberDirectory(File directory) throws IOException {
		File file = getRememberedFile();
		file.getParentFile().mkdirs();
		Properties properties = new Properties();
		properties.setProperty(BASE_DIRECTORY_KEY, directory.getPath());
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Pulse base directory");
		}
	}

	public File getBaseDirectory() {
		return baseDirectory;
	}

	public File getLogsDirectory() {
		// These subdirectories are only computed, not created.
		return new File(baseDirectory, "logs");
	}

	public File getConfigurationDirectory() {
		return new File(baseDirectory, "configuration");
	}
}
