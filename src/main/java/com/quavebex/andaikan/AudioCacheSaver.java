/*
 * Runs on the worker thread in the foreground, looks up the registered map by FILENAME, writes it
 * through AudioCacheMap.write, and broadcasts the outcome with the request's extras.
 */
package com.quavebex.andaikan;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CacheTaskService {
	
	public AudioCacheSaver() {
		super( "AudioCacheSaver" );
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		startForeground();
		final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
		// When no map is registered under the name, nothing is written and the result stays ERROR.
		final AudioCacheMap map = AudioCacheService.getCacheMap( filename );
		String result = "ERROR";
		if( isStopped ) {
			result = "CANCELLED";
		} else if( map != null ) {
			try {
				map.write( getFileStreamPath( filename ) );
				result = "SAVED";
			} catch( IOException | JSONException e ) {}
		}
		broadcast( result( "com.quavebex.andaikan.AudioCacheSaver.broadcast." + result, intent ) );
	}
}
