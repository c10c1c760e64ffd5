package adserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: {@code @Rule public final AdServerRule server = new AdServerRule();} starts the ad
 * server stand-in in-process on free loopback ports, serving a fresh temporary folder, and points
 * the HTTP and HTTPS proxies at it, so the SDK's fixed hosts reach it. put() serves a file,
 * stop() makes the server unreachable, idleUntil() runs the main looper while the SDK works.
 */
public final class AdServerRule extends TemporaryFolder {
	private AdServerStub stub;
	private boolean running;

	@Override
	protected void before() throws Throwable {
		super.before();
		// 0 asks the stub for a free port, so parallel test runs do not collide.
		stub = new AdServerStub(getRoot(), 0);
		stub.start();
		// Set before useAsProxy so that stop() can still shut the started stub down if pointing
		// the proxies at it fails.
		running = true;
		stub.useAsProxy();
	}

	@Override
	protected void after() {
		// The proxy settings stay on the stopped port, so a request still under way fails here.
		stop();
		// The server is stopped before TemporaryFolder deletes its root, so it never serves from a
		// folder being removed.
		super.after();
	}

	/** Serves content at http://{hostAndPath}, e.g. put("ads.sdk.example/config/KEY", json). */
	public File put(String hostAndPath, String content) throws Exception {
		// The first segment is the host: "ads.sdk.example/config/KEY" becomes
		// {root}/ads.sdk.example/config/KEY.
		File file = new File(getRoot(), hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The request lines the server printed so far. */
	public List<String> requests() {
		// The stub's own list, not a snapshot, so later requests show up in it.
		return stub.requests;
	}

	/** Whether a request line the server printed matches the regex, waiting for it as idleUntil does. */
	public boolean requested(String regex) throws InterruptedException {
		// String.matches needs the whole line to match, so callers wrap a fragment in ".*".
		return idleUntil(() -> stub.requests.stream().anyMatch(line -> line.matches(regex)));
	}

	/** Stops the server; the proxy settings stay, so requests fail as with the server down. */
	public void stop() {
		if (running) {
			stub.stop();
			running = false;
		}
	}

	/** Runs the main looper until the condition holds or 15 s pass; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked once more after the loop, so one that turns true right at the
		// 15000 ms deadline still counts.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives threads off the main looper, such as the server and downloads,
			// time to progress between idles.
			Thread.sleep(5);
		}
		return condition.getAsBoolean();
	}
}
