/*
 * Shows a full-screen dialog that lists the typeName of each ItemObject passed to setListData and
 * reports the user's choice through OnItemSelectListener. Tapping a row stores that item in object
 * and dismisses. Tapping either backdrop frame dismisses with nothing stored. Every dismiss passes
 * the stored item, or null, to the listener and then clears it. setListData must run before show,
 * because show only rebuilds the adapter when one already exists.
 */
package com.obvador.xiaomi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.WrapListView;

import java.util.List;

public class PartJobDialog extends Dialog{

	OnItemSelectListener mListener=null;
	WrapListView listview=null;
	List<ItemObject> datalist=null;
	PartAdapter mAdapter=null;
	ItemObject object=null;
	
	public PartJobDialog(Context context) {
		this(context,0);
	}
	
	/**
	 * The theme argument is not passed on; every constructor that reaches super uses
	 * R.style.dialogStyle.
	 */
	public PartJobDialog(Context context, int theme) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	protected PartJobDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	
	private void intialize(Context context){
		setContentView(R.layout.dialog_part_jobs);
		setCancelable(true);
		
		// Stretches the window to match its parent in both directions, so the backdrop frames
		// cover the whole screen and can take taps.
		WindowManager.LayoutParams params=getWindow().getAttributes();
		params.width=WindowManager.LayoutParams.MATCH_PARENT;
		params.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		FrameLayout rootView=(FrameLayout)findViewById(R.id.rootView);
		FrameLayout container=(FrameLayout)findViewById(R.id.container);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Taps on container also dismiss, so only a list row can set a selection.
		container.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		listview=(WrapListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				// The item must be stored before dismiss, because dismiss hands object to the
				// listener and then resets it to null.
				object=datalist.get(position);
				dismiss();
			}
		});
	}
	
	public void setListData(List<ItemObject> datalist){
		this.datalist=datalist;
		LayoutInflater inflater=LayoutInflater.from(getContext());
		mAdapter=new PartAdapter(inflater, this.datalist);
		listview.setAdapter(mAdapter);
	}
	
	@Override
	public void show() {
		// Once setListData has run, each show rebuilds the adapter over the current datalist.
		// Before that, mAdapter is null and no adapter is set.
		if (mAdapter!=null&&datalist!=null) {
			LayoutInflater inflater=LayoutInflater.from(getContext());
			mAdapter=new PartAdapter(inflater, datalist);
			listview.setAdapter(mAdapter);
		}
		super.show();
	}
	
	public void setOnItemSelectListener(OnItemSelectListener listener){
		mListener=listener;
	}
	
	public interface OnItemSelectListener{
		public void onItemListener(ItemObject item);
	}
	
	@Override
	public void dismiss() {
		// The listener is called even when no row was chosen, and then receives null. Resetting
		// object afterwards keeps a later backdrop tap from resending an old choice.
		if (mListener!=null) {
			mListener.onItemListener(object);
		}
		object=null;
		super.dismiss();
	}
	
	class PartAdapter extends BaseAdapter{
		LayoutInflater inflater=null;
		List<ItemObject> datalist=null;
		public PartAdapter(LayoutInflater inflater,List<ItemObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		/**
		 * Swaps the adapter's backing list and asks the list view to redraw; the dialog's own
		 * datalist field is left unchanged.
		 */
		public void updateVerList(List<ItemObject> datalist){
			this.datalist=datalist;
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
			
			// Reuses convertView when one is given and rebinds only the title text, so each row
			// layout must contain R.id.title.
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.item_verlist, null);
			}
			TextView title=(TextView)convertView.findViewById(R.id.title);
			title.setText(datalist.get(position).typeName);
			
			return convertView;
		}
	}
	
}
