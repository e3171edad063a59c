/*
 * Captures a handwritten signature on a SignaturePad, saves it as a JPEG under external storage
 * and uploads it to one of two endpoints chosen by the "commitId" extra. With commitId 1,
 * uploadSignFile sends it, and success opens AuditStatusPage. With commitId 2, uploadIousSignFile
 * sends it together with order_id, and success closes the page, which then returns RESULT_OK with
 * "electron" set to true. The isSign flag, kept up to date by the pad's listener, decides whether
 * submitting is allowed. The page applies setOrientation(0) while it has focus and restores 1 when
 * it closes or leaves for another page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @describe 电子签名界面
 */
public class ElectronSignPage extends PageSingle {

	SignaturePad mSignaturePad = null;
	Button cleanBttn = null;
	Button commitBttn = null;
	LoadingDialog loadDialog = null;

	/**
	 * 1 or 2 picks the upload path; with any other value the submit button does nothing, even
	 * after signing.
	 */
	int commitId = -1;
	/**
	 * Read from the extras only when commitId is 2; otherwise it stays -1.
	 */
	int order_id = -1;

	/**
	 * True between onSigned and onClear; while it is false, submitting only shows a toast.
	 */
	boolean isSign = false;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.electron_sign_page);
		loadDialog = new LoadingDialog(this);

		commitId = getExtras().getInt("commitId");
		if (commitId == 2) {
			order_id = getExtras().getInt("order_id");
		}

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		final LinearLayout messageLayout = (LinearLayout) findViewById(R.id.messageLayout);

		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {
				// The hint overlay messageLayout is hidden as soon as drawing starts and shown
				// again only when the pad is cleared.
				messageLayout.setVisibility(View.GONE);
			}

			@Override
			public void onSigned() {
				messageLayout.setVisibility(View.GONE);
				isSign = true;
			}

			@Override
			public void onClear() {
				messageLayout.setVisibility(View.VISIBLE);
				isSign = false;
			}
		});

		cleanBttn = (Button) findViewById(R.id.cleanBttn);
		commitBttn = (Button) findViewById(R.id.commitBttn);

		cleanBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});

		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSign) {
					if (commitId == 1) {
						// createFile recycles the bitmap it is given, so that bitmap must not be
						// used again after this call.
						uploadSignFile(createFile(mSignaturePad
								.getSignatureBitmap()));
					} else if (commitId == 2) {
						uploadIousSignFile(createFile(mSignaturePad
								.getSignatureBitmap()));
					}

				} else {
					doToast("请签名再提交");
				}
			}
		});
	}

	@Override
	public void onFocus() {
		// Orientation 0 is applied each time this page gains focus.
		setOrientation(0);
		super.onFocus();
	}

	@Override
	public void onClose() {
		setOrientation(1);
		super.onClose();
		// Only the order-signing path reports a result, and it does so on every close, whether or
		// not an upload succeeded.
		if (commitId == 2) {
			Bundle extras = new Bundle();
			extras.putBoolean("electron", true);
			setResult(Activity.RESULT_OK, extras);
		}
	}

	private void uploadSignFile(String filepath) {
		// Checks the network first; an empty path means createFile failed, and nothing is uploaded
		// in that case.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		} else if (filepath.equals("")) {
			doToast("图片获取异常");
			return;
		}
		
		loadDialog.show();
		// The form fields carry userid and token, and the signature image goes as the single path
		// in signlist.
		Map<String, String> uploadStr = new HashMap<String, String>();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		uploadStr.put("userid", String.valueOf(user.getUserid()));
		uploadStr.put("token", user.getToken());

		ArrayList<String> signlist = new ArrayList<String>();
		signlist.add(filepath);

		Map<String, File> files = new HashMap<String, File>();
		
		File file = new File(filepath);
		files.put("download", file);

		HttpRequest.getInstance().uploadFiles(false,
				"https://api.loan-service.example/api.php?c=TakeCash&a=autograph", uploadStr, signlist,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onUploadResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onUploadResult(null);
					}
				});

	}

	/**
	 * On error_code 0 the pad is cleared, the orientation is restored and AuditStatusPage opens;
	 * error_code 2 opens LoginPage instead; any other failure only shows a toast.
	 */
	public void onUploadResult(String response) {
		loadDialog.hide();
		int error_code = 0;
		String message = null;
		int data = 0;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0
					&& JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				// loanid is read only when data is present and error_code is 0; otherwise data
				// stays 0.
				data = JSONUtils.getJSONInt(json, "loanid");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response means the transport failed; otherwise decoding or parsing failed.
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			mSignaturePad.clear();
			setOrientation(1);
			PageIntent intent = new PageIntent(this, AuditStatusPage.class);
			startPagement(intent);
		} else {
			if (error_code == 2) {
				setOrientation(1);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}

	}

	// 上传欠条签名
	private void uploadIousSignFile(String filepath) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		} else if (filepath.equals("")) {
			doToast("图片获取异常");
			return;
		}
		
		loadDialog.show();
		

		Map<String, String> uploadStr = new HashMap<String, String>();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		uploadStr.put("userid", String.valueOf(user.getUserid()));
		uploadStr.put("token", user.getToken());
		// Adds the order this signature belongs to, which the commitId 1 path does not send.
		uploadStr.put("order_id", String.valueOf(order_id));

		ArrayList<String> signlist = new ArrayList<String>();
		signlist.add(filepath);
		Map<String, File> files = new HashMap<String, File>();
		
		File file = new File(filepath);
		files.put("download", file);

		HttpRequest.getInstance().uploadFiles(false,
				"https://api.loan-service.example/api.php?c=Shopping&a=qianming", uploadStr, signlist,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onUploadIousResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onUploadIousResult(null);
					}
				});

	}

	/**
	 * Only error_code and message are read here. Success clears the pad and calls close, which
	 * leads to onClose reporting "electron".
	 */
	public void onUploadIousResult(String response) {
		loadDialog.hide();
		int error_code = 0;
		String message = null;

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
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			mSignaturePad.clear();
			close();

		} else {
			if (error_code == 2) {
				setOrientation(1);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	/**
	 * Writes the bitmap as a JPEG named by the current millisecond. The bitmap is recycled
	 * afterwards, so it cannot be used again. A write failure returns an empty path.
	 */
	private String createFile(Bitmap bitmap) {
		String filepath = "";
		if (bitmap == null) {
			return filepath;
		}

		// The path is <external storage>/xiaomi/xiaomi/picture/<current millis>.jpg, and missing
		// directories are created first.
		File file = Environment.getExternalStorageDirectory();
		if (file != null) {
			filepath = file.getAbsolutePath() + "/xiaomi/xiaomi/picture/";
			file = new File(filepath);
			if (!file.exists()) {
				file.mkdirs();
			}
			filepath += System.currentTimeMillis() + ".jpg";
		}

		file = new File(filepath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Writes at JPEG quality 100; a false return from compress empties the path after the
			// stream has been flushed and closed.
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			bitmap.recycle();
			fos.flush();
			fos.close();
			if (!written) {
				filepath = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			filepath = "";
		}
		return filepath;

	}
}
