/*
 * Builds a home screen from two POST requests whose responses carry an encrypted safejson field
 * that GatewayUtils decrypts before parsing. The Index request returns loan status and an unread
 * count, which drive the semicircle gauge, the action button label and the unread badge. The
 * Indexsecond request returns banners, a grid of categories, a goods list and a list of rolling
 * notices. onBuild wires the views and fires both requests, and pull-to-refresh and the retry text
 * fire both again. Returns from the login, status and message pages, and messages 1 and 4, repeat
 * only the Index request. The status field written by the Index result is read later by the button
 * click, and the notice Timer runs until onClose cancels it.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.FreshHeadView;
import com.obvador.xiaomi.widget.PageIndicator;
import com.obvador.xiaomi.widget.ScrollerView;
import com.obvador.xiaomi.widget.SemiCircleView;
import com.obvador.xiaomi.widget.UiPagerView;
import com.obvador.xiaomi.widget.WrapListView;
import com.nineoldandroids.view.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFirstPage extends PageSingle {

	/**
	 * Request codes passed to startPagementForResult and matched in onPagementResult to decide
	 * when the status data is fetched again.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_STATUS = 2;
	private static final int REQUEST_MESSAGE = 3;

	FreshHeadView freshLayout = null;
	ScrollerView containerLayout = null;
	FrameLayout messageFrame = null;
	ImageView messageImage = null;
	ImageView noRead = null;
	View lineView = null;
	View centerView = null;
	FrameLayout searchFrame = null;
	ImageView searchImage = null;
	/**
	 * Height of semiFrame in pixels, measured once after the first layout. It stays 0 until then,
	 * so the scroll listener treats every offset of 0 or more as past the header.
	 */
	int height = 0;

	/**
	 * Loan status code from the last successful Index response. It is -1 until then and keeps its
	 * old value when a response has no loandata. The button label and the button click both branch
	 * on it, and -1 matches no branch.
	 */
	int status = -1;
	/**
	 * Copied from loandata and handed to the gauge. Like status, they keep their previous values
	 * when a response lacks loandata.
	 */
	int is_fenqi, is_yuqi;
	SemiCircleView semiView = null;
	Button semilBttn = null;
	TextView nextTime = null;

	FrameLayout pagerFrame = null;
	UiPagerView pagerView = null;
	PageIndicator indicator = null;
	/**
	 * The banner, grid and goods lists are replaced on every Indexsecond result, and new adapters
	 * are built around them only when that result succeeds.
	 */
	List<BannerObject> bannerlist = null;
	BannerAdapter bannerAdapter = null;

	ViewFlipper dailyFlipper = null;
	GridView dailyView = null;
	List<DailyObject> dailylist = null;
	DailyAdapter dailyAdapter = null;

	WrapListView homelist = null;
	List<HomeObject> datalist = null;
	HomeAdapter mAdapter = null;

	ImageView loadImage = null;
	TextView itemTitle = null;
	TextView error_text = null;

	@Override
	public void onBuild() {
		// networkFrame and returnText are looked up below before getFecthData and getFasten run,
		// because both methods set networkFrame's visibility first thing.
		super.onBuild();
		setContentView(R.layout.main_first_page);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		messageFrame = (FrameLayout) findViewById(R.id.messageFrame);
		messageImage = (ImageView) findViewById(R.id.messageImage);
		lineView = findViewById(R.id.lineView);
		centerView = findViewById(R.id.centerView);
		searchFrame = (FrameLayout) findViewById(R.id.searchFrame);
		searchImage = (ImageView) findViewById(R.id.searchImage);
		noRead = (ImageView) findViewById(R.id.noRead);
		final App app = (App) getApplication();
		messageFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null token means no session. The message list is then replaced by a plain
				// login page whose result is not awaited.
				if (app.getUserToken() != null) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							MessageListPage.class);
					startPagementForResult(intent, REQUEST_MESSAGE);
				} else {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							LoginPage.class);
					startPagement(intent);
				}
			}
		});

		searchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(MainFirstPage.this,
						SearchProductPage.class);
				startPagement(intent);
			}
		});

		freshLayout = (FreshHeadView) findViewById(R.id.freshLayout);
		freshLayout.setRefreshListener(new FreshHeadView.RefreshListener() {

			@Override
			public void onRefresh() {
				// Passing true keeps the loading image hidden and makes each result close the
				// header with finishRefresh instead.
				getFecthData(true);
				getFasten(true);
			}

		});

		containerLayout = (ScrollerView) findViewById(R.id.containerLayout);
		// Both icons start fully transparent and only change alpha through scroll callbacks.
		ViewHelper.setAlpha(messageImage, 0.0f);
		ViewHelper.setAlpha(searchImage, 0.0f);
		containerLayout.setOnScrollListener(new ScrollerView.OnScrollListener() {

			@Override
			public void onScroll(int scrollY) {
				ViewHelper.setAlpha(messageImage, getAlpha(scrollY));
				ViewHelper.setAlpha(searchImage, getAlpha(scrollY));
				// centerView and lineView swap at the point where the scroll offset reaches
				// semiFrame's height, so exactly one of them is visible.
				centerView.setVisibility(scrollY < height ? View.VISIBLE
						: View.GONE);
				lineView.setVisibility(scrollY >= height ? View.VISIBLE
						: View.GONE);
			}
		});

		final FrameLayout semiFrame = (FrameLayout) findViewById(R.id.semiFrame);
		ViewTreeObserver vto2 = messageFrame.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the height be read once. The observer is
				// reached through messageFrame, but the value read is semiFrame's height.
				messageFrame.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				height = semiFrame.getHeight();
			}
		});
		semiView = (SemiCircleView) findViewById(R.id.semiView);
		error_text = (TextView) findViewById(R.id.error_text);
		semilBttn = (Button) findViewById(R.id.semilBttn);
		nextTime = (TextView) findViewById(R.id.nextTime);
		semilBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These branches must stay in step with the status-to-label mapping in
				// onFecthDataResult. Any status outside 0 to 8, including the initial -1, makes
				// the click do nothing.
				if (status == 0) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				} else if (status == 1) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							PerfectInformationOne.class);
					Bundle extras = new Bundle();
					extras.putInt("styeId", 1);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_STATUS);
				} else if (status == 2 || status == 3 || status == 5
						|| status == 6 || status == 7) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							AuditStatusPage.class);
					startPagementForResult(intent, REQUEST_STATUS);
				} else if (status == 4) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							AuditSuccessPage.class);
					startPagementForResult(intent, REQUEST_STATUS);
				} else if (status == 8) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							BillDetailsPage.class);
					Bundle extras = new Bundle();
					extras.putInt("topage", 1);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_STATUS);
				}
			}
		});

		pagerFrame = (FrameLayout) findViewById(R.id.pagerFrame);
		pagerView = (UiPagerView) findViewById(R.id.pagerView);
		indicator = (PageIndicator) findViewById(R.id.indicator);
		// The banner height keeps the 750:274 ratio against screen width using integer division. A
		// 1080-pixel-wide screen gives 1080*274/750 = 394 pixels.
		int widthPixel = getResources().getDisplayMetrics().widthPixels;
		// 宽750，高274
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, widthPixel * 274 / 750);
		pagerFrame.setLayoutParams(params);
		pagerView.setPositionListener(new UiPagerView.PositionListener() {

			@Override
			public void onPositionChange(int position) {
				// Keeps the indicator dots on the page the pager is showing, including pages
				// turned automatically.
				indicator.setPageIndex(position);
			}
		});
		dailyFlipper = (ViewFlipper) findViewById(R.id.dailyFlipper);
		dailyView = (GridView) findViewById(R.id.dailyView);
		itemTitle = (TextView) findViewById(R.id.itemTitle);

		homelist = (WrapListView) findViewById(R.id.homelist);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText = (TextView) findViewById(R.id.returnText);

		// Both loads start with refresh false, so both show the shared loading image, and
		// whichever response returns first hides it.
		getFecthData(false);
		getFasten(false);
		returnText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFecthData(false);
				getFasten(false);
			}
		});
	}

	/**
	 * Maps the scroll offset to alpha as ((scrollY+230)/230)^10, clamped below at 0. At scrollY 0
	 * the result is 1, at -115 it is 0.5^10 (about 0.001), and at -230 or below it is 0. Positive
	 * offsets give values above 1, such as 1024 at 230.
	 */
	public float getAlpha(int scrollY) {
		float input = (float) (scrollY + 230) / 230;
		input = Math.max(0f, input);
		// Only a positive base is raised to the tenth power; a base of 0 is returned as is.
		if (input > 0f) {
			input = (float) Math.pow(input, 10);
		}
		return input;
	}

	@Override
	public void onMessage(int message) {
		// Messages 4 and 1 both reload the status data with the loading image shown; any other
		// code is ignored.
		if (message == 4) {
			getFecthData(false);
		}
		if (message == 1) {
			getFecthData(false);
		}
	}

	@Override
	public void onClose() {
		// Stops the notice Timer so its task no longer posts flipper updates after the page
		// closes. The Timer is still null if no notices were ever loaded.
		if (ribaoTimer != null) {
			ribaoTimer.cancel();
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// A login result reloads only when the returned Bundle exists and carries login true.
		// Status and message results reload on RESULT_OK alone.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			boolean login = data.getBoolean("login");
			if (login) {
				getFecthData(false);
			}
		}
		if (requestCode == REQUEST_STATUS && resultCode == Activity.RESULT_OK) {
			getFecthData(false);
		}
		if (requestCode == REQUEST_MESSAGE && resultCode == Activity.RESULT_OK) {
			getFecthData(false);
		}
	}

	private void getFasten(final boolean refresh) {
		// With no network, the retry frame is shown and no request is sent. In that case neither
		// the loading image nor the refresh header is touched by this method.
		networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			if (!refresh) {
				loadImage.setImageDrawable(App.drawable);
				loadImage.setVisibility(View.VISIBLE);
				App.drawable.start();
			}
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				// Anonymous users send empty userid and token strings rather than leaving the keys
				// out.
				json.put("userid", user == null ? "" : user.getUserid());
				json.put("token", user == null ? "" : user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "https://api.shop.example/api.php?c=Indexsecond&a=index";
			// Both callbacks end in onFastenResult. The error path passes null, which the parser
			// turns into the network-exception message.
			HttpRequest.getInstance().executePost(true, url, json,
					new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(String response) {
							onFastenResult(response, refresh);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							onFastenResult(null, refresh);
						}
					});
		}
	}

	/**
	 * Parses the Indexsecond response and, on error_code 0, rebuilds the banner, grid, goods and
	 * notice views. The lists are replaced before parsing, so a failed parse leaves them empty.
	 * The adapters, however, are only replaced on success, so the screen keeps its previous
	 * content.
	 */
	private void onFastenResult(String response, boolean refresh) {
		int error_code;
		String title = "";
		String message = "";
		bannerlist = new ArrayList<BannerObject>();
		dailylist = new ArrayList<DailyObject>();
		datalist = new ArrayList<HomeObject>();
		ribaolist = new ArrayList<String>();
		try {
			// A null response throws here and lands in the catch, which picks the network message.
			// Any other parse failure picks the JSON message.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				boolean hasdata = JSONUtils.getJSONObjectText(json, "data");
				if (hasdata) {
					json = json.getJSONObject("data");
					title = JSONUtils.getJSONString(json, "title");
					itemTitle.setText(title);
					// Each section is optional. An array is read only when JSONUtils reports its
					// key, so a missing section leaves its list empty and its view blank.
					if (JSONUtils.getJSONObjectText(json, "zhuanchang")) {
						JSONArray array = json.getJSONArray("zhuanchang");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							dailylist.add(new DailyObject(JSONUtils.getJSONString(jsonObject, "name"), JSONUtils.getJSONInt(jsonObject, "id"), JSONUtils.getJSONString(jsonObject, "picture")));
						}
					}
					if (JSONUtils.getJSONObjectText(json, "everydaygoods")) {
						JSONArray array = json.getJSONArray("everydaygoods");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							datalist.add(new HomeObject(JSONUtils.getJSONInt(jsonObject, "goods_id"), JSONUtils.getJSONString(jsonObject, "name"), JSONUtils.getJSONString(jsonObject, "attribute"), JSONUtils.getJSONFloat(jsonObject, "sale_price"),
									JSONUtils.getJSONInt(jsonObject, "rule"), JSONUtils.getJSONString(jsonObject, "picture_path"), JSONUtils.getJSONString(jsonObject, "buynumber"), JSONUtils.getJSONFloat(jsonObject, "permoney")));
						}
					}
					if (JSONUtils.getJSONObjectText(json, "banner")) {
						JSONArray array = json.getJSONArray("banner");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							bannerlist.add(new BannerObject(JSONUtils.getJSONString(jsonObject, "title"), JSONUtils.getJSONString(jsonObject, "pic"), JSONUtils.getJSONString(jsonObject, "url")));
						}
					}
					if (JSONUtils.getJSONObjectText(json, "ribao")) {
						JSONArray array = json.getJSONArray("ribao");
						for (int i = 0; i < array.length(); i++) {
							ribaolist.add(array.getString(i));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}
		// A first load or retry hides the loading image, while a pull refresh closes the header
		// instead.
		if (!refresh) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
		} else {
			freshLayout.finishRefresh();
		}
		if (error_code == 0) {
			bannerAdapter = new BannerAdapter(getLayoutInflater(), bannerlist);
			pagerView.setAdapter(bannerAdapter);
			pagerView.startAutoTurn();
			// The dot count follows the banner count, including zero when no banner section came
			// back.
			indicator.setPageCount(bannerlist.size());

			if (!refresh) {
				// The ticker starts only on non-refresh loads, and its task keeps the list it was
				// given. After a pull refresh it therefore keeps cycling the earlier notices while
				// ribaolist holds the new ones.
				setRiBaoData(ribaolist);
			}

			// The grid is one row of size columns, each a third of the screen width. For example,
			// 5 items on a 1080-pixel screen give 360-pixel columns and a 1800-pixel grid. Zero
			// items give width 0 and zero columns.
			int size = dailylist.size();
			int width = getResources().getDisplayMetrics().widthPixels;
			int itemWidth = width / 3;
			int gridviewWidth = size * itemWidth;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			dailyView.setLayoutParams(params);
			dailyView.setColumnWidth(itemWidth);
			dailyView.setStretchMode(GridView.NO_STRETCH);
			dailyView.setNumColumns(size);
			dailyAdapter = new DailyAdapter(getLayoutInflater(), dailylist);
			dailyView.setAdapter(dailyAdapter);
			mAdapter = new HomeAdapter(getLayoutInflater(), datalist);
			homelist.setAdapter(mAdapter);
		} else {
			// error_code 2 clears the saved token and opens login for a result, and the server
			// message is still toasted. Other codes only toast.
			if (error_code == 2) {
				((App) getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * Same network gating and loading-image handling as getFasten, but it posts to the Index
	 * endpoint and also sends the push device token from App.
	 */
	private void getFecthData(final boolean refresh) {
		networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			if (!refresh) {
				loadImage.setImageDrawable(App.drawable);
				loadImage.setVisibility(View.VISIBLE);
				App.drawable.start();
			}
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user != null ? user.getUserid() : "");
				json.put("token", user != null ? user.getToken() : "");
				json.put("devicetoken", app.getJPushToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "https://api.shop.example/api.php?c=Index&a=index";
			HttpRequest.getInstance().executePost(true, url, json,
					new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(String response) {
							onFecthDataResult(response, refresh);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							onFecthDataResult(null, refresh);
						}
					});
		}
	}

	/**
	 * Locals start at neutral defaults, so a failed or partial response draws an empty gauge and a
	 * blank next-payment text. status is a field instead and keeps its earlier value.
	 */
	private void onFecthDataResult(String response, boolean refresh) {
		int error_code;
		String message = "";
		String minmoney = "0";
		String maxmoney = "0";
		float jindu = 0;
		float amount = 0;
		String lastdate = "";
		float faxi_amount = 0;
		String nextpay_text = "";
		int msgnoreads = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				boolean hasdata = JSONUtils.getJSONObjectText(json, "data");
				if (hasdata) {
					json = json.getJSONObject("data");
					// msgnoreads stays -1 on any failure, which hides the unread badge below.
					msgnoreads = JSONUtils.getJSONInt(json, "msgnoreads");
					if (JSONUtils.getJSONObjectText(json, "loandata")) {
						json = json.getJSONObject("loandata");
						// status is read with getInt, so a missing or non-integer status throws
						// and sends the whole response down the error path.
						status = json.getInt("status");
						minmoney = JSONUtils.getJSONString(json, "minmoney");
						maxmoney = JSONUtils.getJSONString(json, "maxmoney");
						jindu = JSONUtils.getJSONFloat(json, "jindu");
						amount = JSONUtils.getJSONFloat(json, "amount");
						lastdate = JSONUtils.getJSONString(json, "lastdate");
						is_fenqi = JSONUtils.getJSONInt(json, "is_fenqi");
						is_yuqi = JSONUtils.getJSONInt(json, "is_yuqi");
						faxi_amount = JSONUtils
								.getJSONFloat(json, "faxi_amount");
						nextpay_text = JSONUtils.getJSONString(json,
								"nextpay_text");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (!refresh) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
		} else {
			freshLayout.finishRefresh();
		}
		// The badge is updated before the error check, so a failed response also hides it.
		noRead.setVisibility(msgnoreads > 0 ? View.VISIBLE : View.GONE);
		if (error_code == 0) {
			// This label mapping must match the click branches in onBuild; a status with no branch
			// leaves the previous label in place.
			if (status == 0) {
				semilBttn.setText("登录");
			} else if (status == 1) {
				semilBttn.setText("申请");
			} else if (status == 2 || status == 3 || status == 5 || status == 6
					|| status == 7) {
				semilBttn.setText("查看");
			} else if (status == 4) {
				semilBttn.setText("取现");
			} else if (status == 8) {
				semilBttn.setText("还款");
			}
			// The error text is shown only for statuses 3 and 6.
			error_text.setVisibility(status == 3 || status == 6 ? View.VISIBLE
					: View.GONE);
			// The gauge receives its data and the min/max range before the progress animation
			// starts toward jindu.
			semiView.setStatuData(status, amount, is_fenqi, lastdate, is_yuqi,
					faxi_amount);
			semiView.setMinMaxData(minmoney, maxmoney);
			semiView.startProgressAnimation(jindu);
			nextTime.setText(nextpay_text);

		} else {
			// As in onFastenResult, code 2 drops the token and opens login, then the message is
			// toasted either way.
			if (error_code == 2) {
				((App) getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/********************** 日报滚动 ***********************************/

	int mCurrPos;
	/**
	 * Holds the notice strings from the last Indexsecond parse. mCurrPos is the index of the
	 * notice last added to the flipper; it starts at 0, so the first swap shows index 1 when there
	 * is more than one notice.
	 */
	List<String> ribaolist = null;
	Timer ribaoTimer = null;

	TextView returnText = null;
	FrameLayout networkFrame = null;

	/**
	 * Starts a repeating task that swaps in the next notice every 4 seconds. The first swap runs
	 * immediately. Each call replaces the Timer of the call before; onClose cancels it.
	 */
	private void setRiBaoData(final List<String> ribaolist) {
		// 没有日报时不启动滚动
		if (ribaolist.isEmpty()) {
			// Returning here happens before the cancel below, so a Timer started by an earlier
			// call keeps running.
			return;
		}

		// The TimerTask runs on the Timer's own thread, so every view change is posted to the UI
		// thread.
		TimerTask task = new TimerTask() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// setView appends the next notice as the last child, and showNext then
						// animates to it with the in and out animations.
						setView(mCurrPos, mCurrPos + 1, ribaolist);
						dailyFlipper.setInAnimation(getActivity(),
								R.anim.anim_ribao_in);
						dailyFlipper.setOutAnimation(getActivity(),
								R.anim.anim_ribao_out);
						dailyFlipper.showNext();
					}
				});
			}
		};
		if (ribaoTimer != null) {
			ribaoTimer.cancel();
		}
		ribaoTimer = new Timer();
		ribaoTimer.schedule(task, 0, 4000); // 立即开始执行, 每隔4秒执行一次该TimerTask
	}

	/**
	 * Inflates a row for the notice after curr and appends it to the flipper, wrapping the index
	 * at either end of the list. With 3 notices and curr 2, next 3 wraps to 0; going backward,
	 * next -1 wraps to 2. With a single notice, next always resolves to 0.
	 */
	private void setView(int curr, int next, List<String> ribaolist) {
		View noticeView = getLayoutInflater().inflate(
				R.layout.item_mainfirst_ribao, null);
		TextView ribaoText = (TextView) noticeView.findViewById(R.id.ribaoText);

		if (curr < next && next > ribaolist.size() - 1) {
			next = 0;
		} else if (curr > next && next < 0) {
			next = ribaolist.size() - 1;
		}

		String ribao = ribaolist.get(next);
		ribaoText.setText(ribao);
		// The click listener has an empty body, so tapping a notice does nothing.
		ribaoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		// Dropping the oldest child once there are two keeps at most two views: the one on screen
		// and the one about to come in.
		if (dailyFlipper.getChildCount() > 1) {
			dailyFlipper.removeViewAt(0);
		}

		dailyFlipper.addView(noticeView, dailyFlipper.getChildCount());
		// Stores the wrapped index so the next tick continues from it.
		mCurrPos = next;
	}

	/********************** gridview广告 ***********************************/
	class DailyAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<DailyObject> dailylist;

		/**
		 * Backs the one-row category grid; getCount reads the list size, so a null list would fail
		 * on the first layout.
		 */
		public DailyAdapter(LayoutInflater inflater, List<DailyObject> dailylist) {
			this.inflater = inflater;
			this.dailylist = dailylist;
		}

		/**
		 * This only swaps the list and does not call notifyDataSetChanged, so a caller must do
		 * that for the grid to redraw.
		 */
		public void updateDataList(List<DailyObject> dailylist) {
			this.dailylist = dailylist;
		};

		@Override
		public int getCount() {
			return dailylist.size();
		}

		@Override
		public Object getItem(int position) {
			// Every adapter here returns null items and id 0; items are read from the list by
			// position inside getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused when offered. Children are looked up on every bind, and the
			// click listener is set again so it captures the item now bound.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_home_daily, null);
			}
			ImageView dailyImage = (ImageView) convertView
					.findViewById(R.id.dailyImage);
			TextView dailyName = (TextView) convertView
					.findViewById(R.id.dailyName);

			final DailyObject data = dailylist.get(position);
			ImagePool.getInstance().displayCloudImage(dailyImage,
					data.picture, R.drawable.account_bitmap);
			dailyName.setText(data.name);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the goods search page, filtered by this entry, with its name as title,
					// its id as brandid and isSearch false.
					PageIntent intent = new PageIntent(MainFirstPage.this,
							SearchGoodsPage.class);
					Bundle extras = new Bundle();
					extras.putString("title", data.name);
					extras.putInt("brandid", data.id);
					extras.putBoolean("isSearch", false);
					intent.setExtras(extras);
					startPagement(intent);
				}
			});
			return convertView;
		}
	}

	class DailyObject {
		String name;
		int id;
		String picture;

		/**
		 * One zhuanchang entry: the name shown under the image, the id sent as brandid, and the
		 * picture path loaded into the cell.
		 */
		public DailyObject(String name, int id, String picture) {
			this.name = name;
			this.id = id;
			this.picture = picture;
		}
	}

	/********************** gridview广告 ***********************************/

	/********************** listview商品 ***********************************/

	class HomeAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<HomeObject> datalist;

		public HomeAdapter(LayoutInflater inflater, List<HomeObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Unlike DailyAdapter's version, this replaces the list and also triggers a redraw.
		 */
		public void updateDataList(List<HomeObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		};

		@Override
		public int getCount() {
			return datalist.size();
		}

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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_home_list, null);
			}

			ImageView goodsImg = (ImageView) convertView
					.findViewById(R.id.goodsImg);
			TextView saleStatus = (TextView) convertView
					.findViewById(R.id.saleStatus);
			TextView goodsName = (TextView) convertView
					.findViewById(R.id.goodsName);
			TextView saleNumber = (TextView) convertView
					.findViewById(R.id.saleNumber);
			TextView stagePrice = (TextView) convertView
					.findViewById(R.id.stagePrice);
			TextView totalPrice = (TextView) convertView
					.findViewById(R.id.totalPrice);

			final HomeObject data = datalist.get(position);
			ImagePool.getInstance().displayCloudImage(goodsImg,
					data.picture_path, R.drawable.account_bitmap);
			// The attribute label is hidden when the attribute is an empty string.
			saleStatus.setVisibility(data.attribute.equals("") ? View.GONE
					: View.VISIBLE);
			saleStatus.setText(data.attribute);
			goodsName.setText(data.name);
			// buynumber is a string taken from the JSON as is and is shown with a fixed suffix.
			saleNumber.setText(data.buynumber + "人已购");
			// The pattern keeps two decimals and at least one integer digit, so a permoney of 12.5
			// with rule 12 shows 12.50 followed by x12 in the red large font. The total uses the
			// same format, for example 0.3 becomes 0.30.
			stagePrice.setText(Html.fromHtml("<font color='#dd2e44'><big>¥"
					+ new DecimalFormat("##########0.00").format(data.permoney)
					+ " x" + data.rule + "期</font>"));
			totalPrice.setText("¥"
					+ new DecimalFormat("##########0.00")
							.format(data.sale_price));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(MainFirstPage.this,
							GoodsDetailsPage.class);
					Bundle extras = new Bundle();
					// Only goods_id is passed on; the detail page gets everything else from that
					// id.
					extras.putInt("goods_id", data.goods_id);
					intent.setExtras(extras);
					startPagement(intent);
				}
			});
			return convertView;
		}
	}

	class HomeObject {
		int goods_id;
		String name;
		String attribute;
		float sale_price;
		int rule;
		String picture_path;
		String buynumber;
		float permoney;

		/**
		 * One everydaygoods entry. sale_price is the total shown, permoney is the per-period
		 * amount, and rule is the count printed after x in the installment text.
		 */
		public HomeObject(int goods_id, String name, String attribute,
				float sale_price, int rule, String picture_path,
				String buynumber, float permoney) {
			this.goods_id = goods_id;
			this.name = name;
			this.attribute = attribute;
			this.sale_price = sale_price;
			this.rule = rule;
			this.picture_path = picture_path;
			this.buynumber = buynumber;
			this.permoney = permoney;
		}
	}

	/********************** listview商品 ***********************************/

	/********************** pagerview广告 ***********************************/

	class BannerAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<BannerObject> bannerlist;

		/**
		 * Feeds the auto-turning pager; each page loads its image through ImagePool, with
		 * account_banner as the placeholder.
		 */
		public BannerAdapter(LayoutInflater inflater,
				List<BannerObject> bannerlist) {
			this.inflater = inflater;
			this.bannerlist = bannerlist;
		}

		@Override
		public int getCount() {
			return bannerlist.size();
		}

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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_banner, null);
			}
			CircleImage bannerImage = (CircleImage) convertView
					.findViewById(R.id.bannerImage);

			final BannerObject data = bannerlist.get(position);
			ImagePool.getInstance().displayCloudImage(bannerImage,
					data.urlPic, R.drawable.account_banner);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens the web page at webLink with the banner title, and sharing is
					// turned off through isShare false.
					PageIntent intent = new PageIntent(MainFirstPage.this,
							WebViewPage.class);
					Bundle extras = new Bundle();
					extras.putString("title", data.title);
					extras.putString("url", data.webLink);
					extras.putBoolean("isShare", false);
					intent.setExtras(extras);
					startPagement(intent);
				}
			});
			return convertView;
		}
	}

	class BannerObject {
		String title;
		String urlPic;
		String webLink;

		/**
		 * Built from a banner item's title, pic and url keys: urlPic is the image shown and
		 * webLink is the address opened on tap.
		 */
		public BannerObject(String title, String urlPic, String webLink) {
			this.title = title;
			this.urlPic = urlPic;
			this.webLink = webLink;
		}

	}

	/********************** pagerview广告 ***********************************/
}
