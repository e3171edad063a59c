// Stand-in for the JPush SDK: start-up, lifecycle reports, tags and the keys of a
// notification's extras. There is no push server here: init hands the app a registration id
// (kept on the device) through its receiver, setTags records the tags (a test reads them with
// getRecordedTags()) and answers 0 (success) on the main thread, and a test's own call
// openNotification delivers a notification the user opened, as JPush would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface
{
	/** Bundle key of a notification's custom JSON extras. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** Bundle key of a notification's alert text. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/** Broadcast to the app's receiver with the device's registration id. */
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	/** Broadcast to the app's receiver when the user opens a notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	private static Set<String> recordedTags = Collections.emptySet();

	/**
	 * Empty here; the SDK's setDebugMode turns its debug logging on or off.
	 */
	public static void setDebugMode(boolean debug)
	{
	}

	public static void init(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString("registration_id", id).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		send(context, intent);
	}

	/** Test-facing: the user opens a notification with this alert and these JSON extras. */
	public static void openNotification(Context context, String alert, String extras)
	{
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ALERT, alert);
		intent.putExtra(EXTRA_EXTRA, extras);
		send(context, intent);
	}

	private static void send(final Context context, final Intent intent)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Empty here, as is onPause; the SDK uses both to report the app's use for its statistics.
	 */
	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}

	/**
	 * Always answers 0 here, while the SDK reports failures, such as a timeout, with nonzero
	 * codes.
	 */
	public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback)
	{
		final Set<String> copy = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
		synchronized (JPushInterface.class)
		{
			recordedTags = copy;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.gotResult(0, null, copy);
			}
		});
	}

	/** Test-facing: the tags of the last setTags call (empty before any). */
	public static synchronized Set<String> getRecordedTags()
	{
		return recordedTags;
	}
}
