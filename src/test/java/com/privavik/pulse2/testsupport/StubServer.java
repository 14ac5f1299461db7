package com.privavik.pulse2.testsupport;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in Pulse server of stubs/server, started by its own start command.
 */
public class StubServer implements AutoCloseable {

	public static final File WWW = new File(Installer.TOP, "target/stub-server/www/pulse");

	/**
	 * The stand-in Explorer of the server's first version, within an installation.
	 */
	public static final String EXPLORER_JAR = "explorer/plugins/com.privavik.pulse.explorer.stub_1.0.0.jar";

	private final Process process;
	private final File output;

	private StubServer(Process process, File output) {
		this.process = process;
		this.output = output;
	}

	/**
	 * Lays out and serves; env holds the start command's settings (may be empty).
	 */
	public static StubServer start(Map<String, String> env) throws Exception {
		File output = File.createTempFile("stub-server", ".out");
		Process process = builder(env, output).start();
		long end = System.currentTimeMillis() + 120000;
		while (!Installer.read(output).contains("https on port")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IOException("The stand-in server did not start:\n" + Installer.read(output));
			}
			Thread.sleep(200);
		}
		return new StubServer(process, output);
	}

	/**
	 * Lays out the instructions and the p2 repository only.
	 */
	public static void publish(Map<String, String> env) throws Exception {
		File output = File.createTempFile("stub-publish", ".out");
		ProcessBuilder builder = builder(env, output);
		builder.environment().put("STUB_PUBLISH_ONLY", "1");
		Process process = builder.start();
		if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("Publishing failed:\n" + Installer.read(output));
		}
	}

	private static ProcessBuilder builder(Map<String, String> env, File output) {
		ProcessBuilder builder = new ProcessBuilder(new File(Installer.TOP, "stubs/server/start").getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(output);
		builder.environment().putAll(env);
		return builder;
	}

	public String requests() throws IOException {
		return Installer.read(output);
	}

	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
