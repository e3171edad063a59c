/*
 * Copies an input stream into a file in 32 KB chunks, replacing any existing contents; the file is
 * closed even when a read or write throws, while the stream is left to the caller.
 */
package com.obvador.xiaomi.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper
{
	/**
	 * 把输入流写入文件(覆盖), 输入流由调用者关闭
	 */
	public static void writeToFile(String filepath, InputStream is) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(filepath);
		try {
			byte buffer[] = new byte[32 * 1024];
			while (true)
			{
				int readlen = is.read(buffer);
				if (readlen < 0)
					break;
				fos.write(buffer, 0, readlen);
			}
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
