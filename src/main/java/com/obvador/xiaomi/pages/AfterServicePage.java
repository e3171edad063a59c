/*
 * Android page for requesting after-sales service on one ordered item. onBuild reads the order ids
 * from the page extras, wires the views and fetches the item details; each server reply carries an
 * encrypted "safejson" string that is decrypted and parsed. The user picks return-or-exchange, one
 * or more reasons, an optional explanation and up to three photos, each taken with the camera and
 * then cropped. Commit uploads the form fields and the cropped image paths. The imagelist field
 * and the imageSelect flags together track which of the three photo slots are filled; error_code 2
 * clears the token and opens the login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 申请售后
 */
public class AfterServicePage extends PageSingle implements View.OnClickListener {

	/**请求登录的请求码*/
	private static final int REQUEST_LOGIN = 0x01;
	
	/**请求图片裁剪的请求码*/
	private static final int REQUEST_COPRER = 0x03;
	
	/**
	 * View references are filled in onBuild; the photo area is three slots, each an image plus a
	 * delete icon, and slots two and three sit inside frames that are shown or hidden as photos
	 * are added.
	 */
	ImageView goodsImg = null;
	TextView goodsName = null;
	TextView saleNumber = null;
	TextView goodsPrice = null;
	TextView returnGoods = null;
	TextView exchangeGoods = null;
	TextView lowsBttn = null;
	TextView numText = null;
	TextView addBttn = null;
	TextView qualityBttn = null;
	TextView errorBttn = null;
	TextView advertBttn = null;
	EditText explainEdit = null;
	TextView explainNum = null;
	ImageView image1 = null;
	ImageView deleImage1 = null;
	FrameLayout image2Frame = null;
	ImageView deleImage2 = null;
	ImageView image2 = null;
	FrameLayout image3Frame = null;
	ImageView deleImage3 = null;
	ImageView image3 = null;
	Button commitBttn = null;
	ImageView loadImage = null;
	
	/**退货退款选项的值*/
	int serverType = -1;
	
	/**选择的图片列表*/
	List<String> imagelist = new ArrayList<String>();
	
	/**
	 * order_id and order_goods_id start from the extras and are overwritten by the detail
	 * response, while refundnum and refundid come only from the extras and are sent unchanged on
	 * commit.
	 */
	int order_id;
	int order_goods_id;
	int refundnum;
	int refundid;
	/**调用相机拍照的请求码*/
	private static final int CODE_CAMERA_PHOTO = 4;
	
	/**
	 * Shown while the application is uploading and hidden in onApplyResult, whichever callback
	 * fires.
	 */
	LoadingDialog loadDialog = null;
	
