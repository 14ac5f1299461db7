package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;

/**
 * The version of the running Pulse build.
 */
public class PulseBuild {

	/**
	 * @return the version of the first of the named bundles that is installed, or the empty
	 *         version when none is
	 */
	public static Version getVersion(String[] bundleIds) {
		for (String id : bundleIds) {
			Bundle bundle = Platform.getBundle(id);
			if (bundle != null) {
				return Version.parseVersion(bundle.getVersion().toString());
			}
		}
		return Version.emptyVersion;
	}
}
