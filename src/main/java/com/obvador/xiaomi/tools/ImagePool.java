/*
 * Loads bitmaps from local files or HTTP URLs into ImageViews, and shares one decoded Bitmap among
 * all views that show the same source. displayImage looks up or creates an ImageInfo in datalist
 * and attaches the view to it. It then queues a BitmapTask on localExe when the file is already on
 * disk, or on cloudExe otherwise. The task downloads cloud images into a cache file named by the
 * URL's MD5, decodes with downsampling, and posts the bitmap to the main thread, where ImageInfo
 * pushes it to every attached view. checkRecycle detaches views that are no longer in a window and
 * hands unused bitmaps to clearExe for recycling.
 */
package com.obvador.xiaomi.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePool
{
	/**
	 * Lookup table for toHexString, indexed by a 4-bit nibble value from 0 to 15.
	 */
	final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	final static String PACKAGE="xiaomi/xiaomi";
	static ImagePool instance = null;
	/**
	 * Live entries, scanned linearly by both getCacheImage methods; an entry leaves only when a
	 * checkRecycle pass finds its view list empty.
	 */
	private List<ImageInfo> datalist = new ArrayList<ImageInfo>();
	/**
	 * Bound to the main looper so decoded bitmaps are applied to views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService clearExe, localExe, cloudExe;

	
	private ImagePool() {
		// Math.min caps each pool: clearExe and localExe always get one thread, and cloudExe gets
		// one on a single-core device and two otherwise, so at most two downloads run at once.
		int cpuNums = Runtime.getRuntime().availableProcessors();
		clearExe = Executors.newFixedThreadPool(Math.min(cpuNums,1));
		localExe = Executors.newFixedThreadPool(Math.min(cpuNums, 1));
		cloudExe = Executors.newFixedThreadPool(Math.min(cpuNums, 2));
	}
	
	public static ImagePool getInstance() {
		if(instance==null) {
			synchronized(ImagePool.class) {
				if(instance==null) {
					instance = new ImagePool();
				}
			}
		}
		
		return instance;
	}

	public void displayCloudImage(View view, final String imageUrl, int defaultRes) {
		displayImage(true, view, imageUrl, defaultRes);
	}
	
	public void displayLocalImage(View view, final String filepath, int defaultRes) {
		displayImage(false, view, filepath, defaultRes);
	}

	/**
	 * The overloads without defaultRes pass 0, which displayImage treats as no placeholder.
	 */
	public void displayCloudImage(View view, final String imageUrl) {
		displayImage(true, view, imageUrl, 0);
	}
	
	public void displayLocalImage(View view, final String filepath) {
		displayImage(false, view, filepath, 0);
	}
	
	/**
	 * Views that are not ImageViews are ignored, because the cast exception is caught and printed.
	 */
	private void setImageResource(View view, int res) {
		try {
			ImageView imageView=(ImageView) view;
			imageView.setImageResource(res);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void displayImage(boolean cloudImg, View view, String where, int defaultRes) {
		if(view==null || where==null)
			return;
		
		// Pruning first, while sparing this view, drops entries whose views have left the window
		// and may release their bitmaps before a new entry is added.
		checkRecycle(view);
		// imageInfo is the entry for this source; imageHold is the entry this view currently
		// shows, or null.
		ImageInfo imageInfo=getCacheImage(cloudImg, where), imageHold=getCacheImage(view);
		boolean newTask=false;
	
		if(imageInfo==null) {
			imageInfo=new ImageInfo(cloudImg,where);
			newTask=true;
		}
		
		// When the view already belongs to this source's entry nothing happens, so rebinding the
		// same view to the same source neither reloads nor shows the placeholder.
		if(imageInfo!=imageHold) {
			// Detaching from the old entry also clears the view's bitmap, so it doesn't keep
			// showing the previous image while the new one loads.
			if(imageHold!=null)
				imageHold.delete(view);
			imageInfo.append(view);

			if(defaultRes>0)
				setImageResource(view, defaultRes);
		
			// Only a new entry starts a task; another view asking for a source already in flight
			// just joins the view list and gets the bitmap when setBitmap runs.
			if(newTask) {
				datalist.add(imageInfo);
				String filepath;
				if(imageInfo.cloudImg) 
					filepath=getSavePath(imageInfo.imgWhere);
				else
					filepath=imageInfo.imgWhere;
				// A file already on disk, either a local path or a previously downloaded cache
				// file, goes to the local thread so it doesn't wait behind downloads.
				if(new File(filepath).exists())
					localExe.execute(new BitmapTask(imageInfo));
				else
					cloudExe.execute(new BitmapTask(imageInfo));
			}
		}
	}
	
	
	/**
	 * Walks datalist backwards so remove(i) doesn't shift entries not yet visited; views outside a
	 * window are detached, and an entry left with no views is marked deleted, removed, and its
	 * bitmap recycled on clearExe.
	 */
	public void checkRecycle() {
		int size=datalist.size();
		for(int i=size-1;i>=0;i--) {
			ImageInfo image=datalist.get(i);
			List<View> views=image.views;
			int count=views.size();
			for(int j=count-1;j>=0;j--) {
				View v=views.get(j);
				if(!isAttachToWindow((View) v))
					image.delete(v);
			}

			// isDelete also tells a running BitmapTask to stop, or to recycle its result instead
			// of posting it.
			if(views.isEmpty()) {
				image.isDelete=true;
				datalist.remove(i);
				
				if(image.imageBmp!=null)
					clearExe.execute(new DeleteTask(image));
			}
		}
	}
	
	
	/**
	 * Same pass as checkRecycle(), but keep is never detached, so displayImage can still find the
	 * entry that view currently shows.
	 */
	private void checkRecycle(View keep) {
		int size=datalist.size();
		for(int i=size-1;i>=0;i--) {
			ImageInfo image=datalist.get(i);
			List<View> views=image.views;
			int count=views.size();
			for(int j=count-1;j>=0;j--) {
				View v=views.get(j);
				if((v!=keep)&&!isAttachToWindow((View) v))
					image.delete(v);
			}

			if(views.isEmpty()) {
				image.isDelete=true;
				datalist.remove(i);
				
				if(image.imageBmp!=null)
					clearExe.execute(new DeleteTask(image));
			}
		}
	}
	
	/**
	 * 以图片信息和载体对象,判断列表项中是否已经存在
	 * */
	private ImageInfo getCacheImage(boolean cloudImg, String imgWhere) {
		ImageInfo image=null;
		// Matches both the source kind and the string, so a local path and a URL with identical
		// text stay separate entries; gives null when absent.
		for(ImageInfo i:datalist) {
			if((i.cloudImg==cloudImg)&&i.imgWhere.equals(imgWhere)) {
				image=i;
				break;
			}
		}
		
		return image;
	}

	/**
	 * A view sits in at most one entry, because displayImage detaches it from its old entry before
	 * appending it elsewhere.
	 */
	private ImageInfo getCacheImage(View v) {
		ImageInfo image=null;
		for(ImageInfo i:datalist) {
			if(i.views.contains(v)) {
				image=i;
				break;
			}
		}
		
		return image;
	}
	
	/**
	 * A view counts as attached only when its topmost ancestor's class name ends in ViewRootImpl
	 * or DecorView.
	 */
	private boolean isAttachToWindow(View view) {
		boolean isAtoWindow=false;
		Object mParent=view.getParent();
		View rootView=view.getRootView();
		if(rootView!=null) {
			Class<?> mClass=rootView.getClass();
			String className=mClass.getName();
			if(className.endsWith("ViewRootImpl")||className.endsWith("DecorView"))
				isAtoWindow=true;
		}
		
		return isAtoWindow;
	}
	
	/**
	 * One source, the views showing it and its decoded bitmap, which is shared by every view in
	 * views.
	 */
	class ImageInfo {
		boolean cloudImg;  //是否云端图片
		String imgWhere;
		/**
		 * Set once the entry is dropped from datalist; worker threads read it to abandon work.
		 */
		boolean isDelete;
		Bitmap imageBmp;
		List<View> views;
		
		public ImageInfo(boolean cloudImg, String imgWhere) {
			super();
			this.cloudImg = cloudImg;
			this.imgWhere = imgWhere;
			this.isDelete = false;
			views=new ArrayList<View>();
		}

		/**
		 * A null bitmap clears the view's image.
		 */
		public void setBitmap(View view, Bitmap bmp) {
			
			try {
				ImageView imageView=(ImageView) view;
				imageView.setImageBitmap(bmp);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs on the main thread through mHandler; if the entry was dropped while decoding, the
		 * new bitmap is neither stored nor shown.
		 */
		public void setBitmap(Bitmap bmp) {
			if(isDelete) {
				//如果图片不使用了，则马上释放内存
				clearExe.execute(new DeleteTask(this));
			} else {
				imageBmp=bmp;
				for(View v:views)
					setBitmap(v, bmp);
			}
		}
		
		/**
		 * A view joining an entry whose bitmap is already decoded gets it at once; otherwise it
		 * waits for setBitmap(Bitmap).
		 */
		public void append(View v) {
			if(imageBmp!=null)
				setBitmap(v,imageBmp);
			this.views.add(v);
		}
		
		/**
		 * Clears the view's image before detaching, so the view no longer points at a bitmap that
		 * DeleteTask may later recycle.
		 */
		public void delete(View v) {
			setBitmap(v,null);
			views.remove(v);
		}
		
		@Override
		public boolean equals(Object o) {
			boolean equals=false;
			
			// Equality uses only the kind and the source string, the same test as getCacheImage;
			// views and bitmap are ignored.
			if(o instanceof ImageInfo) {
				ImageInfo i=(ImageInfo) o;
				if((i.cloudImg==cloudImg)&&(i.imgWhere.equals(imgWhere)))
					equals=true;
			}
			
			return equals;
		}
	}
	
	
/******************************************************************************************/	
	/**
	 * md5 加密
	 * */
	private String toHexString(byte[] b) {
		// Two uppercase hex digits per byte, high nibble first, so a 16-byte MD5 digest becomes 32
		// characters; masking before the unsigned shift keeps negative bytes in range, e.g. byte
		// -1 gives "FF".
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xf]);
		}
	    return sb.toString();
	}
	
	private String md5_string(String s) {
		String md5_s="";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes the platform default encoding of s; any exception is swallowed and leaves
			// md5_s at its initial value.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			md5_s = toHexString(messageDigest);
	    } catch (Exception e) {	}
		
		return md5_s;
	}
	
	private String getRootPath() {
        // Falls back to a fixed path when external storage isn't mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        //sd卡存在
        return  sdCardExist ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
    }
	
	/**
	 * The cache file for a URL is its MD5 hex plus .png under the image directory, which is
	 * created on demand; the extension is fixed whatever the image format.
	 */
	public String getSavePath(String url) {
		String path = getRootPath() + "/"+ PACKAGE + "/image/";
        File rootPathFile = new File(path);
        if (rootPathFile != null) {
        	rootPathFile= new File(path);
            if (!rootPathFile.exists()) {
            	rootPathFile.mkdirs();
            }
        }
        
        return path+md5_string(url)+".png";
	}
	
	/**
	 * Same name as getSavePath but ending in .tmp; a download is written here and renamed to the
	 * .png only after the write completes.
	 */
	private String getLoadPath(String url) {
		String path = getRootPath() + "/"+ PACKAGE + "/image/";
        File rootPathFile = new File(path);
        if (rootPathFile != null) {
        	rootPathFile= new File(path);
            if (!rootPathFile.exists()) {
            	rootPathFile.mkdirs();
            }
        }
        
        return path+md5_string(url)+".tmp";
	}
	
	/**
	 * Worker job for one ImageInfo: fetch the file if needed, decode it, then hand the bitmap to
	 * the main thread.
	 */
	class BitmapTask implements Runnable {
		final ImageInfo image;
		
		public BitmapTask(ImageInfo image) {
			this.image = image;
		}
		
		@Override
		public void run() {
			// isDelete is checked before and after each slow step, so a dropped entry stops early.
			if(image.isDelete)
				return;
			
			String filepath = null;
			if(image.cloudImg) {
				boolean success=false;
				// Up to three download attempts, ending early on success or when the entry is
				// dropped.
				for(int i=0;i<3;i++) {
					success=requestFile(image.imgWhere);
					if(success||image.isDelete)
						break;
				}
				if(success)
					filepath=getSavePath(image.imgWhere);
			}
			else
				filepath=image.imgWhere;
			if(image.isDelete||(filepath==null))
				return;

			/* 解码压缩 */
			final Bitmap imageBmp=decodeImage(filepath);
			if(imageBmp==null)
				return ;
			// Dropped during decoding: the bitmap never reached a view, so it is recycled here.
			if(image.isDelete) {
				imageBmp.recycle();
				return;
			}
			
			// Applied after 20 ms on the main thread, reaching every view attached at that moment.
			mHandler.postDelayed(new Runnable() { 		
				@Override
				public void run() {        
					image.setBitmap(imageBmp);
				}   
			      
			}, 20);
		}
		
		Bitmap decodeImage(String path) {
			Bitmap bitmap=null;
			
			try {
				// The first pass reads only the bounds; the ratio is min(width/1920, height/1920)
				// floored at 1, so 4000x3000 gives min(2,1)=1 (no downsampling) while 4000x4000
				// gives 2; null is returned on any failure.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 第一次解码
				options.inJustDecodeBounds = true;  
				FileInputStream fis=new FileInputStream(path);
				BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				
				// 原始图片的宽、高
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;  
				// 计算可以将原始图片缩小为多少之后能够满足内存要求
				int widthRatio = imageWidth/1920;
				int heightRatio = imageHeight/1920;
				int ratio = Math.max(Math.min(widthRatio, heightRatio), 1);
				
				options.inJustDecodeBounds = false; 
				options.inSampleSize = ratio;
				fis=new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis, null,options);
				fis.close();		
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return bitmap;
		}
		
		/**
		 * Copies in 50 KB chunks until read returns 0 or less; the caller closes is.
		 */
		void writeFile(InputStream is, String filepath) throws IOException {
			FileOutputStream fos=new FileOutputStream(filepath);
			byte buffer[]=new byte[50*1024];
			while(true)
			{
				int readlen=is.read(buffer);
				if(readlen<=0)
					break;
				fos.write(buffer,0,readlen);
			}
			fos.close();				
		}
		
		//读取网络图片
		boolean requestFile(String url) {
			// Reports success at once when the cache file exists; otherwise only an HTTP 200 reply
			// is saved, and the finally block removes any leftover .tmp and disconnects.
			boolean success=false;
			String savePath=getSavePath(url), loadPath=getLoadPath(url);
			File saveFile=new File(savePath);
			if(saveFile.exists())
				success=true;
			else {
				HttpURLConnection conn=null;
				try {
					URL mUrl=new URL(url);
					conn=(HttpURLConnection) mUrl.openConnection();
					// 5-second connect and read timeouts bound each attempt.
					conn.setConnectTimeout(5*1000);
					conn.setReadTimeout(5*1000);
					conn.connect();
					
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
						InputStream is=conn.getInputStream();
						writeFile(is, loadPath);
						is.close();

						new File(loadPath).renameTo(new File(savePath));
						success=true;
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					File file=new File(loadPath);
					if(file.exists())
						file.delete();
					if(conn!=null)
						conn.disconnect();
				}
			}
			
			return success;
		}

	}
	
	
	/**
	 * Recycles off the main thread and nulls the field, so append won't hand the recycled bitmap
	 * to a newly attached view.
	 */
	class DeleteTask implements Runnable {
		ImageInfo delete;
		
		public DeleteTask(ImageInfo del) {
			delete=del;
		}

		@Override
		public void run() {
			if(delete.imageBmp!=null) {
				delete.imageBmp.recycle();
				delete.imageBmp=null;
			}
		}
	}
	
}
