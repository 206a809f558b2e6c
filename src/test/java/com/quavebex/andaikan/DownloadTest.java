/*
 * Robolectric tests drive the download service through AudioCacheHost: each test queues DOWNLOAD
 * command intents, runs the host, then checks status broadcasts, cached bytes, autoplay
 * broadcasts, cache-file saves and the foreground state. A local HTTP server, started before every
 * test, returns bodies built from the request path, so a downloaded file can be compared byte for
 * byte with bytes(path). For /slow.mp3 the server sends 1000 bytes and then blocks on a latch,
 * which lets a test act while a download is midway. After each test the latch is opened and the
 * server stopped, so no handler thread stays blocked.
 */
package com.quavebex.andaikan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith( RobolectricTestRunner.class )
public class DownloadTest {
	
	/**
	 * JUnit 4 builds a new instance for every test, so each test gets a fresh host with no
	 * broadcasts or service state from another test.
	 */
	private final AudioCacheHost host;
	
	public DownloadTest() throws Exception {
		host = new AudioCacheHost();
	}
	/**
	 * A single countDown releases every waiting /slow.mp3 handler, and the latch stays open, so
	 * later requests in the same test never block.
	 */
	private final CountDownLatch slow = new CountDownLatch( 1 );
	private HttpServer server;
	
