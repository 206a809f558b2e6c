/*
 * Operations a bound client calls on the cache, each keyed by a remote URL string;
 * AudioCacheService implements them, and the tests reach it through ServiceBinder.getService and
 * use it as an AudioCache.
 */
package com.quavebex.andaikan;

import android.app.PendingIntent;

/**
 * The item methods of the audio cache, through which a bound client works.
 */
public interface AudioCache {
	void setItemStatus( String key, CacheItem.Status status );
	void setItemProgress( String key, int progress );
	boolean hasItem( String key );
	String getItemPath( String key );
	void setItemDownloaded( String key, boolean isDownloaded );
	CacheItem getItem( String key );
	boolean startDownload( String key );
	boolean isInCache( String key );
	boolean deleteItem( String key );
	boolean download( String key, boolean overwrite, boolean autoplay, PendingIntent intent );
	void setStatusListener( StatusListener listener );
}
