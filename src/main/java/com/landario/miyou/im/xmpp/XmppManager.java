/*
 * Manages MainService's XMPP session. connect queues a task that logs in with the host, port, user
 * name and password from the shared preferences, adds the chat and headline listeners, and then
 * broadcasts com.landario.net_connect to the app whether or not the login worked. addTask and
 * runTask share taskList and running under the list's lock, so at most one task is submitted to
 * the service's task submitter at a time. Every task has to end by calling runTask; otherwise
 * running stays true and later tasks wait forever.
 */
package com.landario.miyou.im.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.landario.miyou.im.MainService;
import com.landario.miyou.im.constant.MiYouServer;

import java.util.LinkedList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * The XMPP connection of MainService. Connecting runs as a task on the service's worker thread;
 * tasks asked for while one runs wait, and runTask hands the next one on.
 */
public class XmppManager {
	private static final String XMPP_DOMAIN = "im.example";
	private static final String XMPP_RESOURCE = "Smack";

	private MainService mainService;
	private SharedPreferences sharedPrefs;
	private XMPPConnection connection;
	/**
	 * The list doubles as the lock for both itself and running.
	 */
	private final LinkedList<Runnable> taskList = new LinkedList<Runnable>();
	/**
	 * True from the moment a task is submitted until runTask finds the queue empty.
	 */
	private boolean running;

	public XmppManager(MainService mainService) {
		this.mainService = mainService;
		this.sharedPrefs = mainService.getSharedPreferences();
	}

	public Context getContext() {
		return mainService;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public boolean isAuthenticated() {
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	public void connect() {
		addTask(new Runnable() {
			public void run() {
				// For example, if connect is called twice quickly, the first task is submitted and
				// the second is queued. When the first ends, its runTask submits the second, whose
				// login finds the session authenticated and only broadcasts again.
				login();
				runTask();
			}
		});
	}

	public void disconnect() {
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}
	}

	/**
	 * Hands the next waiting task to the worker thread.
	 */
	public void runTask() {
		synchronized (taskList) {
			// running is cleared before the queue is checked. If the queue is empty, the next
			// addTask submits its task directly.
			running = false;
			if (!taskList.isEmpty()) {
				running = true;
				mainService.getTaskSubmitter().submit(taskList.removeFirst());
			}
		}
	}

	private void addTask(Runnable task) {
		synchronized (taskList) {
			if (running) {
				taskList.add(task);
			} else {
				running = true;
				mainService.getTaskSubmitter().submit(task);
			}
		}
	}

	private void login() {
		// An authenticated session is kept as it is, yet the broadcast below is still sent.
		if (!isAuthenticated()) {
			String host = MiYouServer.getInstance(sharedPrefs).getServerIP();
			// Port 5222 is used when XMPP_PORT was never stored.
			int port = sharedPrefs.getInt("XMPP_PORT", 5222);
			try {
				ConnectionConfiguration config = new ConnectionConfiguration(host, port, XMPP_DOMAIN);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				// Any previous connection is closed before the new one replaces it.
				disconnect();
				connection = new XMPPConnection(config);
				connection.connect();
				// Both listeners are added before login, so packets that arrive as soon as the
				// session starts are not missed.
				connection.addPacketListener(new MessagePacketListener(this), new MessageTypeFilter(Message.Type.chat));
				connection.addPacketListener(noticeListener, new MessageTypeFilter(Message.Type.headline));
				connection.login(sharedPrefs.getString("XMPP_USERNAME", ""),
						sharedPrefs.getString("XMPP_PASSWORD", ""), XMPP_RESOURCE);
				Log.i(getClass().getName(), "xmpp logged in to " + host + ":" + port);
			} catch (Exception e) {
				Log.e(getClass().getName(), "xmpp login error: " + e.getMessage());
			}
		}
		// setPackage keeps the broadcast inside this app, and sending it ordered delivers it to
		// one receiver at a time by priority.
		Intent intent = new Intent("com.landario.net_connect");
		intent.setPackage(mainService.getPackageName());
		mainService.sendOrderedBroadcast(intent, null);
	}

	/**
	 * 服务器推送的通知 (headline messages) become com.landario.show_notification broadcasts.
	 */
	private PacketListener noticeListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Intent intent = new Intent("com.landario.show_notification");
			intent.setPackage(mainService.getPackageName());
			for (String name : new String[] { "NOTIFICATION_ID", "NOTIFICATION_API_KEY", "NOTIFICATION_TITLE",
					"NOTIFICATION_MESSAGE", "NOTIFICATION_URI" }) {
				// Each of the five properties is copied as a String extra. A property missing from
				// the packet becomes a null extra.
				intent.putExtra(name, (String) packet.getProperty(name));
			}
			mainService.sendOrderedBroadcast(intent, null);
		}
	};
}
