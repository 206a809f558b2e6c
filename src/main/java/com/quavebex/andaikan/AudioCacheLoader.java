/*
 * Runs on the worker thread of the service: it checks the stop flag and then the file, parses the
 * file with AudioCacheMap.read, hands the map to AudioCacheService.putCache, and reports the
 * outcome through the CacheTaskService helpers.
 */
package com.quavebex.andaikan;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheTaskService {
	
	public AudioCacheLoader() {
		super( "AudioCacheLoader" );
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
		final File file = getFileStreamPath( filename );
		// Stays ERROR when the file exists but cannot be read or parsed, including an unknown
		// status name, which valueOf rejects with IllegalArgumentException.
		String result = "ERROR";
		if( isStopped ) {
			result = "CANCELLED";
		} else if( ! file.exists() ) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putCache( filename, AudioCacheMap.read( file ) );
				result = "LOADED";
			} catch( IOException | JSONException | IllegalArgumentException e ) {}
		}
		broadcast( result( "com.quavebex.andaikan.AudioCacheLoader.broadcast." + result, intent ) );
	}
}
