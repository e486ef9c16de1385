/*
 * A JUnit rule: before() registers one local receiver for the listed actions, starts
 * AudioCacheService with START and keeps the instance from its binder, and after() destroys it and
 * unregisters. Tests send intents through send, while received and await search the broadcasts
 * list, which only grows until a test clears it. runUntil is the only pump: each pass delivers
 * Robolectric's queue of started services into the controllers kept in running, idles the main
 * looper so queued local broadcasts reach the receiver, then sleeps briefly.
 */
package com.selritra.renakdimp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start example. It starts AudioCacheService with the
 * START intent and binds to it. Robolectric only records the services that code starts, so
 * runUntil creates each recorded service, one instance a class as Android keeps it, and hands it
 * its intents. It records every AudioCache broadcast, and FileDownloader's PROGRESS.
 */
class ServiceRunner extends ExternalResource
{
	
	Application application;
	ServiceController<AudioCacheService> controller;
	/**
	 * The running service, as its binder gives it to a bound client
	 */
	AudioCacheService service;
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * The services that code started, by class name
	 */
	final Map<String,ServiceController<? extends Service>> running =
		new HashMap<>();
	/**
	 * Raised for every startCommand, to the service and started workers alike, so each delivered
	 * intent gets a new id.
	 */
	private int startId;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	
	
	@Override protected void before()
	{
		application = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {
			"com.selritra.renakdimp3.AudioCache.broadcast.LOADED",
			"com.selritra.renakdimp3.AudioCache.broadcast.SAVED",
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADING",
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADED",
			"com.selritra.renakdimp3.AudioCache.broadcast.ALREADY_IN_CACHE",
			"com.selritra.renakdimp3.AudioCache.broadcast.DELETED",
			"com.selritra.renakdimp3.AudioCache.broadcast.ERROR",
			"com.selritra.renakdimp3.AudioCache.broadcast.CANCELLED",
			"com.selritra.renakdimp3.AudioCache.broadcast.STATUS_CHANGE",
			"com.selritra.renakdimp3.FileDownloader.broadcast.PROGRESS" })
		{
			filter.addAction(action);
		}
		// Lets the filter also match intents that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		
		Intent start = new Intent(application, AudioCacheService.class)
			.setAction("com.selritra.renakdimp3.AudioCache.action.START");
		controller = Robolectric.buildService(AudioCacheService.class, start)
			.create().startCommand(0, ++startId);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder =
			(ServiceBinder<AudioCacheService>)controller.get().onBind(start);
		service = binder.getService();
	}
	
	
	/**
	 * Stop the service, as the tests share the static state of Robolectric's classes.
	 */
	@Override protected void after()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}
	
	
	/**
	 * Send AudioCacheService an intent with the specified action and extras (name, value, ...),
	 * as startService would.
	 */
	void send(String action, Object... extras)
	{
		Intent intent = new Intent(application, AudioCacheService.class).setAction(action);
		// Extras alternate name and value; a value neither Boolean nor Parcelable is cast to
		// String, so an Integer would throw ClassCastException, and an odd count runs past the
		// array's end.
		for (int i = 0; i < extras.length; i += 2)
		{
			if (extras[i + 1] instanceof Boolean)
			{
				intent.putExtra((String)extras[i], (Boolean)extras[i + 1]);
			}
			else if (extras[i + 1] instanceof Parcelable)
			{
				intent.putExtra((String)extras[i], (Parcelable)extras[i + 1]);
			}
			else
			{
				intent.putExtra((String)extras[i], (String)extras[i + 1]);
			}
		}
		// The same controller, and so the same service instance, receives every intent.
		controller.withIntent(intent).startCommand(0, ++startId);
	}
	
	
	/**
	 * Run the services that code starts, and the main thread, until done gives true; ten seconds
	 * at most.
	 */
	void runUntil(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			// Fails the test once ten seconds have passed without done becoming true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent;
			while ((intent = shadowOf(application).getNextStartedService()) != null)
			{
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> worker = running.get(name);
				// The first start of a class creates its service; later starts reuse it, so a
				// destroyed one is not rebuilt.
				if (worker == null)
				{
					worker = Robolectric.buildService(
						Class.forName(name).asSubclass(Service.class), intent).create();
					running.put(name, worker);
				}
				worker.withIntent(intent).startCommand(0, ++startId);
			}
			// Idling runs queued main-thread work; the sleep gives background threads time before
			// the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
	
	
	/**
	 * @return The first AudioCache broadcast of the specified action, or null
	 */
	Intent received(String action)
	{
		for (Intent broadcast : broadcasts)
		{
			// Returns the earliest match, so a repeated action needs broadcasts cleared before it
			// can be seen afresh.
			if (broadcast.getAction().equals(action))
			{
				return broadcast;
			}
		}
		return null;
	}
	
	
	/**
	 * Run until an AudioCache broadcast of the specified action is received.
	 */
	Intent await(String action) throws Exception
	{
		// Because received returns the first match, awaiting an action already recorded returns at
		// once with the old intent.
		runUntil(() -> received(action) != null);
		return received(action);
	}
	
	
}
