/*
 * Receives location updates and caches each non-null fix's latitude and longitude as strings in
 * SharedPreferences under Constants.GPS_LAT and GPS_LNG. When a provider is enabled, its last
 * known location goes through the same cache path at once. Provider and GPS status events are only
 * logged, except the satellite-status event, which counts the satellites the LocationManager
 * reports. The GpsStatus.Listener from getListener is a separate object and must be registered
 * with the LocationManager on its own.
 */
package com.landario.miyou.im.bean;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.landario.miyou.im.constant.Constants;

import java.util.Iterator;

public class LocationListenerGps implements LocationListener{
	
	private SharedPreferences sharedPreferences;
	private LocationManager locationManager;
	
	public LocationListenerGps(SharedPreferences sharedPreferences,
			LocationManager locationManager) {
		super();
		this.sharedPreferences = sharedPreferences;
		this.locationManager = locationManager;
	}

	@Override
	public void onLocationChanged(Location location) {
			updateGeoCache(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(this.getClass().getName(), "GPS正在关闭");
	}

	@Override
	public void onProviderEnabled(String provider) {
		// getLastKnownLocation can return null when the provider has no fix yet, and
		// updateGeoCache then writes nothing.
		Location location=locationManager.getLastKnownLocation(provider);
		updateGeoCache(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.d(this.getClass().getName(), "当前GPS状态为服务区外状态");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.d(this.getClass().getName(), "当前GPS状态为暂停服务状态");
			break;
		case LocationProvider.AVAILABLE:
			Log.d(this.getClass().getName(), "当前GPS状态为可见状态");
			break;
		}
	}
	
	/**
	 * Both coordinates go into one edit as String.valueOf doubles, so readers must use getString
	 * and parse them; commit writes synchronously.
	 */
	private void updateGeoCache(Location location){
		if(location!=null){
			Editor sharePref = sharedPreferences.edit();
			sharePref.putString(Constants.GPS_LAT, String.valueOf(location.getLatitude()));
			sharePref.putString(Constants.GPS_LNG, String.valueOf(location.getLongitude()));
			sharePref.commit();
			Log.d(this.getClass().getName(), "lat: " + location.getLatitude() + " lng: " + location.getLongitude());
		}
	}
	
	public GpsStatus.Listener getListener(){
		return listener;
	}

    /**
     *卫星状态监听器
     */
    public GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					Log.i(this.getClass().getName(), "第一次定位");
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					Log.i(this.getClass().getName(), "卫星状态改变");
					//获取当前状态
					GpsStatus gpsStatus=locationManager.getGpsStatus(null);
					//获取卫星颗数的默认最大值
					int maxSatellites = gpsStatus.getMaxSatellites();
					//创建一个迭代器保存所有卫星
					Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
					// getSatellites returns an Iterable with no size, so the satellites are
					// counted by walking the iterator; for example, 8 reported satellites give a
					// count of 8.
					int count = 0;
					while (iters.hasNext() && count <= maxSatellites) {
						iters.next();
						count++;
					}
					System.out.println("搜索到："+count+"颗卫星");
					break;
				case GpsStatus.GPS_EVENT_STARTED:
					Log.i(this.getClass().getName(), "定位启动");
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					Log.i(this.getClass().getName(), "定位结束");
					break;
			}
		}
	};
}
