package com.privavik.pulse2.client.installer.common;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What an install needs from the settings: the Pulse server URIs, the p2 profile, the installation
 * folder and the id of this installation that goes with every request for instructions.
 */
public class PulseInstallDefinition {

	private static final String HANDSHAKE_FILE = "handshake.id";

	private URI preferredServerURI;
	private URI fallbackServerURI;
	private String profileId;
	private String handshakeID;

	/**
	 * Reads the definition from the settings.
	 *
	 * @return false when the preferred server URI is not set or is not a URI
	 */
	public boolean initialize(String[] applicationArgs) {
		try {
			preferredServerURI = toServerURI(PulseClientProperties.getProperty("com.privavik.pulse.installer.server.preferred.uri"));
			fallbackServerURI = toServerURI(PulseClientProperties.getProperty("com.privavik.pulse.installer.server.fallback.uri"));
		} catch (URISyntaxException e) {
			Logger.getLogger(PulseInstallDefinition.class.getName()).log(Level.SEVERE, "Invalid Pulse server URI", e);
			return false;
		}
		profileId = PulseClientProperties.getProperty("com.privavik.pulse.installer.profile.id", "PulseExplorer");
		if (preferredServerURI == null) {
			Logger.getLogger(PulseInstallDefinition.class.getName()).log(Level.SEVERE,
					"The setting com.privavik.pulse.installer.server.preferred.uri is missing");
			return false;
		}
		return true;
	}

	private static URI toServerURI(String value) throws URISyntaxException {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String uri = value.trim();
		return new URI(uri.endsWith("/") ? uri : uri + "/");
	}

	/**
	 * Gives this installation its id: the one kept in the configuration directory, else a new one
	 * that is kept there for later runs.
	 */
	public void setupUniqueHandshakeID() throws IOException {
		File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), HANDSHAKE_FILE);
		if (file.isFile()) {
			handshakeID = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		}
		if (handshakeID == null || handshakeID.length() == 0) {
			handshakeID = UUID.randomUUID().toString();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), handshakeID.getBytes(StandardCharsets.UTF_8));
		}
	}

	public URI getPreferredPulseServerURI() {
		return preferredServerURI;
	}

	public URI getFallbackPulseServerURI() {
		return fallbackServerURI;
	}

	/**
	 * The instructions of this installation on the given server.
	 */
	public URI getInstructionsURI(URI serverURI) {
		return serverURI.resolve("instructions.properties?handshake="
				+ URLEncoder.encode(handshakeID == null ? "" : handshakeID, StandardCharsets.UTF_8));
	}

	public String getProfileId() {
		return profileId;
	}

	/**
	 * The folder the installed software goes to.
	 */
	public File getInstallFolder() {
		return new File(PulseClientPaths.getInstance().getBaseDirectory(), "explorer");
	}

	/**
	 * The copy of the Java runtime that the installed software runs on.
	 */
	public File getJREFolder() {
		return new File(PulseClientPaths.getInstance().getBaseDirectory(), "jre");
	}

	/**
	 * The file the started software writes once it is up.
	 */
	public File getAliveMarker() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "explorer.alive");
	}
}
