package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDCardImagePage extends PageSingle {
	/**
	 * Request codes route results: CODE_CAMERA arrives in onActivityResult, and the other three
	 * arrive in onPagementResult.
	 */
	private static final int REQUEST_LOGIN	= 1;
	private static final int CODE_CAMERA	= 2;
	private static final int REQUEST_COPRER	= 3;
	private static final int REQUEST_DELETE	= 4;
	/**
	 * Starts with two empty slots; onGetResult replaces the list with a new two-slot list each
	 * time data is loaded.
	 */
	ArrayList<String> idCardlist = new ArrayList<>(Arrays.asList("", ""));
	int styeId = 0;
	LinearLayout idCardZheng = null;
	ImageView idZhengImage = null;
	LinearLayout idCardFan = null;
	ImageView idFanImage = null;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.idcard_image_page);
		loadDialog = new LoadingDialog(this);

		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		FrameLayout zhengFrame = (FrameLayout)findViewById(R.id.zhengFrame);
		idCardZheng = (LinearLayout)findViewById(R.id.idCardZheng);
		idZhengImage = (ImageView)findViewById(R.id.idZhengImage);
		FrameLayout fanFrame = (FrameLayout)findViewById(R.id.fanFrame);
		idCardFan = (LinearLayout)findViewById(R.id.idCardFan);
		idFanImage = (ImageView)findViewById(R.id.idFanImage);
		Button sureBttn = (Button)findViewById(R.id.sureBttn);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// Both frames are square, 560/750 of the screen width; for example, a 1080 px wide screen
		// gives 1080 * 560 / 750 = 806 px after integer division.
		int childW = width * 560 / 750;
		int childH = childW;

		android.widget.LinearLayout.LayoutParams linearParams = new android.widget.LinearLayout.LayoutParams(childW, childH);
		// Gravity value 1 is Gravity.CENTER_HORIZONTAL, and the same params object is applied to
		// both frames.
		linearParams.gravity = 1;
		zhengFrame.setLayoutParams(linearParams);
		fanFrame.setLayoutParams(linearParams);
		

		idCardZheng.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				styeId = 0;
				onCameraImage();
			}
		});
		
		idZhengImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				styeId = 0;
				// The delete page opens only when the slot has content; the literal text "null"
				// counts as empty here, as it does in the confirm check.
				if(!idCardlist.get(0).equals("") && !idCardlist.get(0).equals("null")){
					PageIntent pageIntent = new PageIntent(IDCardImagePage.this, ImageDeletePage.class);
					Bundle bundle = new Bundle();
					bundle.putString("image", idCardlist.get(0));
					pageIntent.setExtras(bundle);
					startPagementForResult(pageIntent, REQUEST_DELETE);
				}
			}
		});

		idCardFan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				styeId = 1;
				onCameraImage();
			}
		});
		
		idFanImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				styeId = 1;
				if(!idCardlist.get(1).equals("") && !idCardlist.get(1).equals("null")){
					PageIntent pageIntent = new PageIntent(IDCardImagePage.this, ImageDeletePage.class);
					Bundle bundle = new Bundle();
					bundle.putString("image", idCardlist.get(1));
					pageIntent.setExtras(bundle);
					startPagementForResult(pageIntent, REQUEST_DELETE);
				}
			}
		});
		
		sureBttn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int index;
				boolean isURL = false;
				boolean isAll = false;
				for(index = 0;index < idCardlist.size();index ++)
				{
					if(!idCardlist.get(index).startsWith("http://")){
						isURL = true;
					}
					if(idCardlist.get(index).equals("") || idCardlist.get(index).equals("null")){
						isAll = true;
					}
				}
				// The empty check comes first, so an incomplete pair never reaches the upload,
				// whatever isURL says.
				if(isAll){
					doToast("\u8bf7\u62cd\u7167\u4e8c\u4ee3\u8eab\u4efd\u8bc1\u6b63\u53cd\u9762");
				}else{
					if(isURL){
						// a new photo was taken: upload all images, cloud ones from their cached copy
						for(index = 0;index < idCardlist.size();index ++)
						{
							if(idCardlist.get(index).startsWith("http://")){
								// Replaces each URL with ImagePool's cached file for it, because
								// uploadFiles is given file paths. This changes idCardlist itself,
								// so onClose later deletes these cached paths directly.
								idCardlist.set(index, ImagePool.getInstance().getSavePath(idCardlist.get(index)));
							}
						}
						setIDCardData(idCardlist);
					}else{
						Bundle bundle = new Bundle();
						// The size of idCardlist, which is 2 on every path in this code.
						bundle.putInt("idcardnumber", idCardlist.size());
						setResult(Activity.RESULT_OK, bundle);
						close();
					}
				}
			}
		});

		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				getIDCardData();
			}
		});

		getIDCardData();
	}

	@Override
	public void onClose() {
		// Deletes the image files behind each slot when the page closes: the cached copy for a
		// URL, or the path itself for a local crop.
		if(idCardlist != null && idCardlist.size() > 0){
			for(int index = 0;index < idCardlist.size();index ++)
			{
				String path = idCardlist.get(index);
				if(path.startsWith("http://")){
					RegHelper.deleteImages(ImagePool.getInstance().getSavePath(path));
				}else{
					RegHelper.deleteImages(path);
				}
			}
		}
		super.onClose();
	}
	
	private void onCameraImage(){
		// Every capture writes to the same fixed file, so a new photo replaces the previous
		// uncropped one.
		String filepath = getImageSavePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_CAMERA);
	}
	
	public String getImageSavePath(){
		// Fallback path used if looking up external storage throws; the parent directory is
		// created below so the camera app can write the file.
		String path = "/mnt/image.jpg";
		try{
			path = Environment.getExternalStorageDirectory() +"/xiaomi/xiaomi/picture/"+ "image.jpg";
		}catch(Exception error){}
		File file = new File(path);
		File savefile = file.getParentFile();
		if(!savefile.exists()){
			savefile.mkdirs();
		}
		return path;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera result is handled here; the cropper, delete and login pages report
		// through onPagementResult.
		if(requestCode == CODE_CAMERA){
			if(resultCode == Activity.RESULT_OK){
				openCroper(getImageSavePath());
			}
		}
	}
	public void openCroper(String filepath){
		Bundle bundle = new Bundle();
		bundle.putString("filepath", filepath);
		PageIntent pageIntent = new PageIntent(this, PaperCroper.class);
		pageIntent.setExtras(bundle);
		startPagementForResult(pageIntent, REQUEST_COPRER);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle){
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			if(bundle != null && bundle.getBoolean("login")){
				// A successful login reloads the card data that failed with error_code 2.
				getIDCardData();
			}
		}
		
		if(requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK){
			// Swaps the placeholder for the image view of the slot chosen by styeId and shows the
			// cropped file.
			String filepath = bundle.getString(ImageCroper.CROP_FILE_PATH);
			if(styeId == 0){
				idCardZheng.setVisibility(android.view.View.GONE);
				idZhengImage.setVisibility(android.view.View.VISIBLE);
				ImagePool.getInstance().displayLocalImage(idZhengImage, filepath);
			}else if(styeId == 1){
				idCardFan.setVisibility(android.view.View.GONE);
				idFanImage.setVisibility(android.view.View.VISIBLE);
				ImagePool.getInstance().displayLocalImage(idFanImage, filepath);
			}
			idCardlist.set(styeId, filepath);
			// The uncropped capture at the fixed save path is removed, because the slot now points
			// to the cropped file.
			RegHelper.deleteImages(getImageSavePath());
		}
		if(requestCode == REQUEST_DELETE && resultCode == Activity.RESULT_OK){
			if(bundle != null && bundle.getBoolean("delete")){
				if(styeId == 0){
					idCardZheng.setVisibility(android.view.View.VISIBLE);
					idZhengImage.setVisibility(android.view.View.GONE);
				}else if(styeId == 1){
					idCardFan.setVisibility(android.view.View.VISIBLE);
					idFanImage.setVisibility(android.view.View.GONE);
				}
				// Resetting the slot to "" brings back the capture placeholder and makes the
				// confirm button ask for a photo again.
				idCardlist.set(styeId, "");
			}
		}
	}

	private void getIDCardData() {
		// The retry frame is shown only when offline; tapping returnText calls this method again.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();

			JSONObject data = new JSONObject();
			App app = (App)getApplication();
			UserToken token = app.getUserToken();
			try {
				data.put("userid", token.getUserid());
				data.put("token", token.getToken());
			} catch(Exception error) {
				error.printStackTrace();
			}

			HttpRequest.getInstance().executePost(true, "http://api.lender.example/api.php?c=Applyforloan&a=idcard", data, new HttpRequest.ResultListener() {

				@Override
				public void onRightResult(String json) {
					onGetResult(json);
				}

				@Override
				public void onErrorResult(String message) {
					onGetResult(null);
				}
			});
		}
	}

	private void onGetResult(String json) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = null;
		
		// The list is reset before parsing, so any failure leaves both slots empty.
		idCardlist = new ArrayList<>();
		idCardlist.add(0, "");
		idCardlist.add(1, "");
		try {
			JSONObject object = new JSONObject(json);
			String safejson = object.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			object = new JSONObject(safejson);
			error_code = object.getInt("error_code");
			message = JSONUtils.getJSONString(object, "message");
			if (error_code == 0 && JSONUtils.getJSONObjectText(object, "data")) {
				JSONArray cardlist = object.getJSONArray("data");
				for(int index = 0;index < cardlist.length();index ++)
				{
					// Server entries fill slots in order. A third entry would make set throw
					// IndexOutOfBoundsException, which the catch below reports as json_exception.
					idCardlist.set(index,cardlist.getString(index));
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
			error_code = -1;
			// A null json means onErrorResult reported a transport failure, so network_exception
			// is shown; any parse or decrypt failure shows json_exception.
			message = getResources().getString(json == null
					? R.string.network_exception : R.string.json_exception);
		}

		if (error_code == 0) {
			// Each side shows either its capture placeholder or its image view, depending on
			// whether the slot is empty.
			idCardZheng.setVisibility(idCardlist.get(0).equals("") ? android.view.View.VISIBLE : android.view.View.GONE);
			idZhengImage.setVisibility(idCardlist.get(0).equals("") ? android.view.View.GONE : android.view.View.VISIBLE);
			idCardFan.setVisibility(idCardlist.get(1).equals("") ? android.view.View.VISIBLE : android.view.View.GONE);
			idFanImage.setVisibility(idCardlist.get(1).equals("") ? android.view.View.GONE : android.view.View.VISIBLE);
			if(!idCardlist.get(0).equals("")){
				ImagePool.getInstance().displayCloudImage(idZhengImage,idCardlist.get(0));
			}
			if(!idCardlist.get(1).equals("")){
				ImagePool.getInstance().displayCloudImage(idFanImage,idCardlist.get(1));
			}
		} else {
			// error_code 2 clears the stored token and opens the login page for a result, so a
			// successful login triggers getIDCardData again.
			if (error_code == 2) {
				((App)getApplication()).setUserToken(null);
				PageIntent pageIntent = new PageIntent(this, LoginPage.class);
				startPagementForResult(pageIntent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	private void setIDCardData(ArrayList<String> cardlist) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			
			// userid and token are sent as plain form fields next to the files.
			Map<String, String> params = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken token = app.getUserToken();
			JSONObject data = new JSONObject();
			try {
				params.put("userid",String.valueOf(token.getUserid()));
				params.put("token", token.getToken());
								
				json.put("userid", token.getUserid());
				json.put("token", token.getToken());
				data.put("safejson", GatewayUtils.jsonEncryption(json.toString()));
				
			} catch(Exception error) {
				error.printStackTrace();
			}
			
			// The slot paths are passed as the files to upload, so every slot must hold a local
			// path by now; the confirm handler ensures this by mapping URLs to cached files.
			HttpRequest.getInstance().uploadFiles(true, "https://api.lender.example/api.php?c=Applyforloan&a=idcardsubmit", params, cardlist, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String json) {
					onSetResult(json);
				}

				@Override
				public void onErrorResult(String message) {
					onSetResult(null);
				}
			});
		}
	}
	
	private void onSetResult(String json) {
		loadDialog.hide();
		
		int error_code = -1;
		String message = null;
		try {
			JSONObject object = new JSONObject(json);
			String safejson = object.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			object = new JSONObject(safejson);
			error_code = object.getInt("error_code");
			message = JSONUtils.getJSONString(object, "message");
		} catch (Exception error) {
			error.printStackTrace();
			error_code = -1;
			message = getResources().getString(json == null
					? R.string.network_exception : R.string.json_exception);
		}

		if (error_code == 0) {
			Bundle bundle = new Bundle();
			// On success the caller receives the slot count, the same value as the shortcut in the
			// confirm handler.
			bundle.putInt("idcardnumber", idCardlist.size());
			setResult(Activity.RESULT_OK, bundle);
			close();
		} else {
			if (error_code == 2) {
				((App)getApplication()).setUserToken(null);
				PageIntent pageIntent = new PageIntent(this, LoginPage.class);
				// Unlike onGetResult, the login page is opened here without a request code, so the
				// upload is not retried automatically after login.
				startPagement(pageIntent);
			}
			doToast(message);
		}
	}
}
