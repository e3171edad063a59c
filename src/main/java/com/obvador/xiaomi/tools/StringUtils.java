/*
 * Reads a whole stream or file into a UTF-8 string, returning null on any read or decode failure.
 */
package com.obvador.xiaomi.tools;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class StringUtils
{
	public static String stringFromStream(InputStream is)
	{
		String content = null;
		try
		{
			// All bytes are buffered before decoding, so multi-byte characters split across 20 KB
			// reads stay intact; the stream is not closed here.
			byte[] buff=new byte[20*1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			while(true)
			{
				int readlen=is.read(buff);
				if(readlen==-1) break;
				outStream.write(buff,0,readlen);
			}
			
			content=new String(outStream.toByteArray(), "UTF-8");
		}
		catch(Exception e)
		{}
		
		return content;
	}
	
	public static String stringFromFile(String filepath)
	{
		String content = null;
		try
		{
			FileInputStream fis=new FileInputStream(filepath);
			content=stringFromStream(fis);
			fis.close();
		}
		catch(Exception e) {}
		
		return content;
	}
}
