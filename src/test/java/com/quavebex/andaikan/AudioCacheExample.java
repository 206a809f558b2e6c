/*
 * Runs the whole flow once: open the chosen file, send one DOWNLOAD per URL, then SAVE_CACHE, with
 * host.run() between steps so the started services and broadcasts finish before the next step.
 */
package com.quavebex.andaikan;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs the audio cache in its host, Robolectric: opens the cache file -Dcache (example.cache),
 * downloads each of -Durls=URL,URL into it, saves it, and prints each broadcast and file.
 * Run it by name: mvn test -Dtest=AudioCacheExample -Durls=URL,URL
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheExample {
	
	@Test
	public void run() throws Exception {
		final AudioCacheHost host = new AudioCacheHost();
		host.service.setCurrentFile( System.getProperty( "cache", "example.cache" ), false );
		host.run();
		// Splitting "" gives one empty element, so the length check skips it when no URLs are
		// given.
		for( String url : System.getProperty( "urls", "" ).split( "," ) ) {
			if( url.length() > 0 ) host.send( AudioCacheHost.command( "DOWNLOAD" ).putExtra( "com.quavebex.andaikan.extra.FROM_URI", url ) );
		}
		host.run();
		host.send( AudioCacheHost.command( "SAVE_CACHE" ) );
		host.run();
		for( Intent intent : host.broadcasts ) {
			System.out.println( intent.getAction() + " " + intent.getExtras() );
		}
		// Prints the size of the file named by each DOWNLOADED broadcast's TO_PATH; File.length
		// gives 0 for a missing file.
		for( Intent intent : host.broadcasts( "DOWNLOADED" ) ) {
			final File file = new File( intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" ) );
			System.out.println( file + " " + file.length() + " bytes" );
		}
	}
}
