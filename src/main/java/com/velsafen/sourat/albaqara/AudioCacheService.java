package com.velsafen.sourat.albaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for maintaining the file cache. Handles downloading,
 * saving, loading and deleting files, as well as broadcasting information
 * about the cache to local listeners.
 */
public class AudioCacheService extends Service implements AudioCacheProvider
{
	// Broadcast receiver for handling the downloaded files
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Constructor.
		 */
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.AUDIO_CACHE_FILENAME");

			// A broadcast belongs to the open cache file when its AUDIO_CACHE_FILENAME matches
			// currentFileName. A broadcast for another file is handled here only if its key is
			// also in the open map.
			boolean inCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

			if ("com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				// Downloading
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
				if (from != null && from.length() > 0 && (inCurrentCache || cacheMap.contains(from))) {
					final String path = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
					// From here on isDownloading reports true for this key, which makes its
					// DOWNLOADED, CANCELLED or ERROR count as manual. The set ignores a duplicate
					// of the key added by queueDownload.
					addPendingDownload(from);
					broadcastDownloading(from, path);
				}
			}

			if ("com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				// File downloaded
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (inCurrentCache || cacheMap.contains(from)) {
						final String path = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.TO_PATH");
						cacheMap.setFlag(from, true);
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

						// Autoplay
						boolean autoplay = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{}
							}
						}

						// Was it manually downloaded?
						boolean isManual = inCurrentCache || isDownloading(from);

						// Liberate the associated resources
						if (pendingDownloads != null) {
							// isManual is taken before this removal, because removing the key
							// makes isDownloading return false for it from here on.
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								// An empty set is dropped. addPendingDownload recreates it on
								// demand, and isDownloading treats null as "nothing pending".
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from, path);

