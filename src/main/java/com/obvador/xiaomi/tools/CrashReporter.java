/*
 * Uploads each pending crash log in a directory, together with the app version, one request per
 * file on its own thread. Files ending in "upload.txt" are treated as done and skipped; a reply
 * with error_code 0 renames the file into that form so it is not sent again. A request exception
 * ends the whole run, while an unreadable file or a bad reply only skips that file.
 */
package com.obvador.xiaomi.tools;

import com.obvador.xiaomi.object.Constants;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpSubtask;

import java.io.File;

import org.json.JSONObject;

/**
 * 上传保存的崩溃日志(crashDir下的<md5>.txt), 上传成功后改名为<md5>upload.txt;
 * 网络出错时停止, 下次启动再传
 */
public class CrashReporter extends Thread
{
	String crashDir;
	String versionName;

	public CrashReporter(String crashDir, String versionName)
	{
		this.crashDir = crashDir;
		this.versionName = versionName;
	}

	@Override
	public void run()
	{
		if (crashDir == null)
			return;
		File[] files = new File(crashDir).listFiles();
		if (files == null)
			return;

		for (File file : files)
		{
			String name = file.getName();
			if (!file.isFile() || !name.endsWith(".txt") || name.endsWith("upload.txt"))
				continue;

			String content = StringUtils.stringFromFile(file.getAbsolutePath());
			if (content == null)
				continue;

			String result;
			try {
				JSONObject subjsonObject = new JSONObject();
				subjsonObject.put("version", versionName);
				subjsonObject.put("content", content);
				JSONObject data = new JSONObject();
				data.put("safejson", GatewayUtils.jsonEncryption(subjsonObject.toString()));
				result = HttpSubtask.executePost(Constants.API_ERROR_UPDATE, data);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {
				JSONObject parent = new JSONObject(result);
				String safejson = GatewayUtils.jsonDecrypt(parent.getString("safejson"));
				parent = new JSONObject(safejson);
				if (parent.getInt("error_code") == 0)
				{
					// Example: "abc.txt" becomes "abcupload.txt", which the endsWith check above
					// skips on later runs.
					String md5 = name.substring(0, name.length() - ".txt".length());
					file.renameTo(new File(file.getParentFile(), md5 + "upload.txt"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
