/*
 * Gives each worker service a stop flag, a foreground notification and a reply path; result copies
 * the request's extras into a new action, so receivers can match each reply to its request.
 */
package com.quavebex.andaikan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the services that work for AudioCacheService off the main thread, one intent at a
 * time. Each reports by LocalBroadcastManager with the request's extras.
 */
abstract class CacheTaskService extends IntentService {
	
	/**
	 * Set when the service is stopped. Work that has not ended then reports CANCELLED.
	 */
	volatile boolean isStopped;
	
	CacheTaskService( final String name ) {
		super( name );
	}
	
	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so work still running on the worker thread sees it at its
		// next check, as FileDownloader's read loop does.
		isStopped = true;
		super.onDestroy();
	}
	
	/**
	 * A service started with startForegroundService calls this while it works.
	 */
	void startForeground() {
		startForeground( R.id.audio_cache_notification, new NotificationCompat.Builder( this, "audio_cache" )
			.setContentTitle( getString( R.string.audio_manager_notification_channel ) )
			.setSmallIcon( android.R.drawable.ic_menu_save )
			.build() );
	}
	
	/**
	 * @return A broadcast of the action, with CATEGORY_DEFAULT and the request's extras.
	 */
	static Intent result( final String action, final Intent request ) {
		final Intent intent = new Intent( action );
		// An intent that carries a category matches only filters that list it, which is why
		// AudioCacheHost's filter adds CATEGORY_DEFAULT.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if( request.getExtras() != null ) intent.putExtras( request.getExtras() );
		return intent;
	}
	
	void broadcast( final Intent intent ) {
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}
}
