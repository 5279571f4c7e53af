/*
 * Checks whether a whole string has an email address's shape.
 */
package com.brirefen.app.utils;

import java.util.regex.Pattern;

public class RegexUtils {
	public static boolean isValidEmail(String str) {
		return Pattern.matches("(^[\\w\\.\\-_]+)@([\\w\\.\\-_]+)\\.([a-zA-Z]{2,}$)", str);
	}
}
