/*
 * Lazily creates one shared dispatcher that wraps each call in an HttpSubtask, gives it a handler
 * bound to the main looper, and submits its runnable to a pool of three threads. The task is
 * returned at once. At most three requests run together and later ones wait in the pool's queue.
 * The ResultListener is handed to each task.
 */
package com.obvador.xiaomi.object;

import android.os.Handler;
import android.os.Looper;

import com.obvador.xiaomi.App;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HttpRequest {

	static HttpRequest instance;
	
	final Handler mHandler = new Handler(Looper.getMainLooper());
	
	final ExecutorService executor = Executors.newFixedThreadPool(3);
	
	public static HttpRequest getInstance(){
		if(instance == null){
			instance = new HttpRequest();
		} 
		return instance;
	}

	private HttpRequest(){}
	// request type 1 = GET
	public HttpSubtask execute_get(String url, ResultListener rl){
		HttpSubtask ht = new HttpSubtask(1, url, null, rl);
		ht.mHandler = mHandler;
		executor.execute(ht.runnable);
		return ht ;
	}
	
	// request type 2 = POST; when isSafe the params are sent encrypted under "safejson"
	public HttpSubtask executePost(boolean isSafe,String url,JSONObject json,ResultListener rl){
		// The caller's json is changed in place with the version fields, whether or not isSafe is
		// set. With isSafe, the body is a new object whose only key, safejson, holds the encrypted
		// text, or the plain string {} when json is null. Without isSafe, the body is json itself,
		// which may be null.
		JSONObject mjson = new JSONObject();
        try {
        	if(json != null){
        		 json.put("version",App.getVersionName());
        		 json.put("tagfrom ", "android");
        	}
            String mStr = "{}";    
            if(json != null){
            	mStr =String.valueOf(json);
                mStr = GatewayUtils.jsonEncryption(mStr);
            } 
            mjson.put("safejson", mStr);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if(!isSafe){
        	mjson = json;
        }
        
        HttpSubtask ht = new HttpSubtask(2, url, mjson, rl);
        ht.mHandler = mHandler;
        executor.execute(ht.runnable);
        return ht ;
	}
	
	
	public HttpSubtask uploadFile(String url, Map<String, String> params,
			Map<String, File> files, ResultListener rl)  {
		HttpSubtask ht = new HttpSubtask(url,params,files,rl);
		ht.mHandler = mHandler;
        executor.execute(ht.runnable);
		return ht;
	}
	public HttpSubtask uploadFiles(boolean ismore,String url,
			Map<String, String> params, List<String> paramsFile, ResultListener rl){
		HttpSubtask ht = new HttpSubtask(ismore,url,params,paramsFile,rl);
		ht.mHandler = mHandler;
		executor.execute(ht.runnable);
		return ht;
	}
	
	public interface ResultListener{

		public void onErrorResult(String error);
		public void onRightResult(String result);
	}
	
}
