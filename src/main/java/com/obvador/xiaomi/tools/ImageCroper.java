/*
 * Loads an image from the "filepath" extra and shows it in a crop view. On confirm it saves the
 * cropped bitmap as a new JPEG and returns its path as the page result. getLayout, setImage and
 * getCropImage are the hooks a subclass overrides to use another layout and crop view; onBuild and
 * the static helpers reach the view only through them. The decoded bitmap belongs to this page and
 * is recycled on close, while saveImage recycles the cropped bitmap.
 */
package com.obvador.xiaomi.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.UiCroperView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 正方形裁剪页面(头像、背景): 传入extras "filepath", 确定后返回 CROP_FILE_PATH = 新生成的图片路径
 */
public class ImageCroper extends PageSingle {

	/** 裁剪结果路径的键(PaperCroper也用它) */
	public static final String CROP_FILE_PATH = "crop_file_path";

	UiCroperView croperView;
	Bitmap mBitmap;
	/**
	 * Set after the first successful save, so repeated taps on confirm neither write more files
	 * nor set the result twice.
	 */
	boolean finished = false;

	/** 页面布局(PaperCroper换成证件的裁剪框) */
	int getLayout() {
		return R.layout.image_croper;
	}

	void setImage(Bitmap bitmap) {
		croperView = (UiCroperView) findViewById(R.id.croperView);
		croperView.setImageBitmap(bitmap);
	}

	Bitmap getCropImage() {
		return croperView.getCropImage();
	}

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(getLayout());

		View cropSure = findViewById(R.id.cropSure);
		View cropCancel = findViewById(R.id.cropCancel);

		Bundle extras = getExtras();
		String filepath = extras == null ? null : extras.getString("filepath");
		mBitmap = decodeImage(filepath);
		setImage(mBitmap);
		// setImage has already run with null, so the page still opens, just without an image.
		if (mBitmap == null) {
			doToast("图片读取失败");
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
				// saveImage gives null when the crop view returns no bitmap or writing fails; the
				// page then stays open for another try.
				String path = saveImage(ImageCroper.this, getCropImage());
				if (path == null) {
					doToast("图片裁剪失败");
					return;
				}
				finished = true;
				Bundle data = new Bundle();
				data.putString(CROP_FILE_PATH, path);
				setResult(Activity.RESULT_OK, data);
				close();
			}
		});
	}

	@Override
	public void onClose() {
		super.onClose();
		// 先从视图上拿掉再回收, 关闭动画期间不会画到已回收的图片
		setImage(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * 读取图片, 按2的倍数缩小到长边不超过1920
	 */
	static Bitmap decodeImage(String path) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// Example: a 4000x3000 image needs sample 4 (4000/2 = 2000 is still over 1920, 4000/4
			// = 1000 is not), so it decodes at about 1000x750.
			while (options.outWidth / sample > 1920 || options.outHeight / sample > 1920) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 把裁剪结果写成新的JPEG文件(每次一个新文件名, 不覆盖原图), 写完回收bitmap; 失败返回null
	 */
	static String saveImage(PageSingle page, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + "/xiaomi/xiaomi/picture");
		if (!dir.exists() && !dir.mkdirs()) {
			// Falls back to the page's cache directory when the external folder is missing and
			// cannot be created.
			dir = page.getCacheDir();
		}
		File file;
		long stamp = System.currentTimeMillis();
		// Counts the timestamp up until the name is unused, so two saves in the same millisecond
		// still get distinct files.
		do {
			file = new File(dir, "crop_" + stamp + ".jpg");
			stamp++;
		} while (file.exists());

		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
					fos.close();
					file.delete();
					return null;
				}
				fos.flush();
			} finally {
				fos.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			// Runs on every path, failure included, so callers must not use the bitmap after this
			// returns.
			bitmap.recycle();
		}
	}
}
