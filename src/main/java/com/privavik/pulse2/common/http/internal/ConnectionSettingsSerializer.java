/*
 * Keeps the last connection settings that worked in a properties file in the configuration
 * directory: the proxies, the hosts reached without a proxy and the server URI. Each proxy's user
 * and password go to a secure-preferences store opened in the same directory. save rewrites the
 * whole file and, for each proxy, either stores its credentials through saveCredentials or removes
 * the ones kept before. The getters read the file back and join each proxy with the credentials
 * found under its type, host and port. Until PulseClientPaths is initialized nothing is read or
 * written, and the store, once opened, is kept and shared by all calls.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.equinox.security.storage.provider.IProviderHints;

/**
 * Keeps the last known good connection settings in the configuration directory for the next run,
 * and proxy credentials in Equinox secure storage.
 */
@SuppressWarnings("restriction")
public class ConnectionSettingsSerializer {

	private static final String SETTINGS_FILE = "connection-settings.properties";
	private static final String SECURE_STORAGE_FILE = "secure_storage";
	/**
	 * Parent path of the credentials nodes; each proxy gets a child named type_host_port below it.
	 */
	private static final String PROXIES_NODE = "com.privavik.pulse2/proxies";

	private static final Logger LOGGER = Logger.getLogger(ConnectionSettingsSerializer.class.getName());

	/**
	 * @return the saved proxies with their saved credentials, or null when none were saved
	 */
	public static IProxyData[] getLastKnownGoodProxies() {
		Properties settings = load();
		// A missing file or key counts as zero proxies, so the caller gets null rather than an
		// empty array.
		int count = Integer.parseInt(settings.getProperty("proxy.count", "0"));
		if (count == 0) {
			return null;
		}
		IProxyData[] proxies = new IProxyData[count];
		for (int i = 0; i < count; i++) {
			ProxyData proxy = new ProxyData(settings.getProperty("proxy." + i + ".type"));
			proxy.setHost(settings.getProperty("proxy." + i + ".host"));
			// A saved entry without a port comes back as -1.
			proxy.setPort(Integer.parseInt(settings.getProperty("proxy." + i + ".port", "-1")));
			// Looked up without creating, so reading never adds empty nodes to the store; a proxy
			// with no saved node keeps null credentials.
			ISecurePreferences node = credentialsNode(proxy, false);
			if (node != null) {
				try {
					proxy.setUserid(node.get("user", null));
					proxy.setPassword(node.get("password", null));
				} catch (StorageException e) {
					// On a read failure the proxy is still returned, possibly with the user set
					// and the password still null.
					LOGGER.log(Level.WARNING, "Unable to read the saved proxy credentials", e);
				}
			}
			proxies[i] = proxy;
		}
		return proxies;
	}

	public static String[] getLastKnownGoodNonProxiedHosts() {
		String hosts = load().getProperty("nonProxyHosts", "");
		// An empty or absent value yields an empty array rather than one empty host; the saved
		// value "a,b" gives two hosts.
		return hosts.length() == 0 ? new String[0] : hosts.split(",");
	}

	public static URI getLastKnownGoodServerURI() {
		String uri = load().getProperty("serverURI");
		// Absent when the last save had no server URI.
		return uri == null ? null : URI.create(uri);
	}

	public static boolean hasCachedCredentials(IProxyData proxy) {
		ISecurePreferences node = credentialsNode(proxy, false);
		try {
			// A saved empty user counts as cached, and saveCredentials stores a null user as "".
			return node != null && node.get("user", null) != null;
		} catch (StorageException e) {
			return false;
		}
	}

