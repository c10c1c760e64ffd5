package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;

/**
 * SDK-wide switches and paths. The paths need the context that AdlibManagerCore.onCreate binds;
 * before that they are null.
 */
public final class AdlibConfig {
	private static final AdlibConfig instance = new AdlibConfig();

	public enum ContentType {ALL, VIDEO, IMAGE}

	public boolean enabled = true;
	public boolean videoEnabled = true;
	/** Base URL of the SDK server; the key's config is read from serverUrl + "/config/" + key. */
	public String serverUrl = "http://ads.sdk.example";
	/**
	 * AdlibManagerCore.onCreate sets this to the application context; the path getters return null
	 * until then.
	 */
	Context context = null;

	public static AdlibConfig getInstance() {
		return instance;
	}

	/** The downloaded 3D engine zip, the file EngineManager.loadEngine(context, "/1127.zip") unpacks. */
	public final String getEnginePath() {
		return context == null ? null : AdPlatform.getDravibexDirectory(context) + "/engines/1127.zip";
	}

	public final String getCacheDirPath() {
		// A cache dir of /x/cache gives /x/cache/adlib; AdPlatform keeps its images under its
		// images folder.
		return context == null ? null : context.getCacheDir().getAbsolutePath() + "/adlib";
	}
}