						if (isManual) {
							// activeDownloads counts showForeground calls. Each finished,
							// cancelled or failed manual download takes one off. It is clamped at
							// zero so surplus broadcasts cannot drive it negative. When it reaches
							// zero the cache is saved and the foreground notification is removed.
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// A download tagged with a cache file other than the open one goes to
					// AudioCacheUpdater, so the item is recorded in that file. If the key is also
					// in the open map, the block above has already run for it. It has removed the
					// key from pendingDownloads, so the updater's SAVED reply will not count it
					// down a second time.
					if (!inCurrentCache) {
						// Record the download in the cache file it belongs to
						final String path = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.velsafen.sourat.albaqara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// The original extras, autoplay included, travel with the request.
							// The extras put below override keys of the same name.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.velsafen.sourat.albaqara.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.velsafen.sourat.albaqara.extra.KEY", from);
							updaterIntent.putExtra("com.velsafen.sourat.albaqara.extra.PATH", path);

							// On Android 8 and later the updater must call startForeground soon
							// after being started this way.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				// Data loaded
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
				if (from != null && from.length() > 0 && (inCurrentCache || cacheMap.contains(from))) {
					// Update progress
					final long progress = intent.getLongExtra("com.velsafen.sourat.albaqara.extra.PROGRESS_BYTES", 0L);
					final long filesize = intent.getLongExtra("com.velsafen.sourat.albaqara.extra.TOTAL_BYTES", 0L);

					// Update the notification
					String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.TO_PATH");
					if (fileName == null) {
						fileName = "";
					}
					else {
						// Only the last path segment is shown, for example "/a/b/c.mp3" becomes
						// "c.mp3". A backslash is tried only when there is no slash.
						int separator = fileName.lastIndexOf('/');
						if (separator < 0) {
							separator = fileName.lastIndexOf('\\');
						}

						if (separator >= 0) {
							fileName = fileName.substring(separator + 1);
						}
					}

					// Byte counts are cast to int. A file over Integer.MAX_VALUE bytes, about 2
					// GiB, wraps. For example, 3,000,000 of 5,000,000 bytes shows a bar at 60%.
					// The same id as startForeground, so each update replaces the foreground
					// notification.
					notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)filesize, (int)progress, false)
						.build());
				}
			}

			if ("com.velsafen.sourat.albaqara.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				// Cancelled
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
				if (from != null && from.length() > 0 && (inCurrentCache || cacheMap.contains(from))) {
					cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

					boolean isManual = inCurrentCache || isDownloading(from);
					if (isManual) {
						// Liberate the associated resources
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				// Error
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
				if (from != null && from.length() > 0 && (inCurrentCache || cacheMap.contains(from))) {
					cacheMap.setStatus(from, CacheItem.Status.ERROR);

					// We can get an error message from the downloader
					final String errorMessage = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.ERROR_MESSAGE");
					// A downloader message goes out as the FILE extra of the ERROR broadcast.
					// Without one, broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.velsafen.sourat.albaqara.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}

					boolean isManual = inCurrentCache || isDownloading(from);
					if (isManual) {
						// Liberate the associated resources
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Broadcast receiver for handling the saved cache file
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Constructor.
		 */
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
				// Saved
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				// Results for any file other than the one being saved are ignored. A newer
				// startSaver call for a different file makes older results stale.
				if (fileName != null && fileName.equals(savingFileName)) {
					// lastSaveTime moves only on a successful save. After a cancel or error,
					// hasUnsavedChanges stays true and the next saveCurrentCache tries again.
					// It takes the time the save started, so changes made while it ran stay unsaved.
					lastSaveTime = intent.getLongExtra("com.velsafen.sourat.albaqara.extra.TIMESTAMP", System.currentTimeMillis());
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.velsafen.sourat.albaqara.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Clearing savingFileName lets startSaver accept the same file again.
					savingFileName = "";
					// A load that waited for the save runs now.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
				// Cancelled
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
				// Error
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	// Broadcast receiver for handling the loaded cache file
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Constructor.
		 */
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
				// Loaded
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache map into the current one
						boolean loaded = false;
						if (!fileName.equals(currentFileName)) {
							// This relies on the loaded map being in the static registry under
							// fileName. If it is missing, nothing is merged and no LOADED
							// broadcast is sent.
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {
								// Merge with pre-loaded items
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null) {
									// Items already in memory are merged into the loaded map. The
									// loaded map then becomes the current one and is registered
									// under the current file name.
									map.merge(cacheMap);
								}
								cacheMap = map;
								registerCacheMap(currentFileName, cacheMap);

								// Remove the old cache file
								final File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The old file is deleted in the background, and the result is
									// ignored.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener()
									{
										@Override
										public void onDeleted(boolean result) {}
									});
									deleteTask.execute(path);
								}
								// The merged file is flagged in preferences, so isNotFound reports
								// true for it afterwards. Its registry entry is dropped, leaving
								// the map reachable only under currentFileName.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								loaded = true;
							}
						}

						if (loaded) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						// merge is true so that items set on the placeholder map while loading are
						// folded into the loaded one.
						openCache(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// loadingFileName is cleared last, so a later loadFile for the same name
						// is accepted again.
						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName)) {
						// A file that is no longer open stays registered; only its load ends.
						loadingFileName = "";
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
				// Cancelled
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
				// File not found
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.MERGE_AND_DELETE", false);

				// A missing merge source is only flagged. No error is broadcast, because the open
				// cache is unaffected.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
				// Error
				final String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.MERGE_AND_DELETE", false);

				// Failures of a merge load are not reported to listeners.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	// Broadcast receiver for handling the updated cache file
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
				// Saved
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.KEY");
				if (from != null && from.length() > 0) {
					final String path = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.PATH");

					// Autoplay
					boolean autoplay = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{}
						}
					}

					// Was it manually downloaded?
					boolean isManual = isDownloading(from);

					// Liberate the associated resources
					if (isManual) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					}

					broadcastDownloaded(from, path);

					if (isManual) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
				// Cancelled
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.KEY");
				if (from != null && from.length() > 0) {
					boolean isManual = isDownloading(from);
					if (isManual) {
						// Liberate the associated resources
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
				// Error
				final String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.KEY");
				if (from != null && from.length() > 0) {
					boolean isManual = isDownloading(from);
					if (isManual) {
						// Liberate the associated resources
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Fields
	private static Map<String, AudioCacheMap> cacheMaps;
	String currentFileName = "";

	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheProvider.StatusListener callback;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private String queuedFileName = "";
	private String savingFileName;
	private String loadingFileName;

	// Times of the last change and of the last save of the cache map
	private long lastActivityTime;
	private long lastSaveTime;

	// Pending downloads and number of foreground requests
	private Set<String> pendingDownloads;
	private int activeDownloads;

	// Default capacity of a new cache map
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Shows the service in the foreground with the given notification.
	 * @param notification Download notification
	 */
	private void showForeground(final Notification notification)
	{
		// Every call adds one to activeDownloads. Only the DOWNLOADED, CANCELLED and ERROR
		// handlers take it off again, and the service leaves the foreground only when the count
		// returns to zero.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Register/unregister a cache map (usually for recalling it statically later).
	 * @param fileName Associated cache file name
	 * @param cacheMap Audio cache map, or null to unregister
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0) {
			// The registry is created lazily and shared by all instances. Null or empty names are
			// ignored, since ConcurrentHashMap rejects null keys.
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(fileName, cacheMap);
			}
			else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Checks whether a cache file has been marked as not found.
	 * @param context Context
	 * @param fileName Cache file name
	 * @return True if file is marked as not found
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		boolean result = false;

		// fileName must not be null. An empty name always returns false.
		if (fileName.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				// The "notfound_" prefix must stay the same as in markNotFound.
				result = settings.getBoolean("notfound_" + fileName, false);
			}
		}

		return result;
	}

	/**
	 * Starts the audio cache saver background process.
	 * @param fileName Cache file name associated with the audio cache map
	 * @param cacheMap Audio cache map
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// A second save of the file already being saved is skipped. A save of a different file
		// replaces savingFileName.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name, so the map is registered under that name
			// first.
			registerCacheMap(fileName, cacheMap);
			saverIntent.putExtra("com.velsafen.sourat.albaqara.extra.FILENAME", fileName);
			saverIntent.putExtra("com.velsafen.sourat.albaqara.extra.TIMESTAMP", System.currentTimeMillis());
			// This is set before the service starts, so a repeated call for the same file is
			// rejected at once.
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Returns a cache map associated with a cache file, or null if no
	 * such map could be found in memory.
	 * @param fileName Cache file name
	 * @return Associated cache map or null if not found
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap result = null;

		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(fileName);
		}

		return result;
	}

	/**
	 * Marks a cache file as not found.
	 * @param context Context
	 * @param fileName Cache file name
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefs = settings.edit();
				if (prefs != null) {
					prefs.putBoolean("notfound_" + fileName, true);
					// apply writes to disk asynchronously, but the in-memory value is visible at
					// once.
					prefs.apply();
				}
			}
		}
	}

	/**
	 * Saves the current cache to disk if it has unsaved changes.
	 */
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Checks whether the cache map has been modified since its last saving.
	 * @return True when in-memory cache map contains unsaved changes.
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times start at 0, so nothing counts as unsaved until the first status change. For
		// example, activity at 1000 and a save at 900 means unsaved.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Prepares the notification for downloads.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Reuse the existing builder
		if (notificationBuilder == null) {
			// The builder is shared, so content text set for one progress update stays until the
			// next one replaces it. setOnlyAlertOnce keeps repeated updates from alerting.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adds a URL to the set of pending downloads.
	 * @param key URL of file being downloaded
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Saves the cache map to a file.
	 * @param fileName Cache file name to use
	 */
	final void saveFile(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Changes the progress for the given item.
	 * @param key Item key
	 * @param progress Item progress
	 */
	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Changes both progress and the state for the given item.
	 * @param key Item key
	 * @param progress Item progress
	 * @param state Item's new state
	 */
	public final void setItemProgressState(String key, int progress, CacheItem.Status state)
	{
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, state);
		}
	}

	/**
	 * Sets the state for the given item.
	 * @param key Item key
	 * @param state Item's new state
	 */
	public final void setItemState(String key, CacheItem.Status state)
	{
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	/**
	 * Broadcasts when a file is downloaded.
	 * @param from URL of the file
	 * @param path File path
	 */
	final void broadcastDownloaded(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FROM_URI", from);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts when a file is being downloaded.
	 * @param from URL of the file
	 * @param path File path
	 */
	final void broadcastDownloading(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FROM_URI", from);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts when a file is already in the cache.
	 * @param from URL of the file
	 * @param path File path
	 */
	private void broadcastAlreadyInCache(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FROM_URI", from);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Opens the given cache map in memory, or starts loading it if not already loaded.
	 * @param fileName Cache file name
	 * @param merge Set to true to merge the current items into a map already in memory
	 */
	final void openCache(String fileName, boolean merge)
	{
		final AudioCacheMap map = getCacheMap(fileName);
		// With no map in memory, an empty map is registered as a placeholder under the name and
		// the file is loaded. Items changed meanwhile land in the placeholder and are merged in
		// when LOADED arrives.
		if (map == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (merge && cacheMap != null) {
				// Merge with pre-loaded items
				if (map != cacheMap) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		// currentFileName changes last. queueDownload tags downloads with it, and the receivers
		// compare against it.
		currentFileName = fileName;
	}

	/**
	 * Starts a background download.
	 * @param key URL of file
	 * @param overwrite Set to true to download even if the file is already cached
	 * @param autoplay Set to true to start playback upon downloading
	 * @param autoplayIntent Pending intent associated with autoplay, if any
	 * @return Returns true if download was queued successfully
	 */
	public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Already downloading?
		if (isDownloading(key)) {
			// A key already in progress returns true without entering the foreground again.
			return true;
		}

		if (cacheMap != null && key != null && key.length() > 0) {
			if (!overwrite && cacheMap.isCached(key)) {
				// Item is already in cache, no download needed
				final String path =  cacheMap.getPath(key);
				// A cached entry is trusted only while its file still exists. Otherwise the item
				// is downloaded again.
				if (new File(path).exists()) {
					cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}

			// Without external storage nothing is queued, and false is returned.
			if (StorageUtils.isExternalStorageAvailable()) {
				// Update the state to QUEUED and start file downloading
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				final String toPath = cacheMap.createPath(key);
				cacheMap.setPath(key, toPath);

				// Start a download service
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.FROM_URI", key);
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.TO_PATH", cacheMap.getPath(key));
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY", autoplay);
				// This tag lets the receivers tell whether the result belongs to the cache file
				// open at that moment.
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false. overwrite only skips the
				// already-cached check above.
				downloadIntent.putExtra("com.velsafen.sourat.albaqara.extra.OVERWRITE", false);

				// HTML responses are not accepted as audio
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.velsafen.sourat.albaqara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Show the notification before starting a service
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				// A later call for the same key returns at the top without a second download.
				addPendingDownload(key);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the current cache directory, or an empty string if there is no cache map.
	 */
	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/**
	 * Starts loading a cache map from its file in the background.
	 * @param fileName Cache file name of the cache map
	 */
	final void loadFile(String fileName)
	{
		// A load asked for while a save runs waits for it.
		if (fileName != null && fileName.length() > 0 && savingFileName != null && savingFileName.length() > 0) {
			queuedFileName = fileName;
		}
		// A load of the file that is already loading is ignored. loadingFileName is cleared on
		// LOADED, CANCELLED, or ERROR/FILE_NOT_FOUND for a non-merge load.
		else if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.velsafen.sourat.albaqara.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loaderIntent);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Broadcasts when a file is deleted.
	 * @param from URL of the file
	 * @param path File path
	 */
	final void broadcastDeleted(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FROM_URI", from);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Listener for handling cache item deletion
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onItemDeleted(final String from, final String path, boolean result)
		{
			if (result) {
				broadcastDeleted(from, path);
			}
			else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Returns the path of the given item within the cache.
	 * @param key Item key
	 * @return Path of item, or an empty String if there is no cache map
	 */
	public final String getItemPath(String key)
	{
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	/**
	 * Returns the file name of the given item.
	 * @param key Item key
	 */
	public final String getItemName(String key)
	{
		return cacheMap != null ? cacheMap.getName(key) : "";
	}

	/**
	 * Broadcasts when a file is loaded.
	 * @param fileName Cache file name
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts when saving or loading a file is cancelled.
	 * @param fileName Cache file name
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the flag for the given item.
	 * @param key Item key
	 * @param flagged Flag state to be set for the item
	 */
	public final void setItemFlag(String key, boolean flagged)
	{
		if (cacheMap != null) {
			cacheMap.setFlag(key, flagged);
		}
	}

	/**
	 * Broadcasts an error.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error message.
	 * @param file File the error relates to
	 * @param message Error message
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.velsafen.sourat.albaqara.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Checks whether a given URL is currently being downloaded.
	 * @param key Key to search for
	 * @return True if downloading
	 */
	final boolean isDownloading(String key)
	{
		// A null key or a dropped set both mean "not downloading".
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Starts a background download.
	 * @param key URL of file
	 * @return Returns true if download was queued successfully
	 */
	public final boolean downloadFile(String key)
	{
		return queueDownload(key, false, false, null);
	}

	/**
	 * Deletes the cached file of the given item in the background.
	 * @param key File key
	 */
	public final boolean deleteItem(String key)
	{
		// True means the request was accepted. The deletion result arrives later as a DELETED or
		// ERROR broadcast.
		if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isExternalStorageAvailable() && cacheMap.isCached(key)) {
			final String path = cacheMap.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener()
					{
						@Override
						public void onDeleted(boolean result)
						{
							if (result) {
								cacheMap.setFlag(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				}
				else {
					// A file already gone is reset directly, and no DELETED broadcast is sent.
					cacheMap.setFlag(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			// True is also returned when the path is empty and nothing was done.
			return true;
		}
		return false;
	}

	/**
	 * Returns the given item, or an empty item if there is no cache map.
	 * @param key Key to search for
	 */
	public final CacheItem getCacheItem(String key)
	{
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	/**
	 * Checks whether an item with the given key exists in this cache.
	 * @param key Item key
	 * @return Success flag
	 */
	public final boolean containsItem(String key)
	{
		return cacheMap != null && cacheMap.contains(key);
	}

	/**
	 * Checks whether an item with the given key is cached.
	 * @param key Key to search for
	 * @return Success flag
	 */
	public final boolean isCached(String key)
	{
		return cacheMap != null && cacheMap.isCached(key);
	}

	// Listener broadcasting status changes of cache items
	private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status state)
		{
			// Every status change counts as unsaved activity for hasUnsavedChanges.
			lastActivityTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.velsafen.sourat.albaqara.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.velsafen.sourat.albaqara.extra.STATUS", state.name());
			intent.putExtra("com.velsafen.sourat.albaqara.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (callback != null) {
				callback.onStatusChanged(key, state);
			}
		}
	};

	// Current cache map
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set up local broadcast manager for inter-service communication
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create the notification channel for Android 8+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the "audio_cache" used by getNotificationBuilder. Low
			// importance keeps progress updates silent.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replace a missing or placeholder cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// The field initialiser passes only deleteListener, so statusListener is attached here.
		cacheMap.statusListener = statusListener;

		// Initialise the broadcast listener for the file downloader
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.velsafen.sourat.albaqara.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.velsafen.sourat.albaqara.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.velsafen.sourat.albaqara.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
		}

		// Initialise the broadcast listener for the cache saver
		if (saverReceiver == null) {
			final IntentFilter saverReceiverFilter = new IntentFilter("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
			savingFileName = "";
		}

		// Initialise the broadcast listener for the cache loader
		if (loaderReceiver == null) {
			final IntentFilter loaderReceiverFilter = new IntentFilter("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
			loadingFileName = "";
		}

		// Initialise the broadcast listener for updating the cache upon downloading a file
		if (updaterReceiver == null) {
			final IntentFilter updaterReceiverFilter = new IntentFilter("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.velsafen.sourat.albaqara.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancel the broadcast listeners
		if (downloaderReceiver != null) {
			// Receivers are unregistered first, so no broadcast reaches the service during
			// teardown.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save pending changes to disk
		saveCurrentCache();

		// Detach all listeners
		if (cacheMap != null) {
			// The map outlives the service in the static registry, so its listeners are detached
			// to stop callbacks into the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Precondition: every start intent carries an action, or this call fails.
		String action = intent.getAction();

		if (action.equals("com.velsafen.sourat.albaqara.AudioCache.action.SAVE_CACHE")) {
			// Save file
			String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
			// An empty or missing file name falls back to the open cache file.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.velsafen.sourat.albaqara.AudioCache.action.LOAD_CACHE")) {
			// Load file
			String fileName = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			openCache(fileName, false);
		}
		else if (action.equals("com.velsafen.sourat.albaqara.AudioCache.action.DOWNLOAD")) {
			// Download file
			String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.sourat.albaqara.extra.AUTOPLAY_INTENT");
			queueDownload(from, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.velsafen.sourat.albaqara.AudioCache.action.DELETE")) {
			// Delete file
			String from = intent.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI");
			deleteItem(from);
		}

		// The system does not recreate the service after killing it, so pending work is not
		// resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes later binds go through onRebind.
		return true;
	}
}
