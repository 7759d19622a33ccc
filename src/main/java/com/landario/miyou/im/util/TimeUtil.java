package com.landario.miyou.im.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtil {
	private static long lastKey;

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static String getCurrentDateNumber() {
		return format("yyyyMMdd", System.currentTimeMillis());
	}

	public static String getCurrentTime() {
		return format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}

	public static String getCurrentShortTime() {
		return format("MM-dd HH:mm", System.currentTimeMillis());
	}

	public static String getCurrentDateAndTimeStr() {
		return format("yyyyMMddHHmmss", System.currentTimeMillis());
	}

	/**
	 * A message id: the time to the millisecond, moved on by one when a key was already given for
	 * that millisecond, so keys are unique and sort as text in time order.
	 */
	public static synchronized String getOnlyKeyStr() {
		lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
		return format("yyyyMMddHHmmssSSS", lastKey);
	}
}
