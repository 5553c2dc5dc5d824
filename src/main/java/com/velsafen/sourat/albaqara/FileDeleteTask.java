/*
 * An AsyncTask whose doInBackground deletes only the first path passed to execute, and whose
 * onPostExecute passes the File.delete result to the listener on the main thread. Deleting a
 * missing file or a non-empty directory yields false.
 */
package com.velsafen.sourat.albaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onDeleted(boolean result);
	}

	private final Listener listener;

	/**
	 * Constructor.
	 * @param listener Listener told of the result
	 */
	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onDeleted(result);
	}
}
