/*
 * Built once per test. The constructor clears static state, registers a recorder for the
 * AudioCache actions, and starts and binds the service. send delivers commands, run loops until no
 * started service or looper work is left, waitFor polls for work that run cannot drive, and
 * broadcasts filters the record by the last part of the action. Controllers are kept per class, so
 * repeated starts reach the same instance.
 */
package com.quavebex.andaikan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for AudioCacheService under Robolectric, which only records the services
 * that code starts: it starts and binds AudioCacheService, starts each service that the code asks
 * for, waits for their threads and runs the main looper. It records each broadcast that
 * AudioCacheService sends.
 */
class AudioCacheHost {
	
	final Application application = RuntimeEnvironment.getApplication();
	final List< Intent > broadcasts = new ArrayList<>();
	/**
	 * The running services that the code started, by class name.
	 */
	final Map< String, ServiceController< ? extends Service > > started = new HashMap<>();
	final ServiceController< AudioCacheService > controller;
	final AudioCacheService service;
	/**
	 * Increases with every startCommand, so each delivered intent gets a distinct start id, as
	 * under the system.
	 */
	private int startId = 1;
	
	@SuppressWarnings( "unchecked" )
	AudioCacheHost() throws ReflectiveOperationException {
		// Each test is a new process: the process-wide LocalBroadcastManager and cache registry start anew.
		for( Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField( "mInstance" ), AudioCacheService.class.getDeclaredField( "caches" ) } ) {
			field.setAccessible( true );
			// Both fields are static, as set with a null receiver requires; a null mInstance makes
			// the next getInstance build a manager with no receivers from an earlier host.
			field.set( null, null );
		}
		final IntentFilter filter = new IntentFilter();
		for( String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "CANCELLED", "DELETED" } ) {
			filter.addAction( "com.quavebex.andaikan.AudioCache.broadcast." + action );
		}
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( application ).registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				// Keeps intents in arrival order; tests read them through broadcasts(action).
				broadcasts.add( intent );
			}
		}, filter );
		// Mirrors a startService call: onCreate, then onStartCommand with START and the first
		// start id.
		controller = Robolectric.buildService( AudioCacheService.class, command( "START" ) ).create().startCommand( 0, startId++ );
		// onBind must return a ServiceBinder of the service; the cast is unchecked, hence the
		// suppression.
		service = ( (ServiceBinder< AudioCacheService >) controller.get().onBind( command( "START" ) ) ).getService();
	}
	
	static Intent command( final String action ) {
		return new Intent( "com.quavebex.andaikan.AudioCache.action." + action );
	}
	
	/**
	 * Hands a command to AudioCacheService, as startService does.
	 */
	void send( final Intent intent ) {
		// withIntent swaps in the new intent before onStartCommand runs.
		controller.withIntent( intent ).startCommand( 0, startId++ );
	}
	
	/**
	 * Starts each service that the code asked for.
	 */
	void startServices() throws ClassNotFoundException {
		Intent intent;
		while( ( intent = shadowOf( application ).getNextStartedService() ) != null ) start( intent );
	}
	
	/**
	 * Starts a service that the code asked for, or hands the intent to the one that runs.
	 */
	@SuppressWarnings( "unchecked" )
	void start( final Intent intent ) throws ClassNotFoundException {
		// Only explicit intents are handled; the class name picks the service class and loads it.
		final String name = intent.getComponent().getClassName();
		if( ! started.containsKey( name ) ) {
			// Created on the first request and reused afterwards, so later intents reach the same
			// instance.
			started.put( name, Robolectric.buildService( (Class< ? extends Service >) Class.forName( name ), intent ).create() );
		}
		started.get( name ).withIntent( intent ).startCommand( 0, startId++ );
	}
	
	/**
	 * Destroys a service that the code started, as the system does when it is stopped.
	 */
	void stop( final Class< ? extends Service > type ) {
		// Removing the controller first means a later request builds a new instance, whose
		// isStopped starts out false.
		started.remove( type.getName() ).destroy();
	}
	
	/**
	 * Starts the services asked for, waits for their threads and runs the main looper, until nothing is left to do.
	 */
	void run() throws Exception {
		do {
			// Delivers pending main-thread work first, which may ask for more services.
			shadowOf( Looper.getMainLooper() ).idle();
			startServices();
			for( Looper looper : ShadowLooper.getAllLoopers() ) {
				// Idles every other looper so work queued there has run before the main looper is
				// idled again.
				if( looper != Looper.getMainLooper() ) shadowOf( looper ).idle();
			}
			// Idles again so the broadcasts and callbacks posted by that work are delivered.
			shadowOf( Looper.getMainLooper() ).idle();
		} while( shadowOf( application ).peekNextStartedService() != null );
	}
	
	/**
	 * Runs the main looper until done, for work on threads that run() does not wait for.
	 */
	void waitFor( final BooleanSupplier done ) throws InterruptedException {
		// Polls every 10 ms for at most 10000 ms, idling the main looper each round so callbacks
		// posted there, such as FileDeleter's result, are delivered.
		for( long end = System.currentTimeMillis() + 10000; ! done.getAsBoolean(); Thread.sleep( 10 ) ) {
			// Fails the test instead of hanging when the work never completes.
			if( System.currentTimeMillis() > end ) throw new AssertionError( "timed out" );
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}
	
	/**
	 * @return The broadcasts of an action, by its last part (e.g. "SAVED").
	 */
	List< Intent > broadcasts( final String action ) {
		final List< Intent > list = new ArrayList<>();
		for( Intent intent : broadcasts ) {
			if( intent.getAction().equals( "com.quavebex.andaikan.AudioCache.broadcast." + action ) ) list.add( intent );
		}
		return list;
	}
}
