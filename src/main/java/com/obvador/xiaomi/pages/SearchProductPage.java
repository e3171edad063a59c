/*
 * Lets the user type search words or pick a hot word loaded from the server. In goods mode (the
 * "goods" extra) the chosen words are handed back to the calling SearchGoodsPage as a result.
 * Otherwise they open a new SearchGoodsPage in search mode. In both cases this page closes
 * afterwards.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.LabelGroupView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *        搜索商品页
 */
public class SearchProductPage extends PageSingle {
	
	private static final int REQUEST_LOGIN = 1;
	
	EditText searchWords = null;
	Button searchBttn = null;
	LabelGroupView hotLabel = null;
	ImageView loadImage = null;
	
	List<String> datalist = null;
	/**
	 * Decides whether a chosen word is returned to the caller or opens a new SearchGoodsPage.
	 */
	boolean isGoodsSearch = false;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.search_product_page);
		
		Bundle bundle = getExtras();
		isGoodsSearch = (bundle != null && bundle.getBoolean("goods")) ? true : false;
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		
		hotLabel = (LabelGroupView) findViewById(R.id.hotLabel);
		searchWords = (EditText) findViewById(R.id.searchWords);
		searchBttn = (Button) findViewById(R.id.searchBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		searchBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Input is trimmed, so text made only of spaces is rejected with a toast.
				String words = searchWords.getText().toString().trim();
				if(TextUtils.isEmpty(words)){
					doToast("请输入搜索内容");
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("words", words);
					// The result carries isproduct true, which is what SearchGoodsPage checks
					// under REQUEST_WORDS; the other branch sends isSearch true so the new page
					// starts in search mode.
					if(isGoodsSearch){
						bundle.putBoolean("isproduct", true);
						setResult(Activity.RESULT_OK, bundle);
					}else{
						bundle.putBoolean("isSearch", true);
						PageIntent intent = new PageIntent(SearchProductPage.this, SearchGoodsPage.class);
						intent.setExtras(bundle);
						startPagement(intent);
					}
					close();
				}
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getSearchHotWords();
			}
		});
		
		getSearchHotWords();
	}
	
	private void getSearchHotWords() {
		// With no network the retry frame is shown and nothing is sent; returnText calls this
		// method again.
		networkFrame.setVisibility( JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE );
		if(!JSONUtils.isNetwork(getActivity())) return;
		
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		HttpRequest.getInstance().executePost(false, "http://api.shop.example/api.php?c=Shopping&a=keywords", null, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onGoodsResult(result);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onGoodsResult(null);
			}
		});
	}
	
	/**
	 * Unlike the goods list, this response is read directly without a safejson layer, and data
	 * must be an array of strings. A null strResult fails parsing and shows the network message.
	 */
	private void onGoodsResult(String strResult) {
		int errorCode = 0;
		String message = "";
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		datalist = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(strResult);
			errorCode = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(errorCode == 0 && JSONUtils.getJSONObjectText(json, "data")){
				JSONArray array = json.getJSONArray("data");
				for(int i=0; i<array.length(); i++){
					datalist.add(array.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -1;
			message = getResources().getString(strResult == null ? R.string.network_exception : R.string.json_exception);
		}
		if(errorCode == 0){
			// Each word becomes a label in hotLabel whose click acts exactly like typing that word
			// and pressing search.
			for(int i=0; i<datalist.size(); i++){
				TextView textview = new TextView(getActivity());
				textview.setBackgroundResource(R.drawable.label_words_bg);
				textview.setPadding(18, 2, 18, 2);
				textview.setText(datalist.get(i));
				// Copied into a final local so each listener keeps its own word.
				final String words = datalist.get(i);
				textview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("words", words);
						if(isGoodsSearch){
							bundle.putBoolean("isproduct", true);
							setResult(Activity.RESULT_OK, bundle);
						}else{
							bundle.putBoolean("isSearch", true);
							PageIntent intent = new PageIntent(SearchProductPage.this, SearchGoodsPage.class);
							intent.setExtras(bundle);
							startPagement(intent);
						}
						close();
					}
				});
				hotLabel.addView(textview);
			}
		}else{
			// An error_code of 2 clears the stored user token and opens LoginPage before the
			// message is shown.
			if(errorCode == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// After a successful login the hot words are requested again.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			if(data != null && data.getBoolean("login")){
				getSearchHotWords();
			}
		}
	}
}
