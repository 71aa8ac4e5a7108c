package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, through the application context handed to
 * init.
 */
public class NetworkUtils {

	private static Context appContext;

	public static void init(Context context) {
		// Keeps the application context, not the one passed, so an Activity handed in is not held
		// by this static field.
		appContext = context.getApplicationContext();
	}

	// False until init has been called.
	public static boolean isAvailable() {
		if (appContext == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as unavailable.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
