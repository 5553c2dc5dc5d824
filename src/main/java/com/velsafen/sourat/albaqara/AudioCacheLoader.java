/*
 * Loads a saved audio cache on a pool thread. onStartCommand resolves the FILENAME extra to a file
 * among the app's private files, parses it with read and passes the map to
 * AudioCacheService.registerCacheMap under the same name. The outcome goes out through
 * AudioCacheSaver.reply, which echoes every extra of the request. The service then stops for that
 * startId.
 */
package com.velsafen.sourat.albaqara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Background service reading the app's cache file FILENAME into a new cache map and
 * registering it under that name. Answers AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service
{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				final File file = getFileStreamPath(fileName);
				String action = "com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				if (file.exists()) {
					try {
						AudioCacheService.registerCacheMap(fileName, read(file));
						action = "com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.LOADED";
					}
					catch (IOException | RuntimeException e) {
						// RuntimeException is caught too, because read throws one on a malformed
						// line. An example is ArrayIndexOutOfBoundsException for fewer than four
						// fields, or IllegalArgumentException for an unknown status name.
						action = "com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.ERROR";
					}
				}
				AudioCacheSaver.reply(AudioCacheLoader.this, intent, action);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Reads a cache map from a file written by AudioCacheSaver.write.
	 */
	static AudioCacheMap read(File file) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields. A line "k\ttrue\tREADY\t" with an
				// empty path splits into four fields, where the default split would give three.
				final String[] fields = line.split("\t", -1);
				final CacheItem item = new CacheItem();
				item.flagged = Boolean.parseBoolean(fields[1]);
				item.status = CacheItem.Status.valueOf(fields[2]);
				item.path = fields[3];
				// Putting lines in file order rebuilds the access order that write produced.
				// Progress is not stored, so it stays 0.
				map.items.put(fields[0], item);
			}
		}
		return map;
	}
}
