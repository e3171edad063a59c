/*
 * Collects a consignee name, mobile number, district and street address, posts them to the
 * add-address API, and closes with a result on success. The commit button is enabled only while
 * all four values are non-empty. It is re-evaluated by the text watchers, by the area dialog
 * callback and after a contact is picked. The name and number can be filled from the system
 * contacts picker, whose result comes back through onActivityResult. The server reply carries an
 * encrypted safejson field; after decryption its error_code decides between closing, sending the
 * user to login, or just showing the message.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.obvador.xiaomi.dialog.AreaObject;
import com.obvador.xiaomi.dialog.AreaSelectDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

/**
 * 新增收货地址
 */
public class AddAddressPage extends PageSingle {

	/**
	 * Compared with the requestCode received in onActivityResult to recognise the contacts pick.
	 */
	private static final int REQUEST_CONTACTS = 1;

	private Button commitBttn;

	 /**	对输入的用户名判断中英混合最大长度为maxLen  */
	final int maxLen = 16;
	/**
	 * Limits the name to 16 units, where ASCII characters count 1 and all others count 2. Example:
	 * with 15 ASCII characters already typed, adding '你' brings the count to 17, so sindex drops
	 * back to 0 and the input is rejected. Typing 'ab你好' into an empty field counts 6 and is
	 * accepted whole.
	 */
	InputFilter filter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			int dindex = 0;
			int count = 0;
			while (count <= maxLen && dindex < dest.length()) {
				char c = dest.charAt(dindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}

			if (count > maxLen) {
				return dest.subSequence(0, dindex - 1);
			}

			int sindex = 0;
			while (count <= maxLen && sindex < source.length()) {
				char c = source.charAt(sindex++);
				if (c < 128) {
					count = count + 1;
				} else {
					count = count + 2;
				}
			}

			// The last character read is the one that crossed the limit, so it is left out of the
			// returned text.
			if (count > maxLen) {
				sindex--;
			}

			return source.subSequence(0, sindex);
		}
	};

	EditText nameEdit = null;
	EditText mobileText = null;
	ImageView mobileImage = null;
	FrameLayout areaFrame = null;
	TextView areaText = null;
	EditText addressEdit = null;

	AreaSelectDialog areaDialog = null;
	LoadingDialog loadDialog = null;
	int districtId = -1;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.add_address_page);
		loadDialog = new LoadingDialog(this);
		areaDialog = new AreaSelectDialog(this);

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		mobileText = (EditText) findViewById(R.id.mobileText);
		mobileImage = (ImageView) findViewById(R.id.mobileImage);
		areaFrame = (FrameLayout) findViewById(R.id.areaFrame);
		areaText = (TextView) findViewById(R.id.areaText);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		commitBttn = (Button) findViewById(R.id.commitBttn);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		nameEdit.setFilters(new InputFilter[] { filter });

		// Only afterTextChanged does anything: it re-evaluates the commit button after each edit
		// of the three text fields.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setCommitBttn();
			}
		};
		nameEdit.addTextChangedListener(watcher);
		mobileText.addTextChangedListener(watcher);
		addressEdit.addTextChangedListener(watcher);

		mobileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				// Goes through the page's startActivityForResult, which packs this page's index
				// into the request code.
				startActivityForResult(intent, REQUEST_CONTACTS);
			}
		});

		areaFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App app = (App) getApplication();
				areaDialog.setTitle("所在地区");
				// The area list is reloaded from App each time the dialog opens.
				areaDialog.setDataList(app.getAreaPCD());
				areaDialog.show();
			}
		});

		areaDialog.setOnItemSelectListener(new AreaSelectDialog.OnItemAreaListener() {
			@Override
			public void onItemArea(String values, AreaObject object) {
				// A null selection keeps the previous text and districtId but still refreshes the
				// button.
				if (null != object) {
					areaText.setText(values);
					districtId = object.id;
				}
				setCommitBttn();
			}
		});

		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String consignee = nameEdit.getText().toString().trim();
				String mobile = mobileText.getText().toString().trim();
				String area = areaText.getText().toString().trim();
				String address = addressEdit.getText().toString().trim();

				// Checks run in form order and report only the first problem. The mobile format is
				// checked last, once all fields are known to be non-empty.
				if (TextUtils.isEmpty(consignee)) {
					doToast("请填写姓名");
				} else if (TextUtils.isEmpty(mobile)) {
					doToast("请选择联系电话");
				} else if (TextUtils.isEmpty(area)) {
					doToast("请选择所在地区");
				} else if (TextUtils.isEmpty(address)) {
					doToast("请填写详细地址");
				} else if (!RegHelper.isMobileNO(mobile)) {
					doToast("手机号格式不正确");
				} else {
					setAddData(consignee, mobile, address, districtId);
				}
			}
		});

		// Sets the initial disabled state, since all fields start empty.
		setCommitBttn();
	}

	private void setCommitBttn() {
		String name = nameEdit.getText().toString().trim();
		String mobile = mobileText.getText().toString().trim();
		String area = areaText.getText().toString().trim();
		String address = addressEdit.getText().toString().trim();

		commitBttn.setEnabled((name.length() > 0) && (mobile.length() > 0)
				&& (area.length() > 0) && (address.length() > 0));
	}

	private void setAddData(String consignee, String mobile, String address,
			int districtId) {
		// Without a network no request is made; only a toast is shown.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			// The keyboard is hidden and the loading dialog shown before the request; onAddResult
			// hides the dialog on every path.
			hideInputMethod();
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				// A logged-in user is a precondition, since user.getUserid() is called without a
				// null check.
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("consignee", consignee);
				// districtId stays -1 if no area was chosen, but the empty area text blocks commit
				// before this point.
				json.put("district", districtId);
				json.put("address", address);
				json.put("mobile", mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String url = "http://api.loanshop.example/api.php?c=My&a=addAddress";
			HttpRequest.getInstance().executePost(true, url, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onAddResult(result);
				}

				@Override
				public void onErrorResult(String result) {
					// Passing null lets onAddResult choose the network-error message instead of
					// the JSON one.
					onAddResult(null);
				}
			});
		}
	}

	private void onAddResult(String result) {
		loadDialog.hide();
		int error_code = 0;
		String message = null;
		try {
			// Expected reply: a JSON object whose safejson string decrypts to another JSON object
			// holding error_code and message.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or decrypt failure is reported as error_code -1 with a generic message.
			error_code = -1;
			message = getResources().getString(
					null == result ? R.string.network_exception
							: R.string.json_exception);
		}
		if (0 == error_code) {
			doToast(message);
			Bundle bundle = new Bundle();
			// The caller gets RESULT_OK with address=true through onPagementResult when close
			// leads to doClose.
			bundle.putBoolean("address", true);
			setResult(Activity.RESULT_OK, bundle);
			close();
		} else {
			// error_code 2 clears the stored user and opens LoginPage; the server message is still
			// shown.
			if (2 == error_code) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful contacts pick is handled here; any other result goes to the
		// superclass.
		if (Activity.RESULT_OK == resultCode && REQUEST_CONTACTS == requestCode) {
			if (null != data) {
				Uri result = data.getData();
				if (null != result) {
					// managedQuery ties this cursor to the activity, so it is not closed here,
					// unlike the phones cursor below.
					Cursor cursor = getActivity().managedQuery(result, null,
							null, null, null);
					if (null != cursor) {
						String userName = "";
						String phoneNum = "";
						if (cursor.moveToFirst()) {
							userName = cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							String hasNumber = cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
							String id = cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts._ID));

							// HAS_PHONE_NUMBER comes back as a string, so it is compared with "1".
							if ("1".equalsIgnoreCase(hasNumber)) {
								// 查询PhoneNumber
								Cursor phones = getActivity()
										.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = ?", new String[] { id },
												null);
								// With several numbers, the loop keeps the last one.
								while (phones.moveToNext()) {
									phoneNum = phones.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								}
								phones.close();
							}
						}

						// Example: '+86 138-0000-0000' becomes '+8613800000000'. The leading '+'
						// branch then drops the first three characters, giving '13800000000', and
						// any result over 11 characters is cut to its first 11.
						phoneNum = phoneNum.replace(" ", "");
						phoneNum = phoneNum.replace("-", "");

						if (phoneNum.startsWith("+")) {
							phoneNum = phoneNum.substring(3, phoneNum.length());
						}
						if (phoneNum.length() > 11) {
							phoneNum = phoneNum.substring(0, 11);
						}
						// If the cursor had no row, both fields are set to empty strings.
						nameEdit.setText(userName);
						mobileText.setText(phoneNum);
						// Puts the caret after the number.
						mobileText.setSelection(phoneNum.length());
						setCommitBttn();
					}
				}
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
