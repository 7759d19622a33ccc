/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters;
 * any exception is rethrown as IllegalStateException.
 */
package com.landario.miyou.im.util;

import java.security.MessageDigest;

/**
 * MD5 摘要, 以十六进制字符串表示
 */
public class Md5Encode {

	public String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
			StringBuffer hex = new StringBuffer();
			for (byte b : digest) {
				// b & 0xff maps a negative byte into the range 0 to 255, and %02x keeps the
				// leading zero. For example, -1 gives ff and 10 gives 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
