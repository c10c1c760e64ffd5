package com.rentanix.adlib.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.util.Downloader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

import kr.dravibex.AdEnums.DownloadResult;
import kr.dravibex.DownloadListener;

import org.json.JSONObject;

/**
 * The SDK's shared state: the key's config from the SDK server, the device id, stored values,
 * the image cache and the helpers every ad loader uses.
 */
public final class AdPlatform {
	private static final AdPlatform instance = new AdPlatform();

	/**
	 * Never null; it stays empty until a config loads.
	 */
	public AdConfig adConfig = new AdConfig();
	public String udid = null;
	private String configKey = null;

	public static AdPlatform getInstance() {
		return instance;
	}

	/**
	 * Asks the SDK server for the key's config. On a good answer adConfig and udid are filled, the
	 * key counts as initialized and the handler gets what=2; otherwise it gets what=1.
	 */
	public final void loadConfig(Context context, final String key, final Handler handler) {
		// Only the application context is kept, because the answer may come after the calling
		// screen is gone.
		final Context app = context.getApplicationContext();
		Handler configHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The default 1 covers both a network error and a config that can't be read.
				int what = 1;
				if (msg.what == 2) {
					try {
						// A failed parse keeps the earlier adConfig and configKey.
						adConfig = new AdConfig(new JSONObject((String) msg.obj));
						udid = deviceId(app);
						// A later success for another key replaces this one, and the first key
						// stops counting as initialized.
						configKey = key;
						what = 2;
					} catch (Exception e) {
						LogUtil.getInstance().error(AdPlatform.class, "Bad config for " + key + " : " + e);
					}
				}
				if (handler != null) {
					handler.sendEmptyMessage(what);
				}
			}
		};
		// The key is URL-encoded; "a b" becomes "a%20b".
		new HttpRequest(configHandler).request(AdlibConfig.getInstance().serverUrl + "/config/" + Uri.encode(key),
				buildBaseParams(app), HttpRequest.HttpMethod.POST);
	}

	public final boolean isConfigInitialized(Context context, String key) {
		// Only the key is compared, and just one key is initialized at a time.
		return key != null && key.equals(configKey);
	}

	/** The parameters every ad request carries: device id, OS version and app package. */
	public final Uri.Builder buildBaseParams(Context context) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("udid", deviceId(context));
		builder.appendQueryParameter("os", "android " + Build.VERSION.RELEASE);
		if (context != null) {
			builder.appendQueryParameter("pkg", context.getPackageName());
		}
		return builder;
	}

	private String deviceId(Context context) {
		// A known udid wins. Without a context and before any udid, this returns null.
		if (udid != null || context == null) {
			return udid;
		}
		SharedPreferences prefs = prefs(context);
		String id = prefs.getString("udid", null);
		if (id == null) {
			// The random id is saved, so it stays the same across launches until the app's data is
			// cleared.
			id = UUID.randomUUID().toString();
			prefs.edit().putString("udid", id).apply();
		}
		return id;
	}

	public static String makeHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x keeps leading zeros, so a digest starting with byte 0x0a gives "0a…" and 32
			// characters in all. Signum 1 keeps the number positive.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// The fallback is String.hashCode in decimal: still a key, but in a different form.
			return String.valueOf(text.hashCode());
		}
	}

	public static String getDravibexDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/dravibex";
	}

	/** The interstitial networks in the config's order; a new list each call. */
	public final ArrayList<String> getDravibexInterstitialOrders() {
		// Callers may change the copy without touching the config.
		return new ArrayList<String>(adConfig.interstitialOrders);
	}

	public final long getRawLong(Context context, String key) {
		// A missing key reads as 0.
		return prefs(context).getLong(key, 0L);
	}

	public final void saveRawLong(Context context, String key, long value) {
		// apply writes in the background; reads in this process already see the new value.
		prefs(context).edit().putLong(key, value).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("adlib", Context.MODE_PRIVATE);
	}

	public final boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only Wi-Fi counts; mobile data or no network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Opens a clicked ad's landing URL in the browser. The numbers tell where the click came from
	 * (the 3D controller passes 4, its ad type and 3); they are only logged.
	 */
	public final void openClickUrl(Context context, String url, String adlibKey, int platform, int adType, int openMode) {
		LogUtil.getInstance().debug(getClass(), "click " + adlibKey + " [" + platform + "," + adType + "," + openMode + "] " + url);
		try {
			// NEW_TASK is needed when the context is not an Activity. A null URL or a missing
			// browser ends in the catch.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
		}
	}

	public final boolean hasCachedImage(String url) {
		File file = imageFile(url);
		return file != null && file.exists();
	}

	/** Shows the image from the cache, downloading it there first when missing; imageView may be null. */
	public final void downloadImage(String url, final ImageView imageView, Context context) {
		final File file = imageFile(url);
		// With no cache dir, before onCreate binds a context, or with a null url, nothing is
		// shown.
		if (file == null) {
			return;
		}
		if (file.exists()) {
			showImage(file, imageView);
			return;
		}
		new Downloader().download(url, file.getPath(), new DownloadListener() {
			@Override
			public void onDownload(DownloadResult result) {
				// A failed download shows nothing.
				if (result == DownloadResult.SUCCESS) {
					showImage(file, imageView);
				}
			}
		});
	}

	/** Like downloadImage, except that an "assets://" URI is read from the app's assets. */
	public final void loadImage(String uri, ImageView imageView) {
		if (!uri.startsWith("assets://")) {
			downloadImage(uri, imageView, imageView.getContext());
			return;
		}
		try (InputStream in = imageView.getContext().getAssets().open(uri.substring("assets://".length()))) {
			imageView.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
		}
	}

	private static File imageFile(String url) {
		String dir = AdlibConfig.getInstance().getCacheDirPath();
		// The file is named by the URL's MD5: <cache>/adlib/images/<32 hex characters>.
		return (dir == null || url == null) ? null : new File(dir + "/images/" + makeHash(url));
	}

	private static void showImage(File file, ImageView imageView) {
		if (imageView != null) {
			// decodeFile gives null for an unreadable file, and AdlibImageAdView then does not
			// mark itself loaded.
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		}
	}
}
