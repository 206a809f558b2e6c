/*
 * Keeps a map of cached audio items for one cache file at a time and drives their downloads, loads
 * and saves through other services, learning each result from a local broadcast. download starts
 * FileDownloader, loadCache starts AudioCacheLoader, and startSave starts AudioCacheSaver. Four
 * inner receivers, registered in onCreate, settle the outcomes and rebroadcast them as
 * AudioCache.broadcast actions. The shared state is the static caches registry keyed by cache
 * filename, the current cacheMap and currentFile, and the activeDownloads count with the
 * pendingDownloads set, which together decide when to save and leave the foreground. A load of a
 * file that is being saved is held in pendingLoad until that save ends.
 */
package com.quavebex.andaikan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache both as a started service, driven by onStartCommand actions, and as a
 * bound service through ServiceBinder. onCreate must run before any method that broadcasts,
 * because it sets broadcastManager.
 */
public class AudioCacheService extends Service implements AudioCache {
	
	/**
	 * Process-wide registry of maps keyed by cache filename, shared by every instance of the
	 * service and kept after onDestroy. It is a ConcurrentHashMap, which rejects null keys and
	 * values, so putCache turns a null map into a removal.
	 */
	private static Map< String, AudioCacheMap > caches;
	
	/**
	 * Adds a cache item, or removes it if the cache map is <i>null</i>.
	 * @param key The associated filename.
	 * @param cache The cache map.
	 */
	public static void putCache( final String key, final AudioCacheMap cache ) {
		// A null or empty key is ignored completely: nothing is stored and nothing is removed.
		if( key != null && key.length() > 0 ) {
			// The registry is created on the first valid put, so getCacheMap returns null until
			// then.
			if( caches == null ) caches = new ConcurrentHashMap<>();
			if( cache != null ) {
				caches.put( key, cache );
			} else {
				caches.remove( key );
			}
		}
	}
	
	/**
	 * Retrieves a cache item.
	 * @param key The associated filename.
	 * @return A map with cache settings.
	 */
	public static AudioCacheMap getCacheMap( final String key ) {
		// Returns null for a null or empty key, before any put, or when no map is registered under
		// the key.
		if( key != null && key.length() > 0 && caches != null ) {
			return caches.get( key );
		}
		return null;
	}
	
