package com.landario.miyou.im.sqlite;

import java.util.Map;

/**
 * 多用户会话消息模型-SQLITE
 */
public class MultMsg {
	
	/**
	 * Every field is a string to match the text columns of the MULTMSG table; state holds one of
	 * Msg's state codes.
	 */
	private String id;
	private String groupId;
	private String userName;
	private String isMe;
	private String type;
	private String msgContent;
	private String addTime;
	private String state;
	private String fileInfo;
	
	/**
	 * The same state codes and labels as Msg.
	 */
	public static Map<String,String> msgStateMap = Msg.msgStateMap;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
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
