/*
 * Answers from the device's own network interfaces without contacting any host. True means a link
 * is up, not that a server can be reached.
 */
package com.selritra.renakdimp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is online. Its callers have no Context at hand, so it asks the
 * network interfaces themselves.
 */
public final class ConnectivityChecker
{
	
	private ConnectivityChecker()
	{
	}
	
	
	/**
	 * @return true while a network interface other than loopback is up
	 */
	public static boolean isOnline()
	{
		try
		{
			// The first interface that is up and not loopback answers true; a SocketException
			// while listing counts as offline.
			for (NetworkInterface networkInterface : Collections.list(
				NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
	
	
}
