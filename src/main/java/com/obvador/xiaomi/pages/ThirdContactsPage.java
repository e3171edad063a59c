/*
 * Lets the signed-in user view and edit two saved contacts, a first contact and an emergency
 * contact, each with a name and a mobile number. On build, getContactData posts the user's id and
 * token and fills phonelist. phonelist always has two slots: slot 0 feeds the third fields and
 * slot 1 feeds the critical fields. The image buttons and counselorPhone open the system contact
 * picker, and onActivityResult writes the picked contact into the row chosen by typeId. The
 * confirm button validates the fields, copies them into phonelist and posts the whole list.
 * Success closes the page with a result; error code 2 clears the token and opens LoginPage.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdContactsPage extends PageSingle {
	/**
	 * Weighted length cap used by filter: each ASCII character counts 1 and any other character
	 * counts 2, so 16 allows, for example, 16 Latin letters or 8 Chinese characters.
	 */
	final int maxLen = 16;
	/**
	 * Request code for every contact pick; onActivityResult handles only this code. REQUEST_LOGIN
	 * has the same value but comes back through onPagementResult instead, so the two never meet.
	 */
	private static final int	SEND_SMS_TYPE				= 1;
	private static final int REQUEST_LOGIN = 1;// 登录
	
	// 限制输入长度：ASCII 字符计 1，其他字符计 2
	InputFilter filter =new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
			int dindex = 0;
			int count = 0;
			// Sums the weight of the whole existing text and stops as soon as the sum passes
			// maxLen, leaving dindex one past the character that crossed it.
			while (count <= maxLen && dindex < dest.length()) {
				char c = dest.charAt(dindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}
			// When the existing text alone is already over the cap, the text returned as the
			// replacement is the existing text up to, but not including, the character that
			// crossed the limit.
			if (count > maxLen) {
				return dest.subSequence(0, dindex - 1);
			}
			int sindex = 0;
			// Continues the same running count over the incoming characters, so the limit applies
			// to old and new text together.
			while (count <= maxLen && sindex < source.length()) {
				char c = source.charAt(sindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}
			// Drops the character that pushed the count over. Example: existing weight 15 plus
			// incoming "中" gives 17, so sindex goes from 1 back to 0 and an empty sequence is
			// returned, meaning nothing is inserted.
			if (count > maxLen) {
				sindex--;
			}
			return source.subSequence(0, sindex);
		}
	};
	EditText thirdEdit = null;
	EditText thirdPhone = null;
	ImageView thirdPhoneImg = null;
	EditText counselorEdit = null;
	EditText counselorPhone = null;
	EditText criticalEdit = null;
	EditText criticalPhone = null;
	ImageView criticalPhoneImg = null;
	/**
	 * Slot 0 holds the first contact and slot 1 the emergency contact. The slots are filled with
	 * empty entries before any set call so that index 0 and 1 exist. The counselor row is never
	 * stored here.
	 */
	ArrayList<ContactObject> phonelist = null;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Selects which row a contact pick fills: 1 is third, 2 is critical, 3 is counselor. It is set
	 * just before startActivityForResult and read when the result arrives; -1 means no pick has
	 * started.
	 */
	int typeId = -1;
	
	TextView returnText = null;
	/**
	 * networkFrame is shown while there is no network, and tapping returnText retries the fetch.
	 */
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.third_contacts_page);
		
		loadDialog = new LoadingDialog(this);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		thirdEdit = (EditText) findViewById(R.id.thirdEdit);
		thirdPhone = (EditText) findViewById(R.id.thirdPhone);
		thirdPhoneImg = (ImageView) findViewById(R.id.thirdPhoneImg);
		
		counselorEdit = (EditText) findViewById(R.id.counselorEdit);
		counselorPhone = (EditText) findViewById(R.id.counselorPhone);
		
		criticalEdit = (EditText) findViewById(R.id.criticalEdit);
		criticalPhone = (EditText) findViewById(R.id.criticalPhone);
		criticalPhoneImg = (ImageView) findViewById(R.id.criticalPhoneImg);
		
		Button sureBttn = (Button) findViewById(R.id.sureBttn);
		
		// The weighted length limit applies only to the three name fields; the phone fields have
		// no filter.
		thirdEdit.setFilters(new InputFilter[]{filter});
		counselorEdit.setFilters(new InputFilter[]{filter});
		criticalEdit.setFilters(new InputFilter[]{filter});
		
		thirdPhoneImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeId=1;
				Intent i = new Intent();  
                i.setAction(Intent.ACTION_PICK);  
                i.setData(Contacts.CONTENT_URI);  
                startActivityForResult(i, SEND_SMS_TYPE);
			}
		});
		// The counselor row starts a pick from the phone EditText itself, while the other two rows
		// use their image buttons.
		counselorPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeId=3;
				Intent i = new Intent();  
                i.setAction(Intent.ACTION_PICK);  
                i.setData(Contacts.CONTENT_URI);  
                startActivityForResult(i, SEND_SMS_TYPE);
			}
		});
		criticalPhoneImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeId=2;
				Intent i = new Intent();  
                i.setAction(Intent.ACTION_PICK);  
                i.setData(Contacts.CONTENT_URI);  
                startActivityForResult(i, SEND_SMS_TYPE);
			}
		});
		
		sureBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String third = thirdEdit.getText().toString().trim();
				String thirdphone = thirdPhone.getText().toString().trim();
				String counselor = counselorEdit.getText().toString().trim();
				String counselorphone = counselorPhone.getText().toString().trim();
				String criticalphone = criticalPhone.getText().toString().trim();
				String emergency = criticalEdit.getText().toString().trim();
				// Checks run in order: first contact complete, then emergency contact complete,
				// then both numbers pass RegHelper.isMobileNO; only the first failing check shows
				// a toast. Counselor values are read but never checked.
				if(TextUtils.isEmpty(third)||TextUtils.isEmpty(thirdphone))
				{
					doToast("请添加父亲/母亲");
				}
				else if(TextUtils.isEmpty(emergency)||TextUtils.isEmpty(criticalphone))
				{
					doToast("请添加紧急联系人");
				}
				else if(!RegHelper.isMobileNO(thirdphone)||!RegHelper.isMobileNO(criticalphone))
				{
					doToast("手机号格式不正确");
				}else{
					// Copies the edited fields into slots 0 and 1 and keeps each slot's existing
					// relate label, so a slot's relation survives a hand edit.
					for(int i=0;i<phonelist.size();i++)
					{
						ContactObject data = phonelist.get(i);
						if(i == 0)
						{
							data.name = third;
							data.phone = thirdphone;
						}else if(i==1)
						{
							data.name = emergency;
							data.phone = criticalphone;
						}
					}
					setContactData();
				}
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContactData();
			}
		});
		// Initial load; it also runs again from returnText and after a successful login.
		getContactData();
	}

	
	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only RESULT_OK together with SEND_SMS_TYPE is handled here. A cancelled pick or any
		 // other request code falls through to the super call at the end.
		 switch (resultCode) {
         case Activity.RESULT_OK:
                 switch (requestCode) {
                 case SEND_SMS_TYPE:
                       // A null intent, URI or cursor returns without calling super.
                       if (data!=null) {
                    	   String displayName = "";  
                    	   String phoneNumber = "";  
                    	   Uri uri = data.getData();  
                    	   if(uri!=null)
                    	   {
                    		   // Reads the picked contact row for its display name, its has-phone
                    		   // flag and its _ID, which is used to look up its numbers.
                    		   Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);  
                    		   if(cursor!=null)
                    		   {
                    			   if (cursor.moveToFirst())
                            	   {
                            		   displayName = cursor.getString(cursor  
                                               .getColumnIndex(Contacts.DISPLAY_NAME));// 获取联系人姓名  
                                       String phone = cursor.getString(cursor  
                                               .getColumnIndex(Contacts.HAS_PHONE_NUMBER));// 是否有电话号码  
                                       String contactid = cursor.getString(cursor  
                                               .getColumnIndex(Contacts._ID)); 
                                       
                                       // HAS_PHONE_NUMBER comes back as the string "1" when the
                                       // contact has a number; anything else counts as false.
                                       boolean phoneNumbers =Boolean.parseBoolean(phone
                                               .equalsIgnoreCase("1") ? "true" : "false");  
                                       
                                       if (phoneNumbers) {  
                                           // Queries every phone row of the contact. The loop
                                           // overwrites phoneNumber each time, so when a contact
                                           // has several numbers the last row returned is kept.
                                           Cursor phones = getActivity().getContentResolver().query  
                                                   (Phone.CONTENT_URI, null, Phone.CONTACT_ID  
                                                           + " = ?", new String[]{contactid}, null);  
                                           while (phones.moveToNext()) {  
                                        	   phoneNumber = phones.getString(phones  
                                                       .getColumnIndex(Phone.NUMBER));
                                           }  
                                           phones.close();  
                                       }  
                            	   }
                            	   String third = thirdEdit.getText().toString().trim();
		                   		   String counselor = counselorEdit.getText().toString().trim();
		                   		   String emergency = criticalEdit.getText().toString().trim();
                            	   if(typeId==1)
                            	   {
                            		   // Normalises the number: it removes spaces and dashes,
                            		   // drops the first three characters when it starts with "+",
                            		   // then cuts it to 11 characters. Example: "+86
                            		   // 138-0013-8000" becomes "+8613800138000", then
                            		   // "13800138000".
                            		   phoneNumber = phoneNumber.replace(" ","");
                            		   phoneNumber = phoneNumber.replace("-","");
                            		   if(phoneNumber.startsWith("+"))
                            		   {
                            			   phoneNumber = phoneNumber.substring(3,phoneNumber.length());
                            		   }
                            		   if(phoneNumber.length()>11)
                            			   phoneNumber = phoneNumber.substring(0,11);
                            		   thirdPhone.setText(phoneNumber);
                            		   thirdPhone.setSelection(phoneNumber.length());
                            		   thirdEdit.setText(displayName);
                            		   thirdEdit.setSelection(displayName.length());
                            		   thirdPhone.setTextColor(getResources().getColor(R.color.color383838));
                            		   // Slot 0 is replaced with the picked name and number under
                            		   // a fixed relate label. super runs before the early return
                            		   // so the base page still sees the result.
                            		   phonelist.set(0,new ContactObject("第三联系人",displayName, phoneNumber));
                            		   super.onActivityResult(requestCode, resultCode, data);
                                       return;
                            	   }else if(typeId==2)
                            	   {
                            		   phoneNumber = phoneNumber.replace(" ","");
                            		   phoneNumber = phoneNumber.replace("-","");
                            		   if(phoneNumber.startsWith("+"))
                            		   {
                            			   phoneNumber = phoneNumber.substring(3,phoneNumber.length());
                            		   }
                            		   if(phoneNumber.length()>11)
                            			   phoneNumber = phoneNumber.substring(0,11);
                            		   criticalPhone.setText(phoneNumber);
                            		   criticalPhone.setSelection(phoneNumber.length());
                            		   criticalEdit.setText(displayName);
                            		   criticalEdit.setSelection(displayName.length());
                            		   criticalPhone.setTextColor(getResources().getColor(R.color.color383838));
                            		   // Slot 1 is replaced with the picked name and number under
                            		   // its own fixed relate label.
                            		   phonelist.set(1, new ContactObject("辅导员",displayName, phoneNumber));
                            		   super.onActivityResult(requestCode, resultCode, data);
                                       return;
                            	   }else if(typeId == 3)
                            	   {
                            		   // For the counselor row, a name already typed in
                            		   // counselorEdit wins over the contact's display name. Only
                            		   // the views are updated; phonelist is not touched.
                            		   if(!counselor.equals(""))
                		                   		displayName = counselor;
                            		   phoneNumber = phoneNumber.replace(" ","");
                            		   phoneNumber = phoneNumber.replace("-","");
                            		   if(phoneNumber.startsWith("+"))
                            		   {
                            			   phoneNumber = phoneNumber.substring(3,phoneNumber.length());
                            		   }
                            		   if(phoneNumber.length()>11)
                            			   phoneNumber = phoneNumber.substring(0,11);
                            		   counselorPhone.setText(phoneNumber);
                            		   counselorPhone.setSelection(phoneNumber.length());
                            		   counselorEdit.setText(displayName);
                            		   counselorEdit.setSelection(displayName.length());
                            		   counselorPhone.setTextColor(getResources().getColor(R.color.color383838));
                            	   }
                            	   // Reached for typeId 3, or when typeId matches no row, in which
                            	   // case nothing is filled in.
                            	   super.onActivityResult(requestCode, resultCode, data);
                            	   return;
                    		   }
                    	   }
                       }
                       return;
                 }
                 break;
		 }
		 super.onActivityResult(requestCode, resultCode, data);
     }
	 
	 private void getContactData() 
	 {
		// The offline banner tracks the current network state on every call, including retries.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		// Guarantees two slots even when offline, so the confirm button can index phonelist before
		// any response arrives.
		if(phonelist == null)
		{
			phonelist = new ArrayList<ContactObject>();
			phonelist.add(0, new ContactObject("", "", ""));
			phonelist.add(1, new ContactObject("", "", ""));
		}
		if(!JSONUtils.isNetwork(getActivity()))	return;
		// Starts the shared App.drawable animation; onGetResult clears and hides it on both
		// success and failure.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();	
		
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) { e.printStackTrace(); }
		
		// Both callbacks go to onGetResult, with null signalling a transport error so it can
		// choose the network error message.
		HttpRequest.getInstance().executePost(true,"http://api.lender.example/api.php?c=Applyforloan&a=contact", json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onGetResult(result);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onGetResult(null);
			}
		});
	 }
	 
	 private void onGetResult(String result)
	 {
		 loadImage.setImageDrawable(null);
		 loadImage.setVisibility(View.GONE);

		 int error_code = 0;
		 String message = "";
		 // phonelist is rebuilt as two empty slots on every response, so a failed fetch leaves
		 // both slots empty.
		 phonelist = new ArrayList<ContactObject>();
		 phonelist.add(0, new ContactObject("", "", ""));
		 phonelist.add(1, new ContactObject("", "", ""));
		 
		 try {
			// The response is an outer JSON object whose "safejson" string is decrypted by
			// GatewayUtils into the inner JSON with error_code, message and data. A null result
			// makes the JSONObject constructor throw, which is caught and reported as a network
			// exception.
			String safejson = new JSONObject(result).getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// data is read only when error_code is 0 and JSONUtils.getJSONObjectText accepts the
			// "data" key.
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
			{
				JSONArray array = json.getJSONArray("data");
				for(int i=0;i<array.length();i++)
				{
					JSONObject jsonChild = array.getJSONObject(i);
					String name = JSONUtils.getJSONString(jsonChild, "name");
					String phone = JSONUtils.getJSONString(jsonChild, "phone");
					String relate = JSONUtils.getJSONString(jsonChild, "relate");
					// Array element i overwrites slot i, carrying the server's relate label along
					// with the name and phone.
					phonelist.set(i, new ContactObject(relate, name, phone));
				}
			}
		 } catch (Exception e) {
			 e.printStackTrace();
			 error_code = -1;
			 message = getResources().getString((result==null)?R.string.network_exception:R.string.json_exception);
		 }
		 
		 // Fields are filled only on success; each phone field gets one colour when it holds a
		 // number and another when it is empty.
		 if(error_code == 0)
		 {
			 thirdEdit.setText(phonelist.get(0).name);
			 thirdPhone.setText(phonelist.get(0).phone);
			 thirdPhone.setTextColor(getResources().getColor((phonelist.get(0).phone.length()>0)?R.color.color383838:R.color.coloraab7c2));
			 criticalEdit.setText(phonelist.get(1).name);
			 criticalPhone.setText(phonelist.get(1).phone);
			 criticalPhone.setTextColor(getResources().getColor((phonelist.get(1).phone.length()>0)?R.color.color383838:R.color.coloraab7c2));
		 }
		 else
		 {
			 // Error code 2 drops the stored token and opens LoginPage for REQUEST_LOGIN, so
			 // onPagementResult can reload after a successful login. The server message is shown
			 // as a toast in every error case.
			 if(error_code==2)
			 {
				 App app = (App) getApplication();
				 app.setUserToken(null);
				 PageIntent intent = new PageIntent(this, LoginPage.class);
				 startPagementForResult(intent, REQUEST_LOGIN);
			 }
			 doToast(message);
		 }
	 }
	 
	private void setContactData() {
		// Without a network connection, nothing is sent and the dialog is never shown.
		if (!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
			return;
		}
		// The dialog stays up until onSetResult hides it, on success or failure.
		loadDialog.show();
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			/* 无论联系人是否改动，都发全部联系人，包括空值 */
			for(int i=phonelist.size()-1;i>=0;i--)
			{
				JSONObject jsonChild = new JSONObject();
				ContactObject conObject = phonelist.get(i);
				jsonChild.put("relate", conObject.relate);
				jsonChild.put("name", conObject.name);
				jsonChild.put("phone", conObject.phone);
				array.put(jsonChild);
			}
			json.put("data", array);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks go to onSetResult, with null marking a transport error.
		HttpRequest.getInstance().executePost(true,"http://api.lender.example/api.php?c=Applyforloan&a=contactsubmit", json,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(
							String result) {
						onSetResult(result);
					}

					@Override
					public void onErrorResult(
							String errorMsg) {
						onSetResult(null);
					}
				});
	}
	
	private void onSetResult(String result) {
		loadDialog.hide();
		int error_code = 0;
		String message = "";;
		try {
			String safejson = new JSONObject(result).getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null) ? R.string.network_exception
					: R.string.json_exception);
		}

		// On success the caller gets RESULT_OK with "phonenumber" set to the slot count, normally
		// 2, and the page closes.
		if (error_code == 0) {
			Bundle extras = new Bundle();
			extras.putInt("phonenumber", phonelist.size());
			setResult(Activity.RESULT_OK,extras);
			close();
		} else {
			// Error code 2 clears the token and opens LoginPage with startPagement, which expects
			// no result, so no reload follows the login here, unlike the fetch path.
			if(error_code==2)
			{
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * Holds one contact row: relate is the relation label sent to and received from the server,
	 * and name and phone are the displayed values.
	 */
	class ContactObject {
		String relate;
		String name;
		String phone;
		
		public ContactObject(String relate,String name,String phone) {
			this.relate = relate;
			this.name = name;
			this.phone = phone;
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads the contacts only when LoginPage returns RESULT_OK with a "login" flag set to
		// true.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK)
		{
			if(data!=null)
			{
				boolean isLogin = data.getBoolean("login");
				 if(isLogin)
				 {
					 getContactData();
				 }
			}
		}
	}
}
