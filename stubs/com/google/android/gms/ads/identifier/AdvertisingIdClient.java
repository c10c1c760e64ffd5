package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client: the id is a random UUID made on first
 * use and kept in this app's preferences, as a device's advertising id stays the same.
 */
public final class AdvertisingIdClient {
	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) {
		// There is no main-thread check here, while Play services throws when this is called on
		// the main thread.
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new Info(id);
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
