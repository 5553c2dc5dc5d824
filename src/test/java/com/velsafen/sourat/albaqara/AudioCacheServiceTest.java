/*
 * Exercises AudioCacheService end to end under Robolectric against a real HttpServer on the
 * loopback interface. setUp gives each test a fresh service, broadcast list and server. Helpers
 * issue intents straight to onStartCommand, then drain the started services with
 * runStartedServices, so assertions see the state after all background work. Broadcasts are
 * checked by their short action names, and the notification count checks that foreground services
 * removed theirs.
 */
package com.velsafen.sourat.albaqara;

import static com.velsafen.sourat.albaqara.AudioCacheServiceExample.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String PACKAGE = "com.velsafen.sourat.albaqara.";
	/**
	 * Twenty thousand zero bytes, more than two 8192-byte buffers, so a download takes at least
	 * three reads and sends several PROGRESS broadcasts.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private Application app;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcasts = AudioCacheServiceExample.recordBroadcasts();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Port 0 lets the system pick a free port, which serve reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	@After
	public void tearDown()
	{
		// The service and its receivers outlive a test in Robolectric's sandbox otherwise
		controller.destroy();
		server.stop(0);
	}

	/**
	 * Serves a body of the given type and returns its URL.
	 */
	private String serve(String path, final String type, final byte[] body)
	{
		// HttpServer refuses a second context with the same path, so each test serves distinct
		// paths.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The real body length goes out as Content-Length, so FileDownloader's final check
			// sees progress equal to total.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String extra, String value) throws Exception
	{
		service.onStartCommand(new Intent(PACKAGE + "AudioCache.action." + action).putExtra(PACKAGE + "extra." + extra, value), 0, 1);
		runStartedServices();
	}

	private List<String> actions()
	{
		final List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			actions.add(broadcast.getAction().replace(PACKAGE + "AudioCache.broadcast.", ""));
		}
		return actions;
	}

	private Intent last(String action)
	{
		// Keeps the latest match, or null when there is none, so tests can assert that a broadcast
		// was never sent.
		Intent result = null;
		for (Intent broadcast : broadcasts) {
			if (broadcast.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)) {
				result = broadcast;
			}
		}
		return result;
	}

	private NotificationManager notificationManager()
	{
		return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int notifications()
	{
		// Counts notifications still posted. The tests expect 0 once every cache service has
		// called stopForeground(true).
		return shadowOf(notificationManager()).size();
	}

	@Test
	public void startAndBind()
	{
		// The channel named in AudioCacheSaver.enterForeground's builder must exist once the
		// service is created.
		assertNotNull(notificationManager().getNotificationChannel("audio_cache"));
		@SuppressWarnings("unchecked")
		final AudioCacheService bound = ((LocalBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
		bound.setItemState("key", CacheItem.Status.QUEUED);
		// Idling delivers the STATUS_CHANGE local broadcast, which last would otherwise not find.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(bound.containsItem("key"));
		assertEquals(CacheItem.Status.QUEUED, bound.getCacheItem("key").status);
		final Intent change = last("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(PACKAGE + "extra.STATUS"));
		assertEquals("key", change.getStringExtra(PACKAGE + "extra.FILE"));
	}

	@Test
	public void downloadCachesTheFileAndSavesTheOpenCache() throws Exception
	{
		// Loading a cache named download first makes it the open cache, whose file the test
		// expects to exist after the download.
		send("LOAD_CACHE", "FILENAME", "download");
		final String url = serve("/a.mp3", "audio/mpeg", AUDIO);
		// The PendingIntent is expected to fire as an ordinary broadcast after the download.
		// getBroadcastIntents records such broadcasts apart from local ones.
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
		service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD")
			.putExtra(PACKAGE + "extra.FROM_URI", url)
			.putExtra(PACKAGE + "extra.AUTOPLAY", true)
			.putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
		runStartedServices();

		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
		assertTrue(actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(app.getFileStreamPath("download").exists());
		assertEquals(0, notifications());
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception
	{
		// The charset parameter checks that the content type is compared without its parameters.
		final String url = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		send("DOWNLOAD", "FROM_URI", url);

		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
		assertFalse(service.isCached(url));
		assertTrue(last("ERROR").getStringExtra(PACKAGE + "extra.FILE").contains("text/html"));
		assertEquals(0, notifications());
	}

	@Test
	public void noDownloadForACachedItemOrWithoutStorage() throws Exception
	{
		final String url = serve("/a.mp3", "audio/mpeg", AUDIO);
		send("DOWNLOAD", "FROM_URI", url);
		broadcasts.clear();

		// The second request for a cached URL must answer ALREADY_IN_CACHE without downloading
		// again.
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(service.getItemPath(url), last("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
		assertNull(last("DOWNLOADING"));
		assertEquals(0, notifications());

		// With storage removed, downloadFile is expected to refuse at once and post no
		// notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.downloadFile(serve("/b.mp3", "audio/mpeg", AUDIO)));
		assertEquals(0, notifications());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		final String url = serve("/a.mp3", "audio/mpeg", AUDIO);
		send("DOWNLOAD", "FROM_URI", url);
		// The path is captured before DELETE so that the test can check the file itself
		// afterwards.
		final String path = service.getItemPath(url);
		send("DELETE", "FROM_URI", url);

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
		final Intent deleted = last("DELETED");
		assertEquals(url, deleted.getStringExtra(PACKAGE + "extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra(PACKAGE + "extra.TO_PATH"));
		assertFalse(service.deleteItem("http://localhost/never"));
	}

	@Test
	public void failedDeleteSendsTheErrorMessage() throws Exception
	{
		// A directory that is not empty can't be deleted
		final File directory = new File(service.getCacheDirectory(), "full");
		// mkdirs on full/file creates both as directories. full is therefore a non-empty
		// directory, and File.delete on it returns false.
		new File(directory, "file").mkdirs();
		service.cacheMap.setFlag("key", true);
		service.cacheMap.setPath("key", directory.getPath());
		// true is expected even though the delete will fail. The failure is reported later as
		// ERROR with the resource message.
		assertTrue(service.deleteItem("key"));
		runStartedServices();

		final Intent error = last("ERROR");
		assertEquals("key", error.getStringExtra(PACKAGE + "extra.FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()), error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
		assertTrue(service.isCached("key"));
	}

	@Test
	public void fullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception
	{
		// A capacity-2 map registered under small becomes the open cache, so a third item forces
		// an eviction.
		AudioCacheService.registerCacheMap("small", new AudioCacheMap(2, null));
		service.openCache("small", false);
		final File[] files = new File[2];
		for (int i = 0; i < 2; i++) {
			// Real files in getFilesDir are needed, since deleteFile only deletes flagged items
			// whose file exists.
			files[i] = new File(app.getFilesDir(), "item" + i);
			files[i].createNewFile();
			service.setItemFlag("item" + i, true);
			service.cacheMap.setPath("item" + i, files[i].getPath());
		}
		// Reading item0 makes it the most recent. item1 is then the eldest when item2 arrives, and
		// it is the one expected to be dropped.
		service.getCacheItem("item0");
		service.setItemState("item2", CacheItem.Status.QUEUED);
		runStartedServices();

		assertTrue(service.containsItem("item0"));
		assertFalse(service.containsItem("item1"));
		assertTrue(files[0].exists());
		assertFalse(files[1].exists());
		assertEquals("item1", last("DELETED").getStringExtra(PACKAGE + "extra.FROM_URI"));
	}

	@Test
	public void savedCacheLoadsAgain() throws Exception
	{
		// No file named saved exists yet, so this load is expected to answer ERROR.
		send("LOAD_CACHE", "FILENAME", "saved");
		assertNotNull(last("ERROR"));
		service.setItemFlag("key", true);
		service.cacheMap.setPath("key", "/audio/key.mp3");
		service.setItemState("key", CacheItem.Status.DOWNLOADED);
		// Without FILENAME, SAVE_CACHE is expected to save the open cache and answer with FILENAME
		// saved.
		service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true), 0, 2);
		runStartedServices();
		assertEquals("saved", last("SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));

		// Unregistering the in-memory map forces the next load to read the file. The assertions
		// then check the round trip through write and read, for example the line with key, true,
		// DOWNLOADED and /audio/key.mp3.
		AudioCacheService.registerCacheMap("saved", null);
		send("LOAD_CACHE", "FILENAME", "saved");

		assertEquals("saved", last("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
		assertTrue(service.isCached("key"));
		assertEquals("/audio/key.mp3", service.getItemPath("key"));
	}

	@Test
	public void loadWaitsForTheRunningSave() throws Exception
	{
		service.setItemState("key", CacheItem.Status.READY);
		service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").putExtra(PACKAGE + "extra.FILENAME", "first"), 0, 1);
		// Both requests are sent before anything runs. This checks that only the saver is started
		// and that the load is held back until it finishes.
		service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE").putExtra(PACKAGE + "extra.FILENAME", "second"), 0, 2);

		final Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
		runStartedServices();

		// The queued load of a file never saved ends in an error
		assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "ERROR"), actions());
	}

	@Test
	public void mergeTakesAnOldCacheFileIntoTheOpenOne() throws Exception
	{
		send("LOAD_CACHE", "FILENAME", "old");
		service.setItemState("old item", CacheItem.Status.READY);
		send("SAVE_CACHE", "FILENAME", "old");
		send("LOAD_CACHE", "FILENAME", "new");
		broadcasts.clear();

		for (String fileName : new String[] {"old", "missing"}) {
			// The loader is started directly with MERGE_AND_DELETE, once for the saved file and
			// once for a name never saved.
			app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(PACKAGE + "extra.FILENAME", fileName)
				.putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
			runStartedServices();
			// isNotFound is expected to hold for both names afterwards, since the merged file has
			// been deleted.
			assertTrue(AudioCacheService.isNotFound(app, fileName));
		}

		assertTrue(service.containsItem("old item"));
		assertFalse(app.getFileStreamPath("old").exists());
		// Only the merge of old is expected to broadcast LOADED. The missing file gives no
		// broadcast.
		assertEquals(Arrays.asList("LOADED"), actions());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception
	{
		final String url = serve("/a.mp3", "audio/mpeg", AUDIO);
		send("LOAD_CACHE", "FILENAME", "first");
		assertTrue(service.downloadFile(url));
		// Popping the download intent keeps the next drain from running it, so the cache can be
		// switched to second before the download finishes.
		final Intent download = shadowOf(app).getNextStartedService();
		send("LOAD_CACHE", "FILENAME", "second");
		Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		runStartedServices();
		final String path = last("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH");
		// Exactly one DOWNLOADED shows that the finished download is reported once, even though
		// its cache is no longer open.
		assertEquals(1, Collections.frequency(actions(), "DOWNLOADED"));
		assertEquals(0, notifications());

		// Unregistering first and loading it again checks that the download was written to first's
		// file.
		AudioCacheService.registerCacheMap("first", null);
		send("LOAD_CACHE", "FILENAME", "first");
		assertTrue(service.isCached(url));
		assertEquals(path, service.getItemPath(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}
}
