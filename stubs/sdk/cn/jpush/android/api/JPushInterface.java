// Stand-in for the JPush SDK: start-up, lifecycle reports, tags and the keys of a
// notification's extras. There is no push server here: setTags records the tags
// (a test reads them with getRecordedTags()) and answers 0 (success) on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface
{
	/** Bundle key of a notification's custom JSON extras. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** Bundle key of a notification's alert text. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	private static Set<String> recordedTags = Collections.emptySet();

	public static void setDebugMode(boolean debug)
	{
	}

	public static void init(Context context)
	{
	}

	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}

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
