/*
 * Static helper. isExternalStorageAvailable is true only in the MEDIA_MOUNTED state, so read-only
 * or removed storage counts as unavailable.
 */
package com.velsafen.sourat.albaqara;

import android.os.Environment;

/**
 * Helpers for the device's storage.
 */
public final class StorageUtils
{
	private StorageUtils() {}

	/**
	 * Checks whether external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
