/*
 * Static string helpers for blank checks, reversal, regex group extraction and checking a 16-digit
 * serial number.
 */
package com.belvenix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * utility class for String, it contains some useful methods that can not be
 * found in java.lang.String.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static String reverse(String string) {
		// Blank input, whitespace-only included, returns null rather than an empty string.
		return isNullOrEmpty(string) ? null : new StringBuilder(string)
				.reverse().toString();
	}

	public static String getMatcher(String regex, String target, int index) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(target);
		// Only the first match is used. An index beyond the pattern's groups throws
		// IndexOutOfBoundsException.
		return matcher.find() ? matcher.group(index) : null;

	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNumeric(String str) {
		// An empty string passes as numeric and null throws NullPointerException.
		// Character.isDigit also accepts non-ASCII digits.
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	public static boolean assertSerialNumberNotNull(String serialNumber,
			String message) {
		// Returns true only for exactly 16 digit characters, such as "1234324234233212".
		return !(isNullOrEmpty(serialNumber) || serialNumber.length() != 16 || !isNumeric(serialNumber));
	}

	public static void main(String[] args) {
		 String sn = "1234324234233212";
		 System.out.println(assertSerialNumberNotNull(sn, ""));
	}
}
