/*
 * Shows one order on a two-tab screen: a timeline of status entries and a details view with
 * context-dependent action buttons. onBuild reads the order id, starting tab and display values
 * from the page extras, binds the views and wires every listener, then selects the starting tab.
 * Each tab change through tabLayout's page listener fetches that tab's data. Every request posts
 * userid, token and order_id, and the reply's "safejson" field is decrypted by GatewayUtils before
 * parsing. error_code 0 means success and 2 clears the stored token and opens LoginPage.
 * onDetailResult stores order_status, shouhou_status-dependent flags, first_money and zhifu_status
 * in fields, so the button handlers act on whatever the last detail load returned; isupdate tells
 * the caller through onClose whether the order changed.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.MyOrderDialog;
import com.obvador.xiaomi.dialog.OrderCancleDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.PagerLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersStatusDetails extends PageSingle {
	PagerLayout tabLayout = null;
	ListView listView = null;
	FrameLayout phoneFrame = null;
	FrameLayout logistFrame = null;
	FrameLayout goodsFrame = null;
	FrameLayout buttonFrame = null;
	TextView logistText = null;
	TextView logistTime = null;
	TextView logist = null;
	TextView userName = null;
	TextView userPhone = null;
	TextView orderAdress = null;
	CircleImage goodsImage = null;
	TextView goodsMessage = null;
	TextView saleNumber = null;
	TextView goodsPrice = null;
	TextView orderId = null;
	TextView orderTime = null;
	TextView totalMoney = null;
	TextView hasFirst = null;
	TextView payMessage = null;
	FrameLayout moneyFrame = null;
	TextView monthPay = null;
	FrameLayout firstFrame = null;
	TextView firstTime = null;
	TextView payStatus = null;
	TextView order_phone = null;
	Button bttnLeft = null;
	Button bttnCenter = null;
	Button bttnRight = null;
	ImageView loadImage = null;
	OrderCancleDialog cancleDialog = null;

	List<StatuObject> datalist = null;
	StatuAdapter mAdapter = null;
	LoadingDialog loadDialog = null;
	MyOrderDialog orderDialog = null;

	int order_id;
	int goods_id;
	int refund_id;
	int status;
	int chakan_status;
	int shouhou_status;
	/**
	 * Stays -1 until onDetailResult stores the server value; -1 matches no branch in the three
	 * button handlers, so taps before the first detail load do nothing.
	 */
	int order_status = -1;
	/**
	 * The payment branch of bttnRight opens PaymentPage only when this is 0; the initial -1 or any
	 * other value shows the insufficient-credit toast instead.
	 */
	int zhifu_status = -1;
	/**
	 * Chooses between payment and signing for order_status 0: greater than 0 leads to PaymentPage,
	 * 0 or less to ElectronSignPage.
	 */
	float first_money = 0;
	/**
	 * Index of the visible tab, 0 for status and 1 for details; it starts from the extras,
	 * onPageChange updates it, and the retry text uses it to pick which request to repeat.
	 */
	int styleId = 0;
	/**
	 * Comes from the extras, not the server; onDetailResult parses it with MyOrdersPage.parseMoney
	 * and, when the result is above 0, shows the per-installment price and moneyFrame.
	 */
	String everyMoneyOne;
	/**
	 * Quantity shown in saleNumber; it is taken from the extras and is not refreshed by the detail
	 * response.
	 */
	String num = null;

	TextView returnText = null;
	FrameLayout networkFrame = null;
	TextView agreeText = null;

	/**
	 * Request codes passed to startPagementForResult and matched in onPagementResult;
	 * REQUEST_LOGIN is used when the details request needs a login, REQUEST_LOGINS when the status
	 * request does.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_LOGINS = 2;
	private static final int REQUEST_AFTER_SALES = 3;
	private static final int REQUEST_PAYMENT = 4;
	private static final int REQUEST_ELECTRON = 5;
	/**
	 * Agreement URLs filled by onDetailResult and read only when a link is tapped, so a tap always
	 * uses the value from the latest detail load.
	 */
	String weituo = "";
	String zhengxin = "";
	/**
	 * Set after any successful change to the order (cancel, receipt confirmation, payment,
	 * signing, after-sales); onClose then returns RESULT_OK with isDetails true so the caller can
	 * refresh.
	 */
	boolean isupdate = false;

	/**
	 * Order matters here: the dialogs and views are created before listeners that use them, and
	 * tabLayout.setPosition runs only after every listener is attached.
	 */
	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.order_status_details);
		cancleDialog = new OrderCancleDialog(this);
		loadDialog = new LoadingDialog(this);
		orderDialog = new MyOrderDialog(this);

		// Bundle.getInt returns 0 for a missing key, so an absent styleId opens the status tab and
		// an absent order_id requests order 0.
		order_id = getExtras().getInt("order_id");
		styleId = getExtras().getInt("styleId");
		status = getExtras().getInt("status");
		shouhou_status = getExtras().getInt("shouhou_status");
		chakan_status = getExtras().getInt("chakan_status");
		everyMoneyOne = getExtras().getString("everyMoneyOne");
		num = getExtras().getString("num");

		this.loadImage = (ImageView) this.findViewById(R.id.loadImage);
		final TextView appTitle = (TextView) this.findViewById(R.id.appTitle);
		ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		final FrameLayout orderStatus = (FrameLayout) this
				.findViewById(R.id.orderStatus);
		final FrameLayout orderDetails = (FrameLayout) this
				.findViewById(R.id.orderDetails);

		this.tabLayout = (PagerLayout) this.findViewById(R.id.tabLayout);
		this.listView = (ListView) this.findViewById(R.id.listView);
		this.phoneFrame = (FrameLayout) this.findViewById(R.id.phoneFrame);
		this.order_phone = (TextView) this.findViewById(R.id.order_phone);
		this.logistFrame = (FrameLayout) this.findViewById(R.id.logistFrame);
		this.logist = (TextView) this.findViewById(R.id.logist);
		this.logistText = (TextView) this.findViewById(R.id.logistText);
		this.logistTime = (TextView) this.findViewById(R.id.logistTime);
		this.userName = (TextView) this.findViewById(R.id.userName);
		this.userPhone = (TextView) this.findViewById(R.id.userPhone);
		this.orderAdress = (TextView) this.findViewById(R.id.orderAdress);
		this.goodsFrame = (FrameLayout) this.findViewById(R.id.goodsFrame);
		this.goodsImage = (CircleImage) this.findViewById(R.id.goodsImage);
		this.goodsMessage = (TextView) this.findViewById(R.id.goodsMessage);
		this.saleNumber = (TextView) this.findViewById(R.id.saleNumber);
		this.goodsPrice = (TextView) this.findViewById(R.id.goodsPrice);
		this.orderId = (TextView) this.findViewById(R.id.orderId);
		this.orderTime = (TextView) this.findViewById(R.id.orderTime);
		this.totalMoney = (TextView) this.findViewById(R.id.totalMoney);
		this.hasFirst = (TextView) this.findViewById(R.id.hasFirst);
		this.payMessage = (TextView) this.findViewById(R.id.payMessage);
		this.moneyFrame = (FrameLayout) this.findViewById(R.id.moneyFrame);
		this.monthPay = (TextView) this.findViewById(R.id.monthPay);
		this.firstFrame = (FrameLayout) this.findViewById(R.id.firstFrame);
		this.firstTime = (TextView) this.findViewById(R.id.firstTime);
		this.payStatus = (TextView) this.findViewById(R.id.payStatus);
		this.agreeText = (TextView) this.findViewById(R.id.agreeText);
		this.buttonFrame = (FrameLayout) this.findViewById(R.id.buttonFrame);
		this.bttnLeft = (Button) this.findViewById(R.id.bttnLeft);
		this.bttnCenter = (Button) this.findViewById(R.id.bttnCenter);
		this.bttnRight = (Button) this.findViewById(R.id.bttnRight);
		this.returnText = (TextView) this.findViewById(R.id.returnText);
		this.networkFrame = (FrameLayout) this.findViewById(R.id.networkFrame);

		order_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:400-0000000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		// The span covers the whole string, from 0 to its length, so the entire bracketed title is
		// one clickable link.
		SpannableString spStr = new SpannableString("《委托付款服务协议》");
		spStr.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Overrides the default link styling: a fixed blue colour and no underline.
				ds.setColor(Color.parseColor("#199de8"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {

				// Opens the agreement in WebViewPage using the weituo URL from the latest detail
				// response, with sharing turned off.
				PageIntent intent = new PageIntent(OrdersStatusDetails.this,
						WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "《委托付款服务协议》");
				extras.putString("url", weituo);
				extras.putBoolean("isShare", false);
				intent.setExtras(extras);
				startPagement(intent);

			}
		}, 0, "《委托付款服务协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A transparent highlight removes the background flash TextView draws on a pressed span.
		agreeText.setHighlightColor(Color.TRANSPARENT);
		// The text is built by appending, so the plain prefix comes first and then the two
		// clickable titles in order.
		agreeText.append("已签署合同");
		agreeText.append(spStr);

		SpannableString spStr1 = new SpannableString("《征信授权书》");
		spStr1.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#199de8"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {

				PageIntent intent = new PageIntent(OrdersStatusDetails.this,
						WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "《征信授权书》");
				extras.putString("url", zhengxin);
				extras.putBoolean("isShare", false);
				intent.setExtras(extras);
				startPagement(intent);

			}
		}, 0, "《征信授权书》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		agreeText.append(spStr1);

		// Without LinkMovementMethod the TextView does not pass touches to its ClickableSpans, and
		// neither link would respond.
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());

		// Uses the status passed in the extras, not the server's order_status; for values 0 to 3
		// the logistics row and its header are hidden for the whole life of the page.
		if (this.status == 0 || this.status == 1 || this.status == 2
				|| this.status == 3) {
			this.logistFrame.setVisibility(View.GONE);
			this.logist.setVisibility(View.GONE);
		}

		this.tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {

			@Override
			public void onPageChange(int position) {
				// Storing the position keeps styleId in step with the visible tab, which the retry
				// handler below depends on.
				styleId = position;
				hideInputMethod();
				orderStatus.setSelected(position == 0);
				orderDetails.setSelected(position == 1);
				appTitle.setText(position == 0 ? "订单状态" : "订单详情");
				// Each tab change fires a fresh request, so switching back and forth reloads the
				// data every time.
				if (position == 0)
					getOrderStatus();
				if (position == 1)
					getOrderDetail();
			}
		});

		orderStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabLayout.setPosition(0);
			}
		});

		orderDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabLayout.setPosition(1);
			}
		});

		this.goodsFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OrdersStatusDetails.this,
						GoodsDetailsPage.class);
				Bundle extras = new Bundle();
				extras.putInt("order_id", order_id);
				extras.putInt("goods_id", goods_id);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});

		this.logistFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OrdersStatusDetails.this,
						LogisticsDetail.class);
				Bundle extras = new Bundle();
				extras.putInt("order_id", order_id);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});

		this.bttnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branches mirror the labels onDetailResult gives bttnLeft: cancel for 0, 1,
				// 3, 4 and 12, logistics for the after-sales-done cases, and the IOU bill for 9 or
				// 10.
				if (order_status == 0 || order_status == 1 || order_status == 3
						|| order_status == 4 || order_status == 12) {
					StatService.onEvent(getApplicationContext(),
							"my_bil_detail_cancel", "pass", 1);
					// The callback is attached right after show; the reason type and text the user
					// picks are sent as a cancel request with flag 1.
					cancleDialog.show();
					cancleDialog
							.setOnOrderCncleCallback(new OrderCancleDialog.OnOrderCncleCallback() {

								@Override
								public void onOrderCallback(int reasontype,
										String message) {
									setCancleOrders(order_id, reasontype,
											message, 1);
								}
							});
				} else if (order_status == 7 && shouhou_status == 2
						|| order_status == 10 && shouhou_status == 2
						&& chakan_status == 3) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_wuliu_detail", "pass", 1);
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							LogisticsDetail.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagement(intent);
				} else if (order_status == 9 || order_status == 10
						&& chakan_status != 3) {
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							IousBillsDetailPage.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagement(intent);
				}
			}
		});

		this.bttnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For order_status 0 the choice depends on first_money: with 0.00 the first branch
				// fails and the else-if below sends the user to signing instead of payment.
				if (order_status == 0 && first_money > 0) {
					if (zhifu_status == 0) {
						PageIntent intent = new PageIntent(
								OrdersStatusDetails.this, PaymentPage.class);
						Bundle extras = new Bundle();
						extras.putInt("order_id", order_id);
						extras.putInt("typeId", 5);
						intent.setExtras(extras);
						// Started for a result so that a returned payStatus of true marks the
						// order updated and reloads details in onPagementResult.
						startPagementForResult(intent, REQUEST_PAYMENT);
					} else
						doToast("您的白条额度不足，无法支付");
				} else if (order_status == 1
						|| order_status == 0 && first_money <= 0) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_sign_confirm", "pass", 1);
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							ElectronSignPage.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					extras.putInt("commitId", 2);
					intent.setExtras(extras);
					// Signing returns through REQUEST_ELECTRON; an "electron" flag of true in the
					// result triggers the reload.
					startPagementForResult(intent, REQUEST_ELECTRON);
				}

				else if (order_status == 4) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_detail_resign", "pass", 1);
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							ElectronSignPage.class);
					Bundle extras = new Bundle();
					extras.putInt("commitId", 2);
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_ELECTRON);
				} else if (order_status == 5) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_fahuotixing", "pass", 1);
					// Status 5 has no page to open; it sends a remind-to-ship request instead.
					getTimeData(order_id);
				} else if (order_status == 6) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_shouhuo_confirm", "pass", 1);
					// The dialog only confirms the choice; hiding it first and then calling
					// getConfirmation sends the receipt confirmation.
					orderDialog.setMessage("你确认已经收到货了吗？");
					orderDialog.setPositiveButton("确认",
							new PageDialog.OnClickListener() {

								@Override
								public void onClick(PageDialog dialog) {
									dialog.hide();
									getConfirmation(order_id);
								}
							});
					orderDialog.show();
				} else if (order_status == 7 && shouhou_status == 2
						|| order_status == 10 && chakan_status != 3
						|| order_status == 10 && shouhou_status == 2
						&& chakan_status == 3 || order_status == 13) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_shou_apply", "pass", 1);
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							AfterServiceList.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_AFTER_SALES);
				} else if (order_status == 9 || order_status == 11) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_delete", "pass", 1);
					// Deletion reuses the cancel request with flag 2, reason type 0 and an empty
					// reason; on success onCloseResult returns isDetails to the caller and closes.
					setCancleOrders(order_id, 0, "", 2);
				}
			}
		});

		this.bttnCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// bttnCenter is shown only for status 6 and the after-sales-done cases, and these
				// two branches match exactly those labels.
				if (order_status == 6) {
					StatService.onEvent(getApplicationContext(),
							"my_bill_wuliu_detail", "pass", 1);
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							LogisticsDetail.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagement(intent);
				} else if (order_status == 7 && shouhou_status == 2
						|| order_status == 10 && shouhou_status == 2
						&& chakan_status == 3) {
					PageIntent intent = new PageIntent(OrdersStatusDetails.this,
							IousBillsDetailPage.class);
					Bundle extras = new Bundle();
					extras.putInt("order_id", order_id);
					intent.setExtras(extras);
					startPagement(intent);
				}
			}
		});

		// The listener is already registered above, so if setPosition notifies it, the starting
		// tab's first request runs from here.
		this.tabLayout.setPosition(styleId);

		this.returnText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry text repeats whichever request belongs to the current tab, based on
				// styleId.
				if (styleId == 0)
					getOrderStatus();
				if (styleId == 1)
					getOrderDetail();
			}
		});
	}

	@Override
	public void onClose() {
		// The result is set before super.onClose so that it reaches the caller along with the
		// close.
		if (isupdate) {
			Bundle extras = new Bundle();
			extras.putBoolean("isDetails", true);
			setResult(Activity.RESULT_OK, extras);
		}
		super.onClose();
	}

	private void getTimeData(int order_id) {
		// Checks the network before showing the loading dialog, so an offline tap only shows a
		// toast and leaves no dialog open.
		if (JSONUtils.isNetwork(getActivity()) == false) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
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

		// Both outcomes go to onRemindResult; an error passes null, which makes the JSONObject
		// constructor throw and selects the network_exception message.
		HttpRequest.getInstance().executePost(true,
				"https://api.shop.example/api.php?c=Myorder&a=remindReceipt",
				json, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onRemindResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onRemindResult(null);
					}
				});
	}

	/**
	 * Only status 0 (server message) and 1 (remind again tomorrow) produce a toast on success;
	 * error code 2 clears the token and opens login, and other error codes show nothing.
	 */
	private void onRemindResult(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		int status = -1;
		try {
			JSONObject json = new JSONObject(response);
			// Every reply wraps its payload in an encrypted "safejson" string; it must be
			// decrypted and parsed again before error_code can be read.
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			error_code = json.getInt("error_code");

			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					status = JSONUtils.getJSONInt(json, "status");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response means the request itself failed, so network_exception is chosen; a
			// non-null response that failed to parse or decrypt gives json_exception.
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			if (status == 0)
				doToast(message);
			else if (status == 1)
				doToast("如未发货，请明日再提醒");
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagement(intent);
		}
	}

	// flag 1 cancels the order, flag 2 deletes it
	private void setCancleOrders(int order_id, int reasontype, String message,
			final int flag) {
		// Unlike getTimeData, this sends without a network check or loading dialog; a failure
		// still arrives as a null response in onCloseResult.
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("order_id", order_id);
			json.put("reasontype", reasontype);
			json.put("reason", message);
			json.put("flag", flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,
				"https://api.shop.example/api.php?c=Myorder&a=cancelorder", json,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onCloseResult(response, flag);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onCloseResult(null, flag);
					}
				});
	}

	/**
	 * flag is carried from the request through the listener closure, so the result handler knows
	 * whether it was a cancel or a delete.
	 */
	private void onCloseResult(String response, int flag) {
		int error_code = -1;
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
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			doToast(message);
			// A cancel marks the order updated, starts a detail reload and closes at once; closing
			// still delivers isDetails through onClose because isupdate is already set.
			if (flag == 1) {
				isupdate = true;
				getOrderDetail();
				close();
			} else if (flag == 2) {
				Bundle extras = new Bundle();
				extras.putBoolean("isDetails", true);
				setResult(Activity.RESULT_OK, extras);
				close();
			}
		} else {
			// Error code 2 opens login, and the message is shown for every failure, including code
			// 2.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	private void getOrderDetail() {
		// The offline frame shows when there is no network, and the method then returns without a
		// request; the retry text inside that frame calls it again.
		this.networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity()) == false)
			return;

		// App.drawable is one shared animated drawable; it is shown and started here and removed
		// from the view in onDetailResult.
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
		HttpRequest.getInstance().executePost(true,
				"https://api.shop.example/api.php?c=Myorder&a=info", json,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onDetailResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onDetailResult(null);
					}
				});
	}

	/**
	 * Locals start as empty strings or 0, so any field the reply lacks, or a failed parse, leaves
	 * the matching view blank rather than keeping old text.
	 */
	private void onDetailResult(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		int error_code = -1;
		String message = "";
		String goods_name = "";
		String goodsOneMoney = "";
		float goods_amount = 0;
		String order_sn = "";
		String attr_value = "";
		String picture_url = "";
		String add_time = "";
		String firsttime = "";
		String address = "";
		String mobile = "";
		String consignee = "";
		String ious_money = "";
		String is_shoufu = "";
		String everyMoney = "";
		String pay_status = "";
		String remark = "";
		String accept_time = "";
		String ious_paymoney = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");

					// order_id and goods_id are replaced with the server's values, and later
					// requests and page launches use these.
					order_id = JSONUtils.getJSONInt(json, "order_id");
					goods_id = JSONUtils.getJSONInt(json, "goods_id");
					refund_id = JSONUtils.getJSONInt(json, "refund_id");
					goods_name = JSONUtils.getJSONString(json, "goods_name");
					goodsOneMoney = JSONUtils.getJSONString(json, "goodsOneMoney");
					goods_amount = JSONUtils.getJSONFloat(json, "goods_amount");
					order_sn = JSONUtils.getJSONString(json, "order_sn");

					// order_status, first_money and zhifu_status are fields, not locals, because
					// the button handlers read them after this method returns.
					order_status = JSONUtils.getJSONInt(json, "order_status");
					first_money = JSONUtils.getJSONFloat(json, "first_money");
					firsttime = JSONUtils.getJSONString(json, "firsttime");

					attr_value = JSONUtils.getJSONString(json, "attr_value");
					picture_url = JSONUtils.getJSONString(json, "picture_url");
					add_time = JSONUtils.getJSONString(json, "add_time");
					JSONUtils.getJSONString(json, "pay_time");
					address = JSONUtils.getJSONString(json, "address");
					JSONUtils.getJSONInt(json, "fenqi_times");
					mobile = JSONUtils.getJSONString(json, "mobile");
					consignee = JSONUtils.getJSONString(json, "consignee");
					JSONUtils.getJSONFloat(json, "first_money");
					ious_money = JSONUtils.getJSONString(json, "ious_money");
					is_shoufu = JSONUtils.getJSONString(json, "is_shoufu");
					everyMoney = JSONUtils.getJSONString(json, "everyMoney");
					pay_status = JSONUtils.getJSONString(json, "pay_status");
					zhifu_status = JSONUtils.getJSONInt(json, "zhifu_status");
					// The agreement links read these two fields only when tapped, so they pick up
					// the newest URLs without being rebuilt.
					weituo = JSONUtils.getJSONString(json, "weituo");
					zhengxin = JSONUtils.getJSONString(json, "zhengxin");
					ious_paymoney = JSONUtils.getJSONString(json,
							"ious_paymoney");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			this.logistText.setText(remark);
			this.logistTime.setText(accept_time);
			this.userName.setText(consignee);
			this.userPhone.setText(mobile);
			this.orderAdress.setText(address);

			// Loads the product picture into the round image, with account_bitmap as the
			// placeholder.
			ImagePool.getInstance().displayCloudImage(this.goodsImage,
					picture_url, R.drawable.account_bitmap);
			this.goodsMessage.setText(goods_name);
			this.saleNumber.setText("规格："+attr_value + "\u3000数量 :"+num);
			// With everyMoneyOne above 0 the price is goodsOneMoney plus a period marker;
			// otherwise it is ¥ and goods_amount formatted to two decimals, so 1299.5 becomes
			// ¥1299.50 and 0.5 becomes ¥0.50.
			float everyMoneys = MyOrdersPage.parseMoney(everyMoneyOne);
			String mark = (everyMoneys > 0) ? "期" : "";
			this.goodsPrice.setText(everyMoneys > 0 ? goodsOneMoney + mark
					: "¥"
							+ new DecimalFormat("##########0.00")
									.format(goods_amount));
			this.orderId.setText(order_sn);
			this.orderTime.setText(add_time);
			// The same pattern keeps at least one integer digit and exactly two fraction digits
			// for the total.
			this.totalMoney.setText("¥"
					+ new DecimalFormat("##########0.00").format(goods_amount));
			this.hasFirst.setText(is_shoufu);
			this.payMessage.setText(ious_money);
			this.monthPay.setText(everyMoney);
			this.moneyFrame.setVisibility(MyOrdersPage.parseMoney(everyMoneyOne) > 0 ? View.VISIBLE
					: View.GONE);
			// An empty first-payment time hides both the frame and the text; otherwise both are
			// shown and filled.
			if (firsttime.equals("")) {
				this.firstFrame.setVisibility(View.GONE);
				this.firstTime.setVisibility(View.GONE);
			} else {
				this.firstFrame.setVisibility(View.VISIBLE);
				this.firstTime.setVisibility(View.VISIBLE);
				this.firstTime.setText(firsttime);
			}
			this.payStatus.setText(pay_status);

			// With && above ||, the conditions read as listed; for example, order_status 7 with
			// shouhou_status 1 matches none, so bttnLeft is hidden.
			this.bttnLeft
					.setVisibility((order_status == 0 || order_status == 1
							|| order_status == 3 || order_status == 4
							|| order_status == 7 && shouhou_status == 2
							|| order_status == 9
							|| (order_status == 10 && chakan_status != 3)
							|| (order_status == 10 && shouhou_status == 2 && chakan_status == 3) || order_status == 12) ? View.VISIBLE
							: View.GONE);
			this.bttnCenter
					.setVisibility(order_status == 6 || order_status == 7
							&& shouhou_status == 2 || order_status == 10
							&& shouhou_status == 2 && chakan_status == 3 ? View.VISIBLE
							: View.GONE);
			// Status 3 and 12 show only the left button, and 11 and 13 only the right; 2 and 8
			// match no clause in any of the three expressions, so no button is shown.
			this.bttnRight
					.setVisibility((order_status == 0 || order_status == 1
							|| order_status == 4 || order_status == 5
							|| order_status == 6
							|| order_status == 7
							&& shouhou_status == 2
							|| order_status == 9
							|| (order_status == 10 && chakan_status != 3)
							|| (order_status == 10 && shouhou_status == 2 && chakan_status == 3)
							|| order_status == 11 || order_status == 13) ? View.VISIBLE
							: View.GONE);
			// Labels are set by an else-if chain that matches the visibility rules above; a button
			// that is hidden keeps its previous text, which does not matter because it cannot be
			// tapped.
			if (order_status == 0) {
				this.bttnLeft.setText("取消订单");
				this.bttnRight.setText(first_money > 0 ? "支付" : "签名");
			} else if (order_status == 1) {
				this.bttnLeft.setText("取消订单");
				this.bttnRight.setText("签名");
			} else if (order_status == 3 || order_status == 12) {
				this.bttnLeft.setText("取消订单");
			} else if (order_status == 4) {
				this.bttnLeft.setText("取消订单");
				this.bttnRight.setText("重新签名");
			} else if (order_status == 5) {
				this.bttnRight.setText("提醒发货");
			} else if (order_status == 6) {
				this.bttnCenter.setText("查看物流");
				this.bttnRight.setText("确认收货");
			} else if (order_status == 7 && shouhou_status == 2) {
				// This overrides the visibility set above: when parseMoney on ious_paymoney
				// returns 0 the IOU button is hidden even though the status allows it.
				float money = MyOrdersPage.parseMoney(ious_paymoney);
				bttnCenter.setVisibility(money == 0 ? View.GONE : View.VISIBLE);
				this.bttnLeft.setText("查看物流");
				this.bttnCenter.setText("查看白条");
				this.bttnRight.setText("申请售后");
			} else if (order_status == 9) {
				this.bttnLeft.setText("查看白条");
				this.bttnRight.setText("删除订单");
			} else if (order_status == 10 && chakan_status != 3) {
				this.bttnLeft.setText("查看白条");
				this.bttnRight.setText("查看售后");
			} else if (order_status == 10 && shouhou_status == 2
					&& chakan_status == 3) {
				this.bttnLeft.setText("查看物流");
				this.bttnCenter.setText("查看白条");
				this.bttnRight.setText("申请售后");
			} else if (order_status == 11) {
				this.bttnRight.setText("删除订单");
			} else if (order_status == 13) {
				this.bttnRight.setText("查看售后");
			}
		} else {
			// Login is started for REQUEST_LOGIN so that a successful login comes back to
			// onPagementResult and reloads the data.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	private void getOrderStatus() {
		// Same offline handling as getOrderDetail, and the request posts the same three fields.
		this.networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity()) == false)
			return;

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
		HttpRequest.getInstance().executePost(true,
				"https://api.shop.example/api.php?c=Myorder&a=orderStatus", json,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onStatusResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onStatusResult(null);
					}
				});
	}

	/**
	 * datalist is replaced on every call, so a retry never adds entries to an older list.
	 */
	private void onStatusResult(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		this.datalist = new ArrayList<StatuObject>();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					// Here "data" is an array, one object per timeline entry, each giving the
					// operate, add_time and message strings.
					JSONArray array = json.getJSONArray("data");
					for (int index = 0; index < array.length(); index++) {
						json = array.getJSONObject(index);

						this.datalist.add(new StatuObject(JSONUtils
								.getJSONString(json, "operate"), JSONUtils
								.getJSONString(json, "add_time"), JSONUtils
								.getJSONString(json, "message")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception partway through the loop sets error_code to -1, so a partly filled list
			// is never shown.
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			// A new adapter is built on each success instead of notifying the old one, which is
			// simpler because the list object itself was replaced.
			this.mAdapter = new StatuAdapter(getLayoutInflater(), this.datalist);
			this.listView.setAdapter(mAdapter);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				// The status tab uses its own request code, so its login can be told apart from
				// the details tab's.
				startPagementForResult(intent, REQUEST_LOGINS);
			}
			doToast(message);
		}
	}

	/**
	 * Shows the loading dialog with no network check; onFirmResult hides it on every path because
	 * both callbacks route there.
	 */
	private void getConfirmation(int order_id) {
		loadDialog.show();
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

		HttpRequest.getInstance()
				.executePost(
						true,
						"https://api.shop.example/api.php?c=Myorder&a=confirmReceipt",
						json, new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(String response) {
								onFirmResult(response);
							}

							@Override
							public void onErrorResult(String errorMsg) {
								onFirmResult(null);
							}
						});
	}

	private void onFirmResult(String response) {
		loadDialog.hide();
		int error_code = -1;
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
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		// On success the page stays open: it marks the order updated and reloads details, so the
		// buttons switch to the next status's set.
		if (error_code == 0) {
			doToast(message);
			isupdate = true;
			getOrderDetail();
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
		// The blocks are separate ifs rather than else-ifs; a successful REQUEST_LOGIN with login
		// true runs both of the first two blocks and reloads both details and status.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getOrderDetail();
			}
		}
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getOrderStatus();
			}
		}
		// After-sales, payment and signing each signal success with their own boolean key; each
		// marks the order updated and refreshes the details.
		if (requestCode == REQUEST_AFTER_SALES
				&& resultCode == Activity.RESULT_OK && data != null) {
			if (data.getBoolean("isBack")) {
				isupdate = true;
				getOrderDetail();
			}
		}
		if (requestCode == REQUEST_PAYMENT && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("payStatus")) {
				isupdate = true;
				getOrderDetail();
			}
		}
		if (requestCode == REQUEST_ELECTRON && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("electron")) {
				isupdate = true;
				getOrderDetail();
			}
		}

	}

	/**
	 * Adapter for the status timeline; it holds the same list object that onStatusResult built and
	 * reads it by position.
	 */
	class StatuAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<StatuObject> datalist;

		public StatuAdapter(LayoutInflater inflater,
				List<StatuObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return this.datalist.size();
		}

		/**
		 * getItem and getItemId return fixed values; getView reads datalist directly, so these are
		 * not used for display.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only new ones are inflated; passing a null parent means
			// the row layout's own layout params are not applied.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_order_statu, null);
			}

			ImageView statuImage = (ImageView) convertView
					.findViewById(R.id.statuImage);
			TextView statuTitle = (TextView) convertView
					.findViewById(R.id.statuTitle);
			TextView statuTime = (TextView) convertView
					.findViewById(R.id.statuTime);
			TextView statuMessage = (TextView) convertView
					.findViewById(R.id.statuMessage);

			StatuObject object = this.datalist.get(position);
			// The selected state marks only the row at position 0, which is the first entry in the
			// server's array, so the layout can style it differently.
			statuImage.setSelected(position == 0);
			statuTitle.setText(object.operate);
			statuTime.setText(object.add_time);
			// The message is rendered as HTML, so markup sent by the server appears as formatting
			// instead of tags.
			statuMessage.setText(Html.fromHtml(object.message));

			return convertView;
		}
	}

	/**
	 * Holds the three strings for one timeline entry; StatuAdapter reads them to fill a row.
	 */
	class StatuObject {
		String operate;
		String add_time;
		String message;

		public StatuObject(String operate, String add_time, String message) {
			this.operate = operate;
			this.add_time = add_time;
			this.message = message;
		}
	}
}
