package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.tools.ImagePool;

public class ImageDeletePage extends PageSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.image_delete_page);
		
		final String image = getExtras().getString("image");
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		TextView deleteImage = (TextView)findViewById(R.id.deleteImage);
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// A square view as wide as the screen, centred in its frame.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, width);
		frameParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(frameParams);
		
		if(image.startsWith("http://")){
			ImagePool.getInstance().displayCloudImage(imageView,image);
		}else{
			ImagePool.getInstance().displayLocalImage(imageView, image);
		}

		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				Bundle bundle = new Bundle();
				bundle.putString("image", image);
				bundle.putBoolean("delete", true);
				setResult(Activity.RESULT_OK, bundle);
				close();
			}
		});
		
	}

}
