/*
 * Receives connectivity broadcasts and asks MainService to connect when the active network is
 * connected, and to disconnect otherwise. Its only constructor needs the service, so it has to be
 * registered in code and cannot be declared in the manifest.
 */
package com.landario.miyou.im.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.landario.miyou.im.MainService;

/**
 * Connects again when the network comes back, and disconnects when it is lost.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private MainService mainService;

	public ConnectivityReceiver(MainService mainService) {
		this.mainService = mainService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network. That case, like a
		// network that is not connected, leads to disconnect.
		if (networkInfo != null && networkInfo.isConnected()) {
			Log.d(getClass().getName(), "network connected: " + networkInfo.getTypeName());
			mainService.connect();
		} else {
			Log.d(getClass().getName(), "network unavailable");
			mainService.disconnect();
		}
	}
}
