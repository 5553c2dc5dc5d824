/*
 * Declares only the StatusListener callback, through which AudioCacheMap.setStatus reports each
 * status change.
 */
package com.velsafen.sourat.albaqara;

/**
 * Provider of an audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheProvider
{
	// Listener told of each status change of a cache item
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status state);
	}
}
