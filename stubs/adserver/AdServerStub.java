package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the ad SDK's servers (the SDK server at ads.sdk.example and every host its
 * answers name). It answers each request with the file at ROOT/host/path, or 404 when there is
 * none, whatever the method and parameters. Clients reach it as their HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests come in proxy form with the
 * full URL; a plain request takes the host from its Host header. HTTPS clients reach it as their
 * HTTPS proxy on a second port, whose CONNECT tunnels end at a TLS server with a self-signed key
 * for HTTPS_HOSTS, made by the JDK's keytool; useAsProxy() sets both proxies and trusts that key.
 * Every request is printed as one line: method, URL and form body.
 *
 * By hand: java -cp target/classes adserver.AdServerStub ROOT [PORT]
 */
public final class AdServerStub {
	private final File root;
	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;
	/** The hosts the stand-in's key is made out to. */
	public static final String HTTPS_HOSTS = "dns:ad.focusm.kr";
	private static final char[] PASSWORD = "adserver".toCharArray();
	private static SSLContext tls;
	/** Every request line printed so far, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Listens on 127.0.0.1:port (0 picks a free port); call start() to serve. */
	public AdServerStub(File root, int port) throws IOException {
		this.root = root;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		this.tlsServer.createContext("/", this::handle);
		this.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The HTTPS proxy port. */
	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	public void start() {
		server.start();
		tlsServer.start();
		new Thread(this::acceptTunnels, "adserver-tunnel").start();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
		}
	}

	/** Points this JVM's HTTP and HTTPS proxies at this server and trusts its key for HTTPS. */
	public void useAsProxy() throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(getTunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
	}

	/** One TLS context for both ends, made once: it holds the self-signed key and trusts only it. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls == null) {
			File file = File.createTempFile("adserver", ".p12");
			file.delete();
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "adserver",
						"-keyalg", "RSA", "-validity", "30", "-dname", "CN=adserver stand-in", "-ext", "SAN=" + HTTPS_HOSTS)
						.inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(file)) {
					keys.load(in, PASSWORD);
				}
				KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManager.init(keys, PASSWORD);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(keys);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManager.getKeyManagers(), trust.getTrustManagers(), null);
				tls = context;
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			} finally {
				file.delete();
			}
		}
		return tls;
	}

	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				new Thread(() -> connect(client), "adserver-tunnel").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers a CONNECT with 200, then pipes its bytes both ways to the TLS server. */
	private void connect(Socket client) {
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
			InputStream in = from.getInputStream();
			// The CONNECT request's head ends at its first empty line.
			for (int last = 0, b; (b = in.read()) != -1 && !(b == '\n' && last == '\n'); ) {
				if (b != '\r') {
					last = b;
				}
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(in, to), "adserver-tunnel").start();
			pipe(to.getInputStream(), from);
		} catch (IOException e) {
		}
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String line = exchange.getRequestMethod() + (exchange instanceof HttpsExchange ? " https://" : " http://") + host + uri.getRawPath()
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
		System.out.println("Ad server stand-in on 127.0.0.1:" + stub.getPort() + " (HTTPS proxy " + stub.getTunnelPort() + ") serving " + args[0]);
	}
}
