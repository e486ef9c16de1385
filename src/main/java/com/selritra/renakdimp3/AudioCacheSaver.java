/*
 * Runs as a foreground WorkerService, so its notification shows while a save is queued or running.
 * A file whose map is not stored gives ERROR, and so does any failure to write. The exception
 * itself is not passed on in the broadcast.
 */
package com.selritra.renakdimp3;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap stored for the FILENAME extra to that cache file, in the foreground,
 * and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends WorkerService
{
	
	public AudioCacheSaver()
	{
		super("com.selritra.renakdimp3.AudioCacheSaver.broadcast.CANCELLED", true);
	}
	
	
	@Override Intent work(Intent request)
	{
		String filename = request.getStringExtra(
			"com.selritra.renakdimp3.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null)
		{
			try
			{
				cacheMap.write(getFileStreamPath(filename));
				return reply("com.selritra.renakdimp3.AudioCacheSaver.broadcast.SAVED",
					request);
			}
			catch (IOException | JSONException e)
			{
			}
		}
		return reply("com.selritra.renakdimp3.AudioCacheSaver.broadcast.ERROR", request);
	}
	
	
}
