/*
 * Reacts to network change broadcasts: when an active network exists it starts
 * OfflineSyncIntentService unless that service is already running, and when that network is
 * connected it also notifies BroadcastObserver's observers.
 */
package com.melteto.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.logging.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {

	private Logger logger = Logger.getLogger(ConnectivityReceiver.class.toString());

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info("Broadcast received");
		ConnectivityManager managerm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = managerm.getActiveNetworkInfo();
		if (activeNetwork != null && !isOfflineSyncServiceRunning(context)) {
			logger.info("Service Called");
			Intent newIntent = new Intent();
			newIntent.setClass(context, OfflineSyncIntentService.class);
			context.startService(newIntent);
		}
		// A network that is active but not yet connected starts the sync without notifying
		// observers.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			BroadcastObserver.getInstance().triggerObservers();
		}
	}

	public boolean isOfflineSyncServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; a match on class name means the sync
		// service is already running.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (OfflineSyncIntentService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
