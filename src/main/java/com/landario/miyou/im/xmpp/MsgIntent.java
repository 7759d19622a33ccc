/*
 * Stores incoming chat messages and fills the broadcast intent for them. Each method reads the
 * sender name, type, text, record size and record length from the message properties, and CHAT_ID,
 * CHAT_TIME and CHAT_STATE from the JSON body. It then either saves a new record or updates the
 * state and time of the stored one, through MsgService for one-to-one chats and MultMsgService for
 * rooms. Both methods lock on the instance, so calls sharing one MsgIntent run one at a time.
 */
package com.landario.miyou.im.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.sqlite.MultMsg;
import com.landario.miyou.im.sqlite.MultMsgService;
import com.landario.miyou.im.util.TimeUtil;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * 消息的解析
 *
 */
public class MsgIntent {

	private MsgService msgService;
	private MultMsgService multMsgService;

	public MsgIntent(Context context) {
		msgService = new MsgService(context);
		multMsgService = new MultMsgService(context);
	}

	public Intent setMsgIntent(Message message, Intent intent) {
		synchronized (this) {
			// 聊天对方姓名
			String messageFromName = (String) message
					.getProperty("CHAT_FORM_NAME");
			// 聊天对方ID
			String messageFromId = (String) message
					.getProperty("CHAT_FORM_ID");
			// 聊天消息类型
			String messageType = (String) message
					.getProperty("CHAT_TYPE");
			// 聊天消息
			String messageContent = (String) message
					.getProperty("CHAT_MESSAGE");
			// 文件大小
			String recordSize = (String) message
					.getProperty("CHAT_RECORD_SIZE");
			// 文件时间
			String recordLong = (String) message
					.getProperty("CHAT_RECORD_LONG");
			// JSON消息
			String jsonMsg = message.getBody();
			// If the body is not JSON or lacks CHAT_ID or CHAT_TIME, the error is only logged:
			// nothing is stored, yet the intent is still filled and returned.
			try {
				JSONObject json = new JSONObject(jsonMsg);
				String msgId = json.getString("CHAT_ID");
				String chatTime = json.getString("CHAT_TIME");
				Msg msg = null;
				// An id of "NULL" skips the lookup and always creates a new record.
				if (!msgId.equals("NULL")) {
					msg = msgService.find(msgId);
				}
				if (msg == null) {
					msg = new Msg();
					// A new record gets a fresh key from TimeUtil rather than CHAT_ID, with isMe
					// "0" and state "6".
					msg.setId(TimeUtil.getOnlyKeyStr());
					msg.setAddTime(chatTime);
					msg.setIsMe("0");
					msg.setMsgContent(messageContent);
					msg.setUserName(messageFromName);
					msg.setState("6");
					msg.setType(messageType);
					msg.setWithUser(messageFromId);
					// Missing size or length properties are concatenated as the text "null", so
					// when both are absent the result is "null null".
					msg.setFileInfo(recordSize + " " + recordLong);
					msgService.save(msg);
				} else {
					// For a known record only the state and time change, and the stored peer
					// replaces the sender id in the broadcast extras.
					msg.setState(json.getString("CHAT_STATE"));
					msg.setAddTime(chatTime);
					messageFromId = msg.getWithUser();
					msgService.update(msgId, msg);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			// These extra keys are the ones MessageReceiver reads.
			intent.putExtra("MESSAGE_BODY",
					messageContent);
			intent.putExtra("MESSAGE_FORM_ID",
					messageFromId);
			intent.putExtra("MESSAGE_FORM_NAME",
					messageFromName);
			return intent;
		}
	}

	public Intent setRoomMsgIntent(Message message, Intent intent) {
		synchronized (this) {
			// 聊天对方姓名
			String messageFromName = (String) message
					.getProperty("CHAT_FORM_NAME");
			// 聊天消息类型
			String messageType = (String) message
					.getProperty("CHAT_TYPE");
			// 聊天消息
			String messageContent = (String) message
					.getProperty("CHAT_MESSAGE");
			// 文件大小
			String recordSize = (String) message
					.getProperty("CHAT_RECORD_SIZE");
			// 文件时间
			String recordLong = (String) message
					.getProperty("CHAT_RECORD_LONG");
			// JSON消息
			String jsonMsg = message.getBody();
			// 群组ID
			String roomAddress = message.getFrom();
			// The room id is the sender address up to "@", e.g. "room_7@muc/nick" gives "room_7".
			// An address without "@" throws here, outside the try, so the exception reaches the
			// caller.
			String roomId = roomAddress.substring(0, roomAddress.indexOf("@"));
			try {
				JSONObject json = new JSONObject(jsonMsg);
				String msgId = json.getString("CHAT_ID");
				String chatTime = json.getString("CHAT_TIME");
				MultMsg msg = null;
				if (!msgId.equals("NULL")) {
					msg = multMsgService.find(msgId);
				}
				if (msg == null) {
					msg = new MultMsg();
					msg.setId(TimeUtil.getOnlyKeyStr());
					msg.setAddTime(chatTime);
					msg.setIsMe("0");
					msg.setMsgContent(messageContent);
					msg.setUserName(messageFromName);
					// New room records get state "4".
					msg.setState("4");
					msg.setType(messageType);
					msg.setGroupId(roomId);
					msg.setFileInfo(recordSize + " " + recordLong);
					multMsgService.save(msg);
				} else {
					msg.setState(json.getString("CHAT_STATE"));
					msg.setAddTime(chatTime);
					roomId = msg.getGroupId();
					multMsgService.update(msgId, msg);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			intent.putExtra("MESSAGE_BODY",
					messageContent);
			intent.putExtra("MESSAGE_FORM_ID", roomId);
			intent.putExtra("MESSAGE_FORM_NAME",
					messageFromName);
			return intent;
		}
	}
}
