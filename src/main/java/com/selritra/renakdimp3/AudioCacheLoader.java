/*
 * Loads one cache file into the map that AudioCacheService stores under the file's name, on
 * WorkerService's background thread. When the file exists, the map is stored before the file is
 * read, so it stays stored even if the read fails. An existing map is filled in place, not
 * replaced. A missing file stores no map at all.
 */
package com.selritra.renakdimp3;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file, named by the FILENAME extra, into the AudioCacheMap stored for it, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras it
 * received.
 */
public class AudioCacheLoader extends WorkerService
{
	
	public AudioCacheLoader()
	{
		super("com.selritra.renakdimp3.AudioCacheLoader.broadcast.CANCELLED", false);
	}
	
	
	@Override Intent work(Intent request)
	{
		String filename = request.getStringExtra(
			"com.selritra.renakdimp3.extra.FILENAME");
		File file = getFileStreamPath(filename);
		if (!file.exists())
		{
			return reply(
				"com.selritra.renakdimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
				request);
		}
		
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap == null)
		{
			cacheMap = new AudioCacheMap(null);
			AudioCacheService.putCacheMap(filename, cacheMap);
		}
		try
		{
			// read adds to the map without clearing it. Items under URIs the file lacks are kept,
			// and items under URIs the file holds are replaced by fresh READY ones.
			cacheMap.read(file);
			return reply("com.selritra.renakdimp3.AudioCacheLoader.broadcast.LOADED",
				request);
		}
		catch (IOException | JSONException e)
		{
			return reply("com.selritra.renakdimp3.AudioCacheLoader.broadcast.ERROR",
				request);
		}
	}
	
	
}
