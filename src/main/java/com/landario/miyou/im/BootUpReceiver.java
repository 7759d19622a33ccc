/*
 * Whenever a broadcast arrives, builds a ServiceManager, gives it the notification icon and a
 * resource URI for the raw message sound, and starts the service.
 */
package com.landario.miyou.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landario.miyou.im.xmpp.ServiceManager;

public class BootUpReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceManager serviceManager = new ServiceManager(context);  
		serviceManager.setNotification(R.drawable.notify_icon, "android.resource://"+context.getPackageName()+"/"+R.raw.msg);  
		serviceManager.startService();  
		
	}

}
