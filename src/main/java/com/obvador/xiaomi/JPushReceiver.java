/*
 * Handles push broadcasts from JPushInterface. A new registration ID is written into the app's
 * shared preferences, and an opened notification starts PageAgent with the notification's extras.
 */
package com.obvador.xiaomi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送接收器:保存注册ID;用户打开通知时带着通知的内容启动PageAgent
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			context.getSharedPreferences(App.APP_SHARENAME, Context.MODE_PRIVATE).edit()
					.putString(App.KEY_JPUSH_TOKENID, bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)).commit();
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent open = new Intent(context, PageAgent.class);
			open.putExtras(bundle);
			// NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP lets
			// a PageAgent already on top take the intent instead of a second copy being created.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(open);
		}
	}
}
