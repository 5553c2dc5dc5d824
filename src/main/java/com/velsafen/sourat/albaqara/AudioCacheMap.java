/*
 * Keeps cache items in an access-ordered LinkedHashMap whose removeEldestEntry enforces the
 * capacity. Any put that takes the size past it evicts the least recently touched entry, and
 * deleteFile then removes that entry's file on a FileDeleteTask and reports to deleteListener.
 * Setters add unknown keys through item, so a setter can trigger an eviction. Readers based on get
 * reorder entries, while contains does not. AudioCacheLoader and AudioCacheSaver reach items
 * directly to read and write files.
 */
package com.velsafen.sourat.albaqara;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items of an audio cache by key (the URL of the file), holding at most a given number of
 * items. Adding one more drops the least recently used item and deletes its cached file.
 * The methods are synchronized, since the cache services read and write the map on worker
 * threads.
 */
public class AudioCacheMap
{
	// Listener told when the file of a dropped item is deleted
	public interface DeleteListener
	{
		void onItemDeleted(String from, String path, boolean result);
	}

	// A map that holds nothing
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read when a delete finishes, not when the item is dropped, so a listener set in between is
	 * the one told.
	 */
	public DeleteListener deleteListener;
	/**
	 * Called synchronously from setStatus while the map's lock is held.
	 */
	public AudioCacheProvider.StatusListener statusListener;

	// Items in access order, the least recently used first
	final LinkedHashMap<String, CacheItem> items;

	/**
	 * Constructor.
	 * @param capacity Most items held
	 * @param deleteListener Listener told when the file of a dropped item is deleted
	 */
	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true selects access order, so get moves an entry to the end. The
		// initial capacity 16 and load factor 0.75 only size the table.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// With capacity 2, the third distinct key makes size 3 and drops the eldest. With
				// capacity 0, as in EMPTY, the entry just put is itself the eldest and is dropped
				// at once.
				if (size() <= capacity) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Deletes the cached file of a dropped item in the background and tells deleteListener.
	 */
	private void deleteFile(final String key, CacheItem item)
	{
		final String path = item.path;
		// Unflagged items and files already gone are dropped without a delete and without telling
		// deleteListener.
		if (item.flagged && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.Listener()
			{
				@Override
				public void onDeleted(boolean result)
				{
					if (deleteListener != null) {
						deleteListener.onItemDeleted(key, path, result);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Returns the item of the key, added if it is unknown.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		// Uses get, so checking an item counts as a use and moves it to the most recent end.
		final CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	/**
	 * Returns the item of the key, or an empty item if it is unknown.
	 */
	public synchronized CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Returns the path of the item's file, or an empty string if it has none.
	 */
	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	/**
	 * Returns the name of the item's file, or an empty string if it has none.
	 */
	public synchronized String getName(String key)
	{
		return new File(getPath(key)).getName();
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	/**
	 * Returns a path in the cache directory for the file of the key: the last segment of the
	 * URL, after the key's hash so that files of the same name from other URLs stay apart.
	 */
	public String createPath(String key)
	{
		// With no '/' in the key, lastIndexOf gives -1 and the whole key becomes the name.
		final String name = key.substring(key.lastIndexOf('/') + 1);
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Returns the cache directory, the app's folder on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velsafen.sourat.albaqara/files/audio").getAbsolutePath();
	}

	public synchronized void setFlag(String key, boolean flagged)
	{
		item(key).flagged = flagged;
	}

	/**
	 * Sets the item's status, adding the item if it is unknown, and tells statusListener.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Puts the items of another map into this one, replacing items of the same key.
	 * @param other Map whose items are taken
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized (other) {
			// putAll replaces items with the same keys and moves them to the most recent end. It
			// may evict entries past capacity. It shares the CacheItem objects with other rather
			// than copying them.
			items.putAll(other.items);
		}
	}
}
