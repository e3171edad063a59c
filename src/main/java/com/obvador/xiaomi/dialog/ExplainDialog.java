/*
 * Centered dialog with a title, an optional message and a list of text rows in a SwipeListView,
 * and an icon that hides it. The list is bound lazily: setExplainDatalist stores the strings, the
 * first show with data builds the adapter, and later calls to setExplainDatalist refresh that same
 * adapter.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.SwipeListView;

import java.util.List;

public class ExplainDialog extends PageDialog {

	/**
	 * This stays null until the first show with data; after that it is kept for the life of the
	 * dialog.
	 */
	ExplainAdapter mAdapter=null;
	SwipeListView listview;
	List<String> datalist=null;
	
	ImageView explainClose;

	public ExplainDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_explain);
		this.setCloseTouchOutSide(false);
		
		explainClose=(ImageView)findViewById(R.id.explainClose);
		listview=(SwipeListView)findViewById(R.id.listview);
		
		explainClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExplainDialog.this.hide();
			}
		});
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}
	
	
	public void setExplainTitel(String title){
		TextView explainTitle=(TextView)findViewById(R.id.explainTitle);
		explainTitle.setText(title);
	}
	
	public void setExplainMessage(String message){
		TextView explainMessage=(TextView)findViewById(R.id.explainMessage);
		// An empty message hides the view. The message must not be null, since its length is read
		// first.
		explainMessage.setVisibility(message.length()>0?View.VISIBLE:View.GONE);
		explainMessage.setText(message);
	}
	
	public void setExplainDatalist(List<String> datalist){
		this.datalist=datalist;
		if(mAdapter!=null){
			mAdapter.updateList(datalist);
		}
	}
	
	@Override
	public void show(){
		// If no list was set before show, the list view gets no adapter and shows no rows.
		if(mAdapter==null&&datalist!=null){
			LayoutInflater inflater=LayoutInflater.from(getContext());
			mAdapter=new ExplainAdapter(inflater,datalist);
			listview.setAdapter(mAdapter);
		}
		super.show();
	}
	
	
	class ExplainAdapter extends BaseAdapter{

		List<String> datalist=null;
		LayoutInflater inflater=null;
		
		public ExplainAdapter(LayoutInflater inflater,List<String> datalist){
			this.datalist=datalist;
			this.inflater=inflater;
		}
		
		public void updateList(List<String> datalist){
			this.datalist=datalist;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Once the adapter exists, setExplainDatalist must not pass null, since size is read
			// here.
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
			// A recycled row is reused as it is, and only its text is rewritten to the string at
			// this position.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_dialog_explain, null);
			}
			
			TextView itemText=(TextView)convertView.findViewById(R.id.itemText);
			itemText.setText((String)datalist.get(position));
			
			return convertView;
		}
		
	}

}
