/*
 * Tests the service's handling of cache files end to end under Robolectric, with ServiceRunner
 * running the worker services and recording their broadcasts. Loads, saves and deletions run on
 * background threads, so each test awaits the broadcast that ends a step before asserting on it.
 * Cache files are prepared with AudioCacheMap.write and checked with read, so these tests rest on
 * the file format that AudioCacheMapTest pins down.
 */
package com.selritra.renakdimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Cache files chosen, loaded, saved, merged and deleted, items deleted, and the save on stop.
 * The cache maps are static, so each test names files of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	
	private static final String ONE = "http://127.0.0.1/one.mp3";
	private static final String TWO = "http://127.0.0.1/two.mp3";
	
	@Rule public final ServiceRunner android = new ServiceRunner();
	
	
	/**
	 * Write a cache file that holds ONE, cached.
	 */
	private File writeCacheFile(String filename) throws Exception
	{
		// Written straight to the app's files folder, which the worker services reach through
		// getFileStreamPath, without going through the service.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFlag(ONE, true);
		map.setPath(ONE, map.getFilePath(ONE));
		File file = android.application.getFileStreamPath(filename);
		map.write(file);
		return file;
	}
	
	
	/**
	 * A new map, so the result shows only what is in the file.
	 */
	private AudioCacheMap readCacheFile(String filename) throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(null);
		map.read(android.application.getFileStreamPath(filename));
		return map;
	}
	
	
	@Test public void choosingASavedFileLoadsItAndAMissingFileGivesError() throws Exception
	{
		writeCacheFile("choose-saved");
		android.service.setCurrentFile("choose-saved", false);
		// Choosing a file starts a load, and LOADED carries back the FILENAME the load was given.
		Intent loaded = android.await("com.selritra.renakdimp3.AudioCache.broadcast.LOADED");
		assertEquals("choose-saved",
			loaded.getStringExtra("com.selritra.renakdimp3.extra.FILENAME"));
		assertTrue(android.service.isCached(ONE));
		
		// No file was written under this name, so the load ends in ERROR and the current map has
		// no item for ONE.
		android.service.setCurrentFile("choose-missing", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		assertFalse(android.service.isAvailable(ONE));
		
		// A file whose map is stored already is not loaded again
		android.service.setCurrentFile("choose-saved", false);
		assertTrue(android.service.isCached(ONE));
		assertNull(shadowOf(android.application).getNextStartedService());
	}
	
	
	@Test public void loadCacheFillsTheStoredMapAndRelaysLoadedForTheCurrentFileOnly()
		throws Exception
	{
		// The current file is chosen while it does not exist yet, so its load ends in ERROR; both
		// files are written only afterwards, for LOAD_CACHE to read.
		android.service.setCurrentFile("load-current", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		writeCacheFile("load-other");
		writeCacheFile("load-current");
		
		android.send("com.selritra.renakdimp3.AudioCache.action.LOAD_CACHE",
			"com.selritra.renakdimp3.extra.FILENAME", "load-other");
		// LOAD_CACHE without FILENAME loads the current file, as the FILENAME of the awaited
		// LOADED shows.
		android.send("com.selritra.renakdimp3.AudioCache.action.LOAD_CACHE");
		Intent loaded = android.await("com.selritra.renakdimp3.AudioCache.broadcast.LOADED");
		assertEquals("load-current",
			loaded.getStringExtra("com.selritra.renakdimp3.extra.FILENAME"));
		assertTrue(android.service.isCached(ONE));
		// The other file's map is filled and stored too, even though no LOADED is relayed for it.
		assertTrue(AudioCacheService.getCacheMap("load-other").isCached(ONE));
		android.broadcasts.remove(loaded);
		// Once the relayed LOADED is removed none is left, so the load of load-other was not
		// relayed.
		assertNull(android.received("com.selritra.renakdimp3.AudioCache.broadcast.LOADED"));
	}
	
	
	@Test public void saveCacheWritesTheFileUnlessOnlyIfChangedFindsNoChange() throws Exception
	{
		android.service.setCurrentFile("save-cache", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		// Changes the current map so that there is something to save.
		android.service.setItemFlag(ONE, true);
		android.service.setItemStatus(ONE, CacheItem.Status.DOWNLOADED);
		
		android.send("com.selritra.renakdimp3.AudioCache.action.SAVE_CACHE");
		Intent saved = android.await("com.selritra.renakdimp3.AudioCache.broadcast.SAVED");
		assertEquals("save-cache",
			saved.getStringExtra("com.selritra.renakdimp3.extra.FILENAME"));
		// The file read back holds ONE as cached, so the flag reached the file.
		assertTrue(readCacheFile("save-cache").isCached(ONE));
		
		android.send("com.selritra.renakdimp3.AudioCache.action.SAVE_CACHE",
			"com.selritra.renakdimp3.extra.ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED and nothing changed since the last save, no saver is started.
		assertNull(shadowOf(android.application).getNextStartedService());
	}
	
	
	@Test public void deleteRemovesACachedFileOrReportsThatItCannot() throws Exception
	{
		android.service.setItemFlag(ONE, true);
		File one = new File(android.service.getFilePath(ONE));
		// mkdirs makes the folder from getDirectory if it is missing, so createNewFile can
		// succeed.
		one.getParentFile().mkdirs();
		assertTrue(one.createNewFile());
		// A folder that holds a file can't be deleted
		android.service.setItemFlag(TWO, true);
		File two = new File(android.service.getFilePath(TWO));
		assertTrue(new File(two, "inside").mkdirs());
		
		android.send("com.selritra.renakdimp3.AudioCache.action.DELETE",
			"com.selritra.renakdimp3.extra.FROM_URI", ONE);
		Intent deleted = android.await("com.selritra.renakdimp3.AudioCache.broadcast.DELETED");
		assertEquals(ONE, deleted.getStringExtra("com.selritra.renakdimp3.extra.FROM_URI"));
		assertFalse(one.exists());
		assertFalse(android.service.isCached(ONE));
		// A successful deletion resets the item: it is no longer cached and is READY.
		assertEquals(CacheItem.Status.READY, android.service.getItem(ONE).status);
		
		android.send("com.selritra.renakdimp3.AudioCache.action.DELETE",
			"com.selritra.renakdimp3.extra.FROM_URI", TWO);
		// The failure comes back as ERROR, with the URI under FILE and a message that names the
		// absolute path.
		Intent error = android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		assertEquals(TWO, error.getStringExtra("com.selritra.renakdimp3.extra.FILE"));
		assertEquals("Unable to delete " + two.getAbsolutePath(),
			error.getStringExtra("com.selritra.renakdimp3.extra.ERROR_MESSAGE"));
		// After a failed deletion the item is still cached.
		assertTrue(android.service.isCached(TWO));
	}
	
	
	@Test public void anObsoleteFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception
	{
		android.service.setCurrentFile("merge-current", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		// TWO exists only in the current map, so the test can show that merging keeps it.
		android.service.setItemStatus(TWO, CacheItem.Status.READY);
		File obsolete = writeCacheFile("merge-obsolete");
		
		for (String filename : new String[] { "merge-obsolete", "merge-gone" })
		{
			// The loader is started directly with MERGE_AND_DELETE, once for a file that exists
			// and once for one that does not.
			android.application.startService(
				new Intent(android.application, AudioCacheLoader.class)
					.putExtra("com.selritra.renakdimp3.extra.FILENAME", filename)
					.putExtra("com.selritra.renakdimp3.extra.MERGE_AND_DELETE", true));
		}
		Intent loaded = android.await("com.selritra.renakdimp3.AudioCache.broadcast.LOADED");
		assertEquals("merge-obsolete",
			loaded.getStringExtra("com.selritra.renakdimp3.extra.FILENAME"));
		// ONE comes from the obsolete file, and TWO, absent from that file, stays, since merging
		// only adds and replaces.
		assertTrue(android.service.isCached(ONE));
		assertTrue(android.service.isAvailable(TWO));
		// The current map is the same object as before: the obsolete items were merged into it,
		// not swapped in.
		assertSame(android.service.currentCacheMap,
			AudioCacheService.getCacheMap("merge-current"));
		// After the merge, the obsolete file's map is no longer stored and its name counts as not
		// found.
		assertNull(AudioCacheService.getCacheMap("merge-obsolete"));
		assertTrue(AudioCacheService.isNotFound(android.application, "merge-obsolete"));
		// The obsolete file is deleted in the background, so the test polls until it is gone and
		// the missing file is also marked not found.
		android.runUntil(() -> !obsolete.exists() &&
			AudioCacheService.isNotFound(android.application, "merge-gone"));
	}
	
	
	@Test public void stoppingSavesAChangedCache() throws Exception
	{
		android.service.setCurrentFile("stop-cache", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		android.service.setItemFlag(ONE, true);
		android.service.setItemStatus(ONE, CacheItem.Status.DOWNLOADED);
		
		// Destroying the service is expected to save the changed current map, and that save ends
		// after destroy returns, so the file is polled.
		android.controller.destroy();
		android.runUntil(() ->
		{
			try
			{
				return readCacheFile("stop-cache").isCached(ONE);
			}
			catch (Exception e)
			{
				// A missing or unreadable file means the save has not finished yet.
				return false;
			}
		});
	}
	
	
}
