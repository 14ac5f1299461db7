package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.File;
import java.net.URI;

/**
 * The offline installer bundle: a folder beside the installer that holds the same install
 * instructions and p2 repository as the Pulse server. When it is present the installer installs
 * from it and needs no connection.
 */
public class OfflineInstallerBundleService {

	public static final String INSTRUCTIONS_FILE = "instructions.properties";

	private static final OfflineInstallerBundleService instance = new OfflineInstallerBundleService();

	public static OfflineInstallerBundleService getInstance() {
		return instance;
	}

	/**
	 * The folder named by com.privavik.pulse.installer.offline.bundle.dir, by default the folder
	 * "offline" of the installer's install area.
	 */
	public File getBundleDirectory() {
		String configured = PulseClientProperties.getProperty("com.privavik.pulse.installer.offline.bundle.dir");
		if (configured != null && configured.trim().length() > 0) {
			return new File(configured.trim());
		}
		String installArea = PulseClientProperties.getProperty("osgi.install.area");
		if (installArea == null) {
			return new File("offline").getAbsoluteFile();
		}
		return new File(new File(URI.create(installArea.replace(" ", "%20"))), "offline");
	}

	public boolean isEnabled() {
		return new File(getBundleDirectory(), INSTRUCTIONS_FILE).isFile();
	}
}
