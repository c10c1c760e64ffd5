package com.rentanix.adlib.nativead;

import java.util.Date;

/**
 * The remembered outcome of one ad request, kept by its cache key. A failed result is replayed
 * for intervalSeconds (300, a network error, for AdIntervals.NETWORK_INTERVAL[retryIndex]). Its
 * readers drop an entry marked isCache whatever its age, so the request is sent; nothing sets it.
 */
public final class AdCacheEntry {
	public boolean isCache = false;
	public int resultCode = 0;
	public Object data = null;
	/**
	 * An entry's age is counted from when it was built.
	 */
	public Date createdAt = new Date();
	public int intervalSeconds = 60;
	public int cacheSeconds = 60;
	/**
	 * Index into AdIntervals.NETWORK_INTERVAL, which runs 0 to 3.
	 */
	public int retryIndex = 0;
}
