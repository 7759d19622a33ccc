/*
 * Finds a bitmap for an ImageView in three places in turn: a URL-keyed map of soft references, a
 * file of the same name in the caller's cache directory, and the network. A map or disk hit
 * returns the bitmap at once. On a miss, loadBitmap returns null and downloads on a new thread,
 * then stores the bitmap in the map. A Handler then passes it to the ImageCallBack on the thread
 * that made the call.
 */
package com.landario.miyou.im.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.landario.miyou.im.util.FileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncBitmapLoader{
	private Map<String, SoftReference<Bitmap>> imageCache = null;

	public AsyncBitmapLoader() {
		// The download threads write it while the caller reads it.
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		initDirs();
	}
	
	/**
	 * 程序就绪目录
	 */
	private void initDirs() {
		File f = new File("/sdcard/miyou/photos/com/");
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File("/sdcard/miyou/icon/");
		if(!f.exists()){
			f.mkdirs();
		}
	}

	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack, final String cachePath) {
		try {
			// A key whose soft reference has been cleared does not go to the disk check; it falls
			// through to a fresh download.
			if (imageCache.containsKey(imageURL)) {
				SoftReference<Bitmap> softReference = imageCache.get(imageURL);
				Bitmap bitmap = softReference.get();
				if(bitmap != null) {
					return bitmap;
				}
			} else {
				//判断缓存是否存在
				String bitmapName = imageURL.substring(imageURL.lastIndexOf("/")+1);
				// Files are opened as cachePath + name, so cachePath must end with a path
				// separator.
				File cacheDir = new File(cachePath);
				if(cacheDir.exists()){
					File[] fs = cacheDir.listFiles();
					int i = 0;
					for(;i<fs.length;i++){
						String canme = fs[i].getName();
						if(bitmapName.equals(canme)){
							break;
						}
					}
					if(i<fs.length){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						Bitmap bitmap = BitmapFactory.decodeFile(cachePath+bitmapName, options);
						options.inJustDecodeBounds = false;	
						// Sample size keeps decoded height near 200 pixels: an outHeight of 450
						// gives 450/200 = 2.25, so 2; an outHeight of 150 gives 0, which is raised
						// to 1.
						int be = (int)(options.outHeight / (float)200);
					      if (be <= 0)
					       be = 1;
					      options.inSampleSize = be;
					      bitmap = BitmapFactory.decodeFile(cachePath+bitmapName, options);
						// Disk hits are decoded each time and are not put in imageCache.
						return bitmap;
					}
				}else{
					cacheDir.mkdirs();
				}
			}
			// The Handler binds to the calling thread's Looper, so the callback runs on that
			// thread, and the caller must have a Looper.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallBack.imageLoad(imageView, (Bitmap) message.obj);
				}
			};
			new Thread() {
				public void run() {
					String imageName = imageURL.substring(imageURL.lastIndexOf("/")+1);
					// If the download fails, no message is sent and the callback never runs.
					if(FileUtil.download(imageURL,cachePath,imageName)){
						Bitmap bitmap = BitmapFactory.decodeFile(cachePath+imageName);
						imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
					}
				}
			}.start();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		// Null means the bitmap, if any, arrives later through the callback.
		return null;
	}
}
