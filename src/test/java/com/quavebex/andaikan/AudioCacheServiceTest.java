/*
 * Checks the running service through a fresh host per test. It covers the start state and
 * notification channel, the AudioCache item methods and their STATUS_CHANGE broadcast, and DELETE
 * removing a downloaded file. It also checks how newPath picks names and that a shared file is
 * kept until no entry holds it.
 */
package com.quavebex.andaikan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest {
	
	private final AudioCacheHost host;
	
	public AudioCacheServiceTest() throws Exception {
		host = new AudioCacheHost();
	}
	
	@Test
	public void startLeavesTheServiceRunningWithItsChannel() {
		final NotificationManager manager = (NotificationManager) host.application.getSystemService( Context.NOTIFICATION_SERVICE );
		// The same channel id that CacheTaskService.startForeground uses for its notification.
		assertNotNull( manager.getNotificationChannel( "audio_cache" ) );
		assertFalse( shadowOf( host.service ).isStoppedBySelf() );
	}
	
	@Test
	public void itemsOfTheBoundServiceActOnTheCurrentMap() throws Exception {
		final AudioCache cache = host.service;
		final List< String > heard = new ArrayList<>();
		cache.setStatusListener( ( key, status ) -> heard.add( key + " " + status ) );
		// isInCache turns true as soon as a setter creates the entry, while hasItem waits for the
		// downloaded flag; the path stays "" because none was set.
		assertFalse( cache.isInCache( "http://host/a.mp3" ) );
		cache.setItemStatus( "http://host/a.mp3", CacheItem.Status.QUEUED );
		cache.setItemProgress( "http://host/a.mp3", 40 );
		assertTrue( cache.isInCache( "http://host/a.mp3" ) );
		assertFalse( cache.hasItem( "http://host/a.mp3" ) );
		cache.setItemDownloaded( "http://host/a.mp3", true );
		assertTrue( cache.hasItem( "http://host/a.mp3" ) );
		assertEquals( 40, cache.getItem( "http://host/a.mp3" ).progress );
		assertEquals( CacheItem.Status.QUEUED, cache.getItem( "http://host/a.mp3" ).status );
		assertEquals( "", cache.getItemPath( "http://host/a.mp3" ) );
		host.run();
		// Only the status change is heard; the progress and downloaded setters report nothing.
		assertEquals( List.of( "http://host/a.mp3 QUEUED" ), heard );
		final Intent changed = host.broadcasts( "STATUS_CHANGE" ).get( 0 );
		// The broadcast carries the status as its enum name and the key as FILE.
		assertEquals( "QUEUED", changed.getStringExtra( "com.quavebex.andaikan.extra.STATUS" ) );
		assertEquals( "http://host/a.mp3", changed.getStringExtra( "com.quavebex.andaikan.extra.FILE" ) );
	}
	
	@Test
	public void deleteRemovesTheFileOfADownloadedItem() throws Exception {
		final File file = new File( host.service.cacheMap.newPath( "http://host/a.mp3" ) );
		// newPath does not create the folder, so the test does.
		file.getParentFile().mkdirs();
		assertTrue( file.createNewFile() );
		host.service.cacheMap.setPath( "http://host/a.mp3", file.getPath() );
		host.service.setItemDownloaded( "http://host/a.mp3", true );
		host.send( AudioCacheHost.command( "DELETE" ).putExtra( "com.quavebex.andaikan.extra.FROM_URI", "http://host/a.mp3" ) );
		// The file is deleted on an AsyncTask thread that run does not drive, so the test polls
		// for DELETED.
		host.waitFor( () -> ! host.broadcasts( "DELETED" ).isEmpty() );
		assertFalse( file.exists() );
		assertFalse( host.service.hasItem( "http://host/a.mp3" ) );
		// After the delete the item is no longer marked downloaded and is back to READY.
		assertEquals( CacheItem.Status.READY, host.service.getItem( "http://host/a.mp3" ).status );
		final Intent deleted = host.broadcasts( "DELETED" ).get( 0 );
		assertEquals( "http://host/a.mp3", deleted.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" ) );
		// The key travels as FROM_URI and the removed file's path as TO_PATH.
		assertEquals( file.getPath(), deleted.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" ) );
		host.broadcasts.clear();
		// An unknown key returns false and nothing is broadcast, even after run.
		assertFalse( host.service.deleteItem( "http://host/unknown.mp3" ) );
		host.run();
		assertTrue( host.broadcasts.isEmpty() );
	}
	
	@Test
	public void aNewPathReplacesTheFileThatNoEntryUses() throws Exception {
		final AudioCacheMap map = host.service.cacheMap;
		final File first = new File( map.newPath( "http://host/a.mp3?x=1" ) );
		// The query is ignored, so the name is a.mp3.
		assertEquals( new File( map.getDirectory(), "a.mp3" ), first );
		first.getParentFile().mkdirs();
		assertTrue( first.createNewFile() );
		map.setPath( "http://host/a.mp3", first.getPath() );
		map.setPath( "http://other/a.mp3", first.getPath() );
		final String second = map.newPath( "http://host/a.mp3" );
		// a.mp3 exists and two entries hold it, so the next name is a-1.mp3.
		assertEquals( new File( map.getDirectory(), "a-1.mp3" ).getPath(), second );
		// Another entry still uses the first file, so it stays.
		map.setPath( "http://host/a.mp3", second );
		host.run();
		// run delivers everything pending, yet the file stays because the other key still holds
		// it.
		assertTrue( first.exists() );
		map.setPath( "http://other/a.mp3", second );
		host.waitFor( () -> ! host.broadcasts( "DELETED" ).isEmpty() );
		assertFalse( first.exists() );
		// The deletion is reported with the key whose path change freed the file.
		assertEquals( "http://other/a.mp3", host.broadcasts( "DELETED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" ) );
	}
}
