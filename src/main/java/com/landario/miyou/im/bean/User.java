/*
 * Profile record for one user, with fifteen fields that are mostly strings. It is filled by the
 * full constructor, by a server JSONObject, or field by field through setters, and it is read
 * through getters or serialized by getJsonObj. getJsonObj writes every field under the same key
 * the JSON constructor reads, so an object built from JSON can be written out and parsed again.
 * Nothing is validated: distance, workYears and lastLoginTime stay strings exactly as given.
 */
package com.landario.miyou.im.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private int userId;
	private String userPhone;
	private String userName;
	private String userIcon;
	private String userSex;
	private String findTag;
	private String distance;
	private String sinoProbe;
	private String workYears;
	private String perMarker;
	private String company;
	private String lastLoginTime;
	private String professionParentName;
	private String professionSonName;
	/**
	 * Boxed Boolean, so setOnline can store null, while both constructors supply true or false on
	 * success.
	 */
	private Boolean online;
	
	/**
	 * The primitive online parameter is autoboxed into the Boolean field.
	 */
	public User(int userId, String userPhone, String userName, String userIcon,
			String userSex, String findTag, String distance, String sinoProbe,
			String workYears, String perMarker, String company,
			String lastLoginTime, String professionParentName,
			String professionSonName,boolean online) {
		super();
		this.userId = userId;
		this.userPhone = userPhone;
		this.userName = userName;
		this.userIcon = userIcon;
		this.userSex = userSex;
		this.findTag = findTag;
		this.distance = distance;
		this.sinoProbe = sinoProbe;
		this.workYears = workYears;
		this.perMarker = perMarker;
		this.company = company;
		this.lastLoginTime = lastLoginTime;
		this.professionParentName = professionParentName;
		this.professionSonName = professionSonName;
		this.online = online;
	}
	
	/**
	 * Key order differs from field order, which does not matter because JSONObject is keyed. A
	 * null field is dropped by put, and the JSON constructor then reads that key back as an empty
	 * string, or as false for online.
	 */
	public JSONObject getJsonObj() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("userId", this.userId);
			obj.put("userPhone", this.userPhone);
			obj.put("userName", this.userName);
			obj.put("userIcon", this.userIcon);
			obj.put("userSex", this.userSex);
			obj.put("findTag", this.findTag);
			obj.put("sinoProbe", this.sinoProbe);
			obj.put("workYears", this.workYears);
			obj.put("company", this.company);
			obj.put("lastLoginTime", this.lastLoginTime);
			obj.put("perMarker", this.perMarker);
			obj.put("distance", this.distance);
			obj.put("professionParentName", this.professionParentName);
			obj.put("professionSonName", this.professionSonName);
			obj.put("online", this.online);
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "get User JsonObj error: " + e.getMessage());
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * If userId is absent or not an int, getInt throws before any other key is read. The catch
	 * then leaves userId at 0 and every other field null, not the empty strings a normal parse
	 * gives.
	 */
	public User(JSONObject obj) {
		super();
		try {
			// Only userId is required; a field the server leaves out reads as "" (online as false).
			this.userId = obj.getInt("userId");
			this.userPhone = obj.optString("userPhone");
			this.userName = obj.optString("userName");
			this.userIcon = obj.optString("userIcon");
			this.userSex = obj.optString("userSex");
			this.findTag = obj.optString("findTag");
			this.sinoProbe = obj.optString("sinoProbe");
			this.perMarker = obj.optString("perMarker");
			this.distance = obj.optString("distance");
			this.workYears = obj.optString("workYears");
			this.company = obj.optString("company");
			this.professionParentName = obj.optString("professionParentName");
			this.professionSonName = obj.optString("professionSonName");
			this.lastLoginTime = obj.optString("lastLoginTime");
			this.online = obj.optBoolean("online");
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "init User Bean error: " + e.getMessage());
		}
	}
	
	public String getUserPhone() {
		return userPhone;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}
	
	public String getUserSex() {
		return userSex;
	}

	public String getFindTag() {
		return findTag;
	}

	public String getDistance() {
		return distance;
	}
	
	public String getSinoProbe() {
		return sinoProbe;
	}

	public String getWorkYears() {
		return workYears;
	}

	public String getCompany() {
		return company;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public String getPerMarker() {
		return perMarker;
	}

	public String getProfessionParentName() {
		return professionParentName;
	}
	public String getProfessionSonName() {
		return professionSonName;
	}
	
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public void setFindTag(String findTag) {
		this.findTag = findTag;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setSinoProbe(String sinoProbe) {
		this.sinoProbe = sinoProbe;
	}

	public void setWorkYears(String workYears) {
		this.workYears = workYears;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setPerMarker(String perMarker) {
		this.perMarker = perMarker;
	}

	public void setProfessionParentName(String professionParentName) {
		this.professionParentName = professionParentName;
	}

	public void setProfessionSonName(String professionSonName) {
		this.professionSonName = professionSonName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * May return null after setOnline(null), or after the JSON constructor failed on userId.
	 */
	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}
}
