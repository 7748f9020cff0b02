// Stand-in for the guide's content server (images, audio, KML itineraries and RSS feeds named by
// the bundled data) and for its update server (update_url, which answers the latest version code).
// Neither can be had here, so this serves stubs/content and a given version code on localhost.
//
// Run: java stubs/com/fenlara/stubs/GuideServer.java [latestVersionCode] [port] [contentDir]
// (defaults: 1, 8765, stubs/content)
package com.fenlara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GuideServer {

	private final HttpServer server;
	private final File root;
	private final int latestVersion;

	/** Binds localhost:port and starts serving. */
	public GuideServer(int port, int latestVersion, File contentDir) throws IOException {
		this.latestVersion = latestVersion;
		this.root = contentDir.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/version")) {
				send(ex, 200, "text/plain", String.valueOf(latestVersion).getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(root, path).getCanonicalFile();
			if (path.contains("..") || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
				send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "png": return "image/png";
			case "kml": return "application/vnd.google-earth.kml+xml";
			case "xml": return "application/rss+xml";
			case "wav": return "audio/wav";
			default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int version = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		File dir = new File(args.length > 2 ? args[2] : "stubs/content");
		new GuideServer(port, version, dir);
		System.out.println("GuideServer on http://localhost:" + port + "/ serving " + dir + ", version " + version);
	}
}
