/*
 * Runs on the worker thread. It announces DOWNLOADING, then returns at once when the target exists
 * and OVERWRITE is unset. Otherwise it requests the URL, rejects error codes and unwanted types,
 * and streams the body into the file while reporting progress. It always ends with exactly one
 * terminal broadcast, each carrying the request's extras.
 */
package com.quavebex.andaikan;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, each with the request's extras. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends CacheTaskService {
	
	public FileDownloader() {
		super( "FileDownloader" );
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		final String prefix = "com.quavebex.andaikan.FileDownloader.broadcast.";
		final File file = new File( intent.getStringExtra( "com.quavebex.andaikan.extra.TO_PATH" ) );
		// Sent before any check, so even a kept file or an early failure is preceded by
		// DOWNLOADING.
		broadcast( result( prefix + "DOWNLOADING", intent ) );
		// Without OVERWRITE a file that is already there is kept.
		if( file.exists() && ! intent.getBooleanExtra( "com.quavebex.andaikan.extra.OVERWRITE", false ) ) {
			broadcast( result( prefix + "DOWNLOADED", intent ) );
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL( intent.getStringExtra( "com.quavebex.andaikan.extra.FROM_URI" ) ).openConnection();
			final String accept = intent.getStringExtra( "com.quavebex.andaikan.extra.ACCEPT_HEADER" );
			if( accept != null ) connection.setRequestProperty( "Accept", accept );
			final int code = connection.getResponseCode();
			// Codes of 400 and up become an IOException, for example "HTTP 404 Not Found", which
			// leads to the ERROR branch below.
			if( code >= 400 ) throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
			final String type = connection.getContentType();
			final ArrayList< String > unacceptable = intent.getStringArrayListExtra( "com.quavebex.andaikan.extra.UNACCEPTABLE_MIME_TYPES" );
			// Only the media type before any parameter is compared, so "audio/mpeg; charset=x" is
			// checked as "audio/mpeg".
			if( type != null && unacceptable != null && unacceptable.contains( type.split( ";" )[ 0 ].trim() ) ) {
				throw new IOException( "Unacceptable content type " + type );
			}
			// HttpURLConnection returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
			final long total = connection.getContentLength();
			long bytes = 0;
			try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
				final byte[] buffer = new byte[ 65536 ];
				// The stop flag is checked before each read of up to 65536 bytes, and a PROGRESS
				// broadcast follows every write.
				for( int count; ! isStopped && ( count = in.read( buffer ) ) >= 0; ) {
					out.write( buffer, 0, count );
					bytes += count;
					broadcast( result( prefix + "PROGRESS", intent )
						.putExtra( "com.quavebex.andaikan.extra.PROGRESS_BYTES", bytes )
						.putExtra( "com.quavebex.andaikan.extra.TOTAL_BYTES", total ) );
				}
			}
			// The streams are closed by this point; a stop that ended the loop early reports
			// CANCELLED and removes the partial file.
			if( isStopped ) {
				file.delete();
				broadcast( result( prefix + "CANCELLED", intent ) );
			} else {
				broadcast( result( prefix + "DOWNLOADED", intent ) );
			}
		} catch( IOException e ) {
			file.delete();
			broadcast( result( prefix + "ERROR", intent ).putExtra( "com.quavebex.andaikan.extra.ERROR_MESSAGE", e.getMessage() ) );
		} finally {
			if( connection != null ) connection.disconnect();
		}
	}
}
