package com.privavik.pulse2.common.http.internal;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

/**
 * Opens Equinox's default secure storage, where the platform's proxy service keeps the proxies'
 * credentials for p2's downloads, without asking: its password is derived from the user.
 */
public class InstallerPasswordProvider extends PasswordProvider {

	public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
		return new PBEKeySpec((System.getProperty("user.name") + "@" + System.getProperty("user.home")).toCharArray());
	}
}
