/*
 * Bottom-anchored dialog for picking one value in each attribute group of a product and a
 * quantity, then reporting the matching stock entry. getGoodsData starts a loading animation and
 * posts the product id. onDataResult decrypts and parses the reply into grouplist and goodslist,
 * preselects the first value of every group and rebuilds the list. Each selection change and each
 * button rebuilds sellist from the isSelect flags, joins the chosen child ids in group order, and
 * looks that key up in goodslist to get a price or stock. The confirm button hands the quantity,
 * the matched entry id and the value text to the OnDataCallback.
 */
package com.obvador.xiaomi.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.LabelGroupView;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsDataDialog extends PageDialog {

	CircleImage goodsImage=null;
	TextView goodsPrice=null;
	ImageView closeDialog=null;
	WrapListView groupView=null;
	TextView delText=null;
	TextView numText=null;
	TextView addText=null;
	Button sureBttn=null;
	ImageView loadImage=null;
	
	/**
	 * Receives the confirmed choice; with none set, confirming does nothing and the dialog stays
	 * open.
	 */
	OnDataCallback mListener=null;
	
	/**
	 * Converts sp to pixels with the font scale, e.g. 14sp at a scaledDensity of 2.0 gives 28.0px.
	 */
	public float spToPixel(float sp){ 
		float Sc=getContext().getResources().getDisplayMetrics().scaledDensity;
		return Sc*sp;
	}
	
	/**
	 * The adapter is given this same list object, so the clear() in onDataResult is seen by it.
	 */
	List<GroupObject> grouplist=new ArrayList<GroupObject>();
	/**
	 * Stock entries, each keyed by comma-joined child ids; onDataResult replaces this list on
	 * every reply.
	 */
	List<GoodsObject> goodslist=new ArrayList<GoodsObject>();
	GroupAdapter groupAdapter=null;
	/**
	 * Scratch list rebuilt from the isSelect flags at the start of each check; its order follows
	 * grouplist, then child order.
	 */
	List<SelObject> sellist=new ArrayList<SelObject>();
	
	public GoodsDataDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_goods_data);
		setCloseTouchOutSide(true);
		
		FrameLayout container=(FrameLayout)findViewById(R.id.container);
		LinearLayout dialogLayout=(LinearLayout)findViewById(R.id.dialogLayout);
		container.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				hide();
			}
		});
		// An empty listener makes the panel clickable, so taps inside it are consumed instead of
		// reaching container, which hides the dialog.
		dialogLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			}
		});
		
		goodsImage=(CircleImage)findViewById(R.id.goodsImage);
		goodsPrice=(TextView)findViewById(R.id.goodsPrice);
		closeDialog=(ImageView)findViewById(R.id.closeDialog);
		groupView=(WrapListView)findViewById(R.id.groupView);
		delText=(TextView)findViewById(R.id.delText);
		numText=(TextView)findViewById(R.id.numText);
		addText=(TextView)findViewById(R.id.addText);
		sureBttn=(Button)findViewById(R.id.sureBttn);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		closeDialog.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				hide();
			}
		});
		delText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Rebuild the current selection; with one selected value per group, sellist holds
				// one entry per group.
				sellist.clear();
				for(GroupObject data:grouplist){
					for(ChildObject object:data.childlist){
						if(object.isSelect){
							sellist.add(new SelObject(data.id,object.id,object.v));
						}
					}
				}
				// isToast only moves from true to false: a group keeps true until a selection with
				// its id is seen, and nothing here sets it back.
				for(GroupObject data:grouplist){
					for(SelObject object:sellist){
						if(data.isToast){
							data.isToast=data.id!=object.groupid;
						}
					}
				}
				// The first group still flagged stops the handler with a prompt naming its
				// attribute.
				for(GroupObject data:grouplist){
					if(data.isToast){
						Toast.makeText(getContext(), "请选择"+data.attribute+"属性", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Join child ids in sellist order, e.g. selections 12 and 30 give "12,30"; this
				// must equal attr_value_id exactly, since neither side is trimmed here.
				String ids="";
				for(int i=0;i<sellist.size();i++){
					ids+=sellist.get(i).childid+(i!=sellist.size()-1?",":"");
				}
				// Stock stays 0 when no entry matches; if several match, the last one wins.
				int stock=0;
				for(GoodsObject data:goodslist){
					if(data.attr_value_id.equals(ids)){
						stock=data.stock;
					}
				}
				// Decrement with a floor of 1: 3 becomes 2, 1 stays 1 with a toast, and 0 or a
				// negative value becomes 1. numText must hold an integer for parseInt.
				if(stock>0){
					int num=Integer.parseInt(numText.getText().toString().trim());
					if((num-1)>0){
						numText.setText(String.valueOf(num-1));
					}else if(num<1){
						numText.setText("1");
					}else{
						Toast.makeText(getContext(), "别减了，再减受不了了", Toast.LENGTH_SHORT).show();
					}
				}else{
					// With no stock for this combination the quantity is forced to 0.
					numText.setText("0");
				}
			}
		});
		addText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Same selection check and stock lookup as delText; this handler never changes
				// numText.
				sellist.clear();
				for(GroupObject data:grouplist){
					for(ChildObject object:data.childlist){
						if(object.isSelect){
							sellist.add(new SelObject(data.id,object.id,object.v));
						}
					}
				}
				for(GroupObject data:grouplist){
					for(SelObject object:sellist){
						if(data.isToast){
							data.isToast=data.id!=object.groupid;
						}
					}
				}
				for(GroupObject data:grouplist){
					if(data.isToast){
						Toast.makeText(getContext(), "请选择"+data.attribute+"属性", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String ids="";
				for(int i=0;i<sellist.size();i++){
					ids+=sellist.get(i).childid+(i!=sellist.size()-1?",":"");
				}
				int stock=0;
				for(GoodsObject data:goodslist){
					if(data.attr_value_id.equals(ids)){
						stock=data.stock;
					}
				}
				// Only shows a toast: the one-item limit message when the quantity is at or below
				// stock, otherwise the stock count, e.g. quantity 1 with stock 0 reports 0 items.
				int nums=Integer.parseInt(numText.getText().toString().trim());
				if(nums<=stock){
					Toast.makeText(getContext(), "分期商品限购一件", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getContext(), "现存库存"+stock+"件", Toast.LENGTH_SHORT).show();
				}
			}
		});
		sureBttn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String num=numText.getText().toString().trim();
				sellist.clear();
				for(GroupObject data:grouplist){
					for(ChildObject object:data.childlist){
						if(object.isSelect){
							sellist.add(new SelObject(data.id,object.id,object.v));
						}
					}
				}
				// A size mismatch means some group lacks a selection; the handler prompts for it
				// if isToast still allows, and returns either way without calling back.
				if(grouplist.size()!=sellist.size()){
					for(GroupObject data:grouplist){
						for(SelObject object:sellist){
							if(data.isToast){
								data.isToast=data.id!=object.groupid;
							}
						}
					}
					for(GroupObject data:grouplist){
						if(data.isToast){
							Toast.makeText(getContext(), "请选择"+data.attribute+"属性", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					return;
				}
				String ids="";
				String values="";
				for(int i=0;i<sellist.size();i++){
					ids+=sellist.get(i).childid+(i!=sellist.size()-1?",":"");
					values+=sellist.get(i).childval+"　";
				}
				// Both keys are trimmed here; every matching entry fires the callback with the
				// parsed quantity and that entry's id, then hide().
				for(GoodsObject data:goodslist){
					if(data.attr_value_id.trim().equals(ids.trim())){
						if(mListener!=null){
							mListener.onDataCallback(Integer.parseInt(num),data.id,values);
							hide();
						}
					}
				}
			}
		});
	}
	
	public void setOnDataCallback(OnDataCallback listener){
		this.mListener=listener;
	}
	
	@Override
	public void show(){
		// Builds an adapter once, on first show, over grouplist as it is then; a successful
		// onDataResult later replaces it.
		if(groupAdapter==null&&grouplist!=null){
			LayoutInflater inflater=LayoutInflater.from(getContext());
			groupAdapter=new GroupAdapter(inflater,grouplist);
			groupView.setAdapter(groupAdapter);
		}
		super.show();
	}
	
	@Override
	public int getDefaultLayoutGravity(){
		return Gravity.BOTTOM;
	}
	
	/**
	 * Shows the loading animation, then posts {"goods_id": id}; both network outcomes end in
	 * onDataResult.
	 */
	public void getGoodsData(int goods_id){
		AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(drawable);
		loadImage.setVisibility(View.VISIBLE);
		drawable.start();
		JSONObject json=new JSONObject();
		try{
			json.put("goods_id", goods_id);
		}catch (Exception e){
			e.printStackTrace();
		}
		// An error passes null, so onDataResult reports it as a network failure.
		HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Shopping&a=selectconfig", json,new HttpRequest.ResultListener(){
			public void onRightResult(String response){
				onDataResult(response);
			}
			public void onErrorResult(String errorMsg){
				onDataResult(null);
			}
		});
	}
	
	/**
	 * Rebuilds grouplist and goodslist from a reply whose "safejson" string is decrypted with
	 * GatewayUtils and then parsed again as JSON.
	 */
	private void onDataResult(String response){
		// Stays -1 unless parsing reaches error_code, so any failure before that takes the error
		// branch.
		int error_code=-1;
		String message="";
		grouplist.clear();
		goodslist=new ArrayList<GoodsObject>();
		String picture="";
		try{
			JSONObject json=new JSONObject(response);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			// error_code is read before the data is walked, so an exception inside data leaves 0:
			// the success branch runs with the partly filled lists and the caught message is not
			// shown.
			error_code=json.getInt("error_code");
			message=JSONUtils.getJSONString(json, "message");
			if(error_code==0){
				// Each optional part is read only when JSONUtils.getJSONObjectText returns true
				// for its key.
				boolean data=JSONUtils.getJSONObjectText(json, "data");
				if(data){
					json=json.getJSONObject("data");
					picture=JSONUtils.getJSONString(json, "picture");
					boolean attribute=JSONUtils.getJSONObjectText(json, "attribute");
					if(attribute){
						JSONArray array=json.getJSONArray("attribute");
						for(int i=0;i<array.length();i++){
							JSONObject groupJson=array.getJSONObject(i);
							List<ChildObject> childlist=new ArrayList<ChildObject>();
							int id=JSONUtils.getJSONInt(groupJson, "id");
							String attributes=JSONUtils.getJSONString(groupJson, "attribute");
							// Unlike the other fields, "value" is read with getJSONArray, which
							// throws if it is absent and fails the whole parse.
							JSONArray childar=groupJson.getJSONArray("value");
							for(int ii=0;ii<childar.length();ii++){
								JSONObject childJson=childar.getJSONObject(ii);
								ChildObject childOb=new ChildObject(JSONUtils.getJSONInt(childJson, "id"),JSONUtils.getJSONString(childJson, "v"));
								// the first value of each group is preselected
								if(ii==0){
									childOb.isSelect=true;
								}
								childlist.add(childOb);
							}
							grouplist.add(new GroupObject(id,attributes,childlist));
						}
					}
					boolean goods_attr=JSONUtils.getJSONObjectText(json, "goods_attr");
					if(goods_attr){
						JSONArray array=json.getJSONArray("goods_attr");
						for(int i=0;i<array.length();i++){
							JSONObject goodsJson=array.getJSONObject(i);
							goodslist.add(new GoodsObject(JSONUtils.getJSONInt(goodsJson, "id"), JSONUtils.getJSONString(goodsJson, "attr_value_id"), JSONUtils.getJSONFloat(goodsJson, "price"),JSONUtils.getJSONInt(goodsJson, "stock")));
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			// A null response came from onErrorResult, so it maps to network_exception; anything
			// else failed while parsing.
			message=getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		// The animation is removed on every path, success or not.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// Only a reply with error_code 0 refreshes the image, groups and price; a failure leaves no groups.
		if(error_code==0){
			ImagePool.getInstance().displayCloudImage(goodsImage, picture,R.drawable.account_bitmap);
			groupAdapter=new GroupAdapter(getLayoutInflater(),grouplist);
			groupView.setAdapter(groupAdapter);
			// Shows the price for the preselected first values right away.
			getProductPrice();
		}else{
			// the groups were cleared above: the list shown must learn it
			if(groupAdapter!=null){
				groupAdapter.notifyDataSetChanged();
			}
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getProductPrice(){
		// Recomputes the selection; only when every group has one does it show the price of the
		// matching stock entry.
		sellist.clear();
		for(GroupObject data:grouplist){
			for(ChildObject object:data.childlist){
				if(object.isSelect){
					sellist.add(new SelObject(data.id,object.id,object.v));
				}
			}
		}
		// A group without a selection prompts via isToast and returns without touching the price.
		if(grouplist.size()!=sellist.size()){
			for(GroupObject data:grouplist){
				for(SelObject object:sellist){
					if(data.isToast){
						data.isToast=data.id!=object.groupid;
					}
				}
			}
			for(GroupObject data:grouplist){
				if(data.isToast){
					Toast.makeText(getContext(), "请选择"+data.attribute+"属性", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			return;
		}
		String ids="";
		String values="";
		for(int i=0;i<sellist.size();i++){
			ids+=sellist.get(i).childid+(i!=sellist.size()-1?",":"");
			values+=sellist.get(i).childval+"  ";
		}
		// Only an exact match of the trimmed keys updates goodsPrice; with no match the previous
		// price stays.
		for(GoodsObject data:goodslist){
			if(data.attr_value_id.trim().equals(ids.trim())){
				// only the integer part of the price is shown enlarged
				String permoney=String.valueOf(new DecimalFormat("##########0.00").format(data.price)).replace(".","</big>.");
				// E.g. 1299.5 formats as "1299.50" and becomes "1299</big>.50", so ¥ and a big
				// 1299 are followed by a normal-size .50, all in the font color.
				goodsPrice.setText(Html.fromHtml("<font color='#dd2e44'>¥<big>"+permoney+"</font>"));
			}
		}
	}

	/**
	 * Renders one row per attribute group: a title plus one label button per value, with selected
	 * state taken from isSelect; rows index grouplist by position, not through getItem.
	 */
	class GroupAdapter extends BaseAdapter{

		LayoutInflater inflater;
		List<GroupObject> grouplist;
		public GroupAdapter(LayoutInflater inflater,List<GroupObject> grouplist){
			this.inflater=inflater;
			this.grouplist=grouplist;
		}
		public int getCount() {
			return grouplist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_dialog_group_data, null);
			}
			TextView groupTitle=(TextView)convertView.findViewById(R.id.groupTitle);
			LabelGroupView childView=(LabelGroupView)convertView.findViewById(R.id.childView);
			
			// A recycled row still holds the previous group's buttons, so they are removed before
			// rebuilding.
			childView.removeAllViewsInLayout();
			final GroupObject object=grouplist.get(position);
			groupTitle.setText(object.attribute);
			for(int i=0;i<object.childlist.size();i++){
				View view=inflater.inflate(R.layout.item_label_button, null);
				Button tv=(Button)view.findViewById(R.id.lableBttn);
				final ChildObject childData=object.childlist.get(i);
				tv.setText(childData.v);
				RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tv.setSelected(childData.isSelect);
				// Makes this value the only selected one in its group, redraws the list and
				// refreshes the price.
				tv.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						for(ChildObject datas:object.childlist){
							datas.isSelect=childData==datas?true:false;
							notifyDataSetChanged();
						}
						getProductPrice();
					}
				});
				childView.addView(tv, layoutParams);
			}
			return convertView;
		}
	}
	/**
	 * One chosen value: its group id, child id and display text.
	 */
	class SelObject{
		int groupid;
		int childid;
		String childval;
		public SelObject(int groupid,int childid,String childval){
			this.groupid=groupid;
			this.childid=childid;
			this.childval=childval;
		}
	}
	class GroupObject{
		int id;
		String attribute;
		List<ChildObject> childlist;
		/**
		 * Starts true and is cleared once a check finds a selection for this group.
		 */
		boolean isToast;
		public GroupObject(int id,String attribute,List<ChildObject> childlist){
			this.id=id;
			this.attribute=attribute;
			this.childlist=childlist;
			this.isToast=true;
		}
	}
	class ChildObject{
		int id;
		String v;
		/**
		 * Set for the first value of each group when parsed, then by label clicks.
		 */
		boolean isSelect;
		public ChildObject(int id,String v){
			this.id=id;
			this.v=v;
			this.isSelect=false;
		}
	}
	class GoodsObject{
		int id;
		/**
		 * Comma-joined child ids in group order, compared against the joined selection.
		 */
		String attr_value_id;
		float price;
		int stock;
		public GoodsObject(int id,String attr_value_id,float price,int stock){
			this.id=id;
			this.attr_value_id=attr_value_id;
			this.price=price;
			this.stock=stock;
		}
	}
	
	/**
	 * Receives the quantity, the id of the matched goods_attr entry and the chosen value texts.
	 */
	public interface OnDataCallback{
		public void onDataCallback(int num,int goods_id,String values);
	}
}
