/*
 * Covers the life cycle of cache files. A file saved by one host is opened by a second host, which
 * simulates a new process. It also checks that ONLY_IF_CHANGED skips unchanged maps, that a load
 * waits for a pending save, and that destroying the service saves. Finally, a loader intent with
 * MERGE_AND_DELETE folds a temporary file into the current map and removes it.
 */
package com.quavebex.andaikan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith( RobolectricTestRunner.class )
public class CacheFileTest {
	
	private static final String A = "http://host/a.mp3";
	private static final String B = "http://host/b.mp3";
	
	private final AudioCacheHost host;
	
	public CacheFileTest() throws Exception {
		host = new AudioCacheHost();
	}
	
	private static Intent save( final boolean onlyIfChanged ) {
		// With true, a save is skipped when nothing changed since the last one, as
		// saveCacheWritesWhenAskedOrChanged shows.
		return AudioCacheHost.command( "SAVE_CACHE" ).putExtra( "com.quavebex.andaikan.extra.ONLY_IF_CHANGED", onlyIfChanged );
	}
	
	private Intent merge( final String filename ) {
		// An explicit intent to the loader; its broadcast copies these extras, so MERGE_AND_DELETE
		// travels with the LOADED reply.
		return new Intent( host.application, AudioCacheLoader.class )
			.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename )
			.putExtra( "com.quavebex.andaikan.extra.MERGE_AND_DELETE", true );
	}
	
	@Test
	public void aSavedCacheFileOpensWithItsItems() throws Exception {
		// A second host resets the static registry and broadcast manager again, standing in for a
		// separate process.
		final AudioCacheHost first = new AudioCacheHost();
		first.service.setCurrentFile( "saved.cache", false );
		first.run();
		// There is no such file yet.
		assertEquals( 1, first.broadcasts( "ERROR" ).size() );
		first.service.setItemStatus( A, CacheItem.Status.DOWNLOADED );
		first.service.setItemDownloaded( A, true );
		first.service.setItemProgress( A, 100 );
		first.send( save( false ) );
		first.run();
		// The SAVED reply names the current file through FILENAME.
		assertEquals( "saved.cache", first.broadcasts( "SAVED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.FILENAME" ) );
		// A new process opens the file. An item added before the load ends is merged in.
		final AudioCacheHost second = new AudioCacheHost();
		second.service.setCurrentFile( "saved.cache", false );
		// B is set before run, so before the loaded map arrives; the assertions below show that A
		// from the file and B both remain.
		second.service.setItemStatus( B, CacheItem.Status.QUEUED );
		second.run();
		assertEquals( "saved.cache", second.broadcasts( "LOADED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.FILENAME" ) );
		assertTrue( second.service.hasItem( A ) );
		assertEquals( 100, second.service.getItem( A ).progress );
		assertEquals( CacheItem.Status.DOWNLOADED, second.service.getItem( A ).status );
		assertTrue( second.service.isInCache( B ) );
		// LOAD_CACHE without FILENAME reloads the current file, which adds a second LOADED.
		second.send( AudioCacheHost.command( "LOAD_CACHE" ) );
		second.run();
		assertEquals( 2, second.broadcasts( "LOADED" ).size() );
		// Another cache file loads as often as it is asked for, and the current one stays.
		second.send( save( false ).putExtra( "com.quavebex.andaikan.extra.FILENAME", "copy.cache" ) );
		second.run();
		for( int i = 0; i < 2; i++ ) {
			second.send( AudioCacheHost.command( "LOAD_CACHE" ).putExtra( "com.quavebex.andaikan.extra.FILENAME", "copy.cache" ) );
			second.run();
		}
		// Two loads of copy.cache bring the count from 2 to 4, and the last reply names
		// copy.cache.
		assertEquals( 4, second.broadcasts( "LOADED" ).size() );
		assertEquals( "copy.cache", second.broadcasts( "LOADED" ).get( 3 ).getStringExtra( "com.quavebex.andaikan.extra.FILENAME" ) );
		assertTrue( AudioCacheService.getCacheMap( "copy.cache" ).hasFile( A ) );
		assertEquals( "saved.cache", second.service.currentFile );
	}
	
	@Test
	public void saveCacheWritesWhenAskedOrChanged() throws Exception {
		// getFileStreamPath points at the same private file that the loader and saver use.
		final File file = host.application.getFileStreamPath( "save.cache" );
		host.service.setCurrentFile( "save.cache", false );
		host.run();
		host.service.setItemStatus( A, CacheItem.Status.QUEUED );
		host.send( save( true ) );
		host.run();
		assertEquals( 1, host.broadcasts( "SAVED" ).size() );
		// The file on disk is read directly to confirm the write.
		assertTrue( AudioCacheMap.read( file ).isTracked( A ) );
		// Nothing changed since that save.
		host.send( save( true ) );
		// No service was asked for, so the saver did not run.
		assertNull( shadowOf( host.application ).peekNextStartedService() );
		// A load of the file that is being saved waits for the save to end.
		host.send( save( false ) );
		host.send( AudioCacheHost.command( "LOAD_CACHE" ) );
		// The save and the load were sent together, yet only the saver has been requested so far.
		final Intent saver = shadowOf( host.application ).getNextStartedService();
		assertEquals( AudioCacheSaver.class.getName(), saver.getComponent().getClassName() );
		assertNull( shadowOf( host.application ).peekNextStartedService() );
		// The saver is started by hand, and run then lets the waiting load follow once SAVED
		// arrives.
		host.start( saver );
		host.run();
		assertEquals( 2, host.broadcasts( "SAVED" ).size() );
		assertEquals( 1, host.broadcasts( "LOADED" ).size() );
		// Destroying the service after a change saves it once more.
		host.service.setItemStatus( B, CacheItem.Status.QUEUED );
		// Destroying the service after a change starts one more saver, which run drives to
		// completion.
		host.controller.destroy();
		host.run();
		assertTrue( AudioCacheMap.read( file ).isTracked( B ) );
	}
	
	@Test
	public void aTemporaryCacheFileMergesIntoTheCurrentOne() throws Exception {
		host.service.setCurrentFile( "current.cache", false );
		host.run();
		host.service.setItemStatus( A, CacheItem.Status.QUEUED );
		final AudioCacheMap temporary = new AudioCacheMap( null );
		temporary.setStatus( B, CacheItem.Status.DOWNLOADED );
		final File file = host.application.getFileStreamPath( "temporary.cache" );
		// The temporary file is written directly, holding B as DOWNLOADED, while the current map
		// holds A as QUEUED.
		temporary.write( file );
		host.broadcasts.clear();
		host.application.startService( merge( "temporary.cache" ) );
		host.run();
		// run alone does not cover the deletion, so the test polls until the file is gone.
		host.waitFor( () -> ! file.exists() );
		assertEquals( "temporary.cache", host.broadcasts( "LOADED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.FILENAME" ) );
		assertTrue( host.service.isInCache( A ) );
		assertEquals( CacheItem.Status.DOWNLOADED, host.service.getItem( B ).status );
		assertTrue( AudioCacheService.isMarkedNotFound( host.application, "temporary.cache" ) );
		// After the merge the temporary file is marked not found and no map stays registered under
		// its name.
		assertNull( AudioCacheService.getCacheMap( "temporary.cache" ) );
		// A missing file is only marked not found.
		host.broadcasts.clear();
		host.application.startService( merge( "missing.cache" ) );
		host.run();
		assertTrue( AudioCacheService.isMarkedNotFound( host.application, "missing.cache" ) );
		// For a missing file nothing under the AudioCache actions is recorded; the loader's own
		// FILE_NOT_FOUND uses another prefix, which the host does not record.
		assertTrue( host.broadcasts.isEmpty() );
	}
}
