package com.dalrenex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * On a connectivity change, refreshes the current folder page (its disconnected row, buttons and
 * menu). Does nothing while no activity is shown.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		MainActivity activity = MainActivity.mThisActivity;
		if (activity != null)
			activity.refreshCurrentFragmentFabStatus();
	}
}
