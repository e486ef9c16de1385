/*
 * Unit tests of AudioCacheMap alone, with Robolectric supplying Uri, Environment and the files
 * folder. They cover how items come into being, what an unknown URI gives, how merging replaces
 * items, and which fields survive a write and read.
 */
package com.selritra.renakdimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache model that the service rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	
	private static final String ONE = "http://127.0.0.1/one.mp3";
	private static final String TWO = "http://127.0.0.1/two.mp3";
	
	
	@Test public void setStatusListsANewUriAndOnlyAFlaggedItemIsCached()
	{
		AudioCacheMap map = new AudioCacheMap(null);
		List<String> heard = new ArrayList<>();
		map.statusListener = (key, status) -> heard.add(key + " " + status);
		
		// setStatus creates the item and tells the listener once, with the URI and the new status.
		map.setStatus(ONE, CacheItem.Status.QUEUED);
		assertEquals(List.of(ONE + " QUEUED"), heard);
		assertTrue(map.hasItem(ONE));
		// A listed item is not cached until its flag is set.
		assertFalse(map.isCached(ONE));
		map.setFlag(ONE, true);
		assertTrue(map.isCached(ONE));
		
		assertFalse(map.hasItem(TWO));
		CacheItem unknown = map.getItem(TWO);
		assertEquals("", unknown.path);
		assertFalse(unknown.flag);
		assertEquals(CacheItem.Status.READY, unknown.status);
		// The two URIs get different file names here, and the temp path is the file path plus
		// ".part".
		assertNotEquals(map.getFilePath(ONE), map.getFilePath(TWO));
		assertEquals(map.getFilePath(ONE) + ".part", map.getTempPath(ONE));
	}
	
	
	@Test public void mergeFromReplacesItemsUnderTheSameUri()
	{
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(ONE, "/old");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(ONE, "/new");
		other.setFlag(TWO, true);
		
		map.mergeFrom(other);
		// Merging replaces ONE's item and adds TWO.
		assertEquals("/new", map.getItem(ONE).path);
		assertTrue(map.isCached(TWO));
	}
	
	
	@Test public void aWrittenFileReadsBackWithUriPathAndFlag() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// DOWNLOADED is set to show that the status is not written: the item read back is READY.
		map.setStatus(ONE, CacheItem.Status.DOWNLOADED);
		map.setFlag(ONE, true);
		map.setPath(ONE, "/music/one.mp3");
		map.setPath(TWO, "/music/two.mp3");
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("cache");
		map.write(file);
		
		AudioCacheMap read = new AudioCacheMap(null);
		read.read(file);
		assertTrue(read.isCached(ONE));
		assertEquals("/music/one.mp3", read.getItem(ONE).path);
		assertEquals(CacheItem.Status.READY, read.getItem(ONE).status);
		// TWO was only given a path, so it comes back listed but not cached.
		assertFalse(read.isCached(TWO));
		assertEquals("/music/two.mp3", read.getItem(TWO).path);
	}
	
	
}
