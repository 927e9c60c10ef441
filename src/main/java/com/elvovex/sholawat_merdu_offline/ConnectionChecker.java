/*
 * Reaches ActivityThread.currentApplication by reflection, asks its ConnectivityManager for the
 * active network, and answers true only when one exists and is connected.
 */
package com.elvovex.sholawat_merdu_offline;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Its callers have no Context at hand, so the
 * application's own is taken from the running process.
 */
public final class ConnectionChecker
	{
	private ConnectionChecker()
		{
		}

	@SuppressWarnings("deprecation")
	public static boolean isAvailable()
		{
		try
			{
			Application application = (Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			ConnectivityManager manager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active.
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
			}
		catch (ReflectiveOperationException e)
			{
			// Any reflection failure counts as no connection rather than an exception.
			return false;
			}
		}
	}
