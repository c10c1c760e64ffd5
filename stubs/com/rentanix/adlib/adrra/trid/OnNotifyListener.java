package com.rentanix.adlib.adrra.trid;

/**
 * Stand-in for the 3D renderer's notice callback (the native TriD engine cannot be had): the
 * renderer reports (category, command) pairs such as ("play", "ready").
 */
public interface OnNotifyListener {
	int onNotify(String category, String command);
}
