/*
 * Reuses ImageCroper's whole flow and swaps only the layout and the crop view: a PaperCroperView
 * found under the same croperView id.
 */
package com.obvador.xiaomi.tools;

import android.graphics.Bitmap;

import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.PaperCroperView;

/**
 * 证件照片裁剪页面(身份证、学生证、售后图片): 传入extras "filepath",
 * 确定后返回 ImageCroper.CROP_FILE_PATH = 新生成的图片路径
 */
public class PaperCroper extends ImageCroper {

	PaperCroperView paperView;

	@Override
	int getLayout() {
		return R.layout.paper_croper;
	}

	@Override
	void setImage(Bitmap bitmap) {
		paperView = (PaperCroperView) findViewById(R.id.croperView);
		paperView.setImageBitmap(bitmap);
	}

	@Override
	Bitmap getCropImage() {
		return paperView.getCropImage();
	}
}
