package com.rentanix.adlib.platform;

/**
 * Request modes and the network back-off. Each ad request runs in the normal mode unless the code
 * sets 1 (demo/test) itself.
 */
public final class AdIntervals {
	/**
	 * All four are 0, the normal mode.
	 */
	public static final int SDK_NATIVE_AD_MODE = 0;
	public static final int SDK_EXCHANGE_AD_MODE = 0;
	public static final int SDK_DRAVIBEX_AD_MODE = 0;
	public static final int SDK_RTB_AD_MODE = 0;

	/** Seconds to wait after the 1st, 2nd, ... network error in a row before asking again. */
	public static final int[] NETWORK_INTERVAL = {10, 30, 60, 180};
}
