/*
 * Keeps a server IP and port in SharedPreferences and falls back to the Constants defaults until a
 * lookup succeeds. getServer starts a background thread that fetches serverIp and serverPort from
 * a fixed lookup path through JsonDao.getSingleContent and caches them. The running flag allows
 * only one such thread at a time. getServerIP and getServerDomain read the cache, so they show a
 * new address only after that thread has committed it.
 */
package com.landario.miyou.im.constant;

import android.content.SharedPreferences;
import android.util.Log;

import com.landario.miyou.im.util.JsonDao;

import org.json.JSONObject;

public class MiYouServer {
	
	private static MiYouServer instance;
	private SharedPreferences sharedPreferences;
	private volatile boolean running;
	
	public MiYouServer(SharedPreferences sharedPreferences) {
		super();
		this.sharedPreferences = sharedPreferences;
		this.running = false;
	}
	
	/**
	 * The first caller's SharedPreferences is kept, and later arguments are ignored once instance
	 * is set.
	 */
	public static MiYouServer getInstance(SharedPreferences sharedPreferences) {
		if (instance == null) {
			synchronized (MiYouServer.class) {
				instance = new MiYouServer(sharedPreferences);
			}
		}
		return instance;
	}
	
	public String getServerIP(){
		String ip = sharedPreferences.getString(Constants.CACHE_SERVER_IP, Constants.DEFAULT_SERVER_IP);
		return ip;
	}
	
	private int getServerPort(){
		int port = sharedPreferences.getInt(Constants.CACHE_SERVER_PORT, Constants.DEFAULT_SERVER_PORT);
		return port;
	}
	
	public String getServerDomain(){
		String url = "http://" + this.getServerIP() + ":" + this.getServerPort() + "/miyou/";
		return url;
	}
	
	private void setServerIP(String ip){
		sharedPreferences.edit().putString(Constants.CACHE_SERVER_IP, ip).commit();
	}
	
	/**
	 * A port string Integer.parseInt rejects, for example "88a", is logged, and the previously
	 * cached port stays.
	 */
	private void setServerPort(String port){
		try {
			sharedPreferences.edit().putInt(Constants.CACHE_SERVER_PORT, Integer.parseInt(port)).commit();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}	
	}
	
	/**
	 * Being synchronized makes checking and setting running a single step across callers. The flag
	 * is cleared in the thread's finally, so a failed lookup still allows a later retry.
	 */
	public synchronized void getServer(){
		try {
			if(!this.running){
				Log.i(this.getClass().getName(), "running thread to get server");
				this.running = true;
				new Thread(){
					@Override
					public void run() {
						try {
							JSONObject obj = JsonDao.getSingleContent(Constants.SERVER_DOMAIN, Constants.SERVER_GET_IP_METHOD);
							String serverIp = obj.getString("serverIp");
							String serverPort = obj.getString("serverPort");
							// The IP is saved before the port is parsed, so an unparseable port
							// leaves the new IP paired with the old cached port.
							MiYouServer.this.setServerIP(serverIp);
							MiYouServer.this.setServerPort(serverPort);
							Log.i(this.getClass().getName(), "server ip is " + serverIp + " and port is " +  serverPort);
						} catch (Exception e) {
							Log.e(this.getClass().getName(), "get Server ip error: " + e.getMessage());
						}finally{
							MiYouServer.this.running = false;
						}
					};
				}.start();
			}else{
				Log.i(this.getClass().getName(), "get server thread is running");
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}
	}

}
