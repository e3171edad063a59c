/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits.
 */
package com.obvador.xiaomi.tools;

import java.security.MessageDigest;

public class Encryptor
{
	/**
	 * 字符串(UTF-8)的MD5, 32位小写十六进制
	 */
	public static String md5(String content)
	{
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				// High nibble first; masking with 0xF keeps a negative byte such as -1 from
				// sign-extending, so it prints as "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
