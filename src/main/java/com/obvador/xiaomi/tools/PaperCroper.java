package com.obvador.xiaomi.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.PaperCroperView;

/**
 * 证件照片裁剪页面(身份证、学生证、售后图片): 传入extras "filepath",
 * 确定后返回 ImageCroper.CROP_FILE_PATH = 新生成的图片路径
 */
public class PaperCroper extends PageSingle {

	PaperCroperView croperView;
	Bitmap mBitmap;
	boolean finished = false;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.paper_croper);

		croperView = (PaperCroperView) findViewById(R.id.croperView);
		View cropSure = findViewById(R.id.cropSure);
		View cropCancel = findViewById(R.id.cropCancel);

		Bundle extras = getExtras();
		String filepath = extras == null ? null : extras.getString("filepath");
		mBitmap = ImageCroper.decodeImage(filepath);
		if (mBitmap == null) {
			doToast("图片读取失败");
		} else {
			croperView.setImageBitmap(mBitmap);
		}

		cropCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		cropSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finished) {
					return;
				}
				String path = ImageCroper.saveImage(PaperCroper.this, croperView.getCropImage());
				if (path == null) {
					doToast("图片裁剪失败");
					return;
				}
				finished = true;
				Bundle data = new Bundle();
				data.putString(ImageCroper.CROP_FILE_PATH, path);
				setResult(Activity.RESULT_OK, data);
				close();
			}
		});
	}

	@Override
	public void onClose() {
		super.onClose();
		// 先从视图上拿掉再回收, 关闭动画期间不会画到已回收的图片
		croperView.setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
