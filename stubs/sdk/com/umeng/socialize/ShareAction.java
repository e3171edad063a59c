// Stand-in for the UMeng share SDK: collects what to share and opens the share board.
// No board and no network here: open() answers through the listener as the board does
// when the user closes it without choosing a platform (onCancel), on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction
{
	private final Activity activity;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private String title;
	private String text;
	private UMImage media;
	private String targetUrl;
	private UMShareListener listener;

	public ShareAction(Activity activity)
	{
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list)
	{
		displayList = list;
		return this;
	}

	public ShareAction withTitle(String title)
	{
		this.title = title;
		return this;
	}

	public ShareAction withText(String text)
	{
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media)
	{
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl)
	{
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener)
	{
		this.listener = listener;
		return this;
	}

	public void open()
	{
		final UMShareListener l = listener;
		// With no callback, open() does nothing here, while the SDK's open() shows the share board
		// either way.
		if (l == null)
		{
			return;
		}
		final SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : null;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				l.onCancel(platform);
			}
		});
	}
}
