/*
 * Posts status-bar notifications shaped by settings kept in the "SHARE_PREFERENCES" preferences: a
 * master switch, toast, sound, vibrate, night quiet hours, a custom sound URI and an icon.
 * notifyNotice posts each notice as a new entry that opens Pu_LookupNotice with the notice fields.
 * notifyChating adds to a per-sender unread total kept by NotifierCount and posts under that
 * sender's stored id, so further messages from one sender replace a single entry that opens
 * Pu_SayClient. Lights are always requested; sound and vibration only outside night hours.
 */
package com.landario.miyou.im.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.landario.miyou.im.Pu_LookupNotice;
import com.landario.miyou.im.Pu_SayClient;
import com.landario.miyou.im.R;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class Notifier {
	/**
	 * Seeded from the clock; supplies request codes and notice ids.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	private Context context;
	private SharedPreferences sharedPrefs;
	private NotificationManager notificationManager;
	private NotifierCount notifierCount;

	public Notifier(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES",
				Context.MODE_PRIVATE);
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notifierCount = new NotifierCount(sharedPrefs);
	}

	public void notifyNotice(String notificationId, String notificationApiKey,
			String notificationTitle, String notificationMessage,
			String notificationUri) {
		Log.d(getClass().getName(), "notifyNotice()...");

		// Locks on the key string itself; a null key throws NullPointerException before anything
		// is shown.
		synchronized (notificationApiKey) {
			if (isNotificationEnabled()) {
				if (isNotificationToastEnabled()) {
					Toast
							.makeText(context, notificationMessage,
									Toast.LENGTH_LONG).show();
				}

				Notification notification = new Notification();
				notification.icon = R.drawable.android_logo;
				notification.defaults = Notification.DEFAULT_LIGHTS;
				// Night hours drop sound and vibration but keep the lights.
				if (!isNotificationNightEnabled()) {
					if (isNotificationSoundEnabled()) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
					if (isNotificationVibrateEnabled()) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.when = System.currentTimeMillis();
				notification.tickerText = notificationMessage;

				Intent intent = new Intent(context, Pu_LookupNotice.class);
				Bundle bundle=new Bundle();
				bundle.putString("NOTIFICATION_ID",notificationId);
				bundle.putString("NOTIFICATION_API_KEY",notificationApiKey);
				bundle.putString("NOTIFICATION_TITLE",notificationTitle);
				bundle.putString("NOTIFICATION_MESSAGE",notificationMessage);
				bundle.putString("NOTIFICATION_URI",notificationUri);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// A random request code gives each notice its own pending intent. Extras alone do
				// not distinguish pending intents, so without it FLAG_UPDATE_CURRENT would
				// overwrite an earlier notice's extras.
				PendingIntent contentIntent = PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, notificationTitle, notificationMessage, contentIntent);

				// A random id makes each notice a separate entry instead of replacing the previous
				// one.
				notificationManager.notify(random.nextInt(), notification);

			} else {
				Log.w(getClass().getName(), "Notificaitons disabled.");
			}
		}
	}

	/**
	 * count is JSON such as {"CacheCounts":3}, which gives 3; anything else leaves 1. With 2
	 * already stored for messageId, the total becomes 5 and the text reads 您有5条新消息.
	 */
	public void notifyChating(String count,String messageTitle, String messageId) {
		//JSON字符串解析数字
		int cou = 1;
		try {
			JSONObject json = new JSONObject(count);
			cou = json.getInt("CacheCounts");
		} catch (Exception e) {
		}
		cou = notifierCount.cacheNotifier(messageId, cou);
		String notificationMessage = "您有" + cou + "条新消息";
		String notificationTitle = messageTitle + "发了新消息";
		
		Log.d(getClass().getName(), "notifyChating()...");
		if (isNotificationEnabled()) {
			if (isNotificationToastEnabled()) {
				Toast
						.makeText(context, notificationMessage,
								Toast.LENGTH_LONG).show();
			}

			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			if (!isNotificationNightEnabled()) {
				if (isNotificationSoundEnabled()) {
					// A stored custom sound URI takes precedence; an empty one falls back to the
					// default sound.
					String sonudUri = sharedPrefs.getString(
							"NOTIFICATION_SOUND", "");
					if (sonudUri.length() > 0) {
						notification.sound = Uri.parse(sonudUri);
					} else {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
				}
				if (isNotificationVibrateEnabled()) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = notificationMessage;

			Intent intent = new Intent(context, Pu_SayClient.class);
			Bundle bundle=new Bundle();
			bundle.putString("CHAT_FORM_ID",messageId);
			bundle.putString("CHAT_FORM_NAME",messageTitle);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, notificationTitle,
					notificationMessage, contentIntent);

			// cacheNotifier stored this id on the sender's first message, so later messages update
			// the same entry.
			notificationManager.notify(notifierCount.readNotifierId(messageId),
					notification);

		} else {
			Log.w(getClass().getName(), "Notificaitons disabled.");
		}
	}

	/**
	 * Defaults to 0 when no icon has been stored.
	 */
	private int getNotificationIcon() {
		return sharedPrefs.getInt("NOTIFICATION_ICON", 0);
	}

	/**
	 * Notifications and sound default to on; vibration and toast default to off.
	 */
	private boolean isNotificationEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true);
	}

	private boolean isNotificationSoundEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true);
	}

	private boolean isNotificationVibrateEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED", false);
	}

	/**
	 * With the setting on, which is the default, local hours 23 and 0 to 8 count as night; hours 9
	 * to 22 do not.
	 */
	private boolean isNotificationNightEnabled() {
		boolean nightEnable = sharedPrefs.getBoolean("SETTINGS_NIGHT_ENABLED",
				true);
		if (nightEnable) {
			int hour = new Date().getHours();
			if (hour >= 23 || hour < 9) {
				return true;
			}
		}
		return false;
	}

	private boolean isNotificationToastEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_TOAST_ENABLED", false);
	}
}
