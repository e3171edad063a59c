/*
 * Order confirmation page for a single order. It loads the order summary from the server, lets the
 * user change the delivery address and the invoice choice, and asks for agreement to two linked
 * documents. Confirming opens a trade-password dialog and submits the order with that password.
 * When the server reports a down payment, the page opens a payment page. Otherwise it makes a
 * second request and opens an electronic-signing page. The fields below hold the order state: the
 * confirm response fills them, the address picker may overwrite them, and the submit request sends
 * them back.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.DoubleDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.TradePasswordDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class OrderFirmPage extends PageSingle {

	/**
	 * Request codes passed to startPagementForResult. onPagementResult tells the returning page
	 * apart by these values.
	 */
	private final static int REQUEST_LOGIN = 1;
	private final static int REQUEST_ADDRESS = 2;
	private final static int REQUEST_ORDER_ELECTRON = 3;

	FrameLayout addressFrame = null;
	TextView userName = null;
	TextView userPhone = null;
	TextView addressText = null;
	CircleImage goodsImg = null;
	TextView nameText = null;
	TextView saleNumber = null;
	TextView priceText = null;
	TextView messageText = null;
	FrameLayout couposFrame = null;
	TextView couponsText = null;
	TextView orderTotal = null;
	TextView firstPay = null;
	FrameLayout iousFrame = null;
	FrameLayout firstFrame = null;
	TextView iousPay = null;
	FrameLayout monthFrame = null;
	TextView monthPay = null;
	TextView firstPayTime = null;
	ImageView noInvoice = null;
	ImageView hasInvoice = null;
	TextView freightText = null;
	TextView agreeText = null;
	ImageView agreeImage = null;
	Button confirmBttn = null;
	TradePasswordDialog tradeDialog = null;
	DoubleDialog doubDialog = null;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;

	/**
	 * District of the delivery address. It comes from the confirm response or the address picker,
	 * is passed to the address list when it opens, and is sent back on submit.
	 */
	int districtid = 0;

	/**
	 * Delivery details sent on submit. They start empty and stay empty until a confirm response
	 * with error_code 0 or an address change fills them.
	 */
	String address = "";
	String consignee = "";
	String mobile = "";
	String area = "";
	/**
	 * 1 means an invoice is wanted and 0 means none. It starts at 1 to match hasInvoice being
	 * preselected in onBuild.
	 */
	int invoiceId = 1;
	/**
	 * Comes from the page extras at first. A successful confirm response then overwrites it with
	 * the server's order_id.
	 */
	int order_id;
	int goods_num;

	/**
	 * Set only from the confirm response and sent unchanged on submit. The coupon list page is
	 * opened without a result, so choosing there does not change it.
	 */
	int coupon_id = 0;

	TextView returnText = null;
	FrameLayout networkFrame = null;

	/**
	 * URLs for the two agreement links, filled from the confirm response. A link tapped before the
	 * response arrives opens WebViewPage with an empty url.
	 */
	String weituo = "";
	String zhengxin = "";

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.order_firm_page);

		tradeDialog = new TradePasswordDialog(this);
		loadDialog = new LoadingDialog(this);
		doubDialog = new DoubleDialog(this);

		// The page must be started with these extras. getInt returns 0 for a missing key.
		order_id = this.getExtras().getInt("order_id");
		goods_num = this.getExtras().getInt("goods_num");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Pans the window instead of resizing it when the soft keyboard shows, which keeps the
		// fixed layout in place.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		addressFrame = (FrameLayout) findViewById(R.id.addressFrame);
		userName = (TextView) findViewById(R.id.userName);
		userPhone = (TextView) findViewById(R.id.userPhone);
		addressText = (TextView) findViewById(R.id.addressText);
		goodsImg = (CircleImage) findViewById(R.id.goodsImg);
		nameText = (TextView) findViewById(R.id.nameText);
		saleNumber = (TextView) findViewById(R.id.saleNumber);
		priceText = (TextView) findViewById(R.id.priceText);
		messageText = (TextView) findViewById(R.id.messageText);
		couposFrame = (FrameLayout) findViewById(R.id.couposFrame);
		couponsText = (TextView) findViewById(R.id.couponsText);
		orderTotal = (TextView) findViewById(R.id.orderTotal);
		firstFrame = (FrameLayout) findViewById(R.id.firstFrame);
		firstPay = (TextView) findViewById(R.id.firstPay);
		iousFrame = (FrameLayout) findViewById(R.id.iousFrame);
		iousPay = (TextView) findViewById(R.id.iousPay);
		monthFrame = (FrameLayout) findViewById(R.id.monthFrame);
		monthPay = (TextView) findViewById(R.id.monthPay);
		firstPayTime = (TextView) findViewById(R.id.firstPayTime);
		noInvoice = (ImageView) findViewById(R.id.noInvoice);
		hasInvoice = (ImageView) findViewById(R.id.hasInvoice);
		freightText = (TextView) findViewById(R.id.freightText);
		agreeImage = (ImageView) findViewById(R.id.agreeImage);
		agreeText = (TextView) findViewById(R.id.agreeText);
		confirmBttn = (Button) findViewById(R.id.confirmBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		addressFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OrderFirmPage.this,
						AddressListPage.class);
				Bundle extras = new Bundle();
				extras.putInt("districtid", districtid);
				intent.setExtras(extras);
				// Opened for a result so that a newly chosen address comes back through
				// REQUEST_ADDRESS. The current district is passed along to the list.
				startPagementForResult(intent, REQUEST_ADDRESS);
			}
		});

		couposFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OrderFirmPage.this,
						CouponListPage.class);
				startPagement(intent);
			}
		});

		// The two invoice images act as a radio pair. Each click selects one, deselects the other
		// and sets invoiceId to match.
		noInvoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invoiceId = 0;
				noInvoice.setSelected(true);
				hasInvoice.setSelected(false);
			}
		});
		hasInvoice.setSelected(true);
		hasInvoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invoiceId = 1;
				hasInvoice.setSelected(true);
				noInvoice.setSelected(false);
			}
		});

		// The agreement checkbox is only the selected state of this image. The confirm button
		// reads that state.
		agreeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agreeImage.setSelected(!agreeImage.isSelected());
			}
		});

		String wtfxxy = "《委托付款服务协议》";
		SpannableString spStr = new SpannableString(wtfxxy);
		// The span covers the whole bracketed title, so a tap anywhere on it opens the first
		// agreement URL in WebViewPage with sharing turned off.
		spStr.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xFF199DE8);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				PageIntent intent = new PageIntent(OrderFirmPage.this,
						WebViewPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "《委托付款服务协议》");
				bundle.putString("url", weituo);
				bundle.putBoolean("isShare", false);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		}, 0, wtfxxy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A transparent highlight stops the pressed link from drawing a colored background.
		agreeText.setHighlightColor(0x00000000);
		agreeText.append("本人已阅读并同意");
		// The final text is the fixed prefix followed by the two clickable titles, appended in
		// order.
		agreeText.append(spStr);

		String zxsqs = "《征信授权书》";
		spStr = new SpannableString(zxsqs);
		spStr.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xFF199DE8);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				PageIntent intent = new PageIntent(OrderFirmPage.this,
						WebViewPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "《征信授权书》");
				bundle.putString("url", zhengxin);
				bundle.putBoolean("isShare", false);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		}, 0, zxsqs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		agreeText.append(spStr);
		// Without LinkMovementMethod the TextView does not send taps to the ClickableSpans, and
		// both links would stay inert.
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());

		confirmBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The password dialog opens only after the agreement box is ticked. Otherwise a
				// toast names both documents.
				if (!agreeImage.isSelected()) {
					doToast("请阅读并同意《委托付款服务协议》《征信授权书》");
				} else {
					tradeDialog.show();
				}
			}
		});

		// The submit request starts from the entered trade password together with the invoice
		// choice at the moment of entry.
		tradeDialog
				.setOnPasswordCallback(new TradePasswordDialog.OnPasswordCallback() {

					@Override
					public void onPasswordCallback(String password) {
						getOrderSubmit(invoiceId, password);
					}
				});
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// The retry text sits inside the no-network frame and simply reruns the confirm request.
		returnText.setOnClickListener(new View.OnClickListener() {// 点击在试一次

					@Override
					public void onClick(View v) {
						getOrdetConsent();
					}
				});

		// The first data load happens at the end of setup, after every view the callbacks touch
		// has been found.
		getOrdetConsent();// 更具服务器取资料
	}

	@Override
	public void onFocus() {
		// The soft-input mode belongs to the shared activity window, so it is set again whenever
		// this page regains focus.
		super.onFocus();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	private void getOrdetConsent() {
		// The no-network frame shows only when offline. In that case no request is sent and the
		// loading animation never starts.
		networkFrame.setVisibility(JSONUtils.isNetwork(this.getActivity()) ? View.GONE
				: View.VISIBLE);
		if (JSONUtils.isNetwork(this.getActivity())) {
			// The shared App.drawable animation plays in loadImage until consentReturn clears it.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both the success and the error callback go to consentReturn. A failed request
			// arrives there as null.
			HttpRequest.getInstance().executePost(true,
					"http://api.shop.example/api.php?c=Shopping&a=orderconfirm", json,
					new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(String response) {
							consentReturn(response);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							consentReturn(null);
						}
					});
		}
	}

	/**
	 * Handles the confirm response, or null on failure. The body is a JSON object whose "safejson"
	 * string GatewayUtils.jsonDecrypt turns into the JSON that holds error_code, message and data.
	 * The address fields, order_id, districtid, coupon_id and the two URLs are written to fields.
	 * The display values stay local to this call.
	 */
	private void consentReturn(String response) {
		loadImage.setImageDrawable(null);// 结束动画
		loadImage.setVisibility(View.GONE);
		int error_code;
		String message;
		String goods_name = "";
		String goods_picture = "";
		float goods_amount = 0;
		float first_money = 0;
		int coupon_status = 0;
		float coupon_amount = 0;
		float ious_money = 0;
		float monthmoney = 0;
		int fenqi_times = 0;
		float serverfee = 0;
		String youhuixinxi = "";
		String attr_value = "";
		String attr_num = "";
		try {
			// A null response makes this parsing throw. The catch then sets error_code -1 with the
			// network-exception text, while malformed data gets the JSON-exception text.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// Fields change only when error_code is 0 and a data object is present. With
			// error_code 0 and no data, the views below show the local defaults: empty strings and
			// 0.
			if (error_code == 0
					&& JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				order_id = JSONUtils.getJSONInt(json, "order_id");
				consignee = JSONUtils.getJSONString(json, "consignee");
				mobile = JSONUtils.getJSONString(json, "mobile");
				area = JSONUtils.getJSONString(json, "area");
				address = JSONUtils.getJSONString(json, "address");
				districtid = JSONUtils.getJSONInt(json, "districtid");
				goods_name = JSONUtils.getJSONString(json, "goods_name");
				goods_picture = JSONUtils.getJSONString(json, "goods_picture");
				goods_amount = JSONUtils.getJSONFloat(json, "goods_amount");
				first_money = JSONUtils.getJSONFloat(json, "first_money");
				coupon_status = JSONUtils.getJSONInt(json, "coupon_status");
				coupon_amount = JSONUtils.getJSONFloat(json, "coupon_amount");
				coupon_id = JSONUtils.getJSONInt(json, "coupon_id");
				ious_money = JSONUtils.getJSONFloat(json, "ious_money");
				monthmoney = JSONUtils.getJSONFloat(json, "monthmoney");
				fenqi_times = JSONUtils.getJSONInt(json, "fenqi_times");
				serverfee = JSONUtils.getJSONFloat(json, "serverfee");
				youhuixinxi = JSONUtils.getJSONString(json, "youhuixinxi");
				attr_value = JSONUtils.getJSONString(json, "attr_value");
				attr_num = JSONUtils.getJSONString(json, "attr_num");
				weituo = JSONUtils.getJSONString(json, "weituo");
				zhengxin = JSONUtils.getJSONString(json, "zhengxin");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(response == null) ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			userName.setText(consignee);
			userPhone.setText(mobile);
			// Area and address are joined with no separator. For example, area "X District" and
			// address "No. 5" display as "X District No. 5".
			addressText.setText(area + address);

			ImagePool.getInstance().displayCloudImage(goodsImg, goods_picture,
					R.drawable.account_bitmap);
			nameText.setText(goods_name);
			saleNumber.setText("规格："+attr_value+"  数量："+attr_num);
			// The pattern always shows two decimals and at least one integer digit. For example,
			// 2999.5 becomes "2999.50" and 0 becomes "0.00".
			priceText.setText("¥"
					+ new DecimalFormat("##########0.00").format(goods_amount));
			// The asterisk is added even when the line is hidden, and the line shows only when the
			// server sends non-empty youhuixinxi.
			messageText.setVisibility(youhuixinxi.equals("") ? View.GONE
					: View.VISIBLE);
			messageText.setText("*" + youhuixinxi);
			couposFrame.setVisibility(coupon_status == 1 ? View.VISIBLE
					: View.GONE);
			couponsText.setText("共使用1张，已优惠" + coupon_amount + "元");

			orderTotal.setText("¥"
					+ new DecimalFormat("##########0.00").format(goods_amount));
			firstPay.setText("¥"
					+ new DecimalFormat("##########0.00").format(first_money));

			// If goods_amount is 3000 and first_money is 3000, the first-payment row shows and the
			// IOU and monthly rows hide, because the order is paid in full. If first_money is 0,
			// only the first-payment row hides. If it is 500, all three rows show.
			firstFrame.setVisibility(first_money == 0 ? View.GONE
					: View.VISIBLE);
			iousFrame.setVisibility(goods_amount == first_money ? View.GONE
					: View.VISIBLE);
			monthFrame.setVisibility(goods_amount == first_money ? View.GONE
					: View.VISIBLE);// 只有金额不相等总价时是分期才显示

			iousPay.setText("¥"
					+ new DecimalFormat("##########0.00").format(ious_money));

			// For monthmoney 262.5, serverfee 12 and fenqi_times 12, the text reads ¥262.50 in
			// enlarged dark type, then the service-fee note with 12.00, then "x12" and the period
			// word. Html.fromHtml applies the font and big tags.
			monthPay.setText(Html
					.fromHtml("<font color='#383838'><big><big>¥"
							+ new DecimalFormat("##########0.00")
							.format(monthmoney) + "</big></big>" + "(含服务费"
							+ new DecimalFormat("##########0.00")
							.format(serverfee) + "元)" + "</font>" + "x"
							+ fenqi_times + "期"));
		} else {
			// error_code 2 clears the stored token and opens login for a result. On a successful
			// login, onPagementResult reloads the page.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * Sends the submit request with the current delivery fields, the invoice flag, the trade
	 * password and coupon_id. Offline, it only shows a toast and the password is dropped.
	 */
	private void getOrderSubmit(int invoice, String zhifumima) {
		if (!JSONUtils.isNetwork(this.getActivity())) {
			doToast(R.string.no_network);
		} else {
			// The loading dialog stays up until a handler hides it. When no down payment is due it
			// stays up through the second request as well.
			loadDialog.show();

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
				json.put("districtid", districtid);// 区ID
				json.put("address", address);// 详细地址
				json.put("consignee", consignee);// 收货人姓名
				json.put("mobile", mobile);// 收货人电话
				json.put("invoice", invoice);// 是否开发票
				json.put("zhifumima", zhifumima);// 密码
				json.put("coupon_id", coupon_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,
					"http://api.shop.example/api.php?c=Shopping&a=ordersubmit", json,
					new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(String response) {
							onSubmitResult(response);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							onSubmitResult(null);
						}
					});
		}
	}

	/**
	 * Parses the submit response the same way as consentReturn. order_id and first_money start at
	 * -1 here and shadow the fields, so the values taken from this response are the ones used
	 * next.
	 */
	private void onSubmitResult(String response) {
		int error_code;
		String message;
		int order_id = -1;
		float first_money = -1;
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
				order_id = JSONUtils.getJSONInt(json, "order_id");
				first_money = JSONUtils.getJSONFloat(json, "first_money");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(response == null) ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// first_money above 0 sends the user to PaymentPage with typeId 4. Zero, or the -1
			// kept when data is missing, makes the no-down-payment request instead.
			if (first_money > 0) {// 有首付款时先支付首付，否则用白条生成合同
				loadDialog.hide();// 隐藏
				PageIntent intent = new PageIntent(OrderFirmPage.this,
						PaymentPage.class);// 跳转
				Bundle bundle = new Bundle();
				bundle.putInt("order_id", order_id);
				bundle.putInt("typeId", 4);
				intent.setExtras(bundle);
				startPagement(intent);
			} else {// 白条合同方式
				setIousSubmit(order_id);
			}
		} else if (error_code == 4) {
			// error_code 4 is handled as a wrong trade password. Retry logs a statistics event and
			// reopens the password dialog. Forgot-password logs a different event and opens the
			// recovery page.
			loadDialog.hide();
			doubDialog.setMessage("交易密码错误，请重试");
			doubDialog.setNegativeButton("重试", new PageDialog.OnClickListener() {
				@Override
				public void onClick(PageDialog dialog) {
					StatService.onEvent(getApplicationContext(), "bai_password_retry",
							"pass", 1);
					dialog.hide();// 隐藏
					tradeDialog.show();
				}
			});
			doubDialog.setPositiveButton("忘记密码", new PageDialog.OnClickListener() {
				@Override
				public void onClick(PageDialog dialog) {
					StatService.onEvent(getApplicationContext(),
							"bai_password_gorfet", "pass", 1);
					PageIntent intent = new PageIntent(OrderFirmPage.this, PasswordGetbackPage.class);
					startPagement(intent);
				}
			});
			doubDialog.show();
		} else {
			loadDialog.hide();// 隐藏
			// Here login opens without a result, so unlike the confirm flow, a successful login
			// does not reload or resubmit.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	/**
	 * 不用首付白条合同方式
	 *
	 * @param order_id
	 */
	private void setIousSubmit(int order_id) {
		// The no-down-payment request needs only the user credentials and the order_id returned by
		// submit. Both callbacks go to onIousResult.
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,
				"http://api.shop.example/api.php?c=Shopping&a=noshoufupay", json,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onIousResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onIousResult(null);
					}
				});
	}

	private void onIousResult(String response) {
		// Hiding the dialog first ends the wait that started in getOrderSubmit, whatever the
		// outcome.
		loadDialog.hide();
		int error_code;
		String message;
		int order_id = -1;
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
				order_id = JSONUtils.getJSONInt(json, "order_id");
				// The amount is read from the data, but its value is not kept.
				JSONUtils.getJSONFloat(json, "amount");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(response == null) ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// On success the signing page opens with commitId 2 and the order id. It is opened for
			// a result so that a completed signing can come back through REQUEST_ORDER_ELECTRON.
			PageIntent intent = new PageIntent(this, ElectronSignPage.class);// 跳转
			Bundle bundle = new Bundle();
			bundle.putInt("commitId", 2);
			bundle.putInt("order_id", order_id);
			intent.setExtras(bundle);
			startPagementForResult(intent, REQUEST_ORDER_ELECTRON);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Each branch needs its request code, RESULT_OK and non-null data, plus a true flag in
		// that data. Any other result is ignored.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getOrdetConsent();// 取资料
			}
		}

		if (requestCode == REQUEST_ADDRESS && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("ischange")) {
				consignee = data.getString("consignee");
				mobile = data.getString("mobile");
				// Only the displayed text uses the returned area. The area field keeps the
				// confirm-response value, and area is not part of the submit request.
				String area = data.getString("area");
				address = data.getString("address");
				// The new districtid and address details replace the fields that getOrderSubmit
				// sends, so a later submit uses the chosen address.
				districtid = data.getInt("districtid");

				userName.setText(consignee);
				userPhone.setText(mobile);
				addressText.setText(area + address);
			}
		}

		if (requestCode == REQUEST_ORDER_ELECTRON && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("electron")) {
				// After signing, closeAll runs first and then the order list page opens, which
				// leaves the order list as the page on screen.
				closeAll();
				PageIntent intent = new PageIntent(this, MyOrdersPage.class);// 跳转+刷新
				startPagement(intent);
			}
		}
	}
}
