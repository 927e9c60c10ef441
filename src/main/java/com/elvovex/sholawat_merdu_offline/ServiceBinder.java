/*
 * Binder that carries one service object, so a client bound in the same process can call it
 * directly.
 */
package com.elvovex.sholawat_merdu_offline;

import android.os.Binder;

/**
 * Hands the service it was made with to a client in the same process.
 */
public class ServiceBinder<T> extends Binder
	{
	private final T service;

	public ServiceBinder(T service)
		{
		this.service = service;
		}

	public T getService()
		{
		return service;
		}
	}
