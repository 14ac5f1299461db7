// STAND-IN: the smallest program standing in for the Pulse Explorer, which the installer installs
// and starts. It is not the Explorer: it only writes the alive marker that the started Explorer
// writes once it is up, and says so. Its bundle manifest may switch the marker off
// (Pulse-Writes-Marker: false) to stand in for an Explorer that fails to start.
package com.privavik.pulse.explorer.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;

public class ExplorerStub {

	public static void main(String[] args) throws Exception {
		String marker = System.getProperty("com.privavik.pulse.explorer.alive.marker");
		File jar = new File(ExplorerStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String writesMarker;
		String version;
		try (JarFile jarFile = new JarFile(jar)) {
			writesMarker = jarFile.getManifest().getMainAttributes().getValue("Pulse-Writes-Marker");
			version = jarFile.getManifest().getMainAttributes().getValue("Bundle-Version");
		}
		System.out.println("Pulse Explorer stand-in " + version + " started on " + System.getProperty("java.home")
				+ " with " + Arrays.toString(args));
		if ("false".equals(writesMarker) || marker == null) {
			System.out.println("Pulse Explorer stand-in writes no alive marker");
			return;
		}
		Files.write(new File(marker).toPath(), ("alive " + System.currentTimeMillis()).getBytes("UTF-8"));
		System.out.println("Pulse Explorer stand-in wrote its alive marker " + marker);
	}
}
