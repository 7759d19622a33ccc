/*
 * Keeps per-sender notification state in preferences: a running unread total under "NOTIFI_COUNT"
 * plus the id, and a notification id under "NOTIFI_ID" plus the id. The notification id is written
 * only while the stored one is 0, so a sender keeps its first random id. clearCache resets the
 * total to 0 without changing that id.
 */
package com.landario.miyou.im.xmpp;

import android.content.SharedPreferences;

import java.util.Random;

/**
 * 通知管理
 * 
 */
public class NotifierCount {
	private final String NOTIFI_ID = "NOTIFI_ID";
	private final String NOTIFI_COUNT = "NOTIFI_COUNT";
	private static final Random random = new Random(System.currentTimeMillis());

	private SharedPreferences sharedPrefs;

	public NotifierCount(SharedPreferences sharedPrefs) {
		this.sharedPrefs = sharedPrefs;
	}

	/**
	 * 同一个人发送的消息统一累计并返回累计总数
	 */
	public int cacheNotifier(String messageId, Integer count) {
		int cou = readNotifierCache(messageId);
		// For example, 4 stored plus a count of 2 saves and returns 6.
		cou += count;
		cacheNow(messageId, cou, random.nextInt());
		return cou;
	}

	/**
	 * 同一个人发送的消息是同一个id
	 */
	public int readNotifierId(String messageId) {
		return sharedPrefs.getInt(NOTIFI_ID+messageId, 0);
	}
	
	/**
	 * 同一个人发送的消息累计总数
	 */
	private int readNotifierCache(String messageId) {
		return sharedPrefs.getInt(NOTIFI_COUNT+messageId, 0);
	}

	private void cacheNow(String messageId, int cache, int id) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(NOTIFI_COUNT+messageId, cache);
		if (readNotifierId(messageId)==0) {
			editor.putInt(NOTIFI_ID+messageId, id);
		}
		editor.commit();
	}
	
	public void clearCache(String messageId) {
		cacheNow(messageId, 0, 0);
	}
}
