/*
 * Fetches the applicant's progress steps from the server and shows them as a list, one row per
 * step. onBuild wires up the back, dial and retry controls, then calls getOrderStatus. That method
 * shows the loading animation and posts the user id and token, and both of its callbacks land in
 * onStatusResult. onStatusResult unwraps the encrypted safejson envelope, builds a fresh
 * StateObject list and hands it to a new StateAdapter; on failure it toasts the message instead.
 * On error_code 2 it first clears the token and opens the login page, and an OK result from that
 * page carrying "login" true reloads the list through onPagementResult.
 */
package com.obvador.xiaomi.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AuditStatePage extends PageSingle {
/**
 * Request code that onPagementResult checks before reloading after login.
 */
private static final int REQUEST_LOGIN = 1;
	
	ListView listview = null;
	List<StateObject> datalist = null;
	StateAdapter mAdapter = null;
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	TextView pho_text;
	/**
	 * Read from the launching extras and left at -1 when none were passed; only the value 1 makes
	 * the back button refresh the fourth page.
	 */
	int auditId = -1;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.audit_state_page);
		
		Bundle bundle = getExtras();
		if(bundle != null) {
			auditId  = bundle.getInt("auditId");
		}
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is always RESULT_OK with audit=true, whatever state the list is in.
				Bundle bundle = new Bundle();
				bundle.putBoolean("audit", true);
				setResult(Activity.RESULT_OK, bundle);
				App app = (App)AuditStatePage.this.getApplication();
				if(auditId == 1) {
					app.updateFourthPage();
				}
				AuditStatePage.this.close();
			}
		});
		
		listview = (ListView)findViewById(R.id.listview);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		pho_text = (TextView)findViewById(R.id.pho_text);
		pho_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The DIAL action only opens the dialer with the number filled in; it places no
				// call.
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:400-5550100"));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(phoneIntent);
			}
		});
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		// Tapping the retry text reruns the whole fetch, so the offline banner is checked again
		// against the current connectivity.
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrderStatus();
			}
		});
		
		getOrderStatus();
	}
	
	private void getOrderStatus() {
		// The banner and the request use the same check: when offline the banner shows, nothing is
		// sent, and the list keeps its previous adapter.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject paramsJSON = new JSONObject();
			App app = (App)getApplication();
			UserToken userToken = app.getUserToken();
			// If a put fails, the exception is only printed and the request is still sent with
			// whichever fields were added.
			try {
				paramsJSON.put("userid", userToken.getUserid());
				paramsJSON.put("token", userToken.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to onStatusResult; an error passes null, and the catch block uses
			// that null to choose the network message over the JSON one.
			HttpRequest.getInstance().executePost(true, "http://api.lender.example/api.php?c=Ious&a=iousSchedule", paramsJSON, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onStatusResult(response);
				}
				@Override
				public void onErrorResult(String error) {
					onStatusResult(null);
				}
			});
		}
	}
	
	/**
	 * Runs once per request, whether it succeeded or failed. It always hides the loading image
	 * first.
	 */
	private void onStatusResult(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = "";
		// A new list is built on every call. On failure the list view keeps the adapter it already
		// has.
		datalist = new ArrayList<StateObject>();
		try {
			JSONObject resultJSON = new JSONObject(response);
			String safejson = resultJSON.getString("safejson");
			// The outer object carries only the encrypted safejson string. error_code, message and
			// data are read from the decrypted inner object.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			resultJSON = new JSONObject(safejson);
			error_code = resultJSON.getInt("error_code");
			message = JSONUtils.getJSONString(resultJSON, "message");
			if(error_code == 0) {
				// The array is read only when getJSONObjectText reports data; otherwise a success
				// still yields an empty list and an empty view.
				boolean isnull = JSONUtils.getJSONObjectText(resultJSON, "data");
				if(isnull) {
					JSONArray jsonarr = resultJSON.getJSONArray("data");
					for(int i = 0; i < jsonarr.length(); i++) {
						JSONObject jsonobj = jsonarr.getJSONObject(i);
						int status = JSONUtils.getJSONInt(jsonobj, "status");
						String title = JSONUtils.getJSONString(jsonobj, "title");
						String content  = JSONUtils.getJSONString(jsonobj, "message");
						datalist.add(new StateObject(
									status, 
									title,
									content
								));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Any parse or decrypt failure forces error_code -1 so the toast branch runs.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		if(error_code == 0) {
			mAdapter = new StateAdapter(getLayoutInflater(), datalist);
			listview.setAdapter(mAdapter);
		} else {
			// error_code 2 drops the stored token and opens the login page; the toast is still
			// shown afterwards.
			if(error_code == 2) {
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, 1);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean isRefresh = data.getBoolean("login");
			if(isRefresh) {
				getOrderStatus();
			}
		}
	}
	
	/**
	 * Keeps the list it was constructed with. getItem and getItemId return fixed values, so only
	 * getCount and getView depend on the data.
	 */
	class StateAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<StateObject> datalist = null;
		
		public StateAdapter(LayoutInflater inflater, List<StateObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public int getCount() {
			return datalist.size();
		}
		
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are inflated only once. Every child value and listener is set again
			// below, so nothing carries over from the row's previous position.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_audit_status, null);
			}
			
			ImageView statuImage = (ImageView)convertView.findViewById(R.id.statuImage);
			TextView statuTitle = (TextView)convertView.findViewById(R.id.statuTitle);
			TextView statuMessage = (TextView)convertView.findViewById(R.id.statuMessage);
			final StateObject object = datalist.get(position);
			
			// Only the first row's image is selected; for three steps, positions 0, 1 and 2 give
			// true, false and false.
			statuImage.setSelected(position == 0);
			statuTitle.setText(object.title);
			// Spans become coloured font tags before Html.fromHtml, e.g. "<span>x</span>" turns
			// into "<font color='#199de8'>x</font>".
			String htmlText = object.message.replace("<span>", "<font color='#199de8'>").replace("</span>", "</font>");
			statuMessage.setText(Html.fromHtml(htmlText));
			statuMessage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a row with status 3 reacts to taps, opening PerfectInformationOne with
					// styeId 8.
					if(object.status == 3) {
						PageIntent intent = new PageIntent(AuditStatePage.this, PerfectInformationOne.class);
						Bundle bundle = new Bundle();
						bundle.putInt("styeId", 8);
						intent.setExtras(bundle);
						startPagement(intent);
					}
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Holds one step's values, which the adapter reads directly.
	 */
	class StateObject {
		int status = -1;
		String title = "";
		String message = "";
		public StateObject(int status, String title, String message) {
			this.status = status;
			this.title = title;
			this.message = message;
		}
	}
}
