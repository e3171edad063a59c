/*
 * Fetches a user's push tags once on a background thread and passes them to a listener.
 * startTagLoading starts a JPushTask only if none is tracked. pauseTagLoading flags it to stop and
 * forgets it, so a later start creates a fresh task. The task posts an encrypted user ID, decrypts
 * the reply's safejson, and reads data.push_tags.
 */
package com.obvador.xiaomi.tools;

import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpSubtask;

import org.json.JSONObject;

public class JPushTagLoader extends Thread
{
	JPushTask areaTask=null;
	OnJPushTagListener mListener=null;

	public interface OnJPushTagListener
	{
		void onTagListener(String tags);
	}

	public void setJPushTagListener(OnJPushTagListener l)
	{
		mListener=l;
	}

	public void startTagLoading(UserToken user)
	{
		if (areaTask == null)
		{
			areaTask = new JPushTask(user);
			areaTask.start();
		}
	}

	public void pauseTagLoading()
	{
		if(areaTask!=null)
		{
			// exit only sets a flag, so a request already under way still finishes and may call
			// the listener.
			areaTask.exit();
			areaTask=null;
		}
	}

	class JPushTask extends Thread
	{
		boolean taskExit=false;
		long lastTime=0;
		UserToken user = null;
		
		public JPushTask(UserToken user)
		{
			this.user = user;
		}

		@Override
		public void run()
		{
			boolean load=false;
			// Grows by 100 ms after each failed pass, up to 2000 ms: 100, 200, and so on up to
			// 2000, 2000.
			int sleepTime=100;
			while(!load&&!taskExit)
			{
				try {
					Thread.sleep(sleepTime);
					
					String result=null;
					JSONObject data = new JSONObject();
					JSONObject subjsonObject = new JSONObject();
					try {
						subjsonObject.put("userid", user.getUserid());
						subjsonObject.put("from", 1);
						data.put("safejson", GatewayUtils.jsonEncryption(subjsonObject.toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url="http://api.shop.example/api.php?c=User&a=setPushTags";
					result = HttpSubtask.executePost(url, data);
					
					String push_tags = "";
					try {
						JSONObject parent = new JSONObject(result);
						String safejson = parent.getString("safejson");
						safejson= GatewayUtils.jsonDecrypt(safejson);

						parent=new JSONObject(safejson);
						int error_code=parent.getInt("error_code");
						if(error_code==0)
						{
							// Tags are read only when error_code is 0 and data is present and
							// neither empty nor the text null.
							if(JSONUtils.getJSONObjectText(parent,"data"))
								push_tags=parent.getJSONObject("data").getString("push_tags");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Parse errors are caught above, so any reply ends the loop, with an empty
					// string on failure; only exceptions reaching the outer catch cause a retry.
					load=true;
					if(mListener != null)
						mListener.onTagListener(push_tags);
					
				} catch(Exception e) {
					sleepTime+=100;
					sleepTime=Math.min(sleepTime, 2000);
					e.printStackTrace();
				}
			}
		}
		
		public void exit()
		{
			taskExit=true;
		}
	}
}
