// Stand-in for the UMeng share SDK: an image to share, given by its url.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage
{
	private final String url;

	public UMImage(Context context, String url)
	{
		this.url = url;
	}
}
