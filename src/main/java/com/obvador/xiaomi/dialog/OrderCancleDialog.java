/*
 * Collects an order-cancellation reason. Building the dialog posts a request for the reason list,
 * and the reply is decoded into ClearObject rows for a single-choice list shown beside a free-text
 * note. Submitting reads the selected reason type and the trimmed note and requires at least one
 * of them. It then passes both to the registered OnOrderCncleCallback, clears the selections and
 * the text, and hides.
 */
package com.obvador.xiaomi.dialog;

import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCancleDialog extends PageDialog {

	private WrapListView listView;
	private ImageView pop_del;
	private EditText mf_ed;
	private Button seeBtn;
	ClearAdapter clearAdapter;
	List<ClearObject> clearList;
	int userid, token, type;
	OnOrderCncleCallback mListener = null;
	
	/**
	 * Single choice by identity; unlike the other list dialogs, this only refreshes the rows and
	 * reports nothing until submit.
	 */
	private void setOnclick(ClearObject data) {
		for(ClearObject o : clearList){
			o.isSelect=o==data;
		}
		clearAdapter.updateList(clearList);
	}

	public OrderCancleDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_order_cancle);
		setCloseTouchOutSide(false);
		listView=(WrapListView)findViewById(R.id.listView);
		// A transparent selector removes the list's press highlight; each row's infoImg selected
		// state shows the choice instead.
		listView.setSelector(new ColorDrawable(0x00000000));
		pop_del=(ImageView)findViewById(R.id.pop_del);
		mf_ed=(EditText)findViewById(R.id.mf_ed);
		seeBtn=(Button)findViewById(R.id.seeBtn);
		
		pop_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// clearAdapter exists only after a successful reason load, so the reset is skipped
				// until then.
				if(clearAdapter!=null){
					for(ClearObject o:clearList){
						o.isSelect=false;
					}
					clearAdapter.updateList(clearList);
				}
				mf_ed.setText("");
				hide();
			}
		});
		
		mf_ed.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The hint appears only when the trimmed text is exactly 80 characters long.
				if(s.toString().trim().length()==80){
					Toast.makeText(getContext(), "请将字数控制在80字以内", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		seeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message=mf_ed.getText().toString().trim();
				int reasontype=0;
				// Keeps the type of the selected row, or 0 when no row is selected.
				for(ClearObject o:clearList){
					if(o.isSelect)
						reasontype=o.type;
				}
				
				if(reasontype==0 && message.equals("")){
					Toast.makeText(getContext(), "请选择取消原因或添加备注", Toast.LENGTH_SHORT).show();
				}else{
					// With no callback registered, the tap does nothing and the dialog keeps its
					// input.
					if(mListener!=null){
						mListener.onOrderCallback(reasontype, message);
						
						for(ClearObject o:clearList){
							o.isSelect=false;
						}
						if(clearAdapter!=null)
							clearAdapter.updateList(clearList);
						mf_ed.setText("");
						hide();
					}
				}
			}
		});
		
		getCancelReason();
	}
	
	public void setOnOrderCncleCallback(OnOrderCncleCallback l){
		mListener = l;
	}
	
	public static interface OnOrderCncleCallback{
		public void onOrderCallback(int reason, String msg);
	}
	
	private void getCancelReason() {
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both outcomes end in onCancelReturn; the error path passes null so that method picks the
		// network-failure message.
		HttpRequest.getInstance().executePost(false,
				"http://api.shop.example/api.php?c=Myorder&a=cancelReason",
				json, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onCancelReturn(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onCancelReturn(null);
					}
				});
	}
	
	
	private void onCancelReturn(String response) {
		// Each reply replaces the list with a fresh one, which drops earlier selections.
		clearList = new ArrayList<ClearObject>();
		int error_code = -1;
		String message;
		try {
			// The real payload is wrapped: the safejson string is decrypted by
			// GatewayUtils.jsonDecrypt and parsed again before error_code, message and data are
			// read.
			JSONObject json0 = new JSONObject(response);
			String safejson=json0.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			JSONObject json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=JSONUtils.getJSONString(json, "message");
			if(error_code==0){
				// Example: data [{type:2,title:"x"}] yields one unselected ClearObject of type 2.
				// If this check fails, the list stays empty but error_code 0 still binds an empty
				// adapter.
				if(JSONUtils.getJSONObjectText(json, "data")){
					JSONArray data=json.getJSONArray("data");
					for(int i=0;i<data.length();i++){
						JSONObject obj=data.getJSONObject(i);
						clearList.add(new ClearObject(JSONUtils.getJSONInt(obj, "type"), JSONUtils.getJSONString(obj, "title")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response from onErrorResult fails parsing and picks network_exception; any
			// other parse or decrypt failure picks json_exception.
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}

		if(error_code==0){
			clearAdapter=new ClearAdapter(getLayoutInflater(), clearList);
			listView.setAdapter(clearAdapter);
		}else{
			// For a non-zero error_code, the server's own message is shown.
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	class ClearAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		List<ClearObject> clearList;
		int selectedPosition = -1;// 选中的位置
		
		public ClearAdapter(LayoutInflater inflater, List<ClearObject> clearList) {
			super();
			this.inflater = inflater;
			this.clearList = clearList;
		}
		
		public void updateList(List<ClearObject> clearList){
			this.clearList = clearList;
			notifyDataSetChanged();
		}
		

		@Override
		public int getCount() {
			return clearList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return clearList.get(position);
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_dialog_ordercancle, null);
			}
			ImageView infoImg=(ImageView)convertView.findViewById(R.id.infoImg);
			TextView checkText=(TextView)convertView.findViewById(R.id.checkText);
			final ClearObject data=clearList.get(position);
			
			infoImg.setSelected(data.isSelect);
			checkText.setText(data.title);
			
			// Only the icon selects a reason. It is rebound on every call so recycled rows report
			// their current item.
			infoImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOnclick(data);
				}
			});
			return convertView;
		}

	}

	/**
	 * One cancellation reason: the type code handed back on submit, its display title, and a
	 * selection flag that starts false.
	 */
	class ClearObject{
		int type;
		String title;
		boolean isSelect;
		public ClearObject(int type,String title) {
			this.type = type;
			this.title = title;
			isSelect = false;
		}
	}
}
