package com.landario.miyou.im.sqlite;

/**
 * 多用户会话消息模型-SQLITE: a Msg of the MULTMSG table, whose room id (GROUPID) stands where a
 * chat message keeps its peer. States and their labels are Msg's.
 */
public class MultMsg extends Msg {

	public String getGroupId() {
		return getWithUser();
	}
	public void setGroupId(String groupId) {
		setWithUser(groupId);
	}
}
