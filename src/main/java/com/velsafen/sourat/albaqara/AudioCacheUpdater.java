/*
 * Records a finished download on a pool thread in the cache saved under AUDIO_CACHE_FILENAME,
 * whether or not that cache is loaded. It takes the registered map if there is one, otherwise
 * reads the file or starts an empty map. It then updates the item and rewrites the file with
 * AudioCacheSaver.write. Intents with any other action get no broadcast, but the service still
 * leaves the foreground and stops.
 */
package com.velsafen.sourat.albaqara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Background service recording a finished download in a cache file that is not the open one.
 * On SET_DOWNLOADED it marks KEY cached at PATH in the cache of AUDIO_CACHE_FILENAME and writes
 * that file, then answers AudioCacheUpdater.broadcast.SAVED, or ERROR, with the extras given.
 */
public class AudioCacheUpdater extends Service
{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		AudioCacheSaver.enterForeground(this);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if ("com.velsafen.sourat.albaqara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
					final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.AUDIO_CACHE_FILENAME");
					final String key = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.KEY");
					final File file = getFileStreamPath(fileName);
					String action = "com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.ERROR";
					try {
						// The map in memory, else the one in the file, else a new one
						AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
						if (map == null) {
							// A map built here is not registered, so the change reaches only the
							// file.
							map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
						}
						// Flag and path are set before the status so that a statusListener told of
						// DOWNLOADED already sees the item as cached at its path.
						map.setFlag(key, true);
						map.setPath(key, intent.getStringExtra("com.velsafen.sourat.albaqara.extra.PATH"));
						map.setStatus(key, CacheItem.Status.DOWNLOADED);
						AudioCacheSaver.write(map, file);
						action = "com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.SAVED";
					}
					catch (IOException | RuntimeException e)
					{}
					AudioCacheSaver.reply(AudioCacheUpdater.this, intent, action);
				}
				stopForeground(true);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}
}
