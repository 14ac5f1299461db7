/*
 * Runs tinyproxy as a child process on loopback port 3128, from a config written into a new temp
 * directory, with its output kept in a log there that tests read through log(); close stops the
 * process.
 */
package com.privavik.pulse2.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's tinyproxy on a port of this machine, with BasicAuth when a user is given.
 */
public class Tinyproxy implements AutoCloseable {

	public static final int PORT = 3128;

	private final Process process;
	private final File log;

	public Tinyproxy(String user, String password) throws Exception {
		File dir = Files.createTempDirectory("tinyproxy").toFile();
		log = new File(dir, "tinyproxy.log");
		// The BasicAuth line is added only when user is not null, so a null user gives a proxy
		// without login.
		String config = "Port " + PORT + "\nListen 127.0.0.1\nTimeout 60\nLogLevel Connect\nMaxClients 50\n"
				+ "ConnectPort 8443\n" + (user == null ? "" : "BasicAuth " + user + " " + password + "\n");
		File conf = new File(dir, "tinyproxy.conf");
		Files.write(conf.toPath(), config.getBytes(StandardCharsets.UTF_8));
		// -d keeps tinyproxy in the foreground, so this Process is the proxy itself and destroy in
		// close reaches it.
		process = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// A fixed half-second pause gives the proxy time to start listening before the constructor
		// returns.
		Thread.sleep(500);
	}

	public String log() throws Exception {
		return Installer.read(log);
	}

	public void close() throws Exception {
		process.destroy();
		process.waitFor(5, TimeUnit.SECONDS);
	}
}
