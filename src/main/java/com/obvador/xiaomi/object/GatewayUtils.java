/*
 * Obscures JSON text by adding to each of its UTF-8 bytes the matching byte of md5Key, cycling
 * through the key, then passing the result through Base64.encodebyte. jsonDecrypt runs the same
 * steps in reverse, using subtraction.
 */
package com.obvador.xiaomi.object;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GatewayUtils {

	private static String key = "GATEWAY_SECRET_PLACEHOLDER";
	private static String md5Key = MD5.getCodeMd5(key);

	public static String jsonEncryption(String json) {
		try {
			byte[] bin = json.getBytes("UTF-8");
			byte[] keybin = md5Key.getBytes("UTF-8");
			int klen = keybin.length;
			int len = bin.length;

			byte[] out = new byte[len];
			for (int n = 0; n < len; n++) {
				// The cast wraps the sum mod 256, which the subtraction in jsonDecrypt undoes
				// exactly: 127 + 49 wraps to -80, and -80 - 49 wraps back to 127.
				out[n] = (byte) (bin[n] + keybin[n % klen]);
			}
			bin = Base64.encodebyte(out);
			return new String(bin, 0, bin.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String jsonDecrypt(String json) throws IOException {
		byte[] bin = Base64.decode(json.getBytes("UTF-8"));
		byte[] keybin = md5Key.getBytes("UTF-8");
		int klen = keybin.length;
		byte[] out = new byte[bin.length];
		for (int n = 0; n < bin.length; n++) {
			byte c = (byte) (bin[n] - keybin[n % klen]);

			out[n] = c;
		}

		return new String(out, 0, out.length);
	}

}
