/*
 * Lets the user change their profile background by picking a gallery image, taking a photo, or
 * resetting to the server default. The gallery and camera paths both put the image into one fixed
 * file under external storage and hand it to the ImageCroper page. The path returned by the
 * cropper is uploaded together with userid and token, while a reset posts userid and token only.
 * Each reply is decrypted from its "safejson" field. On success App is told to refresh and all
 * pages close; error_code 2 clears the token and opens login.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.FileHelper;
import com.obvador.xiaomi.tools.ImageCroper;
import com.obvador.xiaomi.tools.JSONUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BackgroundPage extends PageSingle {
	/**
	 * Request codes telling the three results apart: the crop result arrives through
	 * onPagementResult, the gallery and camera results through onActivityResult.
	 */
	private final static int
			CODE_ALBUM_PHOTO = 2,
			REQUEST_COPRER = 3,
			CODE_CAMERA_PHOTO = 4;
	
	FrameLayout photoFrame, cameraFrame, defaultFrame;
	ImageView loadImage = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.my_info_background_page);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		photoFrame = (FrameLayout) findViewById(R.id.photoFrame);
		cameraFrame = (FrameLayout) findViewById(R.id.cameraFrame);
		defaultFrame = (FrameLayout) findViewById(R.id.defaultFrame);
		
		photoFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				StatService.onEvent(getApplicationContext(), "my_picture", "pass", 1);
				photoMethod();
			}
		});
		
		cameraFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				StatService.onEvent(getApplicationContext(), "my_takepthoto", "pass", 1);
				cameraMethod();
			}
		});
		
		defaultFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideInputMethod();
				defaultBackgroundFile();
			}
		});
	}
	
	/**
	 * Posts userid and token to the default-background endpoint while the shared loading animation
	 * plays. A transport error reaches onDefaultBackgroundResult as null.
	 */
	private void defaultBackgroundFile(){
		if( !JSONUtils.isNetwork(getActivity()) ) {
			doToast(R.string.no_network);
		} else {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
    		JSONObject json = new JSONObject();
    		App app = (App) getApplication();
    		UserToken user = app.getUserToken();
    		try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
    		HttpRequest.getInstance().executePost(true, "https://api.loanapp.example/api.php?c=My&a=default_background", json, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String response) {
					onDefaultBackgroundResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onDefaultBackgroundResult(null);
				}
    		});
		}
	}
	
	public void onDefaultBackgroundResult(String response) {
		// Clears the animation started by defaultBackgroundFile before parsing, so it stops on
		// every outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		  
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		
		if( error_code == 0 ) {
			doToast(message);
			App app = (App) getApplication();
			// A reset returns no image path, so only the fourth page is refreshed before all pages
			// close.
			app.updateFourthPage();
			closeAll();
		}else {
			if(error_code==2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * 修改背景图片
	 * @param filepath
	 */
	private void uploadBackgroundFile(String filepath){
		// Sends the cropped file through uploadFiles with form fields instead of a JSON body. No
		// loading animation is started for this path, so onBackgroundResult has none to clear.
		if( !JSONUtils.isNetwork(getActivity()) ) {
			doToast(R.string.no_network);
		} else {
			Map<String, String> uploadStr = new HashMap<String, String>();
			App app = (App) getApplication();
    		UserToken user = app.getUserToken();
			// The form map holds only strings, so userid is converted here.
			uploadStr.put("userid", String.valueOf(user.getUserid()));
			uploadStr.put("token", user.getToken());
			List<String> files = new ArrayList<String>();
			files.add(filepath);
			HttpRequest.getInstance().uploadFiles(false, "https://api.loanapp.example/api.php?c=My&a=background_update", uploadStr, files, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String response) {
					onBackgroundResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onBackgroundResult(null);
				}
	   		});
		}
	}
	
	public void onBackgroundResult(String response) {
		int error_code = -1;
		String message = "",background="";
		
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if( error_code == 0 &&
					JSONUtils.getJSONObjectText(json, "data") ) {
				// The new background value is read only on success with a data block. It stays an
				// empty string otherwise, and that value is what updateUserBackground receives.
				json = json.getJSONObject("data");
				background = JSONUtils.getJSONString(json, "background");
			}
		}catch(Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		
		if( error_code == 0 ) {
			doToast(message);
			App app = (App) getApplication();
			app.updateUserBackground(background);
			closeAll();
		}else {
			if(error_code==2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	protected void photoMethod(){
		// Picks from external image storage; onActivityResult reads the chosen content URI from
		// the returned intent.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, CODE_ALBUM_PHOTO);
	}
	
	private void cameraMethod() {
		String filepath = getImageSavePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to the fixed save path, so onActivityResult ignores the
		// returned data and rebuilds the same path.
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_CAMERA_PHOTO);
	}
	
	/**
	 * Returns the same path on every call, so the camera output, the gallery copy and the cropper
	 * input share one file, and each new pick overwrites the last. The fallback path is kept if
	 * the external-storage lookup throws, and missing parent directories are created.
	 */
	public String getImageSavePath(){
		String imagepath = "/mnt/image.jpg";
		try {
			imagepath = Environment.getExternalStorageDirectory()+"/xiaomi/xiaomi/picture/image.jpg";
		} catch (Exception e){
		}
		File dir = new File(imagepath).getParentFile();
		if( !dir.exists() ) {
			dir.mkdirs();
		}
		return(imagepath);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==CODE_CAMERA_PHOTO&&resultCode==Activity.RESULT_OK){
			openCroper(getImageSavePath());
		}
		if(requestCode==CODE_ALBUM_PHOTO && resultCode == Activity.RESULT_OK) {
			// Copies the picked content URI into the save path so the cropper gets a plain file
			// path. Any failure is only logged, and the cropper is not opened.
			try {
				ContentResolver cr = getApplicationContext().getContentResolver();
				Uri uri = data.getData();
				String filepath = getImageSavePath();
				InputStream is = cr.openInputStream(uri);
				FileHelper.writeToFile(filepath, is);
			    is.close();
			    
			    openCroper(filepath);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passes the path under the "filepath" extra and waits for the crop result in
	 * onPagementResult.
	 */
	public void openCroper(String filepath){
		Bundle extras = new Bundle();
		extras.putString("filepath", filepath);
		PageIntent intent = new PageIntent(this, ImageCroper.class);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_COPRER);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data){
		// Uploads only when the cropper returns RESULT_OK, reading the cropped path under
		// ImageCroper.CROP_FILE_PATH; a cancelled crop uploads nothing.
		if( requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK ) {
			String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
			uploadBackgroundFile(filepath);
		}
	}

}
