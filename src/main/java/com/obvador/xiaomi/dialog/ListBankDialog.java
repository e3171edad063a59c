/*
 * Shows a bottom-anchored, single-choice list of SelectObject rows under a title, with a close
 * icon. setDataList binds a ListAdapter over the caller's own list instance. Tapping a row marks
 * only that object as selected and refreshes the rows; when a listener is registered, the dialog
 * also reports the choice and hides itself. The dialog and its adapter hold the same list, so the
 * flags setOnclick writes are what getView reads back.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

import java.util.List;

public class ListBankDialog extends PageDialog{
	
	ListAdapter mAdapter = null;
	List<SelectObject> datalist = null;
	ListView listList = null;
	OnItemSelectListener mListener = null;
	LinearLayout container = null;
	
	public ListBankDialog(PageSingle pageToken) {
		super(pageToken);

		setContentView(R.layout.dialog_list_bank);
		
		// Outside touches are not set to close it, so the shown close paths are the listDelete
		// icon and a completed selection.
		setCloseTouchOutSide(false);
		container=(LinearLayout)findViewById(R.id.container);
		ImageView listDelete = (ImageView)findViewById(R.id.listDelete);
		listList = (ListView)findViewById(R.id.listList);
		
		listDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
	}

	@Override
	public void show() {
		// Builds the adapter lazily, only when a list has been supplied and none is bound yet;
		// with no list the list view stays empty.
		if(mAdapter == null && datalist != null){
			mAdapter = new ListAdapter(getLayoutInflater(), datalist);
			listList.setAdapter(mAdapter);
		}
		super.show();
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	public void setTitle(String title){
		TextView listTitle = (TextView)findViewById(R.id.listTitle);
		listTitle.setText(title);
	}
	
	public void setDataList(List<SelectObject> datalist) {
		this.datalist = datalist;
		mAdapter = new ListAdapter(getLayoutInflater(), datalist);
		listList.setAdapter(mAdapter);
	}
	
	public void setOnItemSelectListener(OnItemSelectListener l){
		mListener = l;
	}

	public static interface OnItemSelectListener{
		public void onItemSelect(SelectObject data);
	}
	
	class ListAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		List<SelectObject> datalist = null;
		
		public ListAdapter(LayoutInflater inflater, List<SelectObject> datalist) {
			super();
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateList(List<SelectObject> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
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
			if(convertView==null){
				convertView = inflater.inflate(R.layout.item_dialog_listselect, null);
			}
			TextView itemText = (TextView)convertView.findViewById(R.id.itemText);
			
			final SelectObject data = datalist.get(position);
			
			itemText.setText(data.content);
			
			// smaller text for longer entries
			if(data.content.length()<=5){
				// Example: a 7-character entry misses this branch and gets 15, 12 characters give
				// 14, and 20 give 13.
				itemText.setTextSize(16);
			}else if(data.content.length()<=10&&data.content.length()>5){
				itemText.setTextSize(15);
			}else if(data.content.length()<=15&&data.content.length()>10){
				itemText.setTextSize(14);
			}else{
				itemText.setTextSize(13);
			}
			
			itemText.setSelected(data.isSelect);
			
			// The listener is bound again on every call because a recycled view would otherwise
			// still report the item it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOnclick(data);
				}
			});
			return convertView;
		}

	}
	
	private void setOnclick(SelectObject data) {
		for(SelectObject o : datalist){
			// Compares by identity, so exactly one object ends up selected even if two rows carry
			// equal content.
			o.isSelect=o==data;
		}
		mAdapter.updateList(datalist);
		
		// Without a listener the dialog stays open and only the highlighted row changes.
		if(mListener!=null){
			mListener.onItemSelect(data);
			hide();
		}
	}
	
	/**sp转像素**/
	public float spToPixel( float sp) {
        // scaledDensity includes the user's font scale, so 16 sp at a scaledDensity of 3.0 gives
        // 48 px.
        float fontscale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return sp * fontscale;
        }
}
