/*
 * A mutable record whose public fields AudioCacheMap changes under its own lock and copies to JSON
 * field by field.
 */
package com.quavebex.andaikan;

/**
 * The state that an {@link AudioCacheMap} keeps for one file.
 */
public class CacheItem {
	
	/**
	 * Only the constant names are written to a cache file.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	
	public Status status = Status.READY;
	public int progress;
	public String path = "";
	public boolean downloaded;
	
	/**
	 * @return A new item with no file, ready to download.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
