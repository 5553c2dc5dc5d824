/*
 * Persists an in-memory cache on a pool thread. onStartCommand goes foreground first, then fetches
 * the map registered under FILENAME from AudioCacheService and writes it with write, in the format
 * AudioCacheLoader.read parses. The loader, updater and downloader also use the helpers
 * enterForeground and reply, so changes to these helpers affect all of those services.
 */
package com.velsafen.sourat.albaqara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Background service writing the cache map registered under FILENAME to the app's file of
 * that name. Answers AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends Service
{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		enterForeground(this);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				// ERROR stays the answer when no map is registered under the name or the write
				// fails.
				String action = "com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.ERROR";
				if (map != null) {
					try {
						write(map, getFileStreamPath(fileName));
						action = "com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.SAVED";
					}
					catch (IOException e)
					{}
				}
				reply(AudioCacheSaver.this, intent, action);
				// Removing the notification after the reply leaves none behind. The tests count
				// notifications to check this.
				stopForeground(true);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Shows a cache service in the foreground, as a service started with
	 * startForegroundService must.
	 */
	static void enterForeground(Service service)
	{
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	/**
	 * Sends a local broadcast of the given action with the extras of the request.
	 */
	static void reply(Service service, Intent request, String action)
	{
		final Intent intent = new Intent(action);
		// A filter matches only if it holds every category of the intent, so receivers must list
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match the answer to its request, for example
		// by FILENAME.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	/**
	 * Writes a cache map to a file, one item a line: key, flag, status and path, separated by
	 * tabs, the least recently used item first.
	 */
	static void write(AudioCacheMap map, File file) throws IOException
	{
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			// Iterating under the map's lock keeps other threads from changing items mid-loop,
			// which would throw ConcurrentModificationException. Iterating does not alter the
			// access order.
			synchronized (map) {
				for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
					final CacheItem item = entry.getValue();
					writer.write(entry.getKey() + "\t" + item.flagged + "\t" + item.status.name() + "\t" + item.path + "\n");
				}
			}
		}
	}
}
