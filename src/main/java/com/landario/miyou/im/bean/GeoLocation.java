/*
 * Reads latitude and longitude from a JSONObject into boxed Doubles. If a key is missing or not
 * numeric, the error is logged and any field not yet read stays null.
 */
package com.landario.miyou.im.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation {
	
	private Double latitude;
	private Double longitude;
	
	public GeoLocation(JSONObject obj) {
		try {
			this.latitude = obj.getDouble("latitude");
			this.longitude = obj.getDouble("longitude");
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "init GeoLocation bean error: " + e.getMessage());
		}
	}
	
	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}

}