	/**
	 * Sets the boolean "notfound_" + key to true in the private preferences file
	 * "AudioCacheService"; for key "a.cache" the entry is "notfound_a.cache". apply writes
	 * asynchronously, and nothing in this class clears the flag.
	 */
	private static void markNotFound( Context con, final String key ) {
		if( key != null && key.length() > 0 ) {
			SharedPreferences prefs = con.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putBoolean( "notfound_" + key, true );
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Reads the flag that markNotFound writes. The key must not be null; an empty key reports
	 * false without reading the preferences.
	 */
	static boolean isMarkedNotFound( Context con, final String key ) {
		boolean isNotFound = false;
		if( key.length() > 0 ) {
			final SharedPreferences prefs = con.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if( prefs != null ) {
				isNotFound = prefs.getBoolean( "notfound_" + key, false );
			}
		}
		return isNotFound;
	}

	/**
	 * The map for currentFile. The instance initializer creates it, setCurrentFile and the loader
	 * receiver replace it, and onDestroy sets it to null, which is why the item methods check for
	 * null.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Empty until setCurrentFile runs. It is sent with every download as AUDIO_CACHE_FILENAME so
	 * the receivers can tell which cache file a result belongs to.
	 */
	String currentFile = "";
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save is in flight, or empty. While it is set, a second save of that
	 * name is dropped and a load of it is deferred.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose load is in flight, or empty. A second loadCache of the same name is
	 * ignored while it is set.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both timestamps start at zero, so hasChangedSinceSave stays false until a status change or a
	 * load sets lastActivityTime.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Keys whose completion this service expects. It is null rather than empty: each removal that
	 * empties it resets it to null.
	 */
	private Set< String > pendingDownloads;
	/**
	 * Count of downloads that have not yet ended. Every decrement clamps it at zero, and reaching
	 * zero triggers a save and leaving the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * A load deferred by loadCache while the same file is being saved. The saver receiver replays
	 * it.
	 */
	private String pendingLoad = "";
	
	private AudioCacheMap.DeleteListener deleteListener;
	{
		// Runs in the instance initializer, before onCreate, so the first map already has this
		// listener. A deletion reported by the map becomes a DELETED broadcast, and a failed one
		// becomes an ERROR broadcast carrying a message.
		deleteListener = ( key, filename, isDeleted ) -> {
			if( isDeleted ) {
				broadcastDeleted( key, filename );
			} else {
				broadcastFileError( key, getString( R.string.unable_to_delete_file, filename ) );
			}
		};
		// This first map has no status listener until onCreate attaches statusListener.
		cacheMap = new AudioCacheMap( deleteListener );
	}
	
	/**
	 * Optional listener of a bound client, called after each status broadcast. Null means no
	 * callback.
	 */
	private StatusListener listener;
	
	/**
	 * Sets the listener that a bound client is told each status change through.
	 * @param listener The listener, or <i>null</i> for none.
	 */
	public void setStatusListener( final StatusListener listener ) {
		this.listener = listener;
	}
	
	/**
	 * Attached to every map the service adopts. Setting lastActivityTime marks the cache as
	 * changed, so the next saveIfChanged writes it. It then broadcasts STATUS_CHANGE with the
	 * status name, such as "QUEUED", and the key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged( final String key, final CacheItem.Status status ) {
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.quavebex.andaikan.extra.STATUS", status.name() );
			intent.putExtra( "com.quavebex.andaikan.extra.FILE", key );
			broadcastManager.sendBroadcast( intent );
			if( listener != null ) listener.onStatusChanged( key, status );
		}
	};
	
	/**
	 * With no map registered under the key, it creates and registers an empty map and starts a
	 * load of the file; the previous map is not merged in this branch. With a registered map, it
	 * attaches this service's listeners to it and, when saveOld is set and it is a different
	 * object, calls mergeFrom with the map being replaced before switching to it.
	 */
	void setCurrentFile( final String key, final boolean saveOld ) {
		AudioCacheMap map = getCacheMap( key );
		if( map == null ) {
			cacheMap = new AudioCacheMap( deleteListener );
			cacheMap.statusListener = statusListener;
			putCache( key, cacheMap );
			loadCache( key );
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if( saveOld && cacheMap != null && map != cacheMap ) map.mergeFrom( cacheMap );
			cacheMap = map;
		}
		currentFile = key;
	}
	
	/**
	 * Sets the status of a file in the cache.
	 * @param key The associated filename.
	 * @param status A {@link CacheItem.Status} value.
	 */
	public void setItemStatus( final String key, final CacheItem.Status status ) {
		// This and the other item accessors below do nothing, or return false, "" or an empty
		// item, when cacheMap is null, as it is after onDestroy.
		if( cacheMap != null ) cacheMap.setStatus( key, status );
	}
	
	/**
	 * Sets the progress of a download in the cache.
	 * @param key The associated filename.
	 * @param progress The progress of the download.
	 */
	public void setItemProgress( final String key, final int progress ) {
		if( cacheMap != null ) cacheMap.setProgress( key, progress );
	}
	
	/**
	 * Indicates whether a file is in the cache.
	 * @param key The associated filename.
	 * @return <i>true</i> if the file is in the cache, <i>false</i> otherwise.
	 */
	public boolean hasItem( final String key ) {
		return cacheMap != null && cacheMap.hasFile( key );
	}
	
	/**
	 * Retrieves the file object in the cache.
	 * In the case of the FileDownloader class this is the path where the file was downloaded.
	 * @param key The associated filename.
	 * @return The path of the file cached.
	 */
	public String getItemPath( final String key ) {
		return cacheMap == null ? "" : cacheMap.getPath( key );
	}

	/**
	 * Sets the downloaded state for a file in the cache.
	 * @param key The associated filename.
	 * @param isDownloaded <i>true</i> if the file has downloaded, <i>false</i> otherwise.
	 */
	public void setItemDownloaded( final String key, final boolean isDownloaded ) {
		if( cacheMap != null ) cacheMap.setDownloaded( key, isDownloaded );
	}
	
	/**
	 * Retrieves the full CacheItem object for a file in the cache.
	 * @param key The associated filename.
	 * @return A {@link CacheItem} specified by the key or an <i>empty</i> object if there is no cache map.
	 */
	public CacheItem getItem( final String key ) {
		return cacheMap == null ? CacheItem.empty() : cacheMap.getItem( key );
	}
	
	/**
	 * Adds a remote file to the download queue.
	 * Note: {@link #download(String, boolean, boolean, PendingIntent)} performs a more complete operation.
	 * @param key The associated filename.
	 * @return <i>true</i> if the file was added successfully, <i>false</i> otherwise.
	 */
	public boolean startDownload( final String key ) {
		// Same as download with no overwrite, no autoplay and no PendingIntent, so it can take the
		// already-cached fast path.
		return download( key, false, false, null );
	}
	
	/**
	 * Indicates whether a file is cached or being downloaded.
	 * @param key The associated filename.
	 * @return <i>true</i> if the file is in the cache or being downloaded, <i>false</i> otherwise.
	 */
	public boolean isInCache( final String key ) {
		return cacheMap != null && cacheMap.isTracked( key );
	}
	
	/**
	 * Indicates whether a file is currently being downloaded.
	 * @param key The associated filename.
	 * @return <i>true</i> if the file is being downloaded, <i>false</i> otherwise.
	 */
	boolean isDownloading( final String key ) {
		// True only for keys still in pendingDownloads; false for a null key or when the set is
		// null.
		return pendingDownloads != null && key != null && pendingDownloads.contains( key );
	}
	
	/**
	 * Returns true once the request is accepted, even when the path is empty or the file is
	 * already gone. It returns false when there is no map, the key is empty, NetworkUtil reports
	 * offline, or the map has no file for the key.
	 */
	public boolean deleteItem( final String key ) {
		if( cacheMap != null && key != null && key.length() > 0 && NetworkUtil.isOnline() && cacheMap.hasFile( key ) ) {
			final String path = cacheMap.getPath( key );
			if( path != null && path.length() > 0 ) {
				final File localFile = new File( path );
				if( localFile.exists() ) {
					// Deletes asynchronously. The callback resets the item to not downloaded with
					// status READY and broadcasts DELETED, or broadcasts ERROR with a message
					// naming the path.
					new FileDeleter(
							isDeleted -> {
								if( isDeleted ) {
									cacheMap.setDownloaded( key, false );
									cacheMap.setStatus( key, CacheItem.Status.READY );
									broadcastDeleted( key, path );
								} else {
									broadcastFileError( key, getString( R.string.unable_to_delete_file, path ) );
								}
							}
					).execute( path );
					return true;
				} else {
					// The file is missing on disk, so the item is reset at once and no DELETED
					// broadcast is sent.
					cacheMap.setDownloaded( key, false );
					cacheMap.setStatus( key, CacheItem.Status.READY );
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a remote file to the download queue.
	 * @param key The associated filename.
	 * @param overwrite If <i>true</i>, downloads the file even if it is already cached.
	 * @return <i>true</i> if the file was added successfully, <i>false</i> otherwise.
	 */
	public boolean download( final String key, final boolean overwrite, final boolean autoplay, final PendingIntent intent ) {
		// A key that is already pending reports success without being queued again, even when
		// overwrite is set.
		if( isDownloading( key ) ) return true;
		if( cacheMap != null && key != null && key.length() > 0 ) {
			// Fast path: without overwrite, a recorded path whose file exists is marked READY and
			// announced as ALREADY_IN_CACHE with its key and path. If the file is missing, a fresh
			// download follows.
			if( ! overwrite && cacheMap.hasFile( key ) ) {
				String filename = cacheMap.getPath( key );
				File localFile = new File( filename );
				if( localFile.exists() ) {
					cacheMap.setStatus( key, CacheItem.Status.READY );
					Intent fastDownloadIntent = new Intent();
					fastDownloadIntent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.ALREADY_IN_CACHE" );
					fastDownloadIntent.addCategory( Intent.CATEGORY_DEFAULT );
					fastDownloadIntent.putExtra( "com.quavebex.andaikan.extra.FROM_URI", key );
					fastDownloadIntent.putExtra( "com.quavebex.andaikan.extra.TO_PATH", filename );
					broadcastManager.sendBroadcast( fastDownloadIntent );
					return true;
				}
			}
			// When offline, this returns false without entering the foreground.
			if( NetworkUtil.isOnline() ) {
				// Marks the item QUEUED and makes sure the cache directory exists; the result of
				// mkdirs is not checked.
				cacheMap.setStatus( key, CacheItem.Status.QUEUED );
				File dir = new File( cacheMap.getDirectory() );
				dir.mkdirs();
				// Allocates a new path and records it before the intent is built, so TO_PATH reads
				// back the path just set.
				String path = cacheMap.newPath( key );
				cacheMap.setPath( key, path );
				Intent downloadIntent = new Intent( this, FileDownloader.class );
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.FROM_URI", key );
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.TO_PATH", cacheMap.getPath( key ) );
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.ACCEPT_HEADER", "audio/*" );
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.AUTOPLAY", autoplay );
				// Lets FileDownloaderReceiver compare the owning cache file with currentFile when
				// the result arrives.
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.AUDIO_CACHE_FILENAME", currentFile );
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.TIMESTAMP", System.currentTimeMillis() );
				if( intent != null ) downloadIntent.putExtra( "com.quavebex.andaikan.extra.AUTOPLAY_INTENT", intent );
				// The downloader is always sent false here; the overwrite parameter only decides
				// whether the fast path is skipped.
				downloadIntent.putExtra( "com.quavebex.andaikan.extra.OVERWRITE", false );
				// text/html is passed to the downloader as an unacceptable content type.
				ArrayList< String > mimeTypes = new ArrayList< String >();
				mimeTypes.add( "text/html" );
				downloadIntent.putStringArrayListExtra( "com.quavebex.andaikan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );
				// The shared builder is reused and its text cleared. PROGRESS broadcasts later
				// fill in the filename and progress.
				NotificationCompat.Builder builder = getNotificationBuilder();
				Notification notification = builder.setContentText( "" ).build();
				// Each download that is started counts one active download. The receivers
				// subtract one for each download that finishes, is cancelled or fails. When the count
				// reaches zero they save the cache and leave the foreground.
				activeDownloads += 1;
				// All downloads share one fixed notification id, so the foreground notification is
				// a single entry that PROGRESS updates in place.
				startForeground( R.id.audio_download_notification, notification );
				startService( downloadIntent );
				// Tracked last, so a repeat call for the same key returns early through
				// isDownloading.
				trackPendingDownload( key );
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the five FileDownloader broadcasts. An event is acted on when it belongs to
	 * currentFile or when its key is tracked in the current map; the actions are exclusive even
	 * though each is tested with a separate if.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheKey = intent.getStringExtra( "com.quavebex.andaikan.extra.AUDIO_CACHE_FILENAME" );
			// For example, currentFile "a.cache" with extra "a.cache" gives true; a missing extra
			// gives false.
			boolean isPrimary = cacheKey != null && cacheKey.equals( currentFile );
			if( "com.quavebex.andaikan.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
				// A DOWNLOADING event also tracks the key. This way downloads started elsewhere
				// are counted as active and pending, and their completion is matched later.
				if( key != null && key.length() > 0 && ( isPrimary || cacheMap.isTracked( key ) ) ) {
					String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" );
					cacheMap.setStatus( key, CacheItem.Status.DOWNLOADING );
					// Counts only downloads that are not already pending. After download() the
					// count is 1 and the key is tracked, so this event leaves the count at 1
					// instead of 2.
					if( ! isDownloading( key ) ) activeDownloads += 1;
					trackPendingDownload( key );
					Intent audioCacheIntent = new Intent();
					audioCacheIntent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.DOWNLOADING" );
					audioCacheIntent.addCategory( Intent.CATEGORY_DEFAULT );
					audioCacheIntent.putExtra( "com.quavebex.andaikan.extra.FROM_URI", key );
					audioCacheIntent.putExtra( "com.quavebex.andaikan.extra.TO_PATH", filename );
					broadcastManager.sendBroadcast( audioCacheIntent );
				}
			}
			if( "com.quavebex.andaikan.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
				if( key != null && key.length() > 0 ) {
					if( isPrimary || cacheMap.isTracked( key ) ) {
						String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" );
						// Marks the item as present on disk and sets status DOWNLOADED.
						cacheMap.setDownloaded( key, true );
						cacheMap.setStatus( key, CacheItem.Status.DOWNLOADED );
						// Sends the autoplay PendingIntent if one was attached; a cancelled
						// PendingIntent is ignored.
						if( intent.getBooleanExtra( "com.quavebex.andaikan.extra.AUTOPLAY", false ) ) {
							PendingIntent pendingIntent = intent.getParcelableExtra( "com.quavebex.andaikan.extra.AUTOPLAY_INTENT" );
							if( pendingIntent != null ) {
								try {
									pendingIntent.send();
								} catch( PendingIntent.CanceledException e ) {}
							}
						}
						// Must be computed before the key is removed from pendingDownloads,
						// because isDownloading is false afterwards.
						boolean serviceWasUsed = isPrimary || isDownloading( key );
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						broadcastDownloaded( key, filename );
						// Only downloads that this service counted are subtracted. At zero it
						// saves if the cache changed and leaves the foreground, removing the
						// notification.
						if( serviceWasUsed ) {
							activeDownloads -= 1;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
					// Runs even when the tracked branch above also handled the key. The result is
					// passed to AudioCacheUpdater with all of the incoming extras plus the owning
					// cache file, key and path, and only when all three are non-empty.
					if( ! isPrimary ) {
						// The download belongs to another cache file, so let the updater record it there.
						String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" );
						if( cacheKey != null && ! cacheKey.isEmpty() && key != null && ! key.isEmpty() && filename != null && ! filename.isEmpty() ) {
							Intent updaterIntent = new Intent( "com.quavebex.andaikan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							if( intent != null ) updaterIntent.putExtras( intent.getExtras() );
							updaterIntent.putExtra( "com.quavebex.andaikan.extra.AUDIO_CACHE_FILENAME", cacheKey );
							updaterIntent.putExtra( "com.quavebex.andaikan.extra.KEY", key );
							updaterIntent.putExtra( "com.quavebex.andaikan.extra.PATH", filename );
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			// Updates the shared notification with the file's name and byte progress. The longs
			// are cast to int for setProgress.
			if( "com.quavebex.andaikan.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
				if( key != null && key.length() > 0 && ( isPrimary || cacheMap.isTracked( key ) ) ) {
					long progress = intent.getLongExtra( "com.quavebex.andaikan.extra.PROGRESS_BYTES", 0 );
					long total = intent.getLongExtra( "com.quavebex.andaikan.extra.TOTAL_BYTES", 0 );
					String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" );
					if( filename == null ) filename = "";
					else {
						// Keeps only the last path segment, trying '/' and then '\\'; for example
						// "/data/x/song.mp3" becomes "song.mp3".
						int index = filename.lastIndexOf( '/' );
						if( index < 0 ) index = filename.lastIndexOf( '\\' );
						if( index >= 0 ) filename = filename.substring( index + 1 );
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setContentText( filename ).setProgress( (int) total, (int) progress, false ).build();
					// Uses the foreground notification's id, so this replaces its content rather
					// than posting a new notification.
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			}
			// Marks the item CANCELLED and settles the count the same way as a finished download,
			// but sends no DOWNLOADED broadcast.
			if( "com.quavebex.andaikan.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
				if( key != null && key.length() > 0 && ( isPrimary || cacheMap.isTracked( key ) ) ) {
					cacheMap.setStatus( key, CacheItem.Status.CANCELLED );
					if( isPrimary || isDownloading( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						activeDownloads -= 1;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			// Marks the item ERROR. It rebroadcasts the downloader's message with the key, or
			// sends the generic error, whose FILE is empty, when there is no message.
			if( "com.quavebex.andaikan.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
				if( key != null && key.length() > 0 && ( isPrimary || cacheMap.isTracked( key ) ) ) {
					cacheMap.setStatus( key, CacheItem.Status.ERROR );
					String error = intent.getStringExtra( "com.quavebex.andaikan.extra.ERROR_MESSAGE" );
					if( error != null && error.length() > 0 ) {
						Intent errorIntent = new Intent();
						errorIntent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.ERROR" );
						errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
						errorIntent.putExtra( "com.quavebex.andaikan.extra.ERROR_MESSAGE", error );
						errorIntent.putExtra( "com.quavebex.andaikan.extra.FILE", key );
						broadcastManager.sendBroadcast( errorIntent );
					}
					else broadcastError();
					if( isPrimary || isDownloading( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						activeDownloads -= 1;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater, which records downloads for cache files other than
	 * currentFile. SAVED sends the autoplay intent and always broadcasts DOWNLOADED. All three
	 * actions settle activeDownloads and pendingDownloads, but only for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.PATH" );
					if( intent.getBooleanExtra( "com.quavebex.andaikan.extra.AUTOPLAY", false ) ) {
						PendingIntent pendingIntent = intent.getParcelableExtra( "com.quavebex.andaikan.extra.AUTOPLAY_INTENT" );
						if( pendingIntent != null ) {
							try {
								pendingIntent.send();
							} catch( PendingIntent.CanceledException e ) {}
						}
					}
					if( isDownloading( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						broadcastDownloaded( key, filename );
						activeDownloads -= 1;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					} else broadcastDownloaded( key, filename );
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					if( isDownloading( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						activeDownloads -= 1;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
				String key = intent.getStringExtra( "com.quavebex.andaikan.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					if( isDownloading( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						activeDownloads -= 1;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Null or empty names are ignored.
	 */
	void loadCache( final String filename ) {
		// A load of the file that is being saved waits in pendingLoad until the save ends.
		if( filename != null && filename.length() > 0 && filename.equals( savingFilename ) ) {
			pendingLoad = filename;
			return;
		}
		// loadingFilename is set before the loader starts, so a second request for the same name
		// arriving meanwhile is dropped. For example, a load of "a" requested during its save
		// waits in pendingLoad; SAVED then calls here again and the loader starts.
		if( filename != null && filename.length() > 0 && ! filename.equals( loadingFilename ) ) {
			Intent loadIntent = new Intent( this, AudioCacheLoader.class );
			loadIntent.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename );
			loadingFilename = filename;
			startService( loadIntent );
			if( filename.equals( pendingLoad ) ) pendingLoad = "";
		}
	}

	/**
	 * Handles the results of AudioCacheLoader. A MERGE_AND_DELETE result folds another file into
	 * the current cache, a result for currentFile adopts the loaded map, and a result for another
	 * requested name only announces it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.quavebex.andaikan.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				if( filename != null && filename.length() > 0 ) {
					// Acts only when the name differs from currentFile and a map is registered
					// under it. That map takes the current map's contents through mergeFrom,
					// becomes current, and is registered under currentFile. The source file is
					// then deleted with its result ignored, flagged not-found, and dropped from
					// the registry. Otherwise nothing is broadcast.
					if( intent.getBooleanExtra( "com.quavebex.andaikan.extra.MERGE_AND_DELETE", false ) ) {
						boolean deleteTempFile = false;
						if( filename != null && filename.length() > 0 && ! filename.equals( currentFile ) ) {
							AudioCacheMap map = getCacheMap( filename );
							if( map != null ) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if( map != cacheMap && cacheMap != null ) map.mergeFrom( cacheMap );
								cacheMap = map;
								putCache( currentFile, cacheMap );
								File localFile = getFileStreamPath( filename );
								String path = localFile.getAbsolutePath();
								if( localFile.exists() ) {
									new FileDeleter( isDeleted -> {} ).execute( path );
								}
								markNotFound( AudioCacheService.this, filename );
								if( filename != null && filename.length() > 0 && caches != null ) caches.remove( filename );
								deleteTempFile = true;
							}
						}
						if( deleteTempFile ) {
							// Marks the merged cache as changed so the next saveIfChanged writes
							// it under currentFile.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					} else if( filename.equals( currentFile ) ) {
						// Adopts the map registered under the name and merges the previous map
						// into it. Updating lastActivityTime marks the result for the next save.
						setCurrentFile( filename, true );
						if( filename.equals( pendingLoad ) ) pendingLoad = "";
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded( filename );
						loadingFilename = "";
					} else if( filename.equals( loadingFilename ) ) {
						// Another file that was asked for stays registered under its name, for setCurrentFile.
						broadcastLoaded( filename );
						loadingFilename = "";
					}
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				// Only a cancel for the load in flight is broadcast and cleared.
				String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				if( filename != null && filename.equals( loadingFilename ) ) {
					broadcastCancelled( filename );
					loadingFilename = "";
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
				final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				// A missing source of a merge is only flagged for isMarkedNotFound, with no
				// broadcast. A missing file for the load in flight is reported as a generic error.
				if( intent.getBooleanExtra( "com.quavebex.andaikan.extra.MERGE_AND_DELETE", false ) ) {
					markNotFound( AudioCacheService.this, filename );
				} else if( filename != null && filename.equals( loadingFilename ) ) {
					broadcastError();
					loadingFilename = "";
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				// Errors while merging are ignored; only an error for the load in flight is
				// broadcast.
				if( ! intent.getBooleanExtra( "com.quavebex.andaikan.extra.MERGE_AND_DELETE", false ) ) {
					if( filename != null && filename.equals( loadingFilename ) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Saves the current map under the given name, which the SAVE_CACHE action may set to something
	 * other than currentFile.
	 */
	void saveFile( final String filename ) {
		startSave( filename, cacheMap );
	}

	/**
	 * Handles the results of AudioCacheSaver, and only for the save in flight. Every outcome
	 * clears savingFilename before replaying a deferred load; otherwise loadCache would see the
	 * same name still saving and defer it again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.quavebex.andaikan.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				if( filename != null && filename.equals( savingFilename ) ) {
					// Recording the save time makes hasChangedSinceSave false until the next
					// activity.
					lastSaveTime = System.currentTimeMillis();
					Intent audioCacheIntent = new Intent();
					audioCacheIntent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.SAVED" );
					audioCacheIntent.addCategory( Intent.CATEGORY_DEFAULT );
					audioCacheIntent.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( audioCacheIntent );
					savingFilename = "";
					if( pendingLoad != null && pendingLoad.length() > 0 ) {
						loadCache( pendingLoad );
						pendingLoad = "";
					}
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				if( filename != null && filename.equals( savingFilename ) ) {
					broadcastCancelled( filename );
					savingFilename = "";
					if( pendingLoad != null && pendingLoad.length() > 0 ) {
						loadCache( pendingLoad );
						pendingLoad = "";
					}
				}
			} else
			if( "com.quavebex.andaikan.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				final String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
				if( filename != null && filename.equals( savingFilename ) ) {
					broadcastError();
					savingFilename = "";
					if( pendingLoad != null && pendingLoad.length() > 0 ) {
						loadCache( pendingLoad );
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Called when the last download ends and in onDestroy, so unchanged caches are not rewritten.
	 */
	private void saveIfChanged() {
		if( hasChangedSinceSave() ) {
			startSave( currentFile, cacheMap );
		}
	}

	/**
	 * A request for a name that is already saving is dropped, not queued. The map is registered in
	 * caches under the filename before AudioCacheSaver is started as a foreground service.
	 */
	private void startSave( final String filename, final AudioCacheMap map ) {
		if( filename != null && filename.length() > 0 && map != null && ! filename.equals( savingFilename ) ) {
			Intent saveIntent = new Intent( this, AudioCacheSaver.class );
			putCache( filename, map );
			saveIntent.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename );
			savingFilename = filename;
			ContextCompat.startForegroundService( this, saveIntent );
		}
	}

	/**
	 * For example, activity at 1000 and save at 900 gives true; equal times give false.
	 */
	private boolean hasChangedSinceSave() {
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Built once and reused for every download. On Android O and later it posts to the
	 * "audio_cache" channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) )
				.setCategory( Notification.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}

	private void trackPendingDownload( String key ) {
		// ArraySet ignores duplicates, so tracking a key twice keeps one entry.
		if( pendingDownloads == null ) pendingDownloads = new ArraySet<>();
		pendingDownloads.add( key );
	}

	void broadcastDownloaded( final String fromUrl, final String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.FROM_URI", fromUrl );
		intent.putExtra( "com.quavebex.andaikan.extra.TO_PATH", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Uses the same action as broadcastFileError but has no message and an empty FILE, so
	 * listeners can't tie it to a key.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.FILE", "" );
		broadcastManager.sendBroadcast( intent );
	}

	void broadcastLoaded( final String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	void broadcastFileError( final String filename, final String message ) {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.quavebex.andaikan.extra.FILE", filename );
		broadcastManager.sendBroadcast( intent );
	}

	void broadcastCancelled( final String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	void broadcastDeleted( final String key, final String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.quavebex.andaikan.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.quavebex.andaikan.extra.FROM_URI", key );
		intent.putExtra( "com.quavebex.andaikan.extra.TO_PATH", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		return new ServiceBinder<>( this );
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind( Intent intent ) {
		// Returning true asks Android to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved( Intent intent ) {
		super.onTaskRemoved( intent );
	}

	/**
	 * Creates a quiet notification channel on Android O and later: low importance, hidden on the
	 * lock screen, with no badge, lights or vibration. It then attaches the status listener and
	 * registers each receiver once, guarded by its null check.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}
		// Replaces a missing map or the shared EMPTY map, so the status listener is never attached
		// to EMPTY.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) cacheMap = new AudioCacheMap( deleteListener );
		cacheMap.statusListener = statusListener;
		if( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.quavebex.andaikan.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.quavebex.andaikan.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.quavebex.andaikan.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.quavebex.andaikan.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.quavebex.andaikan.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver( downloaderReceiver, filter );
		}
		if( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.quavebex.andaikan.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver( saverReceiver, filter );
			// Resetting the in-flight names at registration means no stale save or load blocks new
			// requests.
			savingFilename = "";
		}
		if( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.quavebex.andaikan.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver( loaderReceiver, filter );
			loadingFilename = "";
		}
		if( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.quavebex.andaikan.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver( updaterReceiver, filter );
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Dispatches on the action; START_NOT_STICKY means the system does not restart the service
		// after killing it.
		String action = intent.getAction();
		if( action.equals( "com.quavebex.andaikan.AudioCache.action.START" ) ) {
			// Nothing to do; starting the service is enough.
		} else if( action.equals( "com.quavebex.andaikan.AudioCache.action.SAVE_CACHE" ) ) {
			String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
			// With no filename given, the SAVE_CACHE and LOAD_CACHE actions fall back to
			// currentFile when one is set.
			if( ( filename == null || filename.length() == 0 ) && ( currentFile != null && currentFile.length() > 0 ) ) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, it saves only when there was activity after the last save;
			// without it, it always saves.
			if( ! intent.getBooleanExtra( "com.quavebex.andaikan.extra.ONLY_IF_CHANGED", false ) || hasChangedSinceSave() ) {
				saveFile( filename );
			}
		} else if( action.equals( "com.quavebex.andaikan.AudioCache.action.LOAD_CACHE" ) ) {
			String filename = intent.getStringExtra( "com.quavebex.andaikan.extra.FILENAME" );
			if( ( filename == null || filename.length() == 0 ) && ( currentFile != null && currentFile.length() > 0 ) ) {
				filename = currentFile;
			}
			loadCache( filename );
		} else if( action.equals( "com.quavebex.andaikan.AudioCache.action.SET_ITEM" ) ) {
			// Not handled.
		} else if( action.equals( "com.quavebex.andaikan.AudioCache.action.DOWNLOAD" ) ) {
			String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.quavebex.andaikan.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.quavebex.andaikan.extra.AUTOPLAY", false );
			PendingIntent pendingIntent = intent.getParcelableExtra( "com.quavebex.andaikan.extra.AUTOPLAY_INTENT" );
			download( key, overwrite, autoplay, pendingIntent );
		} else if( action.equals( "com.quavebex.andaikan.AudioCache.action.DELETE" ) ) {
			String key = intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" );
			deleteItem( key );
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late broadcast reaches the state cleared below;
		// the SAVED result of the save started here is therefore not received.
		if( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if( saverReceiver != null ) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}
		if( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}
		if( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		// Must run before cacheMap is set to null, because startSave skips a null map.
		saveIfChanged();
		if( cacheMap != null ) {
			// The map can remain in the static registry, so its listeners are detached to stop it
			// calling back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
}
