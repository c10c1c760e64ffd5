package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the ad SDK's servers (the SDK server at ads.sdk.example and every host its
 * answers name). It answers each request with the file at ROOT/host/path, or 404 when there is
 * none, whatever the method and parameters. Clients reach it as their HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests come in proxy form with the
 * full URL; a plain request takes the host from its Host header. Every request is printed as one
 * line: method, URL and form body.
 *
 * By hand: java -cp target/classes adserver.AdServerStub ROOT [PORT]
 */
public final class AdServerStub {
	private final File root;
	private final HttpServer server;
	/** Every request line printed so far, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Listens on 127.0.0.1:port (0 picks a free port); call start() to serve. */
	public AdServerStub(File root, int port) throws IOException {
		this.root = root;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String line = exchange.getRequestMethod() + " http://" + host + uri.getRawPath()
				+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + (body.isEmpty() ? "" : " " + body);
		requests.add(line);
		System.out.println(line);
		File file = new File(new File(root, host), uri.getPath());
		byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? answer.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null) {
				out.write(answer);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: AdServerStub ROOT [PORT]");
			System.exit(2);
		}
		AdServerStub stub = new AdServerStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		stub.start();
		System.out.println("Ad server stand-in on 127.0.0.1:" + stub.getPort() + " serving " + args[0]);
	}
}
