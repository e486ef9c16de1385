/*
 * A mutable record with public fields, which AudioCacheMap sets one field at a time through its
 * setters.
 */
package com.selritra.renakdimp3;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI is kept, whether it is in the
 * cache, and how its download is going.
 */
public class CacheItem
{
	
	/**
	 * The download status of an item.
	 */
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	
	/**
	 * The absolute file system path of the item's file, or an empty string.
	 */
	public String path = "";
	
	/**
	 * True when the item's file is in the cache.
	 */
	public boolean flag;
	
	/**
	 * Every new item, and every item read from a file, starts READY.
	 */
	public Status status = Status.READY;
	
	public int progress;
	
	
	/**
	 * @return An item with no path, not in the cache and READY, as given for a URI that is not
	 * in a map
	 */
	public static CacheItem empty()
	{
		// A new object on each call, so a caller that changes it affects no other caller.
		return new CacheItem();
	}
	
	
}
