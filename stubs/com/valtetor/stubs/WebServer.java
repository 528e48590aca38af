package com.valtetor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the vendor's web server, not the server itself: serves the files of one folder
 * over HTTP on 127.0.0.1 port 80 (the app's host name is mapped there by stubs/hosts).
 * Start: java stubs/com/valtetor/stubs/WebServer.java stubs/web
 */
public class WebServer {
	private final File root;
	private HttpServer server;

	public WebServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/web");
		new WebServer(root).start();
		System.out.println("web server stand-in on 127.0.0.1:80 serving " + root);
	}

	public WebServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
			System.out.println("[web] GET " + exchange.getRequestURI().getPath() + (found ? " 200" : " 404"));
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}
}
