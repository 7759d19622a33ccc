package com.landario.miyou.im.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Turns com.landario.show_notification broadcasts into status-bar entries.
 */
public final class NotificationReceiver extends BroadcastReceiver {

	public NotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getName(), "onReceive()...");

		String action = intent.getAction();
		Log.d(getClass().getName(), "action=" + action);

		if ("com.landario.show_notification".equals(action)) {
			String notificationId = intent.getStringExtra("NOTIFICATION_ID");
			String notificationApiKey = intent
					.getStringExtra("NOTIFICATION_API_KEY");
			String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
			String notificationMessage = intent
					.getStringExtra("NOTIFICATION_MESSAGE");
			String notificationUri = intent.getStringExtra("NOTIFICATION_URI");

			Log.d(getClass().getName(), "notificationId=" + notificationId);
			Log.d(getClass().getName(), "notificationApiKey=" + notificationApiKey);
			Log.d(getClass().getName(), "notificationTitle=" + notificationTitle);
			Log.d(getClass().getName(), "notificationMessage=" + notificationMessage);
			Log.d(getClass().getName(), "notificationUri=" + notificationUri);

			// The broadcast is aborted before the checks, so lower-priority receivers never see it
			// even when nothing is shown.
			abortBroadcast();
			Notifier notifier = new Notifier(context);
			// A null or empty URI shows nothing. "com.landario.SayClient" routes to the chat
			// notification, with the title passed as its count and the message as the sender id.
			// Any other URI becomes a notice.
			if (notificationUri != null && notificationUri.length() > 0) {
				if (notificationUri.equals("com.landario.SayClient")) {
					notifier.notifyChating(notificationTitle, "您的好友", notificationMessage);
				} else {
					notifier.notifyNotice(notificationId, notificationApiKey, notificationTitle,
							notificationMessage, notificationUri);
				}
			}
		}

	}
}
