/*
 * Changes the entry through AudioCacheMap setters, so a registered map is changed in place and its
 * listeners are told, while a map read from disk or newly made reports to no one. It then persists
 * the map with write.
 */
package com.quavebex.andaikan;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: for SET_DOWNLOADED it marks the
 * item KEY of AUDIO_CACHE_FILENAME downloaded at PATH, writes that file, and broadcasts SAVED,
 * ERROR or CANCELLED with the intent's extras.
 */
public class AudioCacheUpdater extends CacheTaskService {
	
	public AudioCacheUpdater() {
		super( "AudioCacheUpdater" );
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		startForeground();
		// Any other action ends here without a broadcast, after the service has already entered
		// the foreground.
		if( ! "com.quavebex.andaikan.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) ) return;
		final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.AUDIO_CACHE_FILENAME" );
		final String key = intent.getStringExtra( "com.quavebex.andaikan.extra.KEY" );
		String result = "CANCELLED";
		if( ! isStopped ) {
			try {
				final File file = getFileStreamPath( filename );
				// The registered map, else the one in the file, else a new one.
				AudioCacheMap map = AudioCacheService.getCacheMap( filename );
				if( map == null ) map = file.exists() ? AudioCacheMap.read( file ) : new AudioCacheMap( null );
				// Order matters: setPath may delete the entry's old file once no entry holds it,
				// and setStatus tells a registered map's status listener only after the path is in
				// place.
				map.setDownloaded( key, true );
				map.setPath( key, intent.getStringExtra( "com.quavebex.andaikan.extra.PATH" ) );
				map.setStatus( key, CacheItem.Status.DOWNLOADED );
				map.write( file );
				result = "SAVED";
			} catch( IOException | JSONException | IllegalArgumentException e ) {
				// Also covers an unreadable file or an unknown stored status, both of which come
				// from AudioCacheMap.read.
				result = "ERROR";
			}
		}
		broadcast( result( "com.quavebex.andaikan.AudioCacheUpdater.broadcast." + result, intent ) );
	}
}