	/**
	 * Serves 100000 bytes made from the path; *.html as text/html; /slow.mp3 stops midway until the latch opens.
	 */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port; url() reads the chosen port back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// A cached pool keeps serving other requests while a /slow.mp3 handler waits on the latch.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.createContext( "/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final byte[] body = bytes( path );
			exchange.getResponseHeaders().add( "Content-Type", path.endsWith( ".html" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
			// The full 100000-byte length is declared up front, so a client stopped early sees a
			// short body, not a smaller file.
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() ) {
				// The first 1000 bytes are flushed before any wait, so the client has data to
				// write; startSlowDownload relies on this when it waits for a non-empty file.
				out.write( body, 0, 1000 );
				out.flush();
				if( path.equals( "/slow.mp3" ) ) slow.await();
				out.write( body, 1000, body.length - 1000 );
			} catch( InterruptedException e ) {}
		} );
		server.start();
	}
	
	@After
	public void stopServer() {
		// The latch opens before the stop, so a handler still waiting can finish and its pool
		// thread ends.
		slow.countDown();
		server.stop( 0 );
	}
	
	private static byte[] bytes( final String path ) {
		final byte[] body = new byte[ 100000 ];
		// The path is repeated cyclically. For "/a.mp3" (length 6), byte 7 is path.charAt(1), 'a',
		// so each path gives its own pattern.
		for( int i = 0; i < body.length; i++ ) body[ i ] = (byte) path.charAt( i % path.length() );
		return body;
	}
	
	private String url( final String path ) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	private List< String > statuses( final String key ) {
		final List< String > list = new ArrayList<>();
		// Status values are kept in broadcast order, so tests can compare the whole sequence for
		// one key.
		for( Intent intent : host.broadcasts( "STATUS_CHANGE" ) ) {
			if( key.equals( intent.getStringExtra( "com.quavebex.andaikan.extra.FILE" ) ) ) list.add( intent.getStringExtra( "com.quavebex.andaikan.extra.STATUS" ) );
		}
		return list;
	}
	
	/**
	 * AUTOPLAY is true exactly when a PendingIntent is given.
	 */
	private Intent download( final String key, final PendingIntent play ) {
		return AudioCacheHost.command( "DOWNLOAD" )
			.putExtra( "com.quavebex.andaikan.extra.FROM_URI", key )
			.putExtra( "com.quavebex.andaikan.extra.AUTOPLAY", play != null )
			.putExtra( "com.quavebex.andaikan.extra.AUTOPLAY_INTENT", play );
	}
	
	private int plays() {
		int count = 0;
		// Counts the broadcasts with action "play" that the application has recorded, which is how
		// the autoplay PendingIntent shows up.
		for( Intent intent : shadowOf( host.application ).getBroadcastIntents() ) {
			if( "play".equals( intent.getAction() ) ) count++;
		}
		return count;
	}
	
	private void openCacheFile( final String filename ) throws Exception {
		// Running the host and then clearing the broadcasts leaves only the broadcasts caused by
		// the test itself.
		host.service.setCurrentFile( filename, false );
		host.run();
		host.broadcasts.clear();
	}
	
	/**
	 * Starts a download of /slow.mp3 and waits until it is midway.
	 */
	private String startSlowDownload( final PendingIntent play ) throws Exception {
		final String key = url( "/slow.mp3" );
		host.send( download( key, play ) );
		host.startServices();
		final File file = new File( host.service.getItemPath( key ) );
		// A non-empty file means the first 1000 bytes have arrived and the server is now blocked
		// on the latch.
		host.waitFor( () -> file.length() > 0 );
		return key;
	}
	
	@Test
	public void twoFilesDownloadIntoTheCacheAndTheLastOneSaves() throws Exception {
		final NotificationManager manager = (NotificationManager) host.application.getSystemService( Context.NOTIFICATION_SERVICE );
		final List< Notification > progress = new ArrayList<>();
		final IntentFilter filter = new IntentFilter( "com.quavebex.andaikan.FileDownloader.broadcast.PROGRESS" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( host.application ).registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				// The notification is captured at each progress broadcast, so the test can check
				// that one existed while progress was reported.
				progress.add( shadowOf( manager ).getNotification( R.id.audio_download_notification ) );
			}
		}, filter );
		// Both downloads share this PendingIntent, so plays() must count one send per download.
		final PendingIntent play = PendingIntent.getBroadcast( host.application, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		openCacheFile( "downloads.cache" );
		host.send( download( url( "/a.mp3" ), play ) );
		host.send( download( url( "/b.mp3" ), play ) );
		host.run();
		for( String path : new String[] { "/a.mp3", "/b.mp3" } ) {
			final String key = url( path );
			assertEquals( List.of( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), statuses( key ) );
			assertTrue( host.service.hasItem( key ) );
			final File file = new File( host.service.getItemPath( key ) );
			assertEquals( new File( host.service.cacheMap.getDirectory() ), file.getParentFile() );
			assertArrayEquals( bytes( path ), Files.readAllBytes( file.toPath() ) );
		}
		assertEquals( 2, host.broadcasts( "DOWNLOADED" ).size() );
		assertFalse( progress.isEmpty() );
		assertNotNull( progress.get( 0 ) );
		assertEquals( 2, plays() );
		// The save broadcast names the cache file opened at the start.
		assertEquals( "downloads.cache", host.broadcasts( "SAVED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.FILENAME" ) );
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
	}
	
	@Test
	public void aCachedKeyOrAnEmptyKeyStartsNoDownloadAndNoForeground() throws Exception {
		openCacheFile( "again.cache" );
		host.send( download( url( "/a.mp3" ), null ) );
		host.run();
		host.broadcasts.clear();
		// The key was cached by the download above, so this call reports success without a new
		// transfer.
		assertTrue( host.service.startDownload( url( "/a.mp3" ) ) );
		assertFalse( host.service.download( "", false, false, null ) );
		// Neither call may start a service.
		assertNull( shadowOf( host.application ).peekNextStartedService() );
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
		host.run();
		// An already cached key is answered with its existing path.
		assertEquals( host.service.getItemPath( url( "/a.mp3" ) ), host.broadcasts( "ALREADY_IN_CACHE" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" ) );
		// The count of active downloads is back at zero, so the next download ends in a save.
		host.send( download( url( "/b.mp3" ), null ) );
		host.run();
		assertEquals( 1, host.broadcasts( "SAVED" ).size() );
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
	}
	
	@Test
	public void anHtmlAnswerEndsInError() throws Exception {
		openCacheFile( "html.cache" );
		host.send( download( url( "/page.html" ), null ) );
		host.run();
		assertEquals( List.of( "QUEUED", "DOWNLOADING", "ERROR" ), statuses( url( "/page.html" ) ) );
		final Intent error = host.broadcasts( "ERROR" ).get( 0 );
		assertEquals( url( "/page.html" ), error.getStringExtra( "com.quavebex.andaikan.extra.FILE" ) );
		// The text/html Content-Type is rejected, and the error message names it.
		assertTrue( error.getStringExtra( "com.quavebex.andaikan.extra.ERROR_MESSAGE" ).contains( "text/html" ) );
		// No file is left behind for a rejected answer.
		assertFalse( new File( host.service.getItemPath( url( "/page.html" ) ) ).exists() );
	}
	
	@Test
	public void aDownloadStoppedMidwayEndsCancelled() throws Exception {
		openCacheFile( "slow.cache" );
		final String key = startSlowDownload( null );
		final File file = new File( host.service.getItemPath( key ) );
		// Stopping the service first and only then opening the latch means the transfer is still
		// running when the stop arrives.
		host.stop( FileDownloader.class );
		slow.countDown();
		host.waitFor( () -> host.service.getItem( key ).status == CacheItem.Status.CANCELLED );
		// The partly written file is removed on cancel.
		assertFalse( file.exists() );
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
	}
	
	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		final PendingIntent play = PendingIntent.getBroadcast( host.application, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		openCacheFile( "first.cache" );
		final String key = startSlowDownload( play );
		final String path = host.service.getItemPath( key );
		// The current file changes while the first download is still blocked midway.
		host.service.setCurrentFile( "second.cache", false );
		slow.countDown();
		host.run();
		assertEquals( path, host.broadcasts( "DOWNLOADED" ).get( 0 ).getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" ) );
		assertEquals( 1, plays() );
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
		// The finished download must not be counted as part of second.cache.
		assertFalse( host.service.isInCache( key ) );
		// Reading first.cache back from disk shows the result was saved to the cache file that was
		// current when the download started.
		final AudioCacheMap first = AudioCacheMap.read( host.application.getFileStreamPath( "first.cache" ) );
		assertTrue( first.hasFile( key ) );
		assertEquals( path, first.getPath( key ) );
		assertEquals( CacheItem.Status.DOWNLOADED, first.getItem( key ).status );
	}
}
