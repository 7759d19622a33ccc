/*
 * Receives show_message ordered broadcasts and stops them from reaching lower-priority receivers.
 * It then shows a chat notification built from the body, sender id and sender name extras that
 * MsgIntent.setMsgIntent filled in.
 */
package com.landario.miyou.im.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class MessageReceiver extends BroadcastReceiver {

	public MessageReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getName(), "MessageReceiver.onReceive()...");

		String action = intent.getAction();
		Log.d(getClass().getName(), "action=" + action);

		if ("com.landario.show_message".equals(action)) {
			abortBroadcast();
			String messageBody = intent.getStringExtra("MESSAGE_BODY");
			String messageFromId = intent.getStringExtra("MESSAGE_FORM_ID");
			String messageFromName = intent.getStringExtra("MESSAGE_FORM_NAME");
			Notifier notifier = new Notifier(context);
			// The body goes in as the count argument; unless it is JSON with a CacheCounts number,
			// notifyChating counts it as one message.
			notifier.notifyChating(messageBody, messageFromName, messageFromId);
		}
	}
}
