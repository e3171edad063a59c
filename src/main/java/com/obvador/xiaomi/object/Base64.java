/*
 * Thin wrappers over android.util.Base64: encoding without line breaks, and decoding that reports
 * malformed input as an IOException instead of an unchecked exception.
 */
package com.obvador.xiaomi.object;

import java.io.IOException;

public class Base64 {

	/**
	 * 标准Base64编码,不换行
	 */
	public static byte[] encodebyte(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
