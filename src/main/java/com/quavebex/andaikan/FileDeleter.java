/*
 * An AsyncTask that runs File.delete on a background thread and passes the boolean result to an
 * optional listener.
 */
package com.quavebex.andaikan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, and tells the listener on the main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask< String, Void, Boolean > {
	
	public interface Listener {
		void onDeleted( boolean isDeleted );
	}
	
	private final Listener listener;
	
	public FileDeleter( final Listener listener ) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground( final String... paths ) {
		// Only the first path is used; delete returns false when the file is missing or cannot be
		// removed.
		return new File( paths[ 0 ] ).delete();
	}
	
	@Override
	protected void onPostExecute( final Boolean isDeleted ) {
		if( listener != null ) listener.onDeleted( isDeleted );
	}
}
