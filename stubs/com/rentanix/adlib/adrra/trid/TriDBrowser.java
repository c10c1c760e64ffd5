package com.rentanix.adlib.adrra.trid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the 3D renderer's file utility (the native TriD engine cannot be had): unpacks the
 * downloaded engine zip.
 */
public final class TriDBrowser {

	/**
	 * Unzips the stream into dir + name; false when the stream is not a readable zip.
	 */
	public static boolean unzipFile(InputStream stream, String dir, String name) {
		File root = new File(dir + name);
		int count = 0;
		try {
			ZipInputStream zip = new ZipInputStream(stream);
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; count++) {
				File out = new File(root, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					for (int n; (n = zip.read(buffer)) > 0;) {
						os.write(buffer, 0, n);
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return count > 0;
	}
}
