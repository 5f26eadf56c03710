/*
 * Null-safe emptiness check, used to reject a missing access_token.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.util;

public class StringUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}
}
