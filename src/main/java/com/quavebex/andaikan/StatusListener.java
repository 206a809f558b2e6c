/*
 * A callback for status changes, given the key and the new status.
 */
package com.quavebex.andaikan;

/**
 * Told of each status change in a cache map.
 */
public interface StatusListener {
	void onStatusChanged( String key, CacheItem.Status status );
}
