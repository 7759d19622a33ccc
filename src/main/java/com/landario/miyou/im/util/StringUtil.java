/*
 * Produces a random UUID string with its hyphens removed, leaving 32 hex characters.
 */
package com.landario.miyou.im.util;

import java.util.UUID;

public class StringUtil {
	
	public static String newRandomUUID() {

		String uuidRaw = UUID.randomUUID().toString();

		return uuidRaw.replaceAll("-", "");

	}
}
