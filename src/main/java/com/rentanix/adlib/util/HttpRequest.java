/*
 * Each call to request starts a new thread, which runs send to build the URL or form body, open
 * the connection and read the whole reply. The result goes back as a Message, so the caller's
 * Handler decides which thread handles it. Calls share no state except the handler fixed at
 * construction.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, sent off the calling thread. GET puts the params in the query, POST sends
 * them as a form. The handler gets what=2 with the body as a String, or what=1 with the error;
 * without a handler the request is only sent.
 */
public final class HttpRequest {
	public enum HttpMethod {GET, POST}

	private static final int TIMEOUT_MS = 10000;
	private final Handler handler;

	public HttpRequest() {
		this(null);
	}

	public HttpRequest(Handler handler) {
		this.handler = handler;
	}

	public final void request(final String url, final Uri.Builder params, final HttpMethod method) {
		// The query is built on the calling thread. getEncodedQuery gives the percent-encoded
		// a=1&b=2 form, used as is in both the URL and the POST body. Null params mean no query.
		final String query = (params == null) ? null : params.build().getEncodedQuery();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg;
				try {
					msg = Message.obtain(handler, 2, send(url, query, method));
				} catch (Exception e) {
					LogUtil.getInstance().error(HttpRequest.class, method + " " + url + " : " + e);
					msg = Message.obtain(handler, 1, e);
				}
				if (handler != null) {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private static String send(String url, String query, HttpMethod method) throws IOException {
		boolean post = method == HttpMethod.POST;
		if (!post && query != null && !query.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method.name());
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write((query == null ? "" : query).getBytes("UTF-8"));
				}
			}
			int code = conn.getResponseCode();
			// Any status outside 200 to 299, such as 404, becomes an IOException, so the handler
			// gets what=1.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					body.write(buf, 0, n);
				}
				// The body is always decoded as UTF-8.
				return body.toString("UTF-8");
			}
		} finally {
			conn.disconnect();
		}
	}
}
