/*
 * Items are created on demand by item(), so every setter also adds its key. Each listener field is
 * copied to a local before use, and callbacks run after the lock is released. setPath and
 * mergeFrom pass the path they replace to deleteUnused, which deletes that file through
 * FileDeleter once isUsed finds that no entry holds it. read and write move the map to and from a
 * JSON object through AtomicFile.
 */
package com.quavebex.andaikan;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link CacheItem}s of one cache file, by key (the remote URL). Worker threads use it too, so
 * the items are read and written under the map's lock, and the listeners are called outside it.
 * A file that no entry points to any more is deleted, and the result goes to the deleteListener.
 */
public class AudioCacheMap {
	
	/**
	 * Receives the key whose path change or replacement freed the file, that file's path, and the
	 * result of File.delete; it is called from FileDeleter's onPostExecute.
	 */
	public interface DeleteListener {
		void onDeleted( String key, String filename, boolean isDeleted );
	}
	
	/**
	 * A placeholder map with no listeners.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );
	
	/**
	 * Read into a local before each call, so another thread that clears it between the null check
	 * and the call cannot cause a NullPointerException.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	/**
	 * Insertion-ordered, so write emits keys in the order they were first added; replacing a key
	 * keeps its position.
	 */
	private final Map< String, CacheItem > items = new LinkedHashMap<>();
	
	public AudioCacheMap( final DeleteListener deleteListener ) {
		this.deleteListener = deleteListener;
	}
	
	/**
	 * The caller holds the lock. A missing entry is made.
	 */
	private CacheItem item( final String key ) {
		CacheItem item = items.get( key );
		if( item == null ) {
			// The new entry is stored, so a setter alone makes isTracked true for the key.
			item = CacheItem.empty();
			items.put( key, item );
		}
		return item;
	}
	
	public void setStatus( final String key, final CacheItem.Status status ) {
		synchronized( this ) {
			item( key ).status = status;
		}
		// Called after the lock is released, so a listener that calls back into the map or blocks
		// does not keep other threads out.
		final StatusListener listener = statusListener;
		if( listener != null ) listener.onStatusChanged( key, status );
	}
	
	public synchronized void setProgress( final String key, final int progress ) {
		// Unlike setStatus, the progress and downloaded setters notify nobody.
		item( key ).progress = progress;
	}
	
	public synchronized void setDownloaded( final String key, final boolean isDownloaded ) {
		item( key ).downloaded = isDownloaded;
	}
	
	public void setPath( final String key, final String path ) {
		final String oldPath;
		synchronized( this ) {
			final CacheItem item = item( key );
			// The old path is read under the same lock as the write, so it is exactly the value
			// this call replaced.
			oldPath = item.path;
			item.path = path;
		}
		// Runs outside the lock, and isUsed checks again under the lock; with two keys on a.mp3,
		// moving one keeps the file and moving the second deletes it.
		deleteUnused( key, oldPath );
	}
	
	public synchronized String getPath( final String key ) {
		final CacheItem item = items.get( key );
		// A missing entry and a null path both give "", so callers need no null check.
		return item == null || item.path == null ? "" : item.path;
	}
	
	public synchronized CacheItem getItem( final String key ) {
		final CacheItem item = items.get( key );
		// An unknown key gets a fresh item that is not stored, so changes to it are lost; a known
		// key gets the live stored item.
		return item == null ? CacheItem.empty() : item;
	}
	
	/**
	 * @return <i>true</i> if the file of the key has been downloaded, <i>false</i> otherwise.
	 */
	public synchronized boolean hasFile( final String key ) {
		final CacheItem item = items.get( key );
		return item != null && item.downloaded;
	}
	
	/**
	 * @return <i>true</i> if the map has an entry for the key, <i>false</i> otherwise.
	 */
	public synchronized boolean isTracked( final String key ) {
		return items.containsKey( key );
	}
	
