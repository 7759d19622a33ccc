/*
 * Abstract base for the app's started services. onCreate marks the service running, builds cache
 * and web DAOs over the same "SHARE_PREFERENCES" preferences, installs a process-wide uncaught
 * exception handler and fetches the notification manager. Subclasses supply the activity to open
 * and the ticker, title and content texts, and onCreatMin turns them into an ongoing status-bar
 * entry. That entry is posted and cancelled under the same id, R.string.app_name, so onDestroy
 * removes it.
 */
package com.landario.miyou.im.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.landario.miyou.im.R;
import com.landario.miyou.im.dao.CacheDao;
import com.landario.miyou.im.dao.WebDao;
import com.landario.miyou.im.dao.impl.CacheDaoImpl;
import com.landario.miyou.im.dao.impl.WebDaoImpl;
import com.landario.miyou.im.handler.UncaughtExceptionHandler;
import com.landario.miyou.im.util.TimeUtil;

import java.util.Map;

public abstract class BaseService extends Service {
	protected static final String NOTI_CONTENT = "noti_content";
	protected static final String NOTI_TICKER = "noti_ticker";
	protected static final String NOTI_TITLE = "noti_title";
	/**
	 * True from onCreate until onDestroy.
	 */
	protected boolean running;
	protected CacheDao cacheDao;
	protected WebDao webDao;
	protected NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCES",
				MODE_PRIVATE);
		// 异常捕捉全局处理
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		cacheDao = new CacheDaoImpl(sp);
		webDao = new WebDaoImpl(sp);
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// 取消这个服务自己的状态栏通知
		notificationManager.cancel(R.string.app_name);
		running = false;
		super.onDestroy();
	}

	/**
	 * Needs onCreate to have run, since it uses notificationManager and cacheDao; the user row
	 * shows the phone number held in the cache.
	 */
	protected void onCreatMin() {
		Map<String, String> content = getConent();
		// 新建一个Notification
		Notification notification = new Notification(R.drawable.icon,
				content.get(NOTI_TICKER), System.currentTimeMillis());
		// Ongoing, so the user cannot clear it; it stays until onDestroy cancels it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 新建一个Intent对象，点击通知后打开相应的界面
		Intent openintent = new Intent(this, getGoActivityClass());
		// NEW_TASK lets the activity start from outside an activity, and CLEAR_TOP brings an
		// existing instance forward instead of stacking another.
		openintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 新建一个PendingIntent对象，实时传值intent对象
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				R.string.app_name, openintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The pending intent above uses the fixed request code R.string.app_name with
		// FLAG_UPDATE_CURRENT, so repeated calls reuse one pending intent.
		RemoteViews rv = new RemoteViews(this.getPackageName(),
				R.layout.notification_min_view);
		// 设置图标
		rv.setImageViewResource(R.id.notification_min_view_icon, R.drawable.icon);
		// 设置内容
		rv.setTextViewText(R.id.notification_min_view_content,
				content.get(NOTI_CONTENT));
		// 设置时间
		rv.setTextViewText(R.id.notification_min_view_time, TimeUtil
				.getCurrentTime());
		// 设置标题
		rv.setTextViewText(R.id.notification_min_view_title,
				content.get(NOTI_TITLE));
		// 设置用户
		rv.setTextViewText(R.id.notification_min_view_user, cacheDao
				.getMyPhone());
		notification.contentView = rv;
		// 将PendingIntent保存到notification中去
		notification.contentIntent = contentIntent;
		// 启动状态栏通知，在状态栏中显示图标等内容
		notificationManager.notify(R.string.app_name, notification);
	}

	protected abstract Class<?> getGoActivityClass();

	/**
	 * Must hold NOTI_TICKER, NOTI_CONTENT and NOTI_TITLE entries; a missing key yields null text.
	 */
	protected abstract Map<String, String> getConent();
}
