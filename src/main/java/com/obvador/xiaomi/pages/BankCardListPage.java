/*
 * Lists the user's bank cards. Depending on the comId extra, tapping a card either returns it to
 * the caller or asks to delete it. getCardData posts the user's credentials, and onBankResult
 * decrypts the reply and hands the parsed cards to BankAdapter. Deleting goes from the confirm
 * dialog to setItemDelect and then onDelectResult, which removes the card locally once the server
 * accepts. Returns from the login and add-card pages reload the list through onPagementResult.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.BankDelectDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;
import com.obvador.xiaomi.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 银行卡列表
 * @ClassName BankCardListPage
 */
public class BankCardListPage extends PageSingle{
	
	/**
	 * Request codes that onPagementResult uses to tell the login return from the add-card return.
	 */
	private static final int REQUEST_LOGIN = 0x01;
	private static final int REQUEST_ADD_CARD = 0x02;
	
	WrapListView listView = null;
	FrameLayout  addFrame = null;
	ImageView    loadImage = null;
	TextView     returnText = null;
	FrameLayout  networkFrame = null;
	
	/**
	 * The current cards. The adapter is given this same list, so item positions match and
	 * deletions show after updateDataList.
	 */
	List<BankObject> datalist = null;
	BankAdapter mAdapter = null;
	BankDelectDialog bankDialog = null;
	LoadingDialog loadDialog = null;
	/**
	 * Mode from the caller: 1 picks a card and returns it, 2 deletes on tap. Any other value makes
	 * taps do nothing.
	 */
	int comId = -1;
	
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.bankcard_list_page);
		
		bankDialog = new BankDelectDialog(this);
		 loadDialog = new LoadingDialog(this);
		
		// Bundle.getInt gives 0 when the key is missing, which selects neither mode.
		comId = getExtras().getInt("comId");
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				close();
			}
		});
		
		listView = (WrapListView)this.findViewById(R.id.listView);
		addFrame = (FrameLayout)this.findViewById(R.id.addFrame);
		loadImage = (ImageView)this.findViewById(R.id.loadImage);
		returnText = (TextView)this.findViewById(R.id.returnText);
		networkFrame = (FrameLayout)this.findViewById(R.id.networkFrame);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				// Indexes datalist directly, since the adapter's getItem always returns null.
				final BankObject data = datalist.get(position);
				// Pick mode returns the card's id, number, bank name and image to the caller with
				// RESULT_OK, then closes.
				if(comId==1){
    				Bundle extras =new Bundle();
					extras.putInt("id", data.id);
					extras.putString("banknumber",data.banknumber);
					extras.putString("bank", data.bank);
					extras.putString("img", data.img);
					setResult(Activity.RESULT_OK, extras);
					close();
				}else if(comId==2){
					// The listener is replaced on every tap, so the dialog always deletes the card
					// tapped last.
					bankDialog.setDelectListener(new PageDialog.OnClickListener(){
						public void onClick(PageDialog dialog){
							dialog.hide();
							setItemDelect(data);
						}
					});
					bankDialog.show();
				}
			}
		});
		//跳转到添加银行卡
		addFrame.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Opens the add-card page with addStyle 2; the list reloads only if it returns
				// RESULT_OK with the addBank flag true.
				PageIntent intent = new PageIntent(BankCardListPage.this,AddBankCardPage.class);
				Bundle extras = new Bundle();
				extras.putInt("addStyle", 2);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_ADD_CARD);
			}                                           
		});
		
		returnText.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				getCardData();
			}
		});
		getCardData();
	}
	
	//获取银行卡列表
	private void getCardData(){
		
		boolean is = JSONUtils.isNetwork(getActivity());
		networkFrame.setVisibility(is?View.GONE:View.VISIBLE);
		if(!is){
			return;
		}
		
		// The spinner stays up until onBankResult hides it, including after a failed request.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
    	JSONObject json = new JSONObject();
        App app = (App)getApplication();
        UserToken user = app.getUserToken();
        try{
        	json.put("userid", user.getUserid());
        	json.put("token", user.getToken());
        }catch(Exception e){
        	e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true,
                                              "http://api.lending.example/api.php?c=Applyforloan&a=bankcardList",
                                              json,
                                     new HttpRequest.ResultListener() {
                                              public void onRightResult(String result) {
                                            	  onBankResult(result);
                                              }
                                              public void onErrorResult(String error) {
                                            	  onBankResult(null);
                                              }
                                     });
	}
	
	private void onBankResult(String result){
		
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int    error_code = -1;
		String message = null;
		
		List<BankObject> list = new ArrayList<BankObject>();
		
		try{
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
			if(error_code == 0){
				if(JSONUtils.getJSONObjectText(json, "data")){
					// The presence check comes before the array is parsed from its text. Each
					// element becomes a BankObject, with fields read through JSONUtils.
					JSONArray array = new JSONArray(JSONUtils.getJSONArrayText(json, "data"));
					for(int i=0;i < array.length();i++){
						JSONObject json1 = array.getJSONObject(i);
						int    id = JSONUtils.getJSONInt(json1, "id");
						String banknumber = JSONUtils.getJSONString(json1, "banknumber");
						String bank = JSONUtils.getJSONString(json1, "bank");
						String img  = JSONUtils.getJSONString(json1, "img");
						BankObject data = new BankObject(id,banknumber,bank,img);
						list.add(data);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
				result == null ? R.string.network_exception : R.string.json_exception
			);
		}
		
		// The list is replaced only on success, so an error keeps the cards already shown. The
		// adapter is created on the first load and updated after that.
		if(error_code == 0){
			datalist = list;
			if(mAdapter == null){
				mAdapter = new BankAdapter(getLayoutInflater(),datalist);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.updateDataList(datalist);
			}
		}else{
			// Error code 2 clears the token and opens login for a result, so a successful login
			// reloads the list.
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this,LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	//删除银行卡
	private void setItemDelect(final BankObject data){
		// Without a network only a toast appears: no dialog and no request.
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
			return;
		}
		// The loading dialog blocks the page until onDelectResult hides it.
		loadDialog.show();
		JSONObject json = new JSONObject();
		App app=(App)getApplication();
		UserToken user=app.getUserToken();
		try{			
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			// bankid is the server id taken from the list entry.
			json.put("bankid", data.id);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true,
				"http://api.lending.example/api.php?c=Applyforloan&a=bankcardDelete",
				json,
				new HttpRequest.ResultListener() {
					public void onRightResult(String result) {
						// The same BankObject is passed through so that exact entry can be removed
						// once the server agrees.
						onDelectResult(result,data);
					}
					public void onErrorResult(String error) {
						onDelectResult(null,data);
					}
				});
	}
	
	private void onDelectResult(String result,BankObject data){
		// The dialog is hidden first, whether the call succeeded or failed.
		loadDialog.hide();
		
		int    error_code = -1;
		String message = null;
		
		try{
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
		}catch(Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
				result == null ? R.string.network_exception : R.string.json_exception
			);
		}
		
		if(error_code == 0){
			doToast(message);
			// BankObject does not override equals, so remove matches this exact instance from the
			// current datalist.
			datalist.remove(data);
			mAdapter.updateDataList(datalist);
		}else{
			// Here login is opened without a request code, so no reload follows it through
			// onPagementResult.
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this,LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		switch(requestCode){
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK){
				if(data != null && data.getBoolean("login")){
					getCardData();
				}
			}
			break;
		case REQUEST_ADD_CARD:
			if(resultCode==Activity.RESULT_OK){
				if(data != null && data.getBoolean("addBank")){
					getCardData();
				}
			}
			break;
		}
	}
	
	/**
	 * Renders BankObject rows from the list it was given. getItem and getItemId are stubs, so
	 * callers read datalist themselves.
	 */
	class BankAdapter extends BaseAdapter{
		
		LayoutInflater inflater;
		List<BankObject> datalist;
		
		public BankAdapter(LayoutInflater inflater,List<BankObject> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateDataList(List<BankObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		@Override
		public int getCount(){
			return datalist.size();
		}
		@Override
		public Object getItem(int position){
			return null;
		}
		@Override
		public long getItemId(int position){
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Recycled row views are reused, and only new rows are inflated; the inflate call is
			// given no parent.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_bank_list, null);
			}
			
			ImageView bankLogo = (ImageView)convertView.findViewById(R.id.bankLogo);
			TextView  bankName = (TextView)convertView.findViewById(R.id.bankName);
			TextView  bankId = (TextView)convertView.findViewById(R.id.bankId);
			
			BankObject data = datalist.get(position);
			ImagePool.getInstance().displayCloudImage(bankLogo, data.img);
			bankName.setText(data.bank);
			// The card number goes through RegHelper.getBankCard with 4 before it is displayed, as
			// on the detail page.
			bankId.setText(RegHelper.getBankCard(data.banknumber, 4));
			
			return convertView;
		}
	}
	
	/**
	 * Plain holder for one card as parsed from the server; it is compared by identity when
	 * removed.
	 */
	class BankObject {
		int id;
		String banknumber;
		String bank;
		String img;
		
		public BankObject(int id,String no,String bankName,String img){
			this.id = id;
			this.banknumber = no;
			this.bank = bankName;
			this.img = img;
		}
	}
}
