/*
 * Holds a phone number, a backup string and a ban flag, set either from arguments or from a
 * JSONObject. getJsonObj writes them back under the same three keys the JSON constructor reads, so
 * an instance can round-trip through JSON. JSON errors are logged, not thrown.
 */
package com.landario.miyou.im.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyUser {
	
	private String userPhone;
	private String backup;
	private boolean isBan;
	
	public EasyUser(String userPhone, String backup, boolean isBan) {
		super();
		this.userPhone = userPhone;
		this.backup = backup;
		this.isBan = isBan;
	}
	
	/**
	 * getString and getBoolean throw when a key is missing, so the fields after the failing key
	 * keep their defaults (null or false) and a partly filled object is still returned.
	 */
	public EasyUser(JSONObject obj) {
		try {
			this.userPhone = obj.getString("userPhone");
			this.backup = obj.getString("backup");
			this.isBan = obj.getBoolean("isBan");
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "init EasyUser Bean error: " + e.getMessage());
		}	
	}
	
	public JSONObject getJsonObj() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("userPhone", this.userPhone);
			obj.put("backup", this.backup);
			obj.put("isBan", this.isBan);
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "get EasyUser JsonObj error: " + e.getMessage());
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public String getUserPhone() {
		return userPhone;
	}
	public String getBackup() {
		return backup;
	}
	public boolean isBan() {
		return isBan;
	}
	
}
