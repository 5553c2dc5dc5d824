/*
 * Streams an HTTP resource to a local file on a pool thread. download checks the response first:
 * status 200 and a content type that is not refused. Only then does it send DOWNLOADING and copy
 * the body in 8192-byte chunks, with a PROGRESS broadcast after each. At the end it judges
 * completeness against Content-Length. Every failure surfaces as an IOException turned into an
 * ERROR broadcast, and finally always disconnects the connection.
 */
package com.velsafen.sourat.albaqara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Background service downloading FROM_URI over HTTP into TO_PATH. Sends ACCEPT_HEADER as the
 * Accept header and refuses a response whose content type is among UNACCEPTABLE_MIME_TYPES.
 * Answers FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED when the body ends before its length, or ERROR (ERROR_MESSAGE), each with
 * the extras of the request.
 */
public class FileDownloader extends Service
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
				download(intent);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Downloads the file of the request and broadcasts how it goes.
	 */
	private void download(Intent request)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(request.getStringExtra("com.velsafen.sourat.albaqara.extra.FROM_URI")).openConnection();
			final String accept = request.getStringExtra("com.velsafen.sourat.albaqara.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request, so the Accept header must be set before it. A
			// failing status becomes a message such as "HTTP 404 Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Parameters after ';' are cut, so "text/html; charset=utf-8" is compared as
			// "text/html". A missing header compares as an empty type.
			final String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.velsafen.sourat.albaqara.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable content type " + type);
			}

			// getContentLength gives -1 when the length is unknown, and the final check treats
			// that case as complete.
			final long total = connection.getContentLength();
			AudioCacheSaver.reply(this, request, "com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADING");
			long progress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(request.getStringExtra("com.velsafen.sourat.albaqara.extra.TO_PATH"))) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					progress += count;
					// A copy of the request carries the progress extras, so they never leak into
					// the DOWNLOADED or ERROR answer sent from the request itself.
					final Intent progressIntent = new Intent(request);
					progressIntent.putExtra("com.velsafen.sourat.albaqara.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.velsafen.sourat.albaqara.extra.TOTAL_BYTES", total);
					AudioCacheSaver.reply(this, progressIntent, "com.velsafen.sourat.albaqara.FileDownloader.broadcast.PROGRESS");
				}
			}
			// With Content-Length 20000, a body read to 20000 bytes is DOWNLOADED and one ending
			// at 12000 is CANCELLED.
			AudioCacheSaver.reply(this, request, total < 0 || progress == total
				? "com.velsafen.sourat.albaqara.FileDownloader.broadcast.DOWNLOADED"
				: "com.velsafen.sourat.albaqara.FileDownloader.broadcast.CANCELLED");
		}
		catch (IOException e) {
			final Intent errorIntent = new Intent(request);
			errorIntent.putExtra("com.velsafen.sourat.albaqara.extra.ERROR_MESSAGE", e.getMessage());
			AudioCacheSaver.reply(this, errorIntent, "com.velsafen.sourat.albaqara.FileDownloader.broadcast.ERROR");
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
