package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.platform.AdPlatform;

import kr.dravibex.DownloadListener;

/**
 * Starts the SDK for one key: onCreate binds the SDK to the context and loads the key's config,
 * then tells the handler what=2 (ready) or what=1 (the server could not be reached or answered
 * badly).
 */
public final class AdlibManagerCore {
	private final String adlibKey;
	private Handler handler;
	final DownloadListener downloadListener;
	public boolean testMode = false;
	boolean soundEnabled = false;
	private boolean stopped = false;

	public AdlibManagerCore(String adlibKey, Handler handler, DownloadListener downloadListener) {
		this.adlibKey = adlibKey;
		this.handler = handler;
		this.downloadListener = downloadListener;
	}

	public final String getAdlibKey() {
		return adlibKey;
	}

	public final void setAdlibTestMode(boolean mode) {
		this.testMode = mode;
	}

	public final void setSoundEnabled(boolean enabled) {
		this.soundEnabled = enabled;
	}

	public final void onCreate(Context context) {
		AdlibConfig.getInstance().context = context.getApplicationContext();
		stopped = false;
		AdPlatform.getInstance().loadConfig(context, adlibKey, handler);
	}

	public final void onResume(Context context) {
		stopped = false;
	}

	public final void onDestroy(Context context) {
		stopped = true;
		handler = null;
	}

	public final boolean isStopped() {
		return stopped;
	}
}
