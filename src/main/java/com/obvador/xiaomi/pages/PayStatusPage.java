/*
 * Shows the result of a repayment from the "amount" and "reason" extras: the reason becomes the
 * status line and the amount is shown with two decimals. Both the back and confirm buttons close
 * the page, and onClose always returns RESULT_OK with a "payStatus" flag.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

import java.text.DecimalFormat;

public class PayStatusPage extends PageSingle{
@Override
public void onBuild()
{
	super.onBuild();
	setContentView(R.layout.pay_status_page);
	
	ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
	appBack.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			close();
		}
	});
	
	String amount = this.getExtras().getString("amount");
	String reason = this.getExtras().getString("reason");
	Log.e("PAYSTATUS", "amount:"+ amount +"  reason:" +reason);
	
	TextView statusText = (TextView)this.findViewById(R.id.statusText);
	TextView messageText = (TextView)this.findViewById(R.id.messageText);
	
	statusText.setText(reason);
	// The amount string is parsed as a Float and formatted with at least one integer digit and
	// exactly two decimals, so "12.5" shows as "12.50".
	messageText.setText("您已还款"+ new DecimalFormat("##########0.00").format(Float.valueOf(amount)) +"元");
	
	Button confirmBttn = (Button)this.findViewById(R.id.confirmBttn);
	
	confirmBttn.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			close();
		}
	});
}

@Override
public void onClose(){
	// The result is set here rather than in the button handlers, so every way of closing reports
	// payStatus true.
	super.onClose();
	Bundle bundle = new Bundle();
	bundle.putBoolean("payStatus", true);
	this.setResult(Activity.RESULT_OK, bundle);
}
}
