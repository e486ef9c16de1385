/*
 * Chooses the cache file and queues one DOWNLOAD per URL. It waits until none of the URLs is
 * pending, then asks for a save and waits for SAVED before printing anything. The broadcasts are
 * printed in the order ServiceRunner recorded them, each with all its extras, followed by one line
 * per URL with its item and file.
 */
package com.selritra.renakdimp3;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start example: Robolectric stands in for Android, ServiceRunner plays Android's part and
 * this plays a bound client's. It chooses the cache file named by -Dcache.file, downloads each
 * URL of -Daudio.urls (comma-separated), saves the cache and prints each AudioCache broadcast
 * and each item. The README starts it with mvn -B test -Dtest=AudioCacheExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	
	@Rule public final ServiceRunner android = new ServiceRunner();
	
	
	@Test public void downloadAndSave() throws Exception
	{
		String cacheFile = System.getProperty("cache.file", "example");
		String[] urls = System.getProperty("audio.urls", "").split(",");
		
		android.service.setCurrentFile(cacheFile, false);
		for (String url : urls)
		{
			android.send("com.selritra.renakdimp3.AudioCache.action.DOWNLOAD",
				"com.selritra.renakdimp3.extra.FROM_URI", url);
		}
		// SAVE_CACHE is sent only once no URL is pending, so the save follows the end of every
		// download.
		android.runUntil(() -> Arrays.stream(urls).noneMatch(android.service::isPending));
		android.send("com.selritra.renakdimp3.AudioCache.action.SAVE_CACHE");
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.SAVED");
		
		for (Intent broadcast : android.broadcasts)
		{
			System.out.print(broadcast.getAction());
			for (String name : broadcast.getExtras().keySet())
			{
				// Each extra is printed through its string form, whatever its type.
				System.out.print(" " + name + "=" + broadcast.getExtras().get(name));
			}
			System.out.println();
		}
		for (String url : urls)
		{
			CacheItem item = android.service.getItem(url);
			File file = new File(android.service.getFilePath(url));
			// file.length() is 0 when no file exists at the path.
			System.out.println(url + " status=" + item.status + " cached=" + item.flag +
				" path=" + file + " size=" + file.length());
		}
	}
	
	
}
