package com.iconnect.app.pts.network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the PTS app's ServerList network helper: fetches a URL with a plain HTTP GET and
 * hands back the body.
 */
public final class ServerList {
	private ServerList() {
	}

	/** The response body of a GET on the URL as UTF-8 text; null when the server can't be reached or doesn't answer 200. */
	public static String getServerText(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
