/*
 * Lists the calls a bound client makes on the audio cache service, together with the listener that
 * AudioCacheMap.setStatus calls.
 */
package com.selritra.renakdimp3;

/**
 * What a bound client may call on the audio cache service.
 */
public interface CacheServiceApi
{
	
	/**
	 * Hears of every change of an item's download status.
	 */
	interface ItemStatusListener
	{
		/**
		 * key is the item's URI, as AudioCacheMap.setStatus passes it, and status is the value
		 * just stored.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
	
	
	/**
	 * Set the status of the specified item
	 * 
	 * @param fromUri The UTF-8 URI as a string
	 * @param status The download status of the file
	 * 
	 */
	void setItemStatus(String fromUri, CacheItem.Status status);
	
	
	/**
	 * Delete the cached file of the specified item.
	 * 
	 * @param uri The UTF-8 URI as a string
	 * @return true if the deletion was started or the item was reset, false if not
	 * 
	 */
	boolean deleteItem(String uri);
	
	
	/**
	 * @return The item of the specified URI, or an empty item
	 */
	CacheItem getItem(String uri);
	
	
}
