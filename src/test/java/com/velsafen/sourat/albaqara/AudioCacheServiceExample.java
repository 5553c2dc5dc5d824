/*
 * Drives AudioCacheService from the command line under Robolectric. run turns each
 * whitespace-separated token of the intents property into an intent and passes it straight to
 * onStartCommand. It then calls runStartedServices to run whatever services that start leads to,
 * and prints the broadcasts collected by recordBroadcasts. AudioCacheServiceTest shares
 * recordBroadcasts and runStartedServices, so changes to them affect both.
 */
package com.velsafen.sourat.albaqara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: does the host's part for AudioCacheService under Robolectric, which stands for
 * Android here. Marks external storage mounted, creates the service and sends it each intent
 * given as ACTION=value, for example
 * mvn test -Dtest=AudioCacheServiceExample -Dintents="LOAD_CACHE=main DOWNLOAD=http://localhost:8000/a.mp3 SAVE_CACHE=main"
 * After each intent it runs every service that the code started until nothing is left, and
 * prints the AudioCache broadcasts received. At the end it prints, for each URL given,
 * isCached and getItemPath.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample
{
	private static final String PACKAGE = "com.velsafen.sourat.albaqara.";

	@Test
	public void run() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<Intent> broadcasts = recordBroadcasts();
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final Set<String> urls = new LinkedHashSet<>();
		int startId = 0;
		// An unset or blank property yields the single token "", which the isEmpty check skips. A
		// token without '=' makes substring(0, -1) throw and ends the run.
		for (String request : System.getProperty("intents", "").trim().split("\\s+")) {
			if (request.isEmpty()) {
				continue;
			}
			final String action = request.substring(0, request.indexOf('='));
			final String value = request.substring(request.indexOf('=') + 1);
			final Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
			// LOAD_CACHE=main gets the extra FILENAME=main. Any action not ending in _CACHE, such
			// as DOWNLOAD, gets FROM_URI instead, and its URL is kept for the final report.
			if (action.endsWith("_CACHE")) {
				intent.putExtra(PACKAGE + "extra.FILENAME", value);
			}
			else {
				intent.putExtra(PACKAGE + "extra.FROM_URI", value);
				urls.add(value);
			}
			System.out.println("> " + request);
			// Each request gets a new start id: 1, 2 and so on.
			service.onStartCommand(intent, 0, ++startId);
			runStartedServices();
			for (Intent broadcast : broadcasts) {
				// Prints for example "AudioCache.broadcast.SAVED FILENAME=main", with the package
				// prefix cut from the action and extra names.
				final StringBuilder line = new StringBuilder(broadcast.getAction().replace(PACKAGE, ""));
				for (String key : broadcast.getExtras().keySet()) {
					line.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(broadcast.getExtras().get(key));
				}
				System.out.println(line);
			}
			// Clearing keeps each request's output to the broadcasts it caused.
			broadcasts.clear();
		}
		for (String url : urls) {
			System.out.println(url + " isCached=" + service.isCached(url) + " path=" + service.getItemPath(url));
		}
	}

	/**
	 * Registers a local receiver of every AudioCache broadcast and returns the list that it
	 * fills.
	 */
	static List<Intent> recordBroadcasts()
	{
		final List<Intent> broadcasts = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
			filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
		}
		// A filter must hold each category of an intent. Listing CATEGORY_DEFAULT lets it match
		// broadcasts that carry that category, as those from AudioCacheSaver.reply do.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager.sendBroadcast delivers through the main looper, so the list fills
		// only when that looper is idled.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	/**
	 * Does the host's part: runs each service that the code started, waits for the background
	 * work and idles the main looper, until nothing is left.
	 */
	static void runStartedServices() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		int startId = 0;
		int quiet = 0;
		while (quiet < 2) {
			// Idling first delivers pending local broadcasts and AsyncTask results, which may
			// start further services.
			shadowOf(Looper.getMainLooper()).idle();
			final Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				// The service class is found from the intent's component and gets a fresh
				// controller. Its startId counts from 1 within this call.
				Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, ++startId);
				quiet = 0;
			}
			else {
				// Two quiet looks in a row, since a task is briefly seen neither queued nor active
				quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
				Thread.sleep(10);
			}
		}
	}
}
