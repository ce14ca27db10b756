/*
 * A plain stand-in for the ad servers (ads.zennevia.com, apps.adnetwork.example,
 * click.adnetwork.example), which cannot be had here. It is not an ad server: it answers each
 * GET with the bytes of the file at the request's path under a folder (the query left off), or
 * with a 404 where there is none, and keeps the requests it got. stubs/hosts points the
 * servers' names at 127.0.0.1, where it listens on port 80, the port the SDKs' URLs imply.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStub {

	private final HttpServer server;
	private final File folder;
	private final List<String> requests = new ArrayList<>();

	private AdServerStub(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Starts a stand-in that serves the files under the given folder. */
	public static AdServerStub start(File folder) throws IOException {
		return new AdServerStub(folder);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = exchange.getRequestHeaders().getFirst("Host") + path + (query == null ? "" : "?" + query);
		synchronized (requests) {
			requests.add(request);
		}
		System.out.println("[ad server stand-in] GET " + request);
		File file = new File(folder, path);
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The requests got so far, each as host, path and query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
