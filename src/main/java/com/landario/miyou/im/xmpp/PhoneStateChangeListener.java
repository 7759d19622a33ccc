/*
 * Listens for mobile data state changes and calls MainService.connect only when the state becomes
 * DATA_CONNECTED; any other state is just logged.
 */
package com.landario.miyou.im.xmpp;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landario.miyou.im.MainService;

/**
 * Connects again when the data connection comes back.
 */
public class PhoneStateChangeListener extends PhoneStateListener {
	private MainService mainService;

	public PhoneStateChangeListener(MainService mainService) {
		this.mainService = mainService;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);
		Log.d(getClass().getName(), "data connection state: " + state);
		if (state == TelephonyManager.DATA_CONNECTED) {
			mainService.connect();
		}
	}
}
