/*
 * Collects the process environment into one shared Properties table with upper-cased keys, so
 * lookups ignore the case of variable names. The private constructor first copies System.getenv().
 * If that throws, it logs a warning and, on Windows only, runs "cmd.exe /c set" and parses each
 * name=value output line instead. Nothing is reloaded after construction, so the table reflects
 * the environment at class initialisation.
 */
package com.privavik.pulse2.client.installer.ui.logic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvironmentValues extends Properties {
	
	private static final long serialVersionUID = -9154648820447241022L;
	
	/**
	 * Built eagerly when the class is initialised; the private constructor makes this the sole
	 * instance.
	 */
	public static final EnvironmentValues instance = new EnvironmentValues();

	private EnvironmentValues() {
		try {
			for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
				// Upper-casing merges names that differ only in case, so Path and PATH share one
				// key and whichever the map yields last wins.
				setProperty(entry.getKey().toUpperCase(), entry.getValue());
			}
		} catch (Exception e) {
			Logger.getLogger(EnvironmentValues.class.getName()).log(
					Level.WARNING, "Unable to use API to access environment variables", e);
			// The fallback needs os.name to start with "win" in any letter case; on other systems
			// the table keeps whatever was copied before the exception.
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				try {
					ProcessBuilder pb = new ProcessBuilder();
					pb.command("cmd.exe", "/c", "set");
					// Because stderr is merged into stdout, error text passes through the same
					// loop and is stored only if it contains an equals sign after its first
					// character.
					pb.redirectErrorStream(true);
					Process result = pb.start();
					BufferedReader br = new BufferedReader(new InputStreamReader(
							result.getInputStream(), "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) {
						int pos = line.indexOf("=");
						// A pos of 0 or -1 skips lines that start with '=' or have none; the split
						// is at the first '=' only, so "TEMP=a=b" gives key TEMP and value "a=b".
						if (pos > 0) {
							setProperty(line.substring(0, pos).toUpperCase(), line
									.substring(pos + 1));
						}
					}
				} catch (Exception e1) {
					Logger.getLogger(EnvironmentValues.class.getName()).log(
							Level.WARNING, "Unable to use spawned cmd.exe to access environment variables",
									e1);
				}
			}
		}
	}

}
