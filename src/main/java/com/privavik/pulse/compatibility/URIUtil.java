package com.privavik.pulse.compatibility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * URI helpers kept for callers written against older runtimes. They hand on to the runtime's own
 * org.eclipse.core.runtime.URIUtil.
 */
public class URIUtil {

	public static URL toURL(URI uri) throws MalformedURLException {
		return org.eclipse.core.runtime.URIUtil.toURL(uri);
	}

	/**
	 * The URI as a user reads it, with escaped characters such as %20 decoded.
	 */
	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}
}