	/**
	 * @return The folder that files are downloaded to.
	 */
	public String getDirectory() {
		// The folder is not created here; the tests create it with mkdirs before writing into it.
		return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ), "AudioCache" ).getPath();
	}
	
	/**
	 * @return A path in the download folder, named after the key's last path segment, that no file
	 * and no entry uses yet: "a.mp3", else "a-1.mp3", "a-2.mp3"...
	 */
	public synchronized String newPath( final String key ) {
		String name = key == null ? null : Uri.parse( key ).getLastPathSegment();
		if( name == null || name.length() == 0 ) name = "audio";
		final int dot = name.lastIndexOf( '.' );
		// Because the test is dot > 0, a leading dot stays in the base: ".mp3" has no extension
		// and would become ".mp3-1".
		final String base = dot > 0 ? name.substring( 0, dot ) : name;
		final String extension = dot > 0 ? name.substring( dot ) : "";
		File file = new File( getDirectory(), name );
		// A path is taken if its file exists or any entry holds it, so a path already given to
		// setPath is not handed out again; with a.mp3 and a-1.mp3 taken, the loop stops at i = 2
		// on a-2.mp3.
		for( int i = 1; file.exists() || isUsed( file.getPath() ); i++ ) {
			file = new File( getDirectory(), base + "-" + i + extension );
		}
		return file.getPath();
	}
	
	/**
	 * Copies the other map's entries into this one; they replace this map's entries for the same key.
	 */
	public void mergeFrom( final AudioCacheMap other ) {
		// Copies are made under the other map's lock and inserted later under this one's, so both
		// locks are never held together and the two maps share no CacheItem.
		final Map< String, CacheItem > copies = new LinkedHashMap<>();
		synchronized( other ) {
			for( Map.Entry< String, CacheItem > entry : other.items.entrySet() ) {
				final CacheItem item = entry.getValue();
				final CacheItem copy = CacheItem.empty();
				copy.status = item.status;
				copy.progress = item.progress;
				copy.path = item.path;
				copy.downloaded = item.downloaded;
				copies.put( entry.getKey(), copy );
			}
		}
		for( Map.Entry< String, CacheItem > entry : copies.entrySet() ) {
			final CacheItem old;
			synchronized( this ) {
				old = items.put( entry.getKey(), entry.getValue() );
			}
			// The replaced entry's file survives when the new entry or any other still holds that
			// path; keys found only in this map are kept.
			if( old != null ) deleteUnused( entry.getKey(), old.path );
		}
	}
	
	/**
	 * Deletes the file at path off the main thread if it exists and no entry points to it.
	 */
	private void deleteUnused( final String key, final String path ) {
		// isUsed runs after the caller has released its lock, so it sees whatever entries exist at
		// that moment.
		if( path != null && path.length() > 0 && ! isUsed( path ) && new File( path ).exists() ) {
			new FileDeleter( isDeleted -> {
				// The listener is read when the deletion finishes, so the one set at that time
				// gets the result.
				final DeleteListener listener = deleteListener;
				if( listener != null ) listener.onDeleted( key, path, isDeleted );
			} ).execute( path );
		}
	}
	
	/**
	 * A linear scan; newPath calls it while holding this same reentrant lock.
	 */
	private synchronized boolean isUsed( final String path ) {
		for( CacheItem item : items.values() ) {
			if( path.equals( item.path ) ) return true;
		}
		return false;
	}
	
	/**
	 * Reads a cache file: a JSON object of the items by key.
	 */
	public static AudioCacheMap read( final File file ) throws IOException, JSONException {
		// AtomicFile rolls back an interrupted write before reading, so a half-written file is not
		// parsed.
		final JSONObject json = new JSONObject( new String( new AtomicFile( file ).readFully(), "UTF-8" ) );
		// The loaded map reports deletions to no one until its deleteListener is set.
		final AudioCacheMap map = new AudioCacheMap( null );
		for( Iterator< String > keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject entry = json.getJSONObject( key );
			final CacheItem item = map.item( key );
			// An unknown status name makes valueOf throw IllegalArgumentException and a missing
			// field throws JSONException; either one aborts the whole read.
			item.status = CacheItem.Status.valueOf( entry.getString( "status" ) );
			item.progress = entry.getInt( "progress" );
			item.path = entry.getString( "path" );
			item.downloaded = entry.getBoolean( "downloaded" );
		}
		return map;
	}
	
	/**
	 * Writes the items to a cache file, which is replaced whole or not at all.
	 */
	public void write( final File file ) throws IOException, JSONException {
		final JSONObject json = new JSONObject();
		// Only the JSON snapshot is built under the lock; the disk write follows after the lock is
		// released.
		synchronized( this ) {
			for( Map.Entry< String, CacheItem > entry : items.entrySet() ) {
				final CacheItem item = entry.getValue();
				json.put( entry.getKey(), new JSONObject()
					.put( "status", item.status.name() )
					.put( "progress", item.progress )
					.put( "path", item.path )
					.put( "downloaded", item.downloaded ) );
			}
		}
		final AtomicFile atomicFile = new AtomicFile( file );
		// finishWrite commits the new content and failWrite restores the previous file, so a
		// reader sees either the old content or the new.
		final FileOutputStream out = atomicFile.startWrite();
		try {
			out.write( json.toString().getBytes( "UTF-8" ) );
			atomicFile.finishWrite( out );
		} catch( IOException e ) {
			atomicFile.failWrite( out );
			throw e;
		}
	}
}
