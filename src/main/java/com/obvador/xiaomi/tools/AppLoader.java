/*
 * Downloads one file from a URL to update.apk in a fixed folder on external storage, and keeps
 * retrying until it succeeds or is cancelled. run loops over download; each failure posts
 * onBreakDown and sleeps three seconds before the next try. download writes to a .tmp file and
 * renames it only after the body is complete, so the final file never holds a partial download.
 * All listener calls are posted to the main thread and re-check cancled there, so nothing is
 * reported once cancleTask has run.
 */
package com.obvador.xiaomi.tools;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包, 进度、出错和完成都在主线程回调; 出错后自动重新下载, 直到完成或取消
 */
public class AppLoader extends Thread
{
	public interface OnLoaderListener
	{
		void onProgress(float precent);
		void onBreakDown();
		void onComplete(String apkfile);
	}

	String url;
	OnLoaderListener mListener;
	final Handler mHandler = new Handler(Looper.getMainLooper());
	volatile boolean cancled = false;
	/**
	 * Lets cancleTask, on another thread, disconnect the live request; download sets and clears
	 * it.
	 */
	volatile HttpURLConnection connection = null;

	public AppLoader(String url, OnLoaderListener l)
	{
		this.url = url;
		this.mListener = l;
	}

	/**
	 * 取消下载, 之后不再回调
	 */
	public void cancleTask()
	{
		cancled = true;
		// Read once into a local because download may clear the field at any moment; disconnecting
		// makes a blocked read fail, and interrupt wakes the retry sleep.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
		interrupt();
	}

	@Override
	public void run()
	{
		while (!cancled)
		{
			try {
				final String apkfile = download();
				// A cancel that lands after the last read does not throw, so it is checked again
				// before completion is reported.
				if (cancled)
					break;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancled && mListener != null)
							mListener.onComplete(apkfile);
					}
				});
				break;
			} catch (Exception e) {
				e.printStackTrace();
				if (cancled)
					break;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancled && mListener != null)
							mListener.onBreakDown();
					}
				});
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
					// Only cancleTask interrupts this thread, so an interrupted sleep ends the
					// loop.
					break;
				}
			}
		}
	}

	String download() throws IOException
	{
		File dir = new File(Environment.getExternalStorageDirectory() + "/xiaomi/xiaomi/apk");
		if (!dir.exists())
			dir.mkdirs();
		File apk = new File(dir, "update.apk");
		File temp = new File(dir, "update.apk.tmp");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);

			// This is -1 when the server sends no length; then no progress is posted between the
			// initial 0 and the final 1, and the completeness check below is skipped.
			long total = conn.getContentLength();
			long loaded = 0;
			int lastPercent = -1;
			postProgress(0f);

			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(temp);
			try {
				byte buffer[] = new byte[32 * 1024];
				while (true)
				{
					if (cancled)
						throw new IOException("cancled");
					int readlen = is.read(buffer);
					if (readlen < 0)
						break;
					fos.write(buffer, 0, readlen);
					loaded += readlen;
					if (total > 0)
					{
						// 每变化1%回调一次
						int percent = (int) (loaded * 100 / total);
						// Example: with total 2,000,000, percent reaches 1 at 20,000 bytes, and
						// further reads that stay at 1 post nothing, so there are at most about
						// 101 progress posts.
						if (percent != lastPercent)
						{
							lastPercent = percent;
							postProgress(Math.min(1f, loaded / (float) total));
						}
					}
				}
			} finally {
				fos.close();
				is.close();
			}
			// A stream that ends early without an exception still counts as a failure, so run
			// retries it.
			if (total > 0 && loaded < total)
				throw new IOException("incomplete " + loaded + "/" + total);
		} finally {
			conn.disconnect();
			connection = null;
		}

		// The old apk is removed before the rename so the finished download can take its name.
		if (apk.exists())
			apk.delete();
		if (!temp.renameTo(apk))
			throw new IOException("rename failed");
		postProgress(1f);
		return apk.getAbsolutePath();
	}

	void postProgress(final float precent)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancled && mListener != null)
					mListener.onProgress(precent);
			}
		});
	}
}
