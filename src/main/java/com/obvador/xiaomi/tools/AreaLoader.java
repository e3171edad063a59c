/*
 * Fetches area data on a background thread and hands the JSON array text to the listener at most
 * once per process. startAreaLoading starts a task only when none exists and no earlier load
 * succeeded. pauseAreaLoading flags the running task to stop and forgets it, so a later start
 * creates a fresh one. The listener is called on the task's own thread, not the main thread.
 */
package com.obvador.xiaomi.tools;

import com.obvador.xiaomi.object.Constants;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpSubtask;

import org.json.JSONObject;

/**
 * 后台加载省市县数据, 成功后交给监听者保存
 */
public class AreaLoader
{
	AreaTask areaTask=null;
	OnAreaListener mListener=null;
	volatile boolean loaded=false;

	public interface OnAreaListener
	{
		void onAreaListener(String area);
	}

	public void setOnAreaListener(OnAreaListener l)
	{
		mListener=l;
	}

	public void startAreaLoading()
	{
		// 本次运行已经加载成功的不再请求
		if (areaTask == null && !loaded)
		{
			areaTask = new AreaTask();
			areaTask.start();
		}
	}

	public void pauseAreaLoading()
	{
		if(areaTask!=null)
		{
			areaTask.exit();
			areaTask=null;
		}
	}

	class AreaTask extends Thread
	{
		volatile boolean taskExit=false;

		@Override
		public void run()
		{
			boolean load=false;
			// Delay before each attempt: 100 ms at first, growing by 100 ms after every exception
			// up to 2000 ms.
			int sleepTime=100;
			while(!load&&!taskExit)
			{
				try {
					Thread.sleep(sleepTime);

					JSONObject data = new JSONObject();
					data.put("safejson", GatewayUtils.jsonEncryption(new JSONObject().toString()));
					// 网络出错时抛出异常, 由外层重试
					String result = HttpSubtask.executePost(Constants.URL_SELECT_PCD, data);

					String area = null;
					try {
						JSONObject parent = new JSONObject(result);
						String safejson = parent.getString("safejson");
						safejson= GatewayUtils.jsonDecrypt(safejson);

						parent=new JSONObject(safejson);
						int error_code=parent.getInt("error_code");
						if(error_code==0)
						{
							area=parent.getJSONArray("data").toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Any reply that got this far ends the loop, even one with a nonzero
					// error_code or unparsable content; only exceptions thrown outside the inner
					// try lead to a retry.
					load=true;
					// 只在成功时回调, 不覆盖已保存的数据
					if(area!=null && !taskExit)
					{
						loaded=true;
						if(mListener != null)
							mListener.onAreaListener(area);
					}

				} catch(Exception e) {
					sleepTime+=100;
					sleepTime=Math.min(sleepTime, 2000);
					e.printStackTrace();
				}
			}
		}

		public void exit()
		{
			// The flag is read only between attempts and before the callback, so a request already
			// in progress still finishes.
			taskExit=true;
		}
	}
}
