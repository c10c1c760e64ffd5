package com.rentanix.adlib.util;

import android.os.Handler;
import android.os.Looper;

import com.rentanix.adlib.AdlibConfig;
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

/**
 * Downloads a file off the calling thread into a ".part" file beside the target and moves it into
 * place only when it is whole, so a failed download leaves no partial file. The listener, if any,
 * then gets SUCCESS or ERROR on the main thread; a second download of a URL still in progress gets
 * DOWNLOADING.
 */
public final class Downloader {
	private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

	public static boolean isDownloading(String url) {
		return url != null && downloading.contains(url);
	}

	/** Downloads into the SDK's cache file for the URL (NativeAdLoader2.getCacheFilePath). */
	public final void download(String url, DownloadListener listener) {
		String dir = AdlibConfig.getInstance().getCacheDirPath();
		download(url, dir == null ? null : dir + "/" + AdPlatform.makeHash(url) + ".data", listener);
	}

	public final void download(final String url, final String path, final DownloadListener listener) {
		if (url == null || path == null) {
			report(listener, DownloadResult.ERROR);
			return;
		}
		if (!downloading.add(url)) {
			report(listener, DownloadResult.DOWNLOADING);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadResult result = DownloadResult.ERROR;
				File part = new File(path + ".part");
				try {
					save(url, part);
					if (part.renameTo(new File(path))) {
						result = DownloadResult.SUCCESS;
					}
				} catch (Exception e) {
					LogUtil.getInstance().error(Downloader.class, "download " + url + " : " + e);
				} finally {
					part.delete();
					downloading.remove(url);
				}
				report(listener, result);
			}
		}).start();
	}

	private static void save(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDownload(result);
			}
		});
	}
}
