/*
 * Builds a topic from one server JSON object by reading nine fields as strings in the constructor,
 * and exposes them through getters with no setters.
 */
package com.landario.miyou.im.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic {

	private String topicId;
	private String parentId;
	private String topicName;
	private String topicDesc;
	private String createUserName;
	private String createUserPhone;
	private String joinUserCount;
	private String readUserCount;
	private String createTime;

	/**
	 * The keys are read in order. A JSONException on a missing key stops the reading there: the
	 * fields before it keep their values and the rest stay null. The error is only logged, so the
	 * caller still gets an object and must be ready for null getters.
	 */
	public Topic(JSONObject obj) {
		try {
			this.topicId = obj.getString("topicId");
			this.parentId = obj.getString("parentId");
			this.topicName = obj.getString("topicName");
			this.topicDesc = obj.getString("topicDesc");
			this.createUserName = obj.getString("createUserName");
			this.createUserPhone = obj.getString("createUserPhone");
			this.joinUserCount = obj.getString("joinUserCount");
			this.readUserCount = obj.getString("readUserCount");
			this.createTime = obj.getString("createTime");
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "init Topic bean error: " + e.getMessage());
		}
	}

	public String getTopicId() {
		return topicId;
	}
	public String getParentId() {
		return parentId;
	}
	public String getTopicName() {
		return topicName;
	}
	public String getTopicDesc() {
		return topicDesc;
	}
	public String getCreateUserName() {
		return createUserName;
	}
	public String getCreateUserPhone() {
		return createUserPhone;
	}
	public String getJoinUserCount() {
		return joinUserCount;
	}
	public String getReadUserCount() {
		return readUserCount;
	}
	public String getCreateTime() {
		return createTime;
	}
}
