/*
 * Checks the two outcomes HttpRequest posts to its handler: a served URL gives a message with what
 * 2 and the body as a String, and an unserved one gives what 1.
 */
package com.rentanix.adlib.util;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import adserver.AdServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final List<Message> received = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg after handleMessage returns, so a copy is stored.
			received.add(Message.obtain(msg));
		}
	};

	@Test
	public void answerComesAsBodyAndFailureAsError() throws Exception {
		server.put("ads.sdk.example/ad/native", "{\"result\":\"0\"}");

		// POST with the builder's single query parameter key=K; the body check below does not
		// depend on it.
		new HttpRequest(handler).request("http://ads.sdk.example/ad/native",
				new Uri.Builder().appendQueryParameter("key", "K"), HttpRequest.HttpMethod.POST);
		assertTrue(idleUntil(() -> received.size() == 1));
		assertEquals(2, received.get(0).what);
		assertEquals("{\"result\":\"0\"}", received.get(0).obj);

		// A null parameter builder is accepted for a GET, and the unserved URL makes this the
		// failure case.
		new HttpRequest(handler).request("http://ads.sdk.example/ad/none", null, HttpRequest.HttpMethod.GET);
		assertTrue(idleUntil(() -> received.size() == 2));
		assertEquals(1, received.get(1).what);
	}
}
