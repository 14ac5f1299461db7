// STAND-IN for the Pulse server, which cannot be had here. It serves a folder over http and https:
// the server's root answers that it is up, the rest are files (the install instructions and the
// p2 repository that stubs/server/start lays out). Each request is logged. --drop <prefix> makes
// it close requests under that path without an answer, as a server that stops answering.
// Run: java stubs/server/PulseServerStub.java --root <dir> [--http <port>] [--https <port>
//      --keystore <p12> --storepass <password>] [--drop <path prefix>]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PulseServerStub {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		File root = new File(options.getOrDefault("--root", "."));
		String drop = options.get("--drop");
		if (options.containsKey("--http")) {
			HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(options.get("--http"))), 50);
			http.createContext("/", exchange -> serve(exchange, root, drop, "http"));
			http.start();
			System.out.println("Pulse server stand-in: http on port " + options.get("--http"));
		}
		if (options.containsKey("--https")) {
			char[] password = options.getOrDefault("--storepass", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(options.get("--keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(options.get("--https"))), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", exchange -> serve(exchange, root, drop, "https"));
			https.start();
			System.out.println("Pulse server stand-in: https on port " + options.get("--https"));
		}
	}

	private static void serve(HttpExchange exchange, File root, String drop, String scheme) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		int code;
		byte[] body;
		if (drop != null && path.startsWith(drop)) {
			log(scheme, exchange, "dropped");
			exchange.close();
			return;
		}
		if (path.contains("..")) {
			code = 400;
			body = "Bad request\n".getBytes("UTF-8");
		} else if (file.isFile()) {
			code = 200;
			body = Files.readAllBytes(file.toPath());
		} else if (file.isDirectory()) {
			code = 200;
			body = "Pulse server stand-in is up\n".getBytes("UTF-8");
		} else {
			code = 404;
			body = "Not found\n".getBytes("UTF-8");
		}
		log(scheme, exchange, Integer.toString(code));
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static synchronized void log(String scheme, HttpExchange exchange, String outcome) {
		System.out.println(LocalTime.now() + " " + scheme + " " + exchange.getRequestMethod() + " "
				+ exchange.getRequestURI() + " -> " + outcome);
	}
}
