/*
 * Plain mutable holder of one cache entry. A new item starts READY and unflagged, with progress 0
 * and an empty path, and empty builds such a fresh item on each call.
 */
package com.velsafen.sourat.albaqara;

/**
 * An item of the audio cache: its state, whether its file is cached, its download progress
 * and the path of its file.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public boolean flagged;
	public int progress;
	public String path = "";

	/**
	 * Returns a new item that belongs to no cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
