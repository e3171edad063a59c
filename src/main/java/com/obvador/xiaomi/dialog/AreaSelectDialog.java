/*
 * Walks the user through a choice of province, then city, then district in a bottom sheet that
 * uses a single ListView. typeId records which level the next tap picks. Each tap marks the row,
 * copies its children into citylist or distlist, swaps that list into the shared adapter, shows
 * the next tab and reports the names joined so far. The tabs step back to earlier levels. The last
 * pick and the delete icon both reset all tabs and hide the sheet, but only when a listener is
 * set.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

import java.util.ArrayList;
import java.util.List;

public class AreaSelectDialog extends PageDialog {

	/**
	 * The adapter is built in show and set back to null by each reset, so the next show builds a
	 * fresh one over the province list.
	 */
	AreaAdapter mAdapter=null;
	List<AreaObject> datalist=null;
	
	OnItemAreaListener mListener=null;
	
	ListView areaList=null;
	
	/**
	 * These lists are reused and cleared before each fill, so the adapter keeps reading the same
	 * list objects.
	 */
	List<AreaObject> citylist=new ArrayList<AreaObject>();
	List<AreaObject> distlist=new ArrayList<AreaObject>();
	
	//标记下一个操作阶段,1:province,2:city,3:distrct
	int typeId=1;
	
	TextView provText=null;
	TextView adText=null;
	View provLine=null;
	LinearLayout cityLayout=null;
	TextView cityText=null;
	View cityLine=null;
	
	LinearLayout distLayout=null;
	TextView distText=null;
	View distLine=null;
	/**
	 * The names are joined with no separator when reported, so picks "A", "B" and "C" report
	 * "ABC".
	 */
	String valuesPro="";
	String valuesCity="";
	String valuesDist="";
	
	AreaObject itemObject=null;
	
	public AreaSelectDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_area_select);
		this.setCloseTouchOutSide(false);
		
		LinearLayout container=(LinearLayout)findViewById(R.id.container);
		ImageView areaDelete=(ImageView)findViewById(R.id.areaDelete);
		
		LinearLayout provLayout=(LinearLayout)findViewById(R.id.provLayout);
		 provText=(TextView)findViewById(R.id.provText);
		 provLine=findViewById(R.id.provLine);
		
		 cityLayout=(LinearLayout)findViewById(R.id.cityLayout);
		 cityText=(TextView)findViewById(R.id.cityText);
		 cityLine=findViewById(R.id.cityLine);
		
		 distLayout=(LinearLayout)findViewById(R.id.distLayout);
		 distText=(TextView)findViewById(R.id.distText);
		 distLine=findViewById(R.id.distLine);
		
		 areaList=(ListView)findViewById(R.id.areaList);
		
		int heightPixel=this.getContext().getResources().getDisplayMetrics().heightPixels;
		//设置高度
		FrameLayout.LayoutParams paramsL=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPixel*664/1334);
		container.setLayoutParams(paramsL);
		
		//删除选择的省市区
		areaDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					
					// Reports an empty value with a null item.
					mListener.onItemArea("", null);
					
					mAdapter=null;
					
					provText.setTextColor(getResources().getColor(R.color.color199de8));
					provText.setText("请选择");
					provLine.setVisibility(View.VISIBLE);
					cityLayout.setVisibility(View.GONE);
					distLayout.setVisibility(View.GONE);
					valuesPro="";
					valuesCity="";
					valuesDist="";
					typeId=1;
					hide();
				}
			}
		});
		
		// Stepping back to provinces clears all three names. The isSelect flags are left
		// untouched, so the earlier province row stays marked.
		provLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				provText.setTextColor(getResources().getColor(R.color.color199de8));
				provText.setText("请选择");
				provLine.setVisibility(View.VISIBLE);
				cityLayout.setVisibility(View.GONE);
				distLayout.setVisibility(View.GONE);
				valuesPro="";
				valuesCity="";
				valuesDist="";
				typeId=1;
				
				if(mAdapter!=null){
					mAdapter.updateList(datalist);
				}
			}
		});
		// Keeps the chosen province and shows citylist again, which still holds that province's
		// cities.
		cityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cityText.setTextColor(getResources().getColor(R.color.color199de8));
				cityText.setText("请选择");
				cityLine.setVisibility(View.VISIBLE);
				distLayout.setVisibility(View.GONE);
				valuesCity="";
				valuesDist="";
				typeId=2;
				
				if(mAdapter!=null){
					mAdapter.updateList(citylist);
				}
			}
		});
		// This tab is visible only while distlist is shown, so only the level and the tab style
		// need to change.
		distLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				distText.setTextColor(getResources().getColor(R.color.color199de8));
				distText.setText("请选择");
				distLine.setVisibility(View.VISIBLE);
				typeId=3;
			}
		});
	}

	@Override
	public void show() {
		// The adapter is built only when none exists and setDataList has already supplied data;
		// otherwise the list gets no new adapter.
		if(mAdapter==null&&datalist!=null){
			mAdapter=new AreaAdapter(getLayoutInflater(),datalist);
			areaList.setAdapter(mAdapter);
		}
		super.show();
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	public void setTitle(String title){
		TextView areaTitle=(TextView)findViewById(R.id.areaTitle);
		areaTitle.setText(title);
	}	
	
	/**
	 * Keeps the caller's list by reference, so row taps write isSelect on the caller's own
	 * objects.
	 */
	public void setDataList(List<AreaObject> datalist){
		this.datalist=datalist;
		if(mAdapter!=null) mAdapter.updateList(datalist);
	}
	
	public void setOnItemSelectListener(OnItemAreaListener listener){
		this.mListener=listener;
	}
	
	/**
	 * A single adapter serves all three levels; updateList swaps the list it reads.
	 */
	class AreaAdapter extends BaseAdapter{
		
		LayoutInflater inflater=null;
		List<AreaObject> datalist=null;
		
		public AreaAdapter(LayoutInflater inflater,List<AreaObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void updateList(List<AreaObject> datalist){
			this.datalist=datalist;
			this.notifyDataSetChanged();
		}
		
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
			// A recycled row keeps its view but gets a new click listener below, bound to this
			// position's item.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_dialog_listselect, null);
			}
			
			TextView itemText=(TextView)convertView.findViewById(R.id.itemText);
			
			final AreaObject data=(AreaObject)datalist.get(position);
			itemText.setText(data.name);
			itemText.setSelected(data.isSelect);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemObject=data;
					
					// The level is read from typeId when the row is tapped, not when it is drawn.
					if(typeId==1){
						// Marks only the tapped object, comparing by identity, across the list for
						// this level.
						for(AreaObject object:datalist){
							object.isSelect=(object==data);
						}
						mAdapter.updateList(datalist);
						
						provText.setText(data.name);
						provText.setTextColor(getResources().getColor(R.color.color383838));
						provLine.setVisibility(View.INVISIBLE);
						valuesPro=data.name;
						
						//先清空，再赋值
						citylist.clear();
						// data.childlist must not be null, because addAll throws on null.
						citylist.addAll(data.childlist);
						
						cityLayout.setVisibility(View.VISIBLE);
						cityText.setTextColor(getResources().getColor(R.color.color199de8));
						cityText.setText("请选择");
						cityLine.setVisibility(View.VISIBLE);
						typeId=2;
						
						mAdapter.updateList(citylist);
						
						if(mListener!=null){
							// The listener is told after every level, not only at the end, with
							// the joined names and the tapped item.
							mListener.onItemArea(valuesPro, data);
						}
					} else if(typeId==2){
						for(AreaObject object:citylist){
							object.isSelect=(object==data);
						}
						mAdapter.updateList(citylist);
						
						cityText.setText(data.name);
						cityText.setTextColor(getResources().getColor(R.color.color383838));
						cityLine.setVisibility(View.INVISIBLE);
						valuesCity=data.name;
						
						distlist.clear();
						distlist.addAll(data.childlist);
						
						distLayout.setVisibility(View.VISIBLE);
						distText.setTextColor(getResources().getColor(R.color.color199de8));
						distText.setText("请选择");
						distLine.setVisibility(View.VISIBLE);
						typeId=3;
						
						mAdapter.updateList(distlist);
						
						if(mListener!=null){
							mListener.onItemArea(valuesPro+valuesCity, data);
						}
					} else if(typeId==3){
						for(AreaObject object:distlist){
							object.isSelect=(object==data);
						}
						mAdapter.updateList(distlist);
						
						distText.setText(data.name);
						distText.setTextColor(getResources().getColor(R.color.color383838));
						distLine.setVisibility(View.INVISIBLE);
						valuesDist=data.name;
						
						if(mListener!=null){
							mListener.onItemArea(valuesPro+valuesCity+valuesDist, itemObject);
							
							// This is the same reset as the delete icon's, so the next show starts
							// again at the province level.
							mAdapter=null;
							
							provText.setTextColor(getResources().getColor(R.color.color199de8));
							provText.setText("请选择");
							provLine.setVisibility(View.VISIBLE);
							cityLayout.setVisibility(View.GONE);
							distLayout.setVisibility(View.GONE);
							valuesPro="";
							valuesCity="";
							valuesDist="";
							typeId=1;
							hide();
						}
					}
				}
			});
			return convertView;
		}
	}
	
	public interface OnItemAreaListener{
		public void onItemArea(String values,AreaObject itemObject);
	}

}