	/**
	 * networkFrame is visible when there is no network, and tapping returnText retries the detail
	 * fetch.
	 */
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.after_service_page);
		
		loadDialog = new LoadingDialog(this);
		
		// Bundle.getInt returns 0 for a missing key, so an absent id is sent to the server as 0
		// rather than failing here.
		Bundle extras = getExtras();
		order_id = extras.getInt("order_id");
		order_goods_id = extras.getInt("order_goods_id");
		refundnum = extras.getInt("refundnum");
		refundid = extras.getInt("refundid");
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		goodsImg = (ImageView) findViewById(R.id.goodsImg);
		goodsName = (TextView) findViewById(R.id.goodsName);
		saleNumber = (TextView) findViewById(R.id.saleNumber);
		goodsPrice = (TextView) findViewById(R.id.goodsPrice);
		returnGoods = (TextView) findViewById(R.id.returnGoods);
		exchangeGoods = (TextView) findViewById(R.id.exchangeGoods);
		lowsBttn = (TextView) findViewById(R.id.lowsBttn);
		numText = (TextView) findViewById(R.id.numText);
		addBttn = (TextView) findViewById(R.id.addBttn);
		qualityBttn = (TextView) findViewById(R.id.qualityBttn);
		errorBttn = (TextView) findViewById(R.id.errorBttn);
		advertBttn = (TextView) findViewById(R.id.advertBttn);
		explainEdit = (EditText) findViewById(R.id.explainEdit);
		explainNum = (TextView) findViewById(R.id.explainNum);
		
		image1 = (ImageView) findViewById(R.id.image1);
		deleImage1 = (ImageView) findViewById(R.id.deleImage1);
		image2Frame = (FrameLayout) findViewById(R.id.image2Frame);
		deleImage2 = (ImageView) findViewById(R.id.deleImage2);
		image2 = (ImageView) findViewById(R.id.image2);
		image3Frame = (FrameLayout) findViewById(R.id.image3Frame);
		deleImage3 = (ImageView) findViewById(R.id.deleImage3);
		image3 = (ImageView) findViewById(R.id.image3);
		
		commitBttn = (Button) findViewById(R.id.commitBttn);
		
		returnGoods.setOnClickListener(this);
		exchangeGoods.setOnClickListener(this);
		lowsBttn.setOnClickListener(this);
		addBttn.setOnClickListener(this);
		qualityBttn.setOnClickListener(this);
		errorBttn.setOnClickListener(this);
		advertBttn.setOnClickListener(this);
		image1.setOnClickListener(this);
		image2.setOnClickListener(this);
		image3.setOnClickListener(this);
		deleImage1.setOnClickListener(this);
		deleImage2.setOnClickListener(this);
		deleImage3.setOnClickListener(this);
		commitBttn.setOnClickListener(this);
		
		explainEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 80 characters remain, e.g. 12 typed characters display 68; the
				// value is only displayed and is not checked on commit.
				explainNum.setText(String.valueOf(80 - s.toString().length()));
			}
		});
		
		int widthPixel = getResources().getDisplayMetrics().widthPixels;
		LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.imagesLayout);
		// The photo row is one third of the screen width tall, e.g. 1080 px wide gives a 360 px
		// row, with 24 px side margins given in pixels, not dp.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixel / 3);
		layoutParams.leftMargin = 24;
		layoutParams.rightMargin = 24;
		imagesLayout.setLayoutParams(layoutParams);
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAfterService();
			}
		});
		
		// First fetch of the item details; it runs again after a retry tap or a successful login.
		getAfterService();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnGoods:{
				StatService.onEvent(getApplicationContext(), "my_bill_tuihuotuikuan", "pass", 1);
				// serverType is 1 for return-and-refund and 0 for exchange, and stays -1 until one
				// is chosen; commit checks the selected state of these two views, not serverType.
				serverType = 1;
				returnGoods.setSelected(true);
				exchangeGoods.setSelected(false);
				break;
			}
			case R.id.exchangeGoods:{
				StatService.onEvent(getApplicationContext(), "my_bill_servechage", "pass", 1);
				serverType = 0;
				returnGoods.setSelected(false);
				exchangeGoods.setSelected(true);
				break;
			}
			case R.id.qualityBttn:{
				// The three reasons are independent toggles, so any combination may be selected.
				qualityBttn.setSelected(qualityBttn.isSelected() ? false : true);
				break;
			}
			case R.id.errorBttn:{
				errorBttn.setSelected(errorBttn.isSelected() ? false : true);
				break;
			}
			case R.id.advertBttn:{
				advertBttn.setSelected(advertBttn.isSelected() ? false : true);
				break;
			}
			case R.id.commitBttn:{
				String reason = "";
				String explain = explainEdit.getText().toString().trim();
				
				// Validation runs in order: service type first, then at least one reason; each
				// failure shows a toast and sends nothing.
				if(!returnGoods.isSelected() && !exchangeGoods.isSelected()){
					doToast("请选择服务类型");
					break;
				}
				
				if(!qualityBttn.isSelected() && !errorBttn.isSelected() && !advertBttn.isSelected()){
					doToast("请选择申请原因");
					break;
				}
				
				// Each reason appends a comma only if a later reason is also selected, so the
				// string never ends in a comma, e.g. quality and advert selected give
				// "quality,advert" using the buttons' trimmed texts.
				if(qualityBttn.isSelected()){
					reason += qualityBttn.getText().toString().trim() + (errorBttn.isSelected() || advertBttn.isSelected() ? "," : "");
				}
				
				if(errorBttn.isSelected()){
					reason += errorBttn.getText().toString().trim() + (advertBttn.isSelected() ? "," : "");
				}
				
				if(advertBttn.isSelected()){
					reason += advertBttn.getText().toString().trim();
				}
				
				// Reached only when every selected button has empty text, since a selected reason
				// otherwise always adds something.
				if(TextUtils.isEmpty(reason)){
					doToast("请选择申请原因");
					break;
				}
				
				// The quantity sent is refundnum from the extras, not the number shown in numText.
				updateAfter(reason, explain, String.valueOf(refundnum));
				break;
			}
			case R.id.image1:{
				// A slot opens the camera only while its flag says it is empty; taps on a filled
				// slot do nothing.
				if(imageSelect1){
					cameraMethod();
				}
				
				break;
			}
			case R.id.deleImage1:{
				// Deletion removes by slot index, shifting later photos down, and setImageShow
				// then redraws the slots from the shortened list.
				imagelist.remove(0);
				setImageShow(imagelist);
				break;
			}
			case R.id.image2:{
				if(imageSelect2){
					cameraMethod();
				}
				
				break;
			}
			case R.id.deleImage2:{
				imagelist.remove(1);
				setImageShow(imagelist);
				break;
			}
			case R.id.image3:{
				if(imageSelect3){
					cameraMethod();
				}
				
				break;
			}
			case R.id.deleImage3:{
				imagelist.remove(2);
				setImageShow(imagelist);
				break;
			}
		}
	}
	
	/**
	 * A true flag means the slot shows the add icon and opens the camera on tap; false means it
	 * holds a photo.
	 */
	boolean imageSelect1 = true,imageSelect2 = true,imageSelect3 = true;
	/**
	 * Redraws every slot from the list size: one photo fills slot one and offers slot two, two
	 * photos fill two slots and offer slot three, and any other size resets to a single empty
	 * slot. It is called only after a removal, so the list then holds at most two entries.
	 */
	private void setImageShow(List<String> imagelList){
		if(imagelist.size() == 1){
			ImagePool.getInstance().displayLocalImage(image1, imagelist.get(0));
			image2.setImageResource(R.drawable.ic_image_add);
			image3.setImageResource(R.drawable.ic_image_add);
			
			image2Frame.setVisibility(View.VISIBLE);
			image3Frame.setVisibility(View.GONE);
			
			deleImage1.setVisibility(View.VISIBLE);
			deleImage2.setVisibility(View.GONE);
			
			imageSelect1 = false;
			imageSelect2 = true;
			
		}else if(imagelist.size() == 2){
			ImagePool.getInstance().displayLocalImage(image1, imagelist.get(0));
			ImagePool.getInstance().displayLocalImage(image2, imagelist.get(1));
			image3.setImageResource(R.drawable.ic_image_add);
			
			image3Frame.setVisibility(View.VISIBLE);
			
			deleImage1.setVisibility(View.VISIBLE);
			deleImage2.setVisibility(View.VISIBLE);
			deleImage3.setVisibility(View.GONE);
			
			imageSelect1 = false;
			imageSelect2 = false;
			imageSelect3 = true;
			
		}else{
			image1.setImageResource(R.drawable.ic_image_add);
			image2.setImageResource(R.drawable.ic_image_add);
			image3.setImageResource(R.drawable.ic_image_add);
			
			image2Frame.setVisibility(View.GONE);
			image3Frame.setVisibility(View.GONE);
			
			deleImage1.setVisibility(View.GONE);
			
			imageSelect1 = true;
		}
	}

	private void getAfterService(){
		// Offline, the retry frame stays visible and no request is made; online, the frame is
		// hidden and the spinner starts.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())){
			// The shared App.drawable animation serves as the loading spinner; onService clears
			// and hides it.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			// A failure while building the JSON is only logged, and the request is still sent with
			// whatever fields were added.
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Both callbacks go to onService; the error path passes null so the parse fails and
			// the network message is chosen.
			HttpRequest.getInstance().executePost(true, "https://api.shop.example/api.php?c=Refund&a=refundApplay", json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onService(response);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onService(null);
				}
			});
		}
	}
	
	/**
	 * 服务单详情请求返回
	 * @param response
	 */
	private void onService(String response){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		String picture_url = "";
		String goods_name = "";
		String goods_amount = "";
		String attr_value = "";
		String num = "";
		
		try {
			// A null or non-JSON response throws here and falls through to the catch block below.
			JSONObject result = new JSONObject(response);
			String safejson = result.getString("safejson");
			
			// The visible reply holds only the encrypted "safejson" string; the decrypted text
			// carries error_code, message and data.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
			// Item fields are read only on success with a "data" object present; otherwise they
			// stay empty strings.
			if(error_code == 0){
				if(JSONUtils.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					order_id = JSONUtils.getJSONInt(json, "order_id");
					picture_url = JSONUtils.getJSONString(json, "picture_url");
					
					order_goods_id = JSONUtils.getJSONInt(json, "order_goods_id");
					goods_name = JSONUtils.getJSONString(json, "goods_name");
					attr_value = JSONUtils.getJSONString(json, "attr_value");
					goods_amount = JSONUtils.getJSONString(json, "goods_amount");
					num = JSONUtils.getJSONString(json, "num");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response, i.e. the request failed, selects network_exception; a reply that
			// could not be parsed selects json_exception.
			message = getResources().getString((response == null ? R.string.network_exception : R.string.json_exception));
		}
		
		if(error_code == 0){
			ImagePool.getInstance().displayCloudImage(goodsImg, picture_url);
			goodsName.setText(goods_name);
			goodsPrice.setText("¥" + goods_amount);
			// Combines the spec text and the quantity into one label, and numText also shows that
			// quantity.
			saleNumber.setText("规格：" + attr_value + "数量：" + num);
			numText.setText(num);
		}else{
			// error_code 2 means the login is no longer valid: the token is dropped and login is
			// opened for a result, and onPagementResult refetches the details when it reports
			// success.
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(AfterServicePage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	private void updateAfter(String reason,String explain,String num){
		// Offline, only a toast is shown and nothing is submitted.
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
			
		}else{
			loadDialog.show();
			
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("userid", String.valueOf(user.getUserid()));
				params.put("token", user.getToken());
				params.put("order_goods_id", String.valueOf(order_goods_id));
				params.put("order_id", String.valueOf(order_id));
				// type carries serverType, 1 for return-and-refund or 0 for exchange, as set by
				// the two service buttons.
				params.put("type", String.valueOf(serverType));
				params.put("reason", reason);
				params.put("explain", explain);
				params.put("refundnum", num);
				params.put("refund_id", String.valueOf(refundid));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// All form values travel as strings, along with the local paths in imagelist, which
			// may be empty when no photo was added.
			HttpRequest.getInstance().uploadFiles(false, "https://api.shop.example/api.php?c=Refund&a=apply", params, imagelist, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onApplyResult(response);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onApplyResult(null);
				}
			});
		}
	}
	
	private void onApplyResult(String response){
		// The dialog is hidden first so it disappears on success, failure or a null response
		// alike.
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		
		try {
			JSONObject result = new JSONObject(response);
			String safejson = result.getString("safejson");
			
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((response == null ? R.string.network_exception : R.string.json_exception));
		}
		
		if(error_code == 0){
			// On success the server message is shown and the page closes, handing
			// afterService=true back to the opener.
			doToast(message);
			Bundle bundle = new Bundle();
			bundle.putBoolean("afterService", true);
			// RESULT_OK is the success result. The caller receives afterService=true to tell it an
			// application was sent.
			setResult(Activity.RESULT_OK, bundle);
			close();
		}else{
			// Here login is opened without a result, so the application is not resubmitted
			// automatically after the user signs in.
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(AfterServicePage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	////////////////////////拍照选择图片//////////////////////////
	private void cameraMethod(){
		// 调用系统相机拍照
		String filepath = getImageSavePath();
		// The camera is told to write the full image to the fixed save path; no data is read from
		// its result intent.
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		
		startActivityForResult(imageCaptureIntent, CODE_CAMERA_PHOTO);
	}
	
	/**得到调用拍照时的图片保存路径*/
	public String getImageSavePath(){
		// The fallback path is kept if reading the external storage directory throws; either way
		// each capture reuses one file name, so the next photo replaces the previous raw capture.
		String path = "/mnt/image.jpg";
		
		try {
			path = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomi/picture/image.jpg";
		} catch (Exception e) {}
		
		File pictureFile = new File(path);
		File pictureDir = pictureFile.getParentFile();
		// Parent folders are created before the camera writes, since the camera cannot write into
		// a folder that does not exist.
		if (!pictureDir.exists()) {
			pictureDir.mkdirs();
		}
		
		return path;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera writes to the fixed path from getImageSavePath, so that same path is handed
		// to the cropper instead of anything read from data. RESULT_OK is the platform's success result
		// code.
		if(requestCode == CODE_CAMERA_PHOTO && resultCode == Activity.RESULT_OK){
			openCroper(getImageSavePath());
		}
	}
	
	/**打开图片裁剪页面*/
	public void openCroper(String filepath){
		Bundle extras = new Bundle();
		// The cropper reads the source image path from the "filepath" extra.
		extras.putString("filepath", filepath);
		PageIntent intent = new PageIntent(this, PaperCroper.class);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_COPRER);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle extras) {
		// The cropped file's path is added to the next free slot, chosen by the current list size:
		// 0 fills slot one and reveals slot two, 1 fills slot two and reveals slot three, 2 fills
		// slot three; with three photos the result is ignored.
		if(requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK){
			String filepath = extras.getString(ImageCroper.CROP_FILE_PATH);
			if(imagelist.size() == 0){
				imagelist.add(filepath);
				ImagePool.getInstance().displayLocalImage(image1, filepath);
				image2Frame.setVisibility(View.VISIBLE);
				deleImage1.setVisibility(View.VISIBLE);
				imageSelect1 = false;
				
			}else if(imagelist.size() == 1){
				imagelist.add(filepath);
				ImagePool.getInstance().displayLocalImage(image2, filepath);
				image3Frame.setVisibility(View.VISIBLE);
				deleImage2.setVisibility(View.VISIBLE);
				imageSelect2 = false;
				
			}else if(imagelist.size() == 2){
				imagelist.add(filepath);
				ImagePool.getInstance().displayLocalImage(image3, filepath);
				deleImage3.setVisibility(View.VISIBLE);
				imageSelect3 = false;
			}
		}
		
		// Only a login result with "login" set to true triggers a fresh detail fetch.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && extras != null){
			if(extras.getBoolean("login")){
				getAfterService();
			}
		}
	}

}
