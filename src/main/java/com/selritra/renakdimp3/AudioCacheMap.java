/*
 * Holds the cache items of one cache file, keyed by URI, and turns them to and from the file's
 * JSON. Every setter goes through item(), so any setter lists a new URI, while getItem and
 * isCached never create one. Only path and flag reach the file, so status and progress last only
 * as long as the map does.
 */
package com.selritra.renakdimp3;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by URI. The loader, saver and updater threads read and
 * write it too, so the items are kept in a ConcurrentHashMap. A cache file holds a JSON object
 * that maps each URI to its item's path and flag.
 */
public class AudioCacheMap
{
	
	/**
	 * Hears of the deletion of an item's file.
	 */
	public interface DeletionListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}
	
	
	/**
	 * A shared empty map, never to be changed.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	public DeletionListener deletionListener;
	/**
	 * Called only by setStatus, on the caller's thread, after the new status is stored; null means
	 * no one hears.
	 */
	public CacheServiceApi.ItemStatusListener statusListener;
	
	/**
	 * ConcurrentHashMap rejects null keys, so every setter needs a non-null URI, while hasItem and
	 * getItem check for null instead.
	 */
	private final Map<String,CacheItem> items = new ConcurrentHashMap<>();
	
	
	public AudioCacheMap(DeletionListener deletionListener)
	{
		this.deletionListener = deletionListener;
	}
	
	
	/**
	 * @return true if an item is held for the URI
	 */
	public boolean hasItem(String uri)
	{
		return (uri != null && items.containsKey(uri));
	}
	
	
	/**
	 * @return true if an item is held for the URI and its file is in the cache
	 */
	public boolean isCached(String uri)
	{
		// A null URI or one with no item gets the empty item, whose flag is false.
		return getItem(uri).flag;
	}
	
	
	/**
	 * @return The item held for the URI, or an empty item
	 */
	public CacheItem getItem(String uri)
	{
		CacheItem item = (uri != null ? items.get(uri) : null);
		// The empty item is a new object each time and is never put in the map, so changing it
		// changes nothing stored.
		return (item != null ? item : CacheItem.empty());
	}
	
	
	/**
	 * Set the status of the item, creating it when the URI is new, and tell the status listener.
	 */
	public void setStatus(String uri, CacheItem.Status status)
	{
		item(uri).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(uri, status);
		}
	}
	
	
	public void setFlag(String uri, boolean flag)
	{
		item(uri).flag = flag;
	}
	
	
	public void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}
	
	
	public void setPath(String uri, String path)
	{
		item(uri).path = path;
	}
	
	
	private CacheItem item(String uri)
	{
		// computeIfAbsent makes the check and the insert one atomic step, so two threads setting
		// the same new URI share one item.
		return items.computeIfAbsent(uri, key -> new CacheItem());
	}
	
	
	/**
	 * @return The absolute path of the folder for cached audio
	 */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}
	
	
	/**
	 * @return The absolute path of the cached file of the URI: the hex of the URI's hash code,
	 * with the extension of the URI's last path segment
	 */
	public String getFilePath(String uri)
	{
		String extension = "";
		String segment = Uri.parse(uri).getLastPathSegment();
		// The extension runs from the last dot onward: a segment "b.tar.mp3" gives ".mp3", and a
		// segment with no dot, or a URI with no path, gives none.
		if (segment != null && segment.lastIndexOf('.') >= 0)
		{
			extension = segment.substring(segment.lastIndexOf('.'));
		}
		// Integer.toHexString gives the unsigned form, so a negative hash such as -1 becomes
		// "ffffffff"; the name is that hex plus the extension, in the folder from getDirectory.
		return new File(getDirectory(),
			Integer.toHexString(uri.hashCode()) + extension).getAbsolutePath();
	}
	
	
	/**
	 * @return The path that the file of the URI is written to while it downloads
	 */
	public String getTempPath(String uri)
	{
		return getFilePath(uri) + ".part";
	}
	
	
	/**
	 * Put the items of the other map into this one, replacing items under the same URI.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// The same CacheItem objects end up in both maps, not copies, so a later change through
		// either map shows in the other.
		items.putAll(other.items);
	}
	
	
	/**
	 * Fill this map with the items of a cache file. Each item read is READY; no listener is
	 * called.
	 */
	void read(File file) throws IOException, JSONException
	{
		// The whole file is gathered in memory first, because JSONObject parses a complete string.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the file, which ends the loop.
			while ((count = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, count);
			}
		}
		JSONObject json = new JSONObject(
			new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (Iterator<String> uris = json.keys(); uris.hasNext(); )
		{
			String uri = uris.next();
			// getJSONObject throws if an entry is not an object. Items put before then stay in the
			// map, in whatever key order JSONObject gives.
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			// A missing path reads as an empty string and a missing flag as false, matching a new
			// CacheItem.
			item.path = entry.optString("path");
			item.flag = entry.optBoolean("flag");
			// This replaces any item under the URI, so its status and progress start over; items
			// under other URIs are untouched.
			items.put(uri, item);
		}
	}
	
	
	/**
	 * Write the URI, path and flag of every item to a cache file.
	 */
	void write(File file) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		// Iterating a ConcurrentHashMap does not throw if other threads change it meanwhile,
		// though the file may or may not include such changes.
		for (Map.Entry<String,CacheItem> entry : items.entrySet())
		{
			json.put(entry.getKey(), new JSONObject()
				.put("path", entry.getValue().path)
				.put("flag", entry.getValue().flag));
		}
		// FileOutputStream replaces the file's old contents.
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
	
	
}
