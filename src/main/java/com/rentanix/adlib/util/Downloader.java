package com.rentanix.adlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kr.dravibex.AdEnums.DownloadResult;
import kr.dravibex.DownloadListener;
import kr.dravibex.EngineManager;

/**
 * Downloads a file off the calling thread into a ".part" file beside the target and moves it into
 * place only when it is whole, so a failed download leaves no partial file. The listener, if any,
 * then gets SUCCESS or ERROR on the main thread; a second download of a URL still in progress gets
 * DOWNLOADING.
 */
public final class Downloader {
	/**
	 * URLs being fetched right now. The set is static, so one URL is never fetched twice at once,
	 * even through different Downloader instances.
	 */
	private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

	public static boolean isDownloading(String url) {
		return url != null && downloading.contains(url);
	}

	/** Downloads into the SDK's cache file for the URL. */
	public final void download(String url, DownloadListener listener) {
		download(url, NativeAdLoader2.getCacheFilePath(url), listener);
	}

	public final void download(final String url, final String path, final DownloadListener listener) {
		if (url == null || path == null) {
			report(listener, DownloadResult.ERROR);
			return;
		}
		// add returns false when the URL is already in the set, so checking and claiming it happen
		// in one step.
		if (!downloading.add(url)) {
			report(listener, DownloadResult.DOWNLOADING);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadResult result = DownloadResult.ERROR;
				// The data goes to path.part first, so path itself never holds a half-written
				// file.
				File part = new File(path + ".part");
				try {
					save(url, part);
					// A failed rename leaves the result as ERROR.
					if (part.renameTo(new File(path))) {
						result = DownloadResult.SUCCESS;
					}
				} catch (Exception e) {
					LogUtil.getInstance().error(Downloader.class, "download " + url + " : " + e);
				} finally {
					// After a successful rename this finds nothing to delete; after a failure it
					// drops the partial file.
					part.delete();
					// The URL is released before the listener hears, so a retry started from
					// onDownload is not answered DOWNLOADING.
					downloading.remove(url);
				}
				report(listener, result);
			}
		}).start();
	}

	public final void downloadEngine(Context context, String url, DownloadListener listener) {
		downloadEngine(context, url, 1, listener);
	}

	/**
	 * Downloads the 3D engine zip to AdlibConfig.getEnginePath(), then, off the main thread, drops
	 * the unpacked engine and has EngineManager.loadEngine unpack and check the new zip. The listener
	 * gets SUCCESS when the engine checks out; a failed download or check is tried again until
	 * `attempts` downloads were made (DravibexManager gives an engine once marked unsupported 2).
	 */
	public final void downloadEngine(final Context context, final String url, final int attempts, final DownloadListener listener) {
		final String path = AdlibConfig.getInstance().getEnginePath();
		download(url, path, new DownloadListener() {
			@Override
			public void onDownload(DownloadResult result) {
				if (result != DownloadResult.SUCCESS) {
					retryOrReport(result);
					return;
				}
				// Deleting and unpacking the engine is file work, so it leaves the main thread the
				// listener runs on.
				new Thread(new Runnable() {
					@Override
					public void run() {
						EngineManager manager = EngineManager.getInstance();
						manager.deleteEngineLibrary(context);
						// For a path D/engines/x.zip, with D the Dravibex directory, this passes
						// /x.zip.
						manager.loadEngine(context, path.substring(AdPlatform.getDravibexDirectory(context).length() + "/engines".length()));
						if (manager.isEngineValid(context)) {
							report(listener, DownloadResult.SUCCESS);
						} else {
							retryOrReport(DownloadResult.ERROR);
						}
					}
				}).start();
			}

			private void retryOrReport(DownloadResult result) {
				// Only ERROR is retried; DOWNLOADING means another download of the URL is running,
				// and it is reported as it is.
				if (result == DownloadResult.ERROR && attempts > 1) {
					downloadEngine(context, url, attempts - 1, listener);
				} else {
					report(listener, result);
				}
			}
		});
	}

	private static void save(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Only 200 counts as success; any other code, even another 2xx, fails the download.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void report(final DownloadListener listener, final DownloadResult result) {
		if (listener == null) {
			return;
		}
		// Results are always posted, even when download runs on the main thread, so the listener
		// never runs inside the download call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDownload(result);
			}
		});
	}
}
