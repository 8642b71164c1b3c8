package com.dalrenex.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks. The service and the document provider pass MainActivity.mThisActivity,
 * which is null while no activity is shown; without a context the network counts as connected
 * (the request itself then fails if it is not) but not as Wi-Fi.
 */
public class Connectivity {
	public static boolean isConnected(Context context) {
		if (context == null)
			return true;
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWifi(Context context) {
		if (context == null)
			return false;
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
