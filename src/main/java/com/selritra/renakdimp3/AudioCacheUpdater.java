/*
 * Applies one finished download to a cache file's map and writes the whole map back, on
 * WorkerService's background thread. If the map is stored, the stored one is changed, so memory
 * and file agree. Otherwise the map read from the file is changed, written and then dropped; with
 * no file, an empty map is used.
 */
package com.selritra.renakdimp3;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: on the action
 * SET_DOWNLOADED, item KEY of the file AUDIO_CACHE_FILENAME is marked cached with the path PATH
 * and the file is written, in the foreground. It broadcasts SAVED or ERROR with the extras it
 * received (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends WorkerService
{
	
	public AudioCacheUpdater()
	{
		super("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.CANCELLED", true);
	}
	
	
	@Override Intent work(Intent request)
	{
		String filename = request.getStringExtra(
			"com.selritra.renakdimp3.extra.AUDIO_CACHE_FILENAME");
		// KEY must be set, because setFlag and setPath put it in a ConcurrentHashMap, which
		// rejects null.
		String key = request.getStringExtra("com.selritra.renakdimp3.extra.KEY");
		File file = getFileStreamPath(filename);
		try
		{
			// The map of a file that is not loaded is read from the file, if there is one.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(null);
				if (file.exists())
				{
					cacheMap.read(file);
				}
			}
			// Only flag and path change; the status is left as it is, and write stores no status
			// anyway.
			cacheMap.setFlag(key, true);
			cacheMap.setPath(key,
				request.getStringExtra("com.selritra.renakdimp3.extra.PATH"));
			cacheMap.write(file);
			return reply("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.SAVED",
				request);
		}
		catch (IOException | JSONException e)
		{
			return reply("com.selritra.renakdimp3.AudioCacheUpdater.broadcast.ERROR",
				request);
		}
	}
	
	
}