	/**
	 * Saves the settings as the last known good ones; their credentials go to secure storage when
	 * saveAuthInfo, and saved credentials of their proxies are removed when not.
	 */
	public static synchronized void save(AbstractConnectionSettings settings, boolean saveAuthInfo) {
		// Without an initialized PulseClientPaths nothing is saved, and no credentials are stored
		// or removed either.
		File file = getSettingsFile();
		if (file == null) {
			return;
		}
		// A fresh Properties replaces the whole file, so proxies and keys left out of this call
		// disappear from it; their credentials nodes stay unless removed below.
		Properties properties = new Properties();
		IProxyData[] proxies = settings.getProxies();
		properties.setProperty("proxy.count", Integer.toString(proxies.length));
		for (int i = 0; i < proxies.length; i++) {
			// Type and host must not be null, since Properties rejects null values with a
			// NullPointerException.
			properties.setProperty("proxy." + i + ".type", proxies[i].getType());
			properties.setProperty("proxy." + i + ".host", proxies[i].getHost());
			properties.setProperty("proxy." + i + ".port", Integer.toString(proxies[i].getPort()));
			// With saveAuthInfo set but no user or password, any credentials saved earlier for
			// this proxy are left in place.
			if (saveAuthInfo && (proxies[i].getUserId() != null || proxies[i].getPassword() != null)) {
				saveCredentials(proxies[i]);
			} else if (!saveAuthInfo) {
				ISecurePreferences node = credentialsNode(proxies[i], false);
				if (node != null) {
					// Each removal is flushed at once, so the store on disk no longer holds the
					// credentials even if the file write below fails.
					node.removeNode();
					flush();
				}
			}
		}
		// Joined with commas to match the split in getLastKnownGoodNonProxiedHosts; an empty list
		// saves "", which reads back as no hosts.
		properties.setProperty("nonProxyHosts", String.join(",", settings.getNonProxyHosts()));
		if (settings.getServerURI() != null) {
			properties.setProperty("serverURI", settings.getServerURI().toString());
		}
		// FileOutputStream needs the directory to exist; a failed write is only logged.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Last known good connection settings");
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to save the connection settings to " + file, e);
		}
	}

	public static synchronized void saveCredentials(IProxyData proxy) {
		// Creates the node if needed, keyed by type, host and port, so changing any of them later
		// stores the credentials under a new node.
		ISecurePreferences node = credentialsNode(proxy, true);
		if (node == null) {
			return;
		}
		try {
			// Nulls are stored as "", the third argument asks for encryption, and the flush writes
			// the change to disk right away.
			node.put("user", proxy.getUserId() == null ? "" : proxy.getUserId(), true);
			node.put("password", proxy.getPassword() == null ? "" : proxy.getPassword(), true);
			flush();
		} catch (StorageException e) {
			LOGGER.log(Level.WARNING, "Unable to save the proxy credentials", e);
		}
	}

	public static ProxyData copy(IProxyData proxy) {
		// A new object, so setters called on the copy leave the given proxy unchanged; only type,
		// host, port and credentials carry over.
		ProxyData copy = new ProxyData(proxy.getType(), proxy.getHost(), proxy.getPort(), false, null);
		copy.setUserid(proxy.getUserId());
		copy.setPassword(proxy.getPassword());
		return copy;
	}

	private static File getSettingsFile() {
		if (!PulseClientPaths.isInitialized()) {
			return null;
		}
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), SETTINGS_FILE);
	}

	/**
	 * Returns empty properties when the paths are uninitialized or the file is missing, and only
	 * what was read before a read failure, so each getter falls back to its default for the rest.
	 */
	private static Properties load() {
		Properties properties = new Properties();
		File file = getSettingsFile();
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to read the connection settings from " + file, e);
			}
		}
		return properties;
	}

	/**
	 * Opened lazily by getStorage; it stays null after a failed open, so the next call tries
	 * again.
	 */
	private static ISecurePreferences storage;

	/**
	 * The secure storage of the configuration directory. Its password is derived from the user and
	 * the directory, so that it opens without asking.
	 */
	private static synchronized ISecurePreferences getStorage() {
		// The same user and directory yield the same password on every run, and PROMPT_USER false
		// keeps the store from asking for one.
		if (storage == null && PulseClientPaths.isInitialized()) {
			File directory = PulseClientPaths.getInstance().getConfigurationDirectory();
			Map<String, Object> options = new HashMap<String, Object>();
			options.put(IProviderHints.PROMPT_USER, Boolean.FALSE);
			// Example: user u with configuration directory /x/configuration gives the password
			// "u@/x/configuration".
			options.put(IProviderHints.DEFAULT_PASSWORD, new PBEKeySpec((System.getProperty("user.name") + "@"
					+ directory.getAbsolutePath()).toCharArray()));
			try {
				// The directory is created first so the store file can be placed in it.
				directory.mkdirs();
				storage = SecurePreferencesFactory.open(new File(directory, SECURE_STORAGE_FILE).toURI().toURL(), options);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to open the secure storage", e);
			} catch (RuntimeException e) {
				// Runtime failures are logged the same way, so callers get a null store and carry
				// on without credentials.
				LOGGER.log(Level.WARNING, "Unable to open the secure storage", e);
			}
		}
		return storage;
	}

	private static ISecurePreferences credentialsNode(IProxyData proxy, boolean create) {
		ISecurePreferences root = getStorage();
		if (root == null) {
			return null;
		}
		// Example: type T, host h and port 3128 give "com.privavik.pulse2/proxies/T_h_3128".
		String path = PROXIES_NODE + "/" + proxy.getType() + "_" + proxy.getHost() + "_" + proxy.getPort();
		// With create false an absent node yields null, because root.node would create it.
		if (!create && !root.nodeExists(path)) {
			return null;
		}
		return root.node(path);
	}

	private static void flush() {
		try {
			// Only called after a credentials node was obtained, so the store is open and not null
			// here.
			getStorage().flush();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to write the secure storage", e);
		}
	}

}
