package com.privavik.pulse2.client.common;

import java.io.File;

/**
 * Questions PulseClientPaths asks the user while it settles the Pulse base directory.
 */
public interface IBaseDirectoryCallbackUI {

	/**
	 * @return the chosen directory, or null when the user cancelled
	 */
	File promptForBaseDirectoryForPulse(File baseDirectory);

	/**
	 * The remembered directory is gone: true to choose another one, false to create it again.
	 */
	boolean shouldChooseAlternatePath(File installDirectory);

	/**
	 * The chosen directory lies where the operating system keeps its own files: true to keep it.
	 */
	boolean shouldContinueUsingRestrictedLocation(File installDirectory);
}
