package com.mopub.nativeads;

/** Stand-in for MoPub's native error codes: the one this stand-in reports. */
public enum NativeErrorCode {
	NETWORK_NO_FILL
}
