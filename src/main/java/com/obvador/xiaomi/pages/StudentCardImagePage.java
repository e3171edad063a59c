/*
 * Lets the user supply one photo of a student card and submit it. On build it sizes the card frame
 * and loads any card already on the server through getStudentsCardData and onGetResult, which
 * replaces studentlist with the returned addresses. The camera writes to a fixed file, openCroper
 * hands that file to PaperCroper, and the cropped path is shown and added to studentlist; tapping
 * the image opens ImageDeletePage to remove it. The confirm button returns the count at once when
 * the first entry is an http address, otherwise it uploads the list through setStudentsCardData
 * and onSetResult. onClose deletes the local files behind every listed entry.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImageCroper;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.PaperCroper;
import com.obvador.xiaomi.tools.RegHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentCardImagePage extends PageSingle {
	
	/**
	 * These codes tell the returns apart: the camera result arrives in onActivityResult, and the
	 * login, crop and delete results arrive in onPagementResult.
	 */
	private static final int REQUEST_LOGIN   = 0X1;
	private static final int CODE_CAMERA     = 0X2;
	private static final int REQUEST_COPRER  = 0X3;
	private static final int REQUEST_DELETE  = 0X4;
	
	/**
	 * Holds either server addresses from the last load or local cropped paths. Only the first
	 * entry is shown and tested by the confirm button, but the upload sends the whole list.
	 */
	ArrayList<String> studentlist = new ArrayList<String>();
	LinearLayout studentCamera = null;
	ImageView studentImage = null;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.student_card_image_page);
		
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout studentCardFrame = (FrameLayout)findViewById(R.id.studentCardFrame);
		studentCamera = (LinearLayout)findViewById(R.id.studentCamera);
		studentImage = (ImageView)findViewById(R.id.studentImage);
		Button sureBttn = (Button)findViewById(R.id.sureBttn);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		
		// The frame is a square whose side is 560/750 of the screen width, using integer division.
		// For example, a 1080 px screen gives 1080*560/750 = 806 px per side.
		int childWidth = width * 560 / 750;
		int childHeight = childWidth;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childWidth, childHeight);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		studentCardFrame.setLayoutParams(params);
		
		studentCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCameraImage();
			}
		});
		studentImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete page opens only when an entry exists, and it always receives the
				// first one.
				if(studentlist.size() > 0){
					PageIntent intent = new PageIntent(StudentCardImagePage.this, ImageDeletePage.class);
					Bundle exter = new Bundle();
					exter.putString("image", studentlist.get(0));
					intent.setExtras(exter);
					startPagementForResult(intent, REQUEST_DELETE);
				}
			}
		});
		sureBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(studentlist.size() > 0){
					// an http address means the image is already on the server
					if(studentlist.get(0).startsWith("http://")){
						Bundle extras = new Bundle();
						// The caller receives the list size as studentnumber.
						extras.putInt("studentnumber", studentlist.size());
						setResult(Activity.RESULT_OK, extras);
						close();
					}else{
						// Local paths are uploaded first; the page closes only after onSetResult
						// sees success.
						setStudentsCardData(studentlist);
					}
				}else{
					doToast("请上传您的学生证正面原件");
				}
			}
		});
		
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getStudentsCardData();
			}
		});
		
		getStudentsCardData();
	}
	
	@Override
	public void onClose() {
		// A server address is mapped to its cached file through ImagePool.getSavePath before
		// deleting, while a local path is deleted directly.
		if(studentlist.size() > 0){
			for(int i=0; i<studentlist.size(); i++){
				String image = studentlist.get(i);
				if(image.startsWith("http://")){
					RegHelper.deleteImages(ImagePool.getInstance().getSavePath(image));
				}else
					RegHelper.deleteImages(image);
			}
		}
		super.onClose();
	}
	
	/**
	 * The camera writes its output to the fixed path from getImageSavePath, so each capture
	 * overwrites the previous one.
	 */
	private void onCameraImage() {
		String filepath = getImageSavePath();
		
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_CAMERA);
	}
	
	/**
	 * The /mnt path is used only if building the external storage path throws. The parent
	 * directory is created when missing, and every call returns the same path.
	 */
	public String getImageSavePath() {
		String imagepath = "/mnt/image.jpg";
		try {
			imagepath = Environment.getExternalStorageDirectory()+"/xiaomi/xiaomi/picture/image.jpg";
		} catch (Exception e) {
		}
		File dir = new File(imagepath).getParentFile();
		if(!dir.exists()) dir.mkdirs();
		return imagepath;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Cancelled captures are ignored; the crop page reads the same fixed file the camera
		// wrote.
		if(requestCode == CODE_CAMERA && resultCode == Activity.RESULT_OK){
			openCroper(getImageSavePath());
		}
	}
	
	public void openCroper(String filepath) {
		Bundle extras = new Bundle();
		extras.putString("filepath", filepath);
		PageIntent intent = new PageIntent(this, PaperCroper.class);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_COPRER);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null && data.getBoolean("login")){
			getStudentsCardData();
		}
		if(requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK){
			String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
			studentCamera.setVisibility(View.GONE);
			studentImage.setVisibility(View.VISIBLE);
			
			ImagePool.getInstance().displayLocalImage(studentImage, filepath);
			// The crop result is appended rather than replacing the list; the raw camera file is
			// deleted, while the cropped file stays until onClose.
			studentlist.add(filepath);
			
			RegHelper.deleteImages(getImageSavePath());
		}
		if(requestCode == REQUEST_DELETE && resultCode == Activity.RESULT_OK && data != null && data.getBoolean("delete")){
			// Removes by value the string returned in the image extra, then shows the camera
			// button again.
			studentlist.remove(data.getString("image"));
			studentCamera.setVisibility(View.VISIBLE);
			studentImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The token fields are set inside the try, so a null UserToken is caught and the request is
	 * sent without userid and token.
	 */
	private void getStudentsCardData(){
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())){
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true, "http://api.loanapp.example/api.php?c=Applyforloan&a=studentcard", json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onGetResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onGetResult(null);
				}
			});
		}
	}
	
	/**
	 * studentlist is replaced before parsing, so after any reload, even a failed one, it holds
	 * only what this response returned.
	 */
	private void onGetResult(String response){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		studentlist = new ArrayList<String>();
		
		int error_code = 0;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0){
				if(JSONUtils.getJSONObjectText(json, "data")){
					JSONArray array = json.getJSONArray("data");
					for(int i=0; i<array.length(); i++){
						studentlist.add(array.getString(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		if(error_code == 0){
			// The image is shown only when exactly one address came back. With zero or several,
			// the camera button stays visible, and with several the first address is still loaded
			// into the hidden image.
			studentCamera.setVisibility(studentlist.size() == 1 ? View.GONE : View.VISIBLE);
			studentImage.setVisibility(studentlist.size() == 1 ? View.VISIBLE : View.GONE);
			if(studentlist.size() > 0){
				ImagePool.getInstance().displayCloudImage(studentImage, studentlist.get(0));
			}
		}else{
			// error code 2: the login token is no longer valid
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(StudentCardImagePage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * The parameter shadows the field. With no network it only toasts, and the loading dialog is
	 * never shown.
	 */
	private void setStudentsCardData(ArrayList<String> studentlist){
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			
			Map<String, String> map = new HashMap<String, String>();
			
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try {
				map.put("userid", String.valueOf(user.getUserid()));
				map.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to onSetResult, and the error path passes null.
			HttpRequest.getInstance().uploadFiles(false, "http://api.loanapp.example/api.php?c=Applyforloan&a=studentcardsubmit", map, studentlist, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onSetResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onSetResult(null);
				}
			});
		}
	}
	
	/**
	 * Uses the same safejson decoding as the load. On success it returns the current list size as
	 * studentnumber and closes. Error code 2 clears the token and opens LoginPage with
	 * startPagement, so the login return does not reach the REQUEST_LOGIN branch.
	 */
	private void onSetResult(String response){
		loadDialog.hide();
		int error_code = 0;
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
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		if(error_code == 0){
			Bundle extras = new Bundle();
			extras.putInt("studentnumber", studentlist.size());
			setResult(Activity.RESULT_OK, extras);
			close();
		}else{
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(StudentCardImagePage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
}
