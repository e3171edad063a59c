/*
 * Shows a repayment schedule dialog whose list rows come from StageObject entries. The constructor
 * sizes the body and its top and bottom frames from the screen width, and the close image hides
 * the dialog. The list adapter is created lazily in show, so setDatalist before the first show
 * only stores the list, while later calls push the new list into the existing adapter.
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

import java.util.List;

public class RepayRuleDialog extends PageDialog {

	LinearLayout dialogLayout;
	ImageView repatClose;
	ListView listview;
	
	List<StageObject> datalist = null;
	RuleAdapter mAdapter = null;
	
	public RepayRuleDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_repay_rule);
		setCloseTouchOutSide(false);
		dialogLayout = (LinearLayout) findViewById(R.id.dialogLayout);

		// Consume clicks on the dialog body
		dialogLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		FrameLayout topFrame = (FrameLayout) findViewById(R.id.topFrame);
		repatClose = (ImageView) findViewById(R.id.repatClose);
		FrameLayout bottomFrame = (FrameLayout) findViewById(R.id.bottomFrame);
		listview = (ListView) findViewById(R.id.listview);
		
		repatClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		// The 120 pixels taken off match the 60-pixel left and right margins set below, so the
		// body fills the rest of the screen width.
		int width = getContext().getResources().getDisplayMetrics().widthPixels - 120;
		int height = getContext().getResources().getDisplayMetrics().heightPixels;
		int relative = 0;
		// Heights keep a fixed ratio to the width and multiply before dividing so integer division
		// loses little; on a 1080-pixel screen the width is 960 and the body height is 396 * 960 /
		// 630 = 603.
		relative = 396 * width / 630;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		layoutParams.leftMargin = 60;
		layoutParams.rightMargin = 60;
		layoutParams.width = width;
		layoutParams.height = relative;
		layoutParams.gravity = Gravity.CENTER;
		dialogLayout.setLayoutParams(layoutParams);
		

		// The top and bottom frames use 154 and 242 parts of 630, giving 234 and 368 for a width
		// of 960, which together nearly fill the 396 parts of the body.
		relative = 154 * width / 630;
		LinearLayout.LayoutParams layoutParamsTop = new LinearLayout.LayoutParams(width, height);
		layoutParamsTop.width = width;
		layoutParamsTop.height = relative;
		topFrame.setLayoutParams(layoutParamsTop);
		
		relative = 242 * width / 630;
		LinearLayout.LayoutParams layoutParamsBottom = new LinearLayout.LayoutParams(width, height);
		layoutParamsBottom.width = width;
		layoutParamsBottom.height = relative;
		bottomFrame.setLayoutParams(layoutParamsBottom);
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitel(String title) {
		TextView repayTitle = (TextView) findViewById(R.id.repayTitle);
		repayTitle.setVisibility(View.VISIBLE);
		repayTitle.setText(title);
	}

	/**
	 * 设置消息
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		TextView repayMessage = (TextView) findViewById(R.id.repayMessage);
		repayMessage.setVisibility(View.VISIBLE);
		repayMessage.setText(message);
	}
	
	public void setDatalist(List<StageObject> datalist) {
		this.datalist = datalist;
		if (mAdapter != null) {
			mAdapter.updateList(datalist);
		}
	}

	@Override
	public void show() {
		// Needs a list set before show; otherwise no adapter is attached, and a later setDatalist
		// only stores the list until the next show creates the adapter.
		if (mAdapter == null && datalist != null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			mAdapter = new RuleAdapter(inflater, datalist);
			listview.setAdapter(mAdapter);
		}
		super.show();
	}
	
	class RuleAdapter extends BaseAdapter {

		List<StageObject> datalist = null;
		LayoutInflater inflater = null;
		
		public RuleAdapter(LayoutInflater inflater, List<StageObject> datalist) {
			this.datalist = datalist;
			this.inflater = inflater;
		}
		
		public void updateList(List<StageObject> datalist) {
			this.datalist = datalist;
			// Makes the ListView query getCount again and redraw its visible rows.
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
			// Reuses a recycled row when the ListView passes one, inflating only when none is
			// available.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_dialog_repay, null);
			}
			
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			TextView stageText = (TextView) convertView.findViewById(R.id.stageText);
			TextView moneyText = (TextView) convertView.findViewById(R.id.moneyText);
			
			StageObject data = datalist.get(position);
			
			timeText.setText(data.periods);
			stageText.setText("¥" + data.money);
			moneyText.setText(data.time);
			return convertView;
		}
	}
}
