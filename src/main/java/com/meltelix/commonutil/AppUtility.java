package com.meltelix.commonutil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;

public class AppUtility {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * A new, non lenient formatter on each call, as SimpleDateFormat is not thread safe.
	 */
	public static SimpleDateFormat getSDF(String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		return sdf;
	}

	/**
	 * value + by, kept within min..max: past max it goes back to min when rolling over, else
	 * stays at max; below min it goes to max when rolling over, else stays at min.
	 */
	public static int changeBy(int value, int by, int max, int min, boolean rollOver) {
		int next = value + by;
		if (next > max) {
			next = rollOver ? min : max;
		} else if (next < min) {
			next = rollOver ? max : min;
		}
		return next;
	}
}
