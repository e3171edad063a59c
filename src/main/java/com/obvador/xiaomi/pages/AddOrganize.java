/*
 * Offers three choices, each of which opens OurSchoolGroupPage with a different typeId (0, 1 or 2)
 * and waits for its result. When that page reports that a group was joined, its bundle is passed
 * straight back to this page's caller and this page closes; any other result leaves it open.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class AddOrganize extends PageSingle
{
	FrameLayout schoolFrame = null;
	FrameLayout cityFrame = null;
	FrameLayout allFrame = null;
	/**
	 * Stays -1 until a frame is tapped, then holds the last chosen type; it is only read when
	 * building the bundle for OurSchoolGroupPage.
	 */
	int typeId = -1;
	/**
	 * Request code matched in onPagementResult, so only OurSchoolGroupPage results are forwarded.
	 */
	private static final int REQUEST_GROUP = 1;

	@Override
	public void onBuild() 
	{
		super.onBuild();
		
		setContentView(R.layout.add_organize);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				close();
			}
		});

		schoolFrame = (FrameLayout)findViewById(R.id.schoolFrame);
		cityFrame = (FrameLayout)findViewById(R.id.cityFrame);
		allFrame = (FrameLayout)findViewById(R.id.allFrame);
		
		schoolFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Each frame differs only in this value, which tells OurSchoolGroupPage which kind
				// of group list to show.
				typeId = 0;
				PageIntent intent = new PageIntent(AddOrganize.this, OurSchoolGroupPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_GROUP);
			}
		});
		
		cityFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				typeId = 1;
				PageIntent intent = new PageIntent(AddOrganize.this, OurSchoolGroupPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_GROUP);
			}
		});
		
		allFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				typeId = 2;
				PageIntent intent = new PageIntent(AddOrganize.this, OurSchoolGroupPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_GROUP);
			}
		});
	}

	// 加入组织的结果转交给打开本页的页面
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data)
	{
		// All four checks must pass. A cancel, a null bundle or a missing "group" flag leaves this
		// page open so the user can pick again.
		if (requestCode == REQUEST_GROUP && resultCode == RESULT_OK && data != null && data.getBoolean("group"))
		{
			setResult(RESULT_OK, data);
			close();
		}
	}
}
