package com.selritra.renakdimp3;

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
 * Keeps the cache map of the current cache file and counts the downloads it started, running in
 * the foreground while any are active. Events from AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater are relayed to clients as AudioCache local broadcasts.
 */
public class AudioCacheService extends Service
	implements CacheServiceApi
{
	
	/**
	 * Maps a cache filename to its AudioCacheMap and is shared by all instances. It is created
	 * lazily by putCacheMap. ConcurrentHashMap rejects null keys and values, which is why
	 * putCacheMap checks both.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selritra.renakdimp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(
						"com.selritra.renakdimp3.extra.MERGE_AND_DELETE", false))
					{
						// The loaded file is not necessarily the file that
						// we are supposed to load. We are going to merge its
						// contents into our map and delete the obsolete file.
						boolean loadOK = false;
						
						// Only a file other than the current one is merged and deleted. If the
						// names matched, the current file would be deleted and its entry removed
						// from cacheMaps.
						if (!filename.equals(currentFilename))
						{
							// First get the cache map stored for the loaded
							// filename.
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null)
							{
								cacheMap.deletionListener =
									cacheDeletionListener;
								cacheMap.statusListener = statusListener;
								
								if (cacheMap != currentCacheMap &&
									currentCacheMap != null)
								{
									// Items of the current map are merged into the map loaded
									// for the obsolete file. That map then becomes current and
									// is stored under currentFilename. The obsolete filename's
									// entry is removed from cacheMaps further down.
									cacheMap.mergeFrom(currentCacheMap);
								}
								
								currentCacheMap = cacheMap;
								putCacheMap(currentFilename, currentCacheMap);
								
								// Delete the obsolete file.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public void onResult(boolean success)
											{
											}
										});
									// Deletion runs in the background and its result is ignored.
									deleteTask.execute(path);
								}
								
								// Mark it as being no longer one that we'll look for
								AudioCacheService.markNotFound(
									AudioCacheService.this, filename);
								
								// Remove it from our master map
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								
								// Set only when a map was stored for the loaded filename.
								// Otherwise nothing is deleted or marked and no LOADED broadcast
								// is sent.
								loadOK = true;
							}
						}
						
						if (loadOK)
						{
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain LOADED event counts only for the current file. Events for any
						// other file are ignored and leave pendingLoadName unchanged.
						if (filename.equals(currentFilename))
						{
							setCurrentFile(filename, true);
							if (filename.equals(queuedLoadName))
							{
								queuedLoadName = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							pendingLoadName = "";
						}
					}
				}
			}
			else if ("com.selritra.renakdimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				// Only the load currently pending is reported as cancelled. Events for earlier
				// loads are ignored.
				if (filename != null && filename.equals(pendingLoadName))
				{
					broadcastCancelled(filename);
					pendingLoadName = "";
				}
			}
			else if ("com.selritra.renakdimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				// A file that was to be merged is already gone, so it is recorded in the
				// preferences that isNotFound() reads. No error is broadcast for it.
				if (intent.getBooleanExtra(
					"com.selritra.renakdimp3.extra.MERGE_AND_DELETE", false))
				{
					// The file to be merged is gone already, so remember
					// not to look for it again.
					AudioCacheService.markNotFound(AudioCacheService.this,
						filename);
				}
				else
				{
					if (filename != null && filename.equals(pendingLoadName))
					{
						broadcastError();
						pendingLoadName = "";
					}
				}
			}
			else if ("com.selritra.renakdimp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				// Errors while loading a file for merging are not reported to clients.
				if (!intent.getBooleanExtra(
					"com.selritra.renakdimp3.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(pendingLoadName))
					{
						broadcastError();
						pendingLoadName = "";
					}
				}
			}
		}
	}
	
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(
				"com.selritra.renakdimp3.extra.AUDIO_CACHE_FILENAME");
			boolean isForCurrentFile = false;
			if (audioCacheFilename != null &&
				audioCacheFilename.equals(currentFilename))
			{
				isForCurrentFile = true;
			}
			
			if ("com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					
					// Events are handled when the download is tagged with the current file or its
					// URI is an item of the current map. All others are ignored here.
					if (isForCurrentFile || currentCacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra(
							"com.selritra.renakdimp3.extra.TO_PATH");
						
						// Set the status of the file that we're downloading
						currentCacheMap.setStatus(fromUri,
							CacheItem.Status.DOWNLOADING);
						
						// Add it to the pending set of downloads. download() has already
						// added those that this service started; of the others, only one
						// tagged with the current file is added, so that the end of a
						// download started elsewhere does not decrement activeDownloads.
						if (isForCurrentFile)
						{
							addPendingDownload(fromUri);
						}
						
						Intent broadcast = new Intent();
						broadcast.setAction(
							"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Add the same extras as we have received in the Intent
						// that was broadcasted by FileDownloader
						broadcast.putExtra(
							"com.selritra.renakdimp3.extra.FROM_URI", fromUri);
						broadcast.putExtra(
							"com.selritra.renakdimp3.extra.TO_PATH", toPath);
						
						// Broadcast
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			
			if ("com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrentFile || currentCacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra(
							"com.selritra.renakdimp3.extra.TO_PATH");
						
						// Set the item's flag
						currentCacheMap.setFlag(fromUri, true);
						
						// Set the status to downloaded
						currentCacheMap.setStatus(fromUri,
							CacheItem.Status.DOWNLOADED);
						
						// If the file was being downloaded to be immediately
						// opened for playback, then send the PendingIntent for
						// it to start
						if (intent.getBooleanExtra(
							"com.selritra.renakdimp3.extra.AUTOPLAY", false))
						{
							PendingIntent pi = intent.getParcelableExtra(
								"com.selritra.renakdimp3.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						
						// Computed before the URI is removed from pendingDownloads below, because
						// isPending() would return false afterwards and the counter would not be
						// decremented.
						boolean pendingDecrement = isForCurrentFile ||
							isPending(fromUri);
						
						// Remove from pending set
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(fromUri, toPath);
						
						// activeDownloads counts the downloads this service started. It is clamped
						// at zero so a surplus completion event cannot push it negative. When the
						// last one ends, the cache is saved if it changed and the foreground
						// notification is removed.
						if (pendingDecrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true /* removeNotification */);
							}
						}
					}
					// A download tagged with another cache file is handed to AudioCacheUpdater,
					// which records it in that file. This happens even when the URI also exists in
					// the current map.
					if (!isForCurrentFile)
					{
						String toPath = intent.getStringExtra(
							"com.selritra.renakdimp3.extra.TO_PATH");
						if (audioCacheFilename != null &&
							audioCacheFilename.length() > 0 &&
							toPath != null && toPath.length() > 0)
						{
							// The download belongs to another cache file, so
							// let AudioCacheUpdater record it there.
							Intent updateIntent = new Intent(
								"com.selritra.renakdimp3.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(),
								AudioCacheUpdater.class);
							// All extras of the downloader's intent are copied, including
							// AUTOPLAY and AUTOPLAY_INTENT. The three extras set next override
							// any copied values with the same keys.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(
								"com.selritra.renakdimp3.extra.AUDIO_CACHE_FILENAME",
								audioCacheFilename);
							updateIntent.putExtra(
								"com.selritra.renakdimp3.extra.KEY", fromUri);
							updateIntent.putExtra(
								"com.selritra.renakdimp3.extra.PATH", toPath);
							
							ContextCompat.startForegroundService(
								AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}
			
			if ("com.selritra.renakdimp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrentFile || currentCacheMap.hasItem(fromUri))
					{
						// Get the progress  value
						long progressBytes = intent.getLongExtra(
							"com.selritra.renakdimp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
							"com.selritra.renakdimp3.extra.TOTAL_BYTES", 0);
						// Get the to_path
						String toPath = intent.getStringExtra(
							"com.selritra.renakdimp3.extra.TO_PATH");
						// Keeps only the last path segment, e.g. "/files/cache/a.mp3" gives
						// "a.mp3". Backslash is tried only when there is no '/'. A path with no
						// separator is used whole, and a null path gives empty text.
						String filename = "";
						if (toPath != null)
						{
							filename = toPath;
							int indexOfSlash = filename.lastIndexOf('/');
							if (indexOfSlash < 0)
							{
								indexOfSlash = filename.lastIndexOf('\\');
							}
							if (indexOfSlash >= 0)
							{
								filename = filename.substring(indexOfSlash+1);
							}
						}
						// Display it on screen
						Notification notification =
							getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes,
									(int)progressBytes, false)
								.build();
						
						// The longs are cast to int, so sizes above 2147483647 bytes do not fit.
						// When TOTAL_BYTES is missing, max and progress are both 0 and no progress
						// bar is shown.
						notificationManager.notify(
							R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			
			if ("com.selritra.renakdimp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrentFile || currentCacheMap.hasItem(fromUri))
					{
						// Set the status to CANCELLED
						currentCacheMap.setStatus(fromUri,
							CacheItem.Status.CANCELLED);
						
						// Only downloads this service counted decrement activeDownloads.
						if (isForCurrentFile || isPending(fromUri))
						{
							// Since the pending download was cancelled, we must
							// remove it from the set of pending downloads.
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true /* removeNotification */);
							}
						}
					}
				}
				return;
			}
			
			if ("com.selritra.renakdimp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrentFile || currentCacheMap.hasItem(fromUri))
					{
						// Set the status to ERROR
						currentCacheMap.setStatus(fromUri,
							CacheItem.Status.ERROR);
						
						// Finally, let's take whatever error handling is
						// required.
						String message = intent.getStringExtra(
							"com.selritra.renakdimp3.extra.ERROR_MESSAGE");
						// A message from the downloader is sent in the FILE extra. Without one, a
						// generic error with an empty FILE is sent.
						if (message != null && message.length() > 0)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								"com.selritra.renakdimp3.extra.FILE", message);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							broadcastError();
						}
						
						if (isForCurrentFile || isPending(fromUri))
						{
							// Since the pending download failed, we must
							// remove it from the set of pending downloads.
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true /* removeNotification */);
							}
						}
					}
				}
			}
		}
	}
	
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selritra.renakdimp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				// Only the save currently pending counts. lastSaveTime recorded here is what
				// isChanged() compares against.
				if (filename != null && filename.equals(pendingSaveName))
				{
					lastSaveTime = System.currentTimeMillis();
					
					// Send a broadcast to AudioCache
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.selritra.renakdimp3.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.selritra.renakdimp3.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0)
					{
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
			else if ("com.selritra.renakdimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName))
				{
					// Send a broadcast to AudioCache
					broadcastCancelled(filename);
					
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0)
					{
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
			else if ("com.selritra.renakdimp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName))
				{
					broadcastError();
					
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0)
					{
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(
						"com.selritra.renakdimp3.extra.PATH");
					if (intent.getBooleanExtra(
						"com.selritra.renakdimp3.extra.AUTOPLAY", false))
					{
						PendingIntent pi = intent.getParcelableExtra(
							"com.selritra.renakdimp3.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Keys this service counted finish the download bookkeeping. Other keys only
					// produce the DOWNLOADED broadcast.
					if (isPending(key))
					{
						// Remove from pending set
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, path);
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true /* removeNotification */);
						}
					}
					else
					{
						// This was not a file that we downloaded ourselves
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true /* removeNotification */);
						}
					}
				}
			} else if ("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(
					"com.selritra.renakdimp3.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true /* removeNotification */);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Every status change stamps lastUpdateTime, which makes isChanged() true until the next SAVED
	 * event. It is then broadcast as STATUS_CHANGE, with the enum name in STATUS and the key in
	 * FILE.
	 */
	private CacheServiceApi.ItemStatusListener statusListener =
		new CacheServiceApi.ItemStatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				lastUpdateTime = System.currentTimeMillis();
				
				// Send a broadcast to our clients
				Intent broadcast = new Intent();
				broadcast.setAction(
					"com.selritra.renakdimp3.AudioCache.broadcast.STATUS_CHANGE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.selritra.renakdimp3.extra.STATUS",
					status.name());
				broadcast.putExtra("com.selritra.renakdimp3.extra.FILE", key);
				broadcastManager.sendBroadcast(broadcast);
				
				// Forward the callback to our clients
				if (listener != null)
				{
					listener.onStatusChanged(key, status);
				}
			}
		};
	
	
	private CacheServiceApi.ItemStatusListener listener;
	
	
	private AudioCacheMap.DeletionListener cacheDeletionListener =
		new AudioCacheMap.DeletionListener()
		{
			@Override
			public void onDeleted(String fromUri, String toPath, boolean success)
			{
				if (success)
				{
					broadcastDeleted(fromUri, toPath);
				}
				else
				{
					broadcastErrorFor(fromUri,
						getString(R.string.unable_to_delete_file,
							toPath));
				}
			}
		};
	
	
	/**
	 * Store the specified AudioCacheMap under the specified filename, or
	 * remove the stored map if the specified one is null.
	 * 
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		// A null or empty filename is ignored. A null map removes the entry.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null)
			{
				cacheMaps.put(filename, cacheMap);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}
	
	
	/**
	 * filename must not be null. An empty name returns false. The key "notfound_" + filename is
	 * the one markNotFound writes.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		// Check whether the file has been marked as not found.
		boolean notFound = false;
		
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + filename,
					false);
			}
		}
		
		return notFound;
	}

	/**
	 * Empty until setCurrentFile is called. Downloads are tagged with it so receivers can tell
	 * their own events from others.
	 */
	String currentFilename = "";
	AudioCacheMap currentCacheMap = new AudioCacheMap(cacheDeletionListener);
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * Name of the save in flight. An empty string means none.
	 */
	private String pendingSaveName;
	/**
	 * Name of the load in flight. An empty string means none.
	 */
	private String pendingLoadName;
	private String queuedLoadName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Null when no download is pending. Every removal path sets it back to null once it empties.
	 */
	private Set<String> pendingDownloads;
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Save the current cache map under the current filename, but only if it
	 * was changed since the last successful save.
	 * 
	 */
	private void saveIfChanged()
	{
		if (isChanged())
		{
			startSaver(currentFilename, currentCacheMap);
		}
	}
	
	
	/**
	 * Save the current cache map under the specified filename.
	 * 
	 * @param filename The filename where to save the cache.
	 * 
	 */
	final void save(String filename)
	{
		startSaver(filename, currentCacheMap);
	}
	
	
	private void startSaver(String filename,
		AudioCacheMap cacheMap)
	{
		// A save of the filename already being saved is skipped. A save of a different filename
		// still starts, and pendingSaveName then tracks only the newer one, so saver events for
		// the earlier file are ignored.
		if (filename != null && filename.length() > 0 &&
			cacheMap != null &&
			!filename.equals(pendingSaveName))
		{
			Intent intent = new Intent(AudioCacheService.this,
				AudioCacheSaver.class);
			
			// Push the change to the central repository
			AudioCacheService.putCacheMap(filename, cacheMap);
			
			// Post the filename as an extra
			intent.putExtra("com.selritra.renakdimp3.extra.FILENAME",
				filename);
			
			pendingSaveName = filename;
			// On API 26 and above, a service started this way must call startForeground shortly
			// after it starts.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}
	
	
	/**
	 * @return The AudioCacheMap stored for the specified filename, or null.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		else
		{
			return null;
		}
	}


	/**
	 * Mark the specified AudioCache file as being not found...
	 */
	private static void markNotFound(Context context, String filename)
	{
		// Writes asynchronously with apply(). A null or empty name is ignored.
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Determine whether the cache was changed since the last successful save.
	 * 
	 * @return true if there is anything to be saved, false if not
	 * 
	 */
	private boolean isChanged()
	{
		// Times are in milliseconds. An update in the same millisecond as a save counts as
		// unchanged: lastUpdateTime 1000 and lastSaveTime 1000 give false.
		return (lastUpdateTime > lastSaveTime);
	}
	
	
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			// Created on first use and dropped again when it becomes empty.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The builder is created once and shared. Each notification built from it keeps any
			// content text or progress set earlier unless overwritten. The "audio_cache" channel
			// is created in onCreate on API 26 and above.
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	
	/**
	 * Set the status of the specified item
	 * 
	 * @param fromUri The UTF-8 URI as a string
	 * @param status The download status of the file
	 * 
	 */
	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setStatus(fromUri, status);
		}
	}
	
	
	/**
	 * Set the progress of the specified item
	 * 
	 * @param fromUri The UTF-8 URI as a string
	 * @param progress The progress value of the item
	 * 
	 */
	public final void setItemProgress(String fromUri, int progress)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setProgress(fromUri, progress);
		}
	}
	
	
	/**
	 * Set the flag of the specified item
	 * 
	 * @param fromUri The UTF-8 URI as a string
	 * @param flag The value to set the flag to
	 * 
	 */
	public final void setItemFlag(String fromUri, boolean flag)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setFlag(fromUri, flag);
		}
	}
	

	/**
	 * Download a file to the cache without overwriting it and without
	 * autoplay.
	 * 
	 * @param uri The UTF-8 URI as a string
	 * @return true if the file is already in the cache or its download is
	 * pending or was started, false if not
	 * 
	 */
	public final boolean downloadItem(String uri)
	{
		return download(uri, false, false, null);
	}


	@Override
	public final boolean deleteItem(String uri)
	{
		// Returns false for a null or empty URI, an item that is not cached, or no connectivity.
		// It returns true once deletion is started or the item is reset.
		if (currentCacheMap != null && uri != null &&
			uri.length() > 0 && ConnectivityChecker.isOnline() &&
			currentCacheMap.isCached(uri))
		{
			final String filepath = currentCacheMap.getFilePath(uri);
			if (filepath != null && filepath.length() > 0)
			{
				if (new File(filepath).exists())
				{
					FileDeleteTask task = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									// Runs when the delete task reports back. The item is reset
									// only if the file was actually removed.
									currentCacheMap.setFlag(uri, false);
									currentCacheMap.setStatus(uri,
										CacheItem.Status.READY);
									broadcastDeleted(uri, filepath);
								}
								else
								{
									broadcastErrorFor(uri, getString(
										R.string.unable_to_delete_file,
										filepath));
								}
							}
						});
					task.execute(filepath);
					return true;
				}
				
				// This item may not exist on disk for some reason.
				currentCacheMap.setFlag(uri, false);
				currentCacheMap.setStatus(uri, CacheItem.Status.READY);
			}
			// Also returns true when the item has no file path, even though nothing was changed.
			return true;
		}
		
		return false;
	}


	@Override
	public final CacheItem getItem(String uri)
	{
		if (currentCacheMap != null)
		{
			return currentCacheMap.getItem(uri);
		}
		else
		{
			return CacheItem.empty();
		}
	}
	
	
	/**
	 * Check to see whether the URI represents an item in the collection
	 * currently under the supervision of the cache service.
	 * 
	 */
	public final boolean isAvailable(String uri)
	{
		if (currentCacheMap != null)
		{
			return currentCacheMap.hasItem(uri);
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Check to see whether this item is in the cache.
	 * 
	 */
	public final boolean isCached(String uri)
	{
		if (currentCacheMap != null)
		{
			return currentCacheMap.isCached(uri);
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * @return The absolute file system path to the specified cached file, or
	 * an empty string if there is no cache map
	 * 
	 */
	public final String getFilePath(String uri)
	{
		if (currentCacheMap != null)
		{
			return currentCacheMap.getFilePath(uri);
		}
		else
		{
			return "";
		}
	}
	
	
	@Override public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}


	/**
	 * Returning true asks for onRebind() when clients bind again.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	
	@Override public void onCreate()
	{
		super.onCreate();
		
		// Fetch the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(
			NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces the shared EMPTY map so that edits never reach it.
		if (currentCacheMap == null ||
			currentCacheMap == AudioCacheMap.EMPTY)
		{
			currentCacheMap = new AudioCacheMap(cacheDeletionListener);
		}
		// Without this listener, status changes would not be broadcast or stamp lastUpdateTime.
		currentCacheMap.statusListener = statusListener;
		
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(
				"com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction(
				"com.selritra.renakdimp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction(
				"com.selritra.renakdimp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction(
				"com.selritra.renakdimp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.selritra.renakdimp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Cleared here so that startSaver and the saver receiver compare against an empty
			// string rather than null.
			pendingSaveName = "";
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.selritra.renakdimp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			pendingLoadName = "";
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.selritra.renakdimp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(
				"com.selritra.renakdimp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	
	@Override public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// This runs after the receivers are unregistered, so the SAVED event for this last save is
		// not seen here. It must come before currentCacheMap is cleared, because startSaver
		// ignores a null map.
		saveIfChanged();
		
		if (currentCacheMap != null)
		{
			currentCacheMap.statusListener = null;
			currentCacheMap.deletionListener = null;
		}
		currentCacheMap = null;
		
		super.onDestroy();
	}


	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent action must not be null. START_NOT_STICKY means no restart hands in a null
		// intent.
		String action = intent.getAction();
		if (action.equals("com.selritra.renakdimp3.AudioCache.action.START"))
		{
			// Nothing to do when the service is started.
		}
		else if (action.equals(
			"com.selritra.renakdimp3.AudioCache.action.SAVE_CACHE"))
		{
			// Read the intent's auxiliary parameters
			String filename = intent.getStringExtra(
				"com.selritra.renakdimp3.extra.FILENAME");
			// If the intent didn't contain a filename, use the current one
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			
			// With ONLY_IF_CHANGED, the save runs only when isChanged() is true.
			if (!intent.getBooleanExtra(
				"com.selritra.renakdimp3.extra.ONLY_IF_CHANGED", false) ||
				isChanged())
			{
				// If neither the extra nor currentFilename gives a name, startSaver ignores the
				// empty filename.
				save(filename);
			}
		}
		else if (action.equals(
			"com.selritra.renakdimp3.AudioCache.action.LOAD_CACHE"))
		{
			// Read the intent's auxiliary parameters
			String filename = intent.getStringExtra(
				"com.selritra.renakdimp3.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			
			// An empty name here is ignored by loadFile.
			loadFile(filename);
		}
		else if (action.equals(
			"com.selritra.renakdimp3.AudioCache.action.SET_ITEM"))
		{
			// Item updates are not handled here.
		}
		else if (action.equals(
			"com.selritra.renakdimp3.AudioCache.action.DOWNLOAD"))
		{
			// Read the intent's auxiliary parameters
			String fromUri = intent.getStringExtra(
				"com.selritra.renakdimp3.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra(
				"com.selritra.renakdimp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
				"com.selritra.renakdimp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
				"com.selritra.renakdimp3.extra.AUTOPLAY_INTENT");
			download(fromUri, overwriteExisting, autoplay, autoplayIntent);
		}
		else if (action.equals(
			"com.selritra.renakdimp3.AudioCache.action.DELETE"))
		{
			// Read the intent's auxiliary parameters
			String fromUri = intent.getStringExtra(
				"com.selritra.renakdimp3.extra.FROM_URI");
			deleteItem(fromUri);
		}
		
		// The service is not recreated after being killed unless start requests are still pending.
		return START_NOT_STICKY;
	}
	
	
	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	
	/**
	 * Make the specified file the current cache file. If no map is stored
	 * for it, a new empty map is stored and the file is loaded into it.
	 * 
	 * @param filename The name of the file that identifies the set of items in the cache
	 * @param merge If true, the items from the current map will be merged into
	 * the stored map.
	 * 
	 */
	final void setCurrentFile(String filename,
		boolean merge)
	{
		// First check to see if a map is already stored for this file
		AudioCacheMap existingMap = getCacheMap(filename);
		// A map already stored for the file is reused and gets this service's listeners. With
		// merge set, the current items are merged into it, unless it already is the current map.
		if (existingMap != null)
		{
			existingMap.deletionListener = cacheDeletionListener;
			existingMap.statusListener = statusListener;
			
			if (merge && currentCacheMap != null)
			{
				if (existingMap != currentCacheMap)
				{
					existingMap.mergeFrom(currentCacheMap);
				}
			}
			
			currentCacheMap = existingMap;
		}
		else
		{
			currentCacheMap = new AudioCacheMap(cacheDeletionListener);
			currentCacheMap.statusListener = statusListener;
			
			// Stash the empty map away before loading the file's contents
			// into it
			putCacheMap(filename, currentCacheMap);
			
			loadFile(filename);
		}
		// currentFilename is assigned after loadFile. startService returns before the loader runs,
		// so its LOADED event is compared with the new name.
		currentFilename = filename;
	}


	/**
	 * Dispatches a download Intent for the given URI string then posts the
	 * information to the list of items in the in-memory cache so that it may
	 * be displayed.
	 *
	 * @param fromUri A non-null non-empty value is required
	 * @param overwriteExisting Set to true in order to override existing files
	 * (if in doubt, set to false)
	 * @param autoplay Set to true in order to autoplay as soon as reception completes
	 * @param autoplayIntent The PendingIntent to use in order to start playback
	 *
	 * @return true if everything went well, false if not
	 */
	public final boolean download(String fromUri, boolean overwriteExisting,
		boolean autoplay, PendingIntent autoplayIntent)
	{
		// Don't bother downloading this file if we're already taking care
		// of it!
		if (isPending(fromUri))
		{
			// A URI that is already pending returns true without touching activeDownloads or the
			// notification.
			return true;
		}
		
		if (currentCacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// An item marked as cached is trusted only if its file still exists. Otherwise the
			// download goes ahead.
			if (!overwriteExisting && currentCacheMap.isCached(fromUri))
			{
				// Get the contents of the item to get its path information
				String toPath = currentCacheMap.getFilePath(fromUri);
				
				// Check the actual file system to see if we really have
				// the file in the cache...
				if (new File(toPath).exists())
				{
					// Set the status
					currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
					
					// Broadcast an Intent to notify the other app components that
					// the file was already in the cache.
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.selritra.renakdimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.selritra.renakdimp3.extra.FROM_URI", fromUri);
					broadcast.putExtra(
						"com.selritra.renakdimp3.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
					return true;
				}	
			}
			
			if (ConnectivityChecker.isOnline())
			{
				// Set the status
				currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				
				// Make sure that the cache directory exists.
				new File(currentCacheMap.getDirectory()).mkdirs();
				
				// Record the temporary path for the item
				String tempPath = currentCacheMap.getTempPath(fromUri);
				currentCacheMap.setPath(fromUri, tempPath);
				
				// Ask FileDownloader to fetch the file
				Intent intent = new Intent(AudioCacheService.this,
					FileDownloader.class);
				
				// Add the target item's URI and the filename where the
				// downloaded file should be moved to
				intent.putExtra("com.selritra.renakdimp3.extra.FROM_URI",
					fromUri);
				intent.putExtra("com.selritra.renakdimp3.extra.TO_PATH",
					currentCacheMap.getFilePath(fromUri));
				
				// Tell FileDownloader what kind of MIME type it should accept
				intent.putExtra("com.selritra.renakdimp3.extra.ACCEPT_HEADER",
					"audio/*");
				
				// Should we start playback as soon as receipt is complete?
				intent.putExtra("com.selritra.renakdimp3.extra.AUTOPLAY",
					autoplay);
				
				// Tell the receivers which cache file the download belongs to
				intent.putExtra(
					"com.selritra.renakdimp3.extra.AUDIO_CACHE_FILENAME",
					currentFilename);
				
				// Provide the FileDownloader with the timestamp
				intent.putExtra("com.selritra.renakdimp3.extra.TIMESTAMP",
					System.currentTimeMillis());
				
				if (autoplayIntent != null)
				{
					intent.putExtra(
						"com.selritra.renakdimp3.extra.AUTOPLAY_INTENT",
						autoplayIntent);
				}
				
				intent.putExtra("com.selritra.renakdimp3.extra.OVERWRITE",
					overwriteExisting);
				
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(
					"com.selritra.renakdimp3.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptable);
				
				Notification notification =
					getNotificationBuilder()
						.setContentText("")
						.build();
				activeDownloads++;
				// Only a download that is started is counted and shown.
				startForeground(R.id.audio_download_notification, notification);
				
				// Do the actual dispatching
				startService(intent);
				
				// Update the list of pending downloads
				addPendingDownload(fromUri);
				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Start AudioCacheLoader for the specified file, unless that file is
	 * already being loaded.
	 * 
	 * @param filename The name of the file to load
	 * 
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// A load of the same file already in flight is not started again. pendingLoadName is
			// set before dispatch so that the loader's events can be matched.
			if (!filename.equals(pendingLoadName))
			{
				// Do the actual dispatching
				Intent intent = new Intent(AudioCacheService.this,
					AudioCacheLoader.class);
				intent.putExtra("com.selritra.renakdimp3.extra.FILENAME",
					filename);
				pendingLoadName = filename;
				startService(intent);
				
				if (filename.equals(queuedLoadName))
				{
					queuedLoadName = "";
				}
			}
		}
	}
	
	
	/**
	 * Helper method for dispatching a broadcast for a cache file that has
	 * been loaded successfully
	 * 
	 * @param filename The name of the cache file that was loaded
	 * 
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.renakdimp3.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Helper method for dispatching a broadcast for an item that was
	 * successfully deleted from the local file system
	 * 
	 * @param fromUri The UTF-8 URI that used to be associated with the item
	 * that we were in the process of deleting
	 * @param toPath The absolute file system path to the file that was deleted
	 * 
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.renakdimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.selritra.renakdimp3.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Helper method for dispatching a broadcast for an item that has
	 * finished downloading
	 * 
	 * @param fromUri The UTF-8 URI that we just downloaded
	 * @param toPath The absolute file system path to the file where the
	 * file that we downloaded was stored
	 * 
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.renakdimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.selritra.renakdimp3.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An error not tied to one item carries an empty FILE extra.
		intent.putExtra("com.selritra.renakdimp3.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	
	final void broadcastErrorFor(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.renakdimp3.extra.ERROR_MESSAGE",
			errorMessage);
		intent.putExtra("com.selritra.renakdimp3.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Helper method for dispatching a broadcast for a cache file operation
	 * that was cancelled
	 * 
	 * @param filename The name of the cache file
	 * 
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selritra.renakdimp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.renakdimp3.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Helper method to see if the specified item is currently being
	 * downloaded.
	 *
	 * @param fromUri The item to lookup
	 * @return true if the item is currently being downloaded, false if not
	 *
	 */
	final boolean isPending(String fromUri)
	{
		// A null URI or a null set counts as not pending.
		return (pendingDownloads != null && fromUri != null &&
			pendingDownloads.contains(fromUri));
	}
	
	
}
