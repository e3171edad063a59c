/*
 * This page is the first step of a loan application. It collects a real name, an ID card number
 * and a bank card, and the bank card is required only when styeId is 1 or 4. onBuild wires the
 * views and calls getPerfectData. That method posts the user token, and onGetResult decrypts the
 * reply and fills the form, either as editable fields or as masked read-only text. The next button
 * validates the input and calls setPerfectData, and onSetResult then opens PerfectInformationTwo.
 * Bank card choices come back through onPagementResult and update bankid, which both the submit
 * request and setButtonClick rely on.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.obvador.xiaomi.object.HttpRequest.ResultListener;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;
import com.obvador.xiaomi.widget.ChineseEdit;

import java.text.ParseException;

import org.json.JSONObject;

public class PerfectInformationOne extends PageSingle{

	ChineseEdit nameEdit = null;
	TextView nameText = null;
	EditText idNumberEdit = null;
	TextView idNumberText = null;
	ImageView isNumberError = null;
	TextView bankMessage = null;
	TextView banlkChanged = null;
	/**
	 * Read from the extras in onBuild; the values 1 and 4 make the bank card mandatory, and every
	 * other value leaves it optional. Bundle.getInt gives 0 when the key is absent, which counts
	 * as optional.
	 */
	int styeId = -1;

	FrameLayout noHas = null;
	FrameLayout haveHas = null;
	ImageView bankLogo = null;
	TextView bankName = null;
	TextView bankId = null;

	Button nextBttn = null;

	TextView returnText = null;
	FrameLayout networkFrame = null;

	/**
	 * Request codes that let onPagementResult tell apart the login, add-card, step-two and
	 * card-list pages.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_ADD_CARD = 2;
	private static final int REQUEST_TO_TWO = 3;
	private static final int REQUEST_ADD_LIST = 4;

	/**
	 * Stays at -1 until the server or a child page supplies a card id. Submitting with styeId 1 or
	 * 4 needs it to be above 0.
	 */
	int bankid = -1;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.prtfect_information_one);

		loadDialog = new LoadingDialog(this);
		styeId = getExtras().getInt("styeId");

		ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		nameEdit = (ChineseEdit)this.findViewById(R.id.nameEdit);
		nameText = (TextView)this.findViewById(R.id.nameText);
		final View nameLine = this.findViewById(R.id.nameLine);
		idNumberEdit = (EditText)this.findViewById(R.id.idNumberEdit);
		idNumberText = (TextView)this.findViewById(R.id.idNumberText);
		isNumberError = (ImageView)this.findViewById(R.id.isNumberError);
		final View idNumberLine = this.findViewById(R.id.idNumberLine);

		bankMessage = (TextView)this.findViewById(R.id.bankMessage);
		banlkChanged = (TextView)this.findViewById(R.id.banlkChanged);
		noHas = (FrameLayout) this.findViewById(R.id.noHas);
		haveHas = (FrameLayout) this.findViewById(R.id.haveHas);
		bankLogo = (ImageView)this.findViewById(R.id.bankLogo);
		bankName = (TextView)this.findViewById(R.id.bankName);
		bankId = (TextView)this.findViewById(R.id.bankId);

		nextBttn = (Button)this.findViewById(R.id.nextBttn);
		loadImage = (ImageView)this.findViewById(R.id.loadImage);

		nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The underline view's focusable state follows the name edit's focus.
				nameLine.setFocusable(hasFocus);
			}
		});
		nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
            	// Recomputes the next button's enabled state after every edit.
            	setButtonClick();
            }
        });

		idNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				idNumberLine.setFocusable(hasFocus);
			}
		});
		idNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Hides the ID error icon as soon as the user changes the number.
            	isNumberError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
            	setButtonClick();
            }
        });

		// For styeId 1 or 4 the label reads as a required withdrawal card. Otherwise Html renders
		// a grey "optional" hint after the label.
		bankMessage.setText(styeId == 1 || styeId == 4 ? "取现银行卡" : Html.fromHtml("银行卡　　<font color=#b8b8c0>可不填</font>"));

		noHas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown only when there is no card; it opens the add-card page with addStyle 1,
				// and the result returns under REQUEST_ADD_CARD.
				PageIntent intent = new PageIntent(PerfectInformationOne.this, AddBankCardPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("addStyle", 1);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_ADD_CARD);
			}
		});

		haveHas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The card frame and the change link both open the card list with comId 1, and the
				// picked card returns under REQUEST_ADD_LIST.
				PageIntent intent = new PageIntent(PerfectInformationOne.this, BankCardListPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("comId", 1);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_ADD_LIST);
			}
		});

		banlkChanged.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(PerfectInformationOne.this, BankCardListPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("comId", 1);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_ADD_LIST);
			}
		});

		nextBttn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: empty name, non-Chinese name, empty ID, invalid ID,
				// then a missing card when one is required. The first failure shows a toast and
				// stops the submission.
				String realname = nameEdit.getText().toString().trim();
				String isCard =  idNumberEdit.getText().toString().trim();
				if (TextUtils.isEmpty(realname)) {
					doToast("请输入真实姓名");
					return;
				}
				if (!RegHelper.checkNameChese(realname)) {
					doToast("请输入真实中文姓名");
					return;
				}
				if (TextUtils.isEmpty(isCard)) {
					doToast("请输入身份证号码");
					return;
				}
				// If IDCardValidate throws ParseException, the trace is printed and submission
				// carries on, because the catch block has no return.
				try {
					if (!RegHelper.IDCardValidate(isCard)) {
						doToast("身份证号码有误，请重新输入");
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (styeId == 1 || styeId ==4) {
					if (bankid <= 0) {
						doToast("请添加银行卡");
						return;
					}
				}
				setPerfectData(realname, isCard);
			}
		});

		returnText = (TextView)this.findViewById(R.id.returnText);
		networkFrame = (FrameLayout)this.findViewById(R.id.networkFrame);

		returnText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerfectData();
			}
		});

		// Initial load. The returnText link in the offline frame reruns the same request.
		getPerfectData();

	}

	/**
	 * Enables the next button from the current text. With a mandatory card, the displayed card
	 * text must be longer than 10 characters, so an empty bankId view keeps the button disabled.
	 */
	private void setButtonClick(){
		String realname = nameEdit.getText().toString().trim();
		String isCard =  idNumberEdit.getText().toString().trim();
		String bankid =  bankId.getText().toString().trim();
		if (styeId == 1 || styeId ==4) {
			nextBttn.setEnabled(realname.length() > 0 && isCard.length() > 0 && bankid.length() > 10 ? true : false);
		}else{
			nextBttn.setEnabled(realname.length() > 0 &&  isCard.length() > 0 ? true : false);
		}
	}

	private void getPerfectData(){
		// Without a network the offline frame is shown and no request is sent.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}
		// The animated spinner started here is stopped at the start of onGetResult.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		JSONObject jsonMain = new JSONObject();
		App application = (App) getApplication();
		UserToken user = application.getUserToken();
		try {
			jsonMain.put("userid", user.getUserid());
			jsonMain.put("token", user.getToken());
			// mymark is sent only when the bank card is optional.
			if (styeId != 1 && styeId != 4) {
				jsonMain.put("mymark", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks end in onGetResult. A failure passes null, which later picks the
		// network_exception message.
		HttpRequest.getInstance().executePost(true, "https://api.lender.example/api.php?c=Applyforloan&a=stepone", jsonMain, new ResultListener() {

			@Override
			public void onRightResult(String result) {
				onGetResult(result);
			}

			@Override
			public void onErrorResult(String error) {
				onGetResult(null);
			}
		});
	}

	private void onGetResult(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		String realname = "";
		String idcardnumber = "";
		String banknumber = "";
		String bank = "";
		String img = "";
		// This local shadows the field; the assignment to this.bankid below is what updates the
		// page's state.
		int bankid = -1;
		int xinshen_status = -1;
		int error_code = -1;
		String message = "";
		try {
			// A null result makes parsing throw, so network failures land in the catch block like
			// malformed replies.
			JSONObject jRoot = new JSONObject(result);
			String safeString = jRoot.getString("safejson");
			// The real reply sits encrypted under "safejson"; error_code and message are read only
			// from the decrypted object.
			safeString = GatewayUtils.jsonDecrypt(safeString);
			jRoot = new JSONObject(safeString);
			error_code = jRoot.getInt("error_code");
			message = JSONUtils.getJSONString(jRoot, "message");
			if (error_code == 0) {

				// When "data" is missing, the defaults stay, so xinshen_status remains -1 and the
				// read-only views are shown with empty text.
				if (JSONUtils.getJSONObjectText(jRoot, "data")) {
					JSONObject jData = jRoot.getJSONObject("data");
					realname = JSONUtils.getJSONString(jData, "realname");
					idcardnumber = JSONUtils.getJSONString(jData, "idcardnumber");
					banknumber = JSONUtils.getJSONString(jData, "banknumber");
					bank = JSONUtils.getJSONString(jData, "bank");
					img = JSONUtils.getJSONString(jData, "img");
					bankid = JSONUtils.getJSONInt(jData, "bankid");
					this.bankid = bankid;
					xinshen_status = JSONUtils.getJSONInt(jData, "xinshen_status");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
		}

		if (error_code == 0) {
			// Only xinshen_status 0 shows the editable fields; any other value shows the read-only
			// name and masked ID.
			nameEdit.setVisibility(xinshen_status == 0 ? View.VISIBLE : View.GONE);
			nameText.setVisibility(xinshen_status == 0 ? View.GONE : View.VISIBLE);
			idNumberEdit.setVisibility(xinshen_status == 0 ? View.VISIBLE : View.GONE);
			idNumberText.setVisibility(xinshen_status == 0 ? View.GONE : View.VISIBLE);

			nameEdit.setText(realname);
			nameEdit.setSelection(realname.length());
			nameText.setText(realname);

			idNumberEdit.setText(idcardnumber);
			idNumberEdit.setSelection(idcardnumber.length());
			// keep the first six and last four characters, mask the rest
			String startNum = "";
			// Characters at index 6 up to length-5 become stars. For an 18-character number
			// "110101199001011234", indexes 6 to 13 are masked, giving "110101********1234". A
			// number of 10 or fewer characters is shown unmasked.
			for (int i = 0; i < idcardnumber.length(); i++) {
				if (i < (idcardnumber.length() - 4) && i > 5) {
					startNum += "*";
				}else{
					startNum += idcardnumber.charAt(i);
				}
			}
			idNumberText.setText(startNum);

			// A card number longer than 5 characters counts as an existing card; otherwise the
			// add-card frame is shown.
			haveHas.setVisibility(banknumber.length() > 5 ? View.VISIBLE : View.GONE);
			noHas.setVisibility(banknumber.length() > 5 ? View.GONE : View.VISIBLE);
			banlkChanged.setVisibility(banknumber.length() > 5 ? View.VISIBLE : View.GONE);

			ImagePool.getInstance().displayCloudImage(bankLogo, img);
			bankName.setText(bank);
			// This formatted text is what setButtonClick measures against its 10-character
			// threshold.
			bankId.setText(RegHelper.getBankCard(banknumber, 4));

			// Re-evaluates the button now that the fields and card text are filled from the
			// server.
			setButtonClick();
		}else{
			// Error code 2 clears the stored token and opens login for a result. A successful
			// login then reloads this page's data through onPagementResult.
			if (error_code == 2) {
				App application = (App) getApplication();
				application.setUserToken(null);

				PageIntent intent = new PageIntent(PerfectInformationOne.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * loadDialog covers the submit request, and loadImage covers the initial load.
	 */
	LoadingDialog loadDialog = null;
	ImageView loadImage = null;

	private void setPerfectData(String realname, String idcardnumber){
		// Unlike getPerfectData, this shows a toast rather than the offline frame.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		JSONObject jsonMain = new JSONObject();
		App application = (App) getApplication();
		UserToken user = application.getUserToken();
		try {
			jsonMain.put("userid", user.getUserid());
			jsonMain.put("token", user.getToken());
			jsonMain.put("realname", realname);
			jsonMain.put("idcardnumber", idcardnumber);
			// Sends the field bankid, which is still -1 when the card is optional and none was
			// chosen.
			jsonMain.put("bankid", bankid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stores the card id in App before the server has answered, so it is set even if the
		// submit fails.
		application.setBankId(bankid);

		HttpRequest.getInstance().executePost(true, "https://api.lender.example/api.php?c=Applyforloan&a=steponesubmit", jsonMain, new ResultListener() {

			@Override
			public void onRightResult(String result) {
				onSetResult(result);
			}

			@Override
			public void onErrorResult(String error) {
				onSetResult(null);
			}
		});
	}

	private void onSetResult(String result){
		// Hides the dialog first so that every outcome, including the catch path, dismisses it.
		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			JSONObject jRoot = new JSONObject(result);
			String safeString = jRoot.getString("safejson");
			safeString = GatewayUtils.jsonDecrypt(safeString);
			jRoot = new JSONObject(safeString);
			error_code = jRoot.getInt("error_code");
			message = JSONUtils.getJSONString(jRoot, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
		}

		// Success opens step two with the same styeId, and its result returns under
		// REQUEST_TO_TWO.
		if (error_code == 0) {
			PageIntent intent = new PageIntent(PerfectInformationOne.this, PerfectInformationTwo.class);
			Bundle bundle = new Bundle();
			bundle.putInt("styeId", styeId);
			intent.setExtras(bundle);
			startPagementForResult(intent, REQUEST_TO_TWO);
		}else{
			if (error_code == 2) {
				App application = (App) getApplication();
				application.setUserToken(null);

				PageIntent intent = new PageIntent(PerfectInformationOne.this, LoginPage.class);
				// Login is opened here without a request code, so onPagementResult receives no
				// login result from this path.
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {

		// Every branch needs RESULT_OK and a non-null bundle. The child page also has to set
		// its own success flag, except for the card list, which has none.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data!= null) {
			if (data.getBoolean("login")) {
				getPerfectData();
			}
		}
		if (requestCode == REQUEST_TO_TWO && resultCode == Activity.RESULT_OK && data!= null) {
			if (data.getBoolean("information")) {
				// Passes step two's bundle on as this page's own result and closes, so the
				// "information" flag reaches whoever opened this page.
				setResult(Activity.RESULT_OK, data);
				close();
			}
		}
		if (requestCode == REQUEST_ADD_CARD && resultCode == Activity.RESULT_OK && data!= null) {
			// The add-card page must set addBank. Its id, number, bank name and logo replace the
			// card shown here, and bankid is updated for the submit request.
			if (data.getBoolean("addBank")) {
				haveHas.setVisibility(View.VISIBLE);
				noHas.setVisibility(View.GONE);

				bankid = data.getInt("id");
				String banknumber = data.getString("banknumber");
				String bank = data.getString("bank");
				String img = data.getString("img");

				ImagePool.getInstance().displayCloudImage(bankLogo, img);
				bankName.setText(bank);
				bankId.setText(RegHelper.getBankCard(banknumber, 4));

				setButtonClick();
			}
		}

		// Any OK result with a bundle is taken as a picked card.
		if (requestCode == REQUEST_ADD_LIST && resultCode == Activity.RESULT_OK && data!= null) {
			haveHas.setVisibility(View.VISIBLE);
			noHas.setVisibility(View.GONE);

			bankid = data.getInt("id");
			String img = data.getString("img");
			String bank = data.getString("bank");
			String banknumber = data.getString("banknumber");

			ImagePool.getInstance().displayCloudImage(bankLogo, img);
			bankName.setText(bank);
			bankId.setText(RegHelper.getBankCard(banknumber, 4));

			// Re-evaluates the button because the new card text may now pass the length threshold.
			setButtonClick();
		}
	}
}
