package com.landario.miyou.im.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

import com.landario.miyou.im.MainService;

/**
 * Starts MainService and keeps the notification icon and sound that Notifier reads.
 */
public class ServiceManager {
	private Context context;
	private SharedPreferences sharedPrefs;

	public ServiceManager(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
	}

	public void setNotification(int iconId, String soundUri) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("NOTIFICATION_ICON", iconId);
		editor.putString("NOTIFICATION_SOUND", soundUri);
		editor.commit();
	}

	public void startService() {
		// The action names the service; the package keeps the intent to this app.
		context.startService(MainService.getIntent().setPackage(context.getPackageName()));
	}
}
