/*
 * Packages one HTTP GET, form POST or multipart upload as a Runnable that runs on a worker thread.
 * It reports either the response body or an error message to a ResultListener. The static helpers
 * open the connection with timeouts, write the body and read the reply, treating any status other
 * than 200 as an error. Results go through deliver, which posts to mHandler, so mHandler must be
 * set before the runnable runs. The cancel flag is volatile because it is set on one thread and
 * read on the worker and handler threads.
 */
package com.obvador.xiaomi.object;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一次网络请求:在线程池里执行,结果通过mHandler回到主线程
 */
public class HttpSubtask {

	/**
	 * In milliseconds, used for both the connect and read timeouts.
	 */
	static final int TIMEOUT = 15000;
	static final String BOUNDARY = "----xiaomiFormBoundary7MA4YWxk";

	Handler mHandler;
	Runnable runnable;
	volatile boolean isCancle = false;

	/** type 1 = GET, 2 = POST(表单字段取自json的每个键) */
	public HttpSubtask(final int type, final String url, final JSONObject json, final HttpRequest.ResultListener rl) {
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Any type other than 1 is treated as POST. Exceptions from either path become
					// an error callback whose text is the exception message, or "null" when there
					// is none.
					deliver(rl, true, (type == 1) ? doGet(url) : executePost(url, json));
				} catch (Exception e) {
					deliver(rl, false, String.valueOf(e.getMessage()));
				}
			}
		};
	}

	/** 表单上传:字段params,文件files(字段名即键) */
	public HttpSubtask(final String url, final Map<String, String> params, final Map<String, File> files, final HttpRequest.ResultListener rl) {
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					deliver(rl, true, doUpload(url, params, files));
				} catch (Exception e) {
					deliver(rl, false, String.valueOf(e.getMessage()));
				}
			}
		};
	}

	/** 表单上传:字段params,文件路径paramsFile;ismore时按数组字段file[]上传,否则依次为file0、file1… */
	public HttpSubtask(final boolean ismore, final String url, final Map<String, String> params, final List<String> paramsFile, final HttpRequest.ResultListener rl) {
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, File> files = new LinkedHashMap<String, File>();
					if (paramsFile != null) {
						for (int i = 0; i < paramsFile.size(); i++) {
							// Example with two paths: ismore gives the fields file[0] and file[1],
							// otherwise file0 and file1. Paths are not checked here; a missing
							// file fails inside doUpload.
							files.put(ismore ? "file[" + i + "]" : "file" + i, new File(paramsFile.get(i)));
						}
					}
					deliver(rl, true, doUpload(url, params, files));
				} catch (Exception e) {
					deliver(rl, false, String.valueOf(e.getMessage()));
				}
			}
		};
	}

	/** 取消:之后不再回调 */
	public void cancle() {
		isCancle = true;
	}

	void deliver(final HttpRequest.ResultListener rl, final boolean right, final String result) {
		// Checked here and again inside the posted runnable, so a cancel between posting and
		// running still suppresses the callback.
		if (isCancle || rl == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancle) {
					return;
				}
				if (right) {
					rl.onRightResult(result);
				} else {
					rl.onErrorResult(result);
				}
			}
		});
	}

	/**
	 * 同步POST(在调用者的线程里执行),返回响应内容;网络出错时抛出异常
	 */
	public static String executePost(String url, JSONObject data) throws IOException {
		// Builds form-encoded text in the JSON object's key order, for example {"a":"x y","b":1}
		// becomes a=x+y&b=1. A null JSON sends an empty body.
		StringBuilder form = new StringBuilder();
		if (data != null) {
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(data.opt(key).toString(), "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(form.toString().getBytes("UTF-8"));
		os.close();
		return read(conn);
	}

	static String doGet(String url) throws IOException {
		return read(open(url));
	}

	static String doUpload(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each text field is one part: the boundary line, a Content-Disposition header, a
				// blank line, the value and a CRLF. Values are written as UTF-8 without escaping.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// Streams the file in 8 KB chunks so large files are not held in memory.
				InputStream is = new FileInputStream(file);
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				is.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The boundary followed by two dashes closes the multipart body, as the multipart format
		// requires.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	static String read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is raised as an IOException
			// with text such as "HTTP 404".
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
