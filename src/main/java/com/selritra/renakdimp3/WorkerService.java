/*
 * Queues each start request on a single-thread executor and keeps it in unfinished until it ends.
 * Whichever side removes the request first reports its end: the worker thread with the result of
 * work, or onDestroy with a cancelled broadcast. Subclasses supply only work: they build results
 * with reply and send interim broadcasts themselves with send.
 */
package com.selritra.renakdimp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service that does the work of each request on one background thread, in the order
 * the requests came, and stops itself as each one ends. A request that has not ended when the
 * service is destroyed is reported as cancelled: that is the only way work is cancelled.
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader are such services.
 */
abstract class WorkerService extends Service
{
	
	private final String cancelledAction;
	private final boolean foreground;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The requests not yet ended, by start id. Whoever removes a request reports how it ended.
	 */
	private final Map<Integer,Intent> unfinished = new ConcurrentHashMap<>();
	
	
	/**
	 * @param cancelledAction The action of the broadcast that reports a cancelled request
	 * @param foreground true for a service that saves a cache file: it is started with
	 * startForegroundService and must call startForeground at once
	 */
	WorkerService(String cancelledAction, boolean foreground)
	{
		this.cancelledAction = cancelledAction;
		this.foreground = foreground;
	}
	
	
	/**
	 * Do the work of a request. Runs on the background thread.
	 * 
	 * @return The broadcast that reports how the request ended
	 */
	abstract Intent work(Intent request);
	
	
	/**
	 * @return A broadcast of the specified action that carries the extras of the request
	 */
	final Intent reply(String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}
	
	
	final void send(Intent broadcast)
	{
		// Local broadcasts reach only receivers in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	
	@Override public int onStartCommand(final Intent intent, int flags,
		final int startId)
	{
		if (foreground)
		{
			startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
		// Put in before the task is queued, so the task's remove always finds it unless onDestroy
		// took it first.
		unfinished.put(startId, intent);
		executor.execute(() ->
		{
			Intent result = work(intent);
			// A null here means onDestroy already removed the request and sent CANCELLED, so the
			// result is dropped and stopSelf is not called.
			if (unfinished.remove(startId) != null)
			{
				send(result);
				// The notification stays while other requests are still unfinished and goes with
				// the last one.
				if (foreground && unfinished.isEmpty())
				{
					stopForeground(true /* removeNotification */);
				}
				// stopSelf(startId) stops the service only when startId is the latest start, so a
				// request that ends while later ones wait does not stop it.
				stopSelf(startId);
			}
		});
		// A process killed with requests pending does not bring the service back to redo them.
		return START_NOT_STICKY;
	}
	
	
	@Override public void onDestroy()
	{
		// shutdownNow drops queued tasks and interrupts the running one, which FileDownloader
		// checks between reads.
		executor.shutdownNow();
		for (Integer startId : unfinished.keySet())
		{
			// remove rather than get, so a worker finishing at the same moment cannot report the
			// request a second time.
			Intent request = unfinished.remove(startId);
			if (request != null)
			{
				send(reply(cancelledAction, request));
			}
		}
		super.onDestroy();
	}
	
	
	@Override public IBinder onBind(Intent intent)
	{
		// These services are only started, never bound.
		return null;
	}
	
	
}
