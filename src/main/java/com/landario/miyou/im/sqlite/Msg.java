/*
 * Holds one MSG row as plain strings, one field per column, with getters and setters. It also
 * keeps a static table that turns a state code into the short tag shown with a message.
 */
package com.landario.miyou.im.sqlite;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息模型-SQLITE
 */
public class Msg {
	
	/**
	 * The primary key in MSG; MsgService matches rows on it with ID = ?.
	 */
	private String id;
	private String withUser;
	private String userName;
	/**
	 * Stored as text, like every other field, since all MSG columns are text.
	 */
	private String isMe;
	private String type;
	private String msgContent;
	private String addTime;
	/**
	 * Expected to hold one of the codes SENDING, FAILED, NOREAD, READED or FINISH below.
	 */
	private String state;
	private String fileInfo;
	
	/**
	 * 消息发送状态
	 */
	//发送中
	public static final String SENDING = "1";
	//发送失败
	public static final String FAILED = "2";
	//未读
	public static final String NOREAD	= "3";
	//已读
	public static final String READED	= "4";
	//成功
	public static final String FINISH	= "6";
	
	//消息状态map
	public static Map<String,String> msgStateMap = initMsgState();
	
	/**
	 * Built once when the class loads; any code outside the five constants, such as "5", has no
	 * entry, so a lookup returns null.
	 */
	private static Map<String, String> initMsgState() {
		Map<String, String> msgStateMap = new HashMap<String, String>();
		msgStateMap.put(SENDING, "[待发]");
		msgStateMap.put(FAILED, "[失败]");
		msgStateMap.put(NOREAD, "[未读]");
		msgStateMap.put(READED, "[已读]");
		// A finished message maps to an empty tag, so it shows no state label.
		msgStateMap.put(FINISH, "");
		return msgStateMap;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getWithUser() {
		return withUser;
	}
	public void setWithUser(String withUser) {
		this.withUser = withUser;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getIsMe() {
		return isMe;
	}
	public void setIsMe(String isMe) {
		this.isMe = isMe;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getFileInfo() {
		return fileInfo;
	}
	public void setFileInfo(String fileInfo) {
		this.fileInfo = fileInfo;
	}
}
