/*
 * Shows the signed-in user's profile and lets them upload their location, open their photos or
 * edit a field. onResume starts a worker thread that fetches the profile map from webDao. The
 * worker posts what 1 when the map has more than three entries, and the handler then fills the
 * views; otherwise it posts what 0 with a toast. A location update tries GPS first through
 * gpsLocation and then a network lookup on a worker thread, and reports only by toast. Each
 * editable view carries its index, name and value as tags, which btnEditOnClickListener reads to
 * pick the edit screen and pass them on.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.LocationListenerGps;
import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.xmpp.ServiceManager;

import java.util.List;
import java.util.Map;

public class M_Mo_MySelf extends BaseActivity {

	// 加载时的ProgressDialog
	private ProgressDialog progressDialog;

	/**
	 * Profile data keyed by field index. Each list holds the value, the display name and a numeric
	 * type string at positions 0, 1 and 2, as initItem reads them. Entry 0 holds the icon file
	 * name and entry 3 the gender text.
	 */
	private Map<Integer, List<String>> mySelf;
	/**
	 * Built once in onCreate. gpsLocation registers it for updates and GPS status, and onStop
	 * removes both registrations.
	 */
	private LocationListenerGps locationListener;
	private LocationManager locationManager;

	/**
	 * Message text set by worker threads and shown by the handler's case 0, which then clears it.
	 */
	private String toastContent;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_me_view);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new LocationListenerGps(sp, locationManager);

		// The go-to-main row is shown only while this preference is true. Its button clears the
		// flag, so the row won't appear next time.
		if (sp.getBoolean("NO_FINISH_USER", false)) {
			RelativeLayout goMainView = (RelativeLayout) findViewById(R.id.lookup_me_gomain_view);
			goMainView.setVisibility(View.VISIBLE);
			Button goMainButton = (Button) findViewById(R.id.lookup_me_gomain);
			goMainButton.setOnClickListener(btnGoMainOnClickListener);
		}

		Button button = (Button) findViewById(R.id.lookup_me_update_geo);
		button.setOnClickListener(btnUpdateGeoOnClickListener);
		button = (Button) findViewById(R.id.lookup_me_set_gps);
		button.setOnClickListener(btnSetGPSOnClickListener);
		button = (Button) findViewById(R.id.lookup_me_photos);
		button.setOnClickListener(btnGoPhotosOnClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载自己的信息
		Intent intent = getIntent();
		Bundle bu = intent.getExtras();
		// A missing extra defaults to reloading. The upload screen passes false when the user goes
		// back.
		boolean needReload = bu.getBoolean("NEED_LOADING_MYSELF", true);
		refreshView(needReload);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the listeners here pairs with the registration in gpsLocation, so leaving the
		// screen stops location polling.
		locationManager.removeGpsStatusListener(locationListener.getListener());
		locationManager.removeUpdates(locationListener);
	}

	private View.OnClickListener btnUpdateGeoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showToast("正在获取您的位置...", Toast.LENGTH_SHORT);
			// 获取GPS信息
			final boolean loc = gpsLocation(locationManager);
			final TelephonyManager telephonyManager = (TelephonyManager) M_Mo_MySelf.this
			.getSystemService(Context.TELEPHONY_SERVICE);
			final WifiManager wifiManager =  (WifiManager) M_Mo_MySelf.this.getSystemService(Context.WIFI_SERVICE);
			final ConnectivityManager connectivityManager = (ConnectivityManager) M_Mo_MySelf.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			new Thread() {
				@Override
				public void run() {
					Message msgHandler = new Message();
					try {
						// Without a GPS fix, netLocation is given the telephony, Wi-Fi and
						// connectivity managers as a fallback. Only a true result leads to a
						// submit.
						if (!loc) {
							// GPS定位失败，尝试采用Network的方式定位
							if (!cacheDao.netLocation(locationManager,
								telephonyManager, wifiManager, connectivityManager)) {
								msgHandler.what = 0;
								toastContent = "对不起，未获取到您的位置信息";
							} else {
								// A submit result of 2 counts as success and is followed by
								// refreshing the user list. Any other value gives the failure
								// toast.
								if (webDao.submit() == 2) {
									webDao.refreshEasyUserList();
									msgHandler.what = 0;
									toastContent = "成功上传您的位置";
								} else {
									msgHandler.what = 0;
									toastContent = "对不起，上传失败";
								}
							}
						} else {
							if (webDao.submit() == 2) {
								webDao.refreshEasyUserList();
								msgHandler.what = 0;
								toastContent = "成功上传您的位置";
							} else {
								msgHandler.what = 0;
								toastContent = "对不起，上传失败";
							}
						}
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
						toastContent = "对不起，上传失败";
					}
					// what is always 0, so the handler only shows a toast.
					msgHandler.what = 0;
					handler.sendMessage(msgHandler);
				}
			}.start();
		}

	};
	private View.OnClickListener btnGoPhotosOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(M_Mo_MySelf.this, M_Mo_MS_PhotosGrid.class);
			M_Mo_MySelf.this.startActivity(intent);
		}
	};

	private View.OnClickListener btnGoMainOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ServiceManager serviceManager = new ServiceManager(M_Mo_MySelf.this);
			serviceManager.setNotification(R.drawable.notify_icon,
			"android.resource://" + M_Mo_MySelf.this.getPackageName()
					+ "/" + R.raw.msg);
			serviceManager.startService();
			Intent intent = new Intent();
			intent.setClass(M_Mo_MySelf.this, Main.class);
			cacheDao.setRun(true);
			sp.edit().putBoolean("NO_FINISH_USER", false).commit();
			M_Mo_MySelf.this.startActivity(intent);
			M_Mo_MySelf.this.finish();
		}
	};

	/**
	 * 启动系统GPS设定
	 */
	private void goSetGPS() {
		Intent intent = new Intent();
		// 系统定义的Action
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If the location settings screen can't be opened, the general settings screen is tried. A
		// second failure is only logged.
		try {
			startActivity(intent);
		} catch (Exception e) {
			intent.setAction(Settings.ACTION_SETTINGS);
			try {
				startActivity(intent);
			} catch (Exception ee) {
				Log.e(getClass().getName(), ee.getMessage(), ee);
			}
		}
	}

	/**
	 * gpsLocation
	 * 
	 * @return 是否取得了最近一次的GPS位置
	 */
	private boolean gpsLocation(LocationManager locationManager) {
		try {
			// If cacheDao reports GPS as not open, nothing is registered and the method returns
			// false.
			if (cacheDao.gpsOpened(locationManager)) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗

				// 条件为true意味只返回当前可用的provider值
				String name = locationManager.getBestProvider(criteria, true);

				// The last known location is used at once. Listeners are registered with a
				// 500-metre minimum distance even when it is null, so later fixes arrive only
				// through locationListener.
				Location location = locationManager
						.getLastKnownLocation(name);
				// 每10秒查询一次定位数据
				locationManager.requestLocationUpdates(name, 10000, 500f,
						locationListener);
				locationManager.addGpsStatusListener(locationListener
						.getListener());

				// Only a non-null last known fix is saved, longitude first, and counts as success.
				if (location != null) {
					cacheDao.saveLocation(location.getLongitude(),
							location.getLatitude());
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return false;
	}

	private View.OnClickListener btnSetGPSOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			goSetGPS();
		}
	};

	/**
	 * 通过Handle来实现UI更新
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Code 1 fills the views from mySelf, and code 0 shows any pending toast. Any other
			// code only closes the dialog.
			switch (msg.what) {
			case 1: // 加载信息
				initView();
				break;
			case 0: // 只是弹出信息
				if (toastContent != null) {
					showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			}
		}
	};

	private void refreshView(final boolean reload) {
		// Without a reload no dialog is shown, but the worker still calls getMySelf, passing
		// false.
		if (reload) {
			progressDialog = ProgressDialog.show(M_Mo_MySelf.this, "",
					"正在加载.....", true);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					mySelf = webDao.getMySelf(reload);
					// More than three entries is the usable-data threshold, the same check
					// initView makes before it reads entries 0 and 3.
					if (mySelf.size() > 3) {
						msg.what = 1;
					} else {
						toastContent = "加载失败";
						msg.what = 0;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
					toastContent = "加载失败";
					handler.sendEmptyMessage(0);
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}.start();
	}

	/**
	 * 初始化我自己的详细信息
	 */
	private void initView() {
		if (mySelf != null && mySelf.size() > 3) {
			// The icon file name is appended to the server's upload path for download, and the
			// loader is given the local icon folder.
			String icon = mySelf.get(0).get(0);
			ImageView imageView = (ImageView) findViewById(R.id.lookup_me_top_icon);
			// 异步加载头像，并缓存至本地
			Bitmap bitmap = new AsyncBitmapLoader().loadBitmap(imageView,
					miYouServer.getServerDomain() + "upload/" + icon,
					new AsyncBitmapLoader.ImageCallBack() {
						public void imageLoad(ImageView view, Bitmap loadedBitmap) {
							view.setImageDrawable(new BitmapDrawable(
									getResources(), loadedBitmap));
						}
					}, "/sdcard/miyou/icon/");
			// When loadBitmap returns null, a placeholder is chosen by whether entry 3's text
			// contains 女. The callback sets the loaded image on the view when it is called.
			if (bitmap == null) {
				if (mySelf.get(3).get(0).indexOf("女") != -1) {
					imageView.setImageResource(R.drawable.female);
				} else {
					imageView.setImageResource(R.drawable.male);
				}
			} else {
				imageView.setImageBitmap(bitmap);
			}
			// A submit tag of 0 routes a tap on the icon to the upload-icon screen.
			imageView.setTag(R.id.lookup_me_edit_dialog_submit, 0);
			imageView.setTag(R.id.lookup_me_edit_dialog_title, "头像");
			imageView.setTag(R.id.lookup_me_edit_dialog_text, icon);
			imageView.setOnClickListener(btnEditOnClickListener);

			// Every entry, including 0, goes to initItem, which ignores indexes it has no view
			// for. Element 2 must parse as an integer or parseInt throws.
			for (int index : mySelf.keySet()) {
				List<String> tmp = mySelf.get(index);
				initItem(index, tmp.get(0), tmp.get(1), Integer.parseInt(tmp
						.get(2)));
			}
		}
	}

	/**
	 * 初始化view
	 */
	private void initItem(int index, String value, String name, int type) {
		// An index without a case leaves textView null, so that entry is neither shown nor made
		// editable.
		TextView textView = null;
		boolean editable = true;
		switch (index) {
		case 1:// 帐号
			textView = (TextView) findViewById(R.id.lookup_me_username);
			break;
		case 2:
			textView = (TextView) findViewById(R.id.lookup_me_logintime);
			editable = false;
			break;
		case 3:// 性别
			textView = (TextView) findViewById(R.id.lookup_me_sex);
			break;
		case 4:// 手机
			textView = (TextView) findViewById(R.id.lookup_me_userphone);
			break;
		case 16:// 系统号码
			textView = (TextView) findViewById(R.id.lookup_me_sys_no);
			editable = false;
			break;
		case 5:// 个人标记
			textView = (TextView) findViewById(R.id.lookup_me_per_marker);
			break;
		case 9:
			textView = (TextView) findViewById(R.id.lookup_me_password);
			// The password field shows a fixed prompt instead of its value, and that prompt is
			// also what the text tag stores.
			value = "点击修改";
			break;
		case 18:
			textView = (TextView) findViewById(R.id.lookup_me_company);
			break;
		case 13:
			textView = (TextView) findViewById(R.id.lookup_me_age);
			break;
		}
		if (textView != null) {
			textView.setText(value);
			if (editable) {
				// These three tags are what btnEditOnClickListener reads: it casts the first to
				// Integer and the other two to String.
				textView.setTag(R.id.lookup_me_edit_dialog_submit, index);
				textView.setTag(R.id.lookup_me_edit_dialog_title, name);
				textView.setTag(R.id.lookup_me_edit_dialog_text, value);
				textView.setOnClickListener(btnEditOnClickListener);
			}
		}
	}

	/**
	 * 显示修改条目的页面
	 */
	private View.OnClickListener btnEditOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int submit = (Integer) v
					.getTag(R.id.lookup_me_edit_dialog_submit);
			String title = (String) v.getTag(R.id.lookup_me_edit_dialog_title);
			String text = (String) v.getTag(R.id.lookup_me_edit_dialog_text);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("index", submit);
			bundle.putString("name", title);
			boolean go = true;
			// An index without a case sets go to false, so no screen opens and this activity
			// stays. It finishes only when an edit screen starts.
			switch (submit) {
			case 3: // 性别
			case 6:
			case 8:
				intent.setClass(M_Mo_MySelf.this, M_Mo_MS_Spinner.class);
				break;
			case 0: // 头像
				intent.setClass(M_Mo_MySelf.this, M_Mo_MS_UploadIcon.class);
				break;
			case 1: // 用户名
			case 5: // 个人标记
			case 11:
			case 12:
			case 13: // 年龄
			case 15:
			case 18: // 公司
				intent.setClass(M_Mo_MySelf.this, M_Mo_MS_Dialog.class);
				break;
			case 7: // 积分规则
				intent.setClass(M_Mo_MySelf.this, M_Mo_PointUse.class);
				break;
			case 9:// 修改密码
				// The password dialog starts empty rather than with the tagged prompt.
				text = "";
				intent.setClass(M_Mo_MySelf.this, M_Mo_MS_Dialog.class);
				break;
			default:
				go = false;
				break;
			}
			bundle.putString("value", text);
			intent.putExtras(bundle);
			if (go) {
				M_Mo_MySelf.this.startActivity(intent);
				M_Mo_MySelf.this.finish();
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// A first Back press opens Main and finishes this screen.
			Intent intent = new Intent();
			intent.setClass(M_Mo_MySelf.this, Main.class);
			M_Mo_MySelf.this.startActivity(intent);
			M_Mo_MySelf.this.finish();
		}
		return false;
	}
}
