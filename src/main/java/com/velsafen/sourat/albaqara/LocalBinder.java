/*
 * Generic Binder that only holds the service instance it was built with. A client in the same
 * process can therefore call that service directly after binding.
 */
package com.velsafen.sourat.albaqara;

import android.os.Binder;

/**
 * Binder handed to local clients, from which they get the bound service.
 * @param <T> Type of the service
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	/**
	 * Constructor.
	 * @param service Bound service
	 */
	public LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the bound service.
	 */
	public T getService()
	{
		return service;
	}
}
