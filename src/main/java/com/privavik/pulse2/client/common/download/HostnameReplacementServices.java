package com.privavik.pulse2.client.common.download;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host names that the install's requests replace: a URI naming a source host is requested from
 * its destination host instead.
 */
public class HostnameReplacementServices {

	private static Map<String, String> hostnamesToReplace = new HashMap<String, String>();

	public static synchronized void setHostnamesToReplace(Map<String, String> mappings) {
		hostnamesToReplace = new HashMap<String, String>();
		for (Map.Entry<String, String> mapping : mappings.entrySet()) {
			hostnamesToReplace.put(mapping.getKey().toLowerCase(), mapping.getValue());
		}
	}

	/**
	 * @return the URI with its host replaced by the destination of its mapping, or the URI itself
	 *         when its host is not mapped
	 */
	public static synchronized URI replace(URI uri) {
		if (uri == null || uri.getHost() == null) {
			return uri;
		}
		String destination = hostnamesToReplace.get(uri.getHost().toLowerCase());
		if (destination == null) {
			return uri;
		}
		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), destination, uri.getPort(), uri.getPath(),
					uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			Logger.getLogger(HostnameReplacementServices.class.getName()).log(Level.WARNING,
					"Unable to replace the host of " + uri + " by " + destination, e);
			return uri;
		}
	}
}
