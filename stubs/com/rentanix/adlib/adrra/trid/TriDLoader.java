package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Stand-in for the 3D renderer's engine loader (the native TriD engine cannot be had). The engine
 * counts as ready when the unpacked engine folder (files/tridadrra&lt;version&gt;) holds its library.
 */
public final class TriDLoader {
	public static final int ENGINE_DOWNLOAD_DONE = 1;
	public static final int ENGINE_COPY_DONE = 2;
	public static final int ENGINE_COPY_ERROR = 3;
	public static final int ENGINE_DOWNLOAD_ERROR = 4;
	public static final int ENGINE_EXIST = 5;
	public static final int ENGINE_DOWN_NOT = 6;

	private final String enginePath;
	private final int state;

	/**
	 * Posts the loader state (1 ready, 2 not) to the state handler.
	 */
	public TriDLoader(Context context, String version, Handler stateHandler) {
		enginePath = context.getFilesDir().getAbsolutePath() + "/tridadrra" + version;
		state = new File(enginePath, "libtridadrra" + version + ".so").exists()
				|| new File(enginePath, "libtridadrra" + version + "_64.so").exists() ? 1 : 2;
		if (stateHandler != null) {
			stateHandler.sendEmptyMessage(state);
		}
	}

	/**
	 * Tells the loader handler whether the engine exists and, when it is ready, sends 0 to the
	 * engine handler.
	 */
	public TriDLoader(Context context, Handler engineHandler, String version, Handler loaderHandler) {
		this(context, version, null);
		if (loaderHandler != null) {
			loaderHandler.sendEmptyMessage(ready() ? ENGINE_EXIST : ENGINE_DOWN_NOT);
		}
		if (ready() && engineHandler != null) {
			engineHandler.sendEmptyMessage(0);
		}
	}

	public int getState() {
		return state;
	}

	public boolean ready() {
		return state == 1;
	}

	public String getEnginePath() {
		return enginePath;
	}
}
