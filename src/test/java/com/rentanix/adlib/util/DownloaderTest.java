/*
 * Checks that Downloader saves a served file byte for byte to a path whose folders do not exist
 * yet, and that a failed download leaves neither the target nor a ".part" file behind. The
 * download helper waits for the single result callback and also checks that the URL is no longer
 * marked as downloading.
 */
package com.rentanix.adlib.util;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.dravibex.AdEnums.DownloadResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final List<DownloadResult> results = new ArrayList<DownloadResult>();

	/**
	 * Results are cleared first so results.get(0) is this download's outcome; the method reference
	 * collects every callback.
	 */
	private DownloadResult download(String url, File target) throws Exception {
		results.clear();
		new Downloader().download(url, target.getPath(), results::add);
		assertTrue(idleUntil(() -> !results.isEmpty()));
		// Once the result is in, the URL must no longer be marked as downloading.
		assertFalse(Downloader.isDownloading(url));
		return results.get(0);
	}

	@Test
	public void downloadWritesTheWholeFile() throws Exception {
		// Ten characters repeated 5000 times makes a 50000-byte body, so the copy must cover much
		// more than a small first read.
		File served = server.put("cdn.example/pak/12_banner.pak", "0123456789".repeat(5000));
		// The out/banner/12 folders do not exist yet, so the download has to create them.
		File target = new File(server.getRoot(), "out/banner/12/banner.pak");

		assertEquals(DownloadResult.SUCCESS, download("http://cdn.example/pak/12_banner.pak", target));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		File target = new File(server.getRoot(), "out/missing.pak");

		assertEquals(DownloadResult.ERROR, download("http://cdn.example/pak/missing.pak", target));
		assertFalse(target.exists());
		// No partial ".part" file may remain after the error either.
		assertFalse(new File(target.getPath() + ".part").exists());
	}
}
