package com.rentanix.adlib.unity;

/**
 * Tells the SDK whether the app runs inside a Unity player. The Unity host is not part of this
 * build, so its presence is told by whether its player class can be loaded.
 */
public final class AdlibUnityPlugin {

	private static AdlibUnityPlugin instance = null;

	public static synchronized AdlibUnityPlugin instance() {
		if (instance == null) {
			instance = new AdlibUnityPlugin();
		}
		return instance;
	}

	public boolean isUnityPlayer() {
		try {
			// Looking the class up by name keeps Unity off the build path; any failure to load it
			// means no Unity player.
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
