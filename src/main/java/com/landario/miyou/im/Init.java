/*
 * Startup screen that checks the app version on a worker thread, then moves on to the main screen
 * or the submit screen, shows an update prompt, or closes. Worker threads never touch views: they
 * set toastText and post one of the codes below to handler, which shows any pending toast on the
 * main thread and runs the matching step. A known version goes straight to continueLoading, which
 * gets a location (GPS, then network), loads system config and submits. An unknown version first
 * shows updateAlert, and both of its buttons resume continueLoading.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.landario.miyou.im.bean.LocationListenerGps;
import com.landario.miyou.im.constant.Constants;
import com.landario.miyou.im.util.FileUtil;
import com.landario.miyou.im.util.TimeUtil;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;
import com.landario.miyou.im.xmpp.ServiceManager;

import java.io.File;
import java.util.Map;

public class Init extends BaseActivity{
	/**
	 * Message codes for handler, numbered 0 to 5 by chaining each on the one before; the switch
	 * only needs them to be distinct.
	 */
	private static final int ERROR = 0;
	private static final int SUCC = ERROR+1;
	private static final int FAIL = SUCC+1;
	private static final int INSTALL = FAIL+1;
	private static final int ALERT = INSTALL+1;
	private static final int CONTINUE = ALERT+1;
	/**
	 * Created on the main thread, so handleMessage runs there. The toast is shown before the
	 * switch, so a text set along with ERROR still appears before finish().
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (toastText != null && toastText.length() > 0) {
				showToast(toastText,Toast.LENGTH_SHORT);
				toastText = null;
			}
			
			switch(msg.what){
			case CONTINUE:
				continueLoading();
				break;
			case ALERT:
				updateAlert();
				break;
			case INSTALL:
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				installNow();
				break;
			case FAIL:
				goSubmit();
				break;
			case SUCC:
				goMain();
				break;
			case ERROR:
				finish();
				break;
			}
		}
	};
	private ProgressDialog progressDialog;
	private Map<String,String> versionMap;
	private LocationManager locationManager;
	private LocationListenerGps locationListener;
	private String toastText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.init_view);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListenerGps(sp,locationManager);
		init();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Undoes both registrations made in gpsLocation, so updates stop once the screen is
		// hidden.
		locationManager.removeGpsStatusListener(locationListener.getListener());
		locationManager.removeUpdates(locationListener);
	}
	
	private void init(){
		new Thread(){
			public void run() {
				toastText = "";
				Message msgHandler = new Message();
				versionMap = webDao.checkVersion();
				// An empty map means the check failed. A map holding the VERSION_NO key lets
				// loading go on. Any other map is read by updateAlert as version numbers mapped to
				// download URLs, and system config is fetched first because the dialog reads its
				// notice through cacheDao.getSysCon().
				if(versionMap.size() > 0){
					if(versionMap.get(Constants.VERSION_NO) != null){
						msgHandler.what = CONTINUE;
					}else{
						webDao.getSysCon();
						msgHandler.what = ALERT;
					}
				}else{
					toastText = "网络连接失败";
					msgHandler.what = ERROR;
				}
				handler.sendMessage(msgHandler);
			}
		}.start();
	}
	
	private void continueLoading(){
		boolean loc = gpsLocation(locationManager);
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	final WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		new Thread(){
			@Override
			public void run() {
				Message msgHandler = new Message();
				try{
					// Without a GPS fix, falls back to a network location. If that also fails, the
					// empty toastText keeps the handler silent and loading goes on.
					if(!loc){
						if(!cacheDao.netLocation(locationManager, telephonyManager, wifiManager, connectivityManager)){
							toastText = "";
						}
					}
					
					boolean conRet = webDao.getSysCon();
					if(conRet){
						// Only a submit result of 2 counts as success: the user list is refreshed
						// and the main screen opens. Any other value goes to the Submit screen.
						int submitRet = webDao.submit();
						if(submitRet == 2){
							webDao.refreshEasyUserList();
							msgHandler.what = SUCC;}
						else{
							msgHandler.what = FAIL;}
					}else{
						toastText = "加载失败";
						msgHandler.what = ERROR;
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "init error: "+e.getMessage());
					toastText = "加载异常";
					msgHandler.what = FAIL;
				}
				handler.sendMessage(msgHandler);
			}
		}.start();
	}
	
	private boolean gpsLocation(LocationManager locationManager){
		try{
			if(cacheDao.gpsOpened(locationManager)){
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				String bestProvider = locationManager.getBestProvider(criteria, true);
				Location location = locationManager.getLastKnownLocation(bestProvider);
				// Updates come at most every 10000 ms or 500 m and keep reaching locationListener
				// after this returns, until onStop removes them.
				locationManager.requestLocationUpdates(bestProvider, 10000, 500, locationListener);
				locationManager.addGpsStatusListener(locationListener.getListener());
				// Returns true only when a last known fix exists. A provider with no fix yet still
				// yields false, so the network fallback runs.
				if(location != null){
					cacheDao.saveLocation(location.getLongitude(),location.getLatitude());
					return true;
				}
			}
		}catch(Exception e){
			Log.e(this.getClass().getName(),e.getMessage(),e);
		}

		return false;
	}

	private void goMain(){
		
		ServiceManager serviceManager = new ServiceManager(this);  
		serviceManager.setNotification(R.drawable.notify_icon, "android.resource://"+getPackageName()+"/"+R.raw.msg);  
		serviceManager.startService();  
		
		Intent intent = new Intent();
		cacheDao.setRun(true);
		intent.setClass(Init.this, Main.class);
		startActivity(intent);
		Init.this.finish();
	}

	private void goSubmit(){
		Intent intent = new Intent();
		intent.setClass(Init.this, Submit.class);
		startActivity(intent);
		Init.this.finish();
	}

	private void updateAlert(){
		// Only the first map entry produces a dialog, because the break ends the loop. Its key is
		// shown as the latest version and its value is opened as the update URL.
		for (final String versionNo : versionMap.keySet()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(Init.this);
			StringBuffer content = new StringBuffer();
			content.append("<div>程序当前版本为Ver 2.0，最新版本为 Ver "+versionNo+"，是否更新?</div>");
			String shortNotice = cacheDao.getSysCon().get("notice");
			if(shortNotice != null && shortNotice.length() > 0){
				content.append(shortNotice);
			}
			builder.setMessage(content.toString());
			builder.setTitle("更新提示");
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String updateUrl = versionMap.get(versionNo);
					Uri uri = Uri.parse(updateUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
			        startActivity(it);
			        continueLoading();
				}});
			builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					continueLoading();
				}});
			builder.create().show();
			break;
		}
	}

	/**
	 * Downloads into /sdcard/miyou/ under a name built from the current date number, then posts
	 * INSTALL. A failed download is only logged, so no install follows; the dialog is dismissed
	 * either way.
	 */
	protected void updateNow(final String updateUrl){
		progressDialog = ProgressDialog.show(Init.this, "", "正在下载……",true,false);
		new Thread(){
			public void run() {
				try{
					Message msgHandler = new Message();
					FileUtil.download(updateUrl, "/sdcard/miyou/", "miyou"+TimeUtil.getCurrentDateNumber()+".apk");
					msgHandler.what = INSTALL;
					handler.sendMessage(msgHandler);
				}catch (Exception e) {
					Log.e(getClass().getName(), "Loading APK error");
				}finally{
					if(progressDialog != null && progressDialog.isShowing()){
			    		progressDialog.dismiss();
			    		progressDialog=null;
			    	}
				}
			}
		}.start();
	}
	
	private void installNow(){
		cacheDao.clearAll();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(Intent.ACTION_VIEW);
		// Rebuilt the same way as in updateNow, so it names the downloaded file only when
		// getCurrentDateNumber returns the same value both times.
		Uri uri = Uri.fromFile(new File("/sdcard/miyou/miyou"+TimeUtil.getCurrentDateNumber()+".apk"));
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		startActivity(intent);
		Init.this.finish();
	}
}
