/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; any failure,
 * including a null input, is rethrown unchecked.
 */
package com.obvador.xiaomi.object;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 字符串的MD5值(32位小写十六进制)
	 */
	public static String getCodeMd5(String code) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bin = digest.digest(code.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bin) {
				// Masking makes each byte non-negative, so -1 becomes 255 and prints as ff; %02x
				// pads 10 to 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
