/*
 * Wraps a running service in a Binder, so a client in the same process can call the service
 * directly once bound.
 */
package com.selritra.renakdimp3;

import android.os.Binder;

/**
 * The binder that a service's onBind hands to a bound client, which takes the running service
 * from it.
 * 
 * @param <T> The type of the service
 */
public class ServiceBinder<T> extends Binder
{
	
	private final T service;
	
	
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	
	/**
	 * @return The running service that handed out this binder
	 */
	public T getService()
	{
		return service;
	}
	
	
}
