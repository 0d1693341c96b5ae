// Stand-in for the game's config and file server, which cannot be had: it serves a folder on this
// machine's loopback. GET /conf/NAME answers the JSON file NAME encoded as the app reads config text
// (base64, reversed, then its first fifth moved to the end: what DataIo.decodeBase64 undoes);
// GET /files/NAME answers the file with its Content-Length; a POST (a purchase receipt) is kept in
// posts and answered with postStatus, 201 unless changed. Anything else is 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class ConfServer {
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	public volatile int postStatus = 201;
	private final File root;
	private final HttpServer http;

	public ConfServer(int port, File root0) throws IOException {
		root = root0;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		byte[] body = new byte[0];
		if (exchange.getRequestMethod().equals("POST")) {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			status = postStatus;
		} else if ((path.startsWith("/conf/") || path.startsWith("/files/")) && !path.contains("..")) {
			File file = new File(root, path.substring(path.indexOf('/', 1) + 1));
			if (file.isFile()) {
				status = 200;
				body = Files.readAllBytes(file.toPath());
				if (path.startsWith("/conf/")) body = encode(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static String encode(String text) {
		String reversed = new StringBuilder(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).reverse().toString();
		int offset = reversed.length() / 5;
		return reversed.substring(offset) + reversed.substring(0, offset);
	}
}
