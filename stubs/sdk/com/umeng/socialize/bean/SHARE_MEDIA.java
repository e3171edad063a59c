// Stand-in for the UMeng share SDK: the share platforms the share board lists.
// toString() gives the lower-case platform names the caller compares.
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA
{
	/**
	 * Only six platforms here; the SDK's enum lists many more.
	 */
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, TENCENT;

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.US);
	}
}
