/*
 * Lets the user take a photo with the camera or pick one through a content chooser, rotate it, and
 * upload it. Both pickers return through onActivityResult, which decodes the image into the shared
 * bitmap field. onResume and the rotate button display that field, and submit reads it on a worker
 * thread. The worker sets toastContent and posts a message whose what code tells the handler to
 * show the toast and, on success, open the photo grid and finish. A first Back press returns to
 * the profile screen and asks it not to reload.
 */
package com.landario.miyou.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.util.TimeUtil;
import com.landario.miyou.im.view.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class M_Mo_MS_UploadPhoto extends BaseActivity {

	private ImageView imageView;
	/**
	 * The photo being edited. It is null until a picker returns a decodable image, and each
	 * rotation replaces it. Rotate and submit refuse to act while it is null.
	 */
	private Bitmap bitmap;

	private ProgressDialog progressDialog;
	/**
	 * Text set by the upload thread and read by the handler, which shows it once and then clears
	 * it. Null means no toast is shown.
	 */
	private String toastContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo_view);
		TextView textView = (TextView) findViewById(R.id.show_photo_title);
		textView.setText("上传照片");
		imageView = (ImageView) findViewById(R.id.show_photo_icon);

		bitmap = null;

		Button submitBtn = (Button) findViewById(R.id.show_photo_submit);
		submitBtn.setOnClickListener(btnSubmitOnClickListener);
		Button cameraBtn = (Button) findViewById(R.id.show_photo_camera);
		cameraBtn.setOnClickListener(btnCameraOnClickListener);
		Button sdcardBtn = (Button) findViewById(R.id.show_photo_sdcard);
		sdcardBtn.setOnClickListener(btnSdcardOnClickListener);
		ImageButton resizeBtn = (ImageButton) findViewById(R.id.show_photo_rotate);
		resizeBtn.setOnClickListener(btnResizeOnClickListener);

	}

	@Override
	public void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so a photo decoded there is first shown here.
		if (bitmap != null) {
			try {
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.d(getClass().getName(), "show photo err:" + e.getMessage());
			}
		}
	}

	private View.OnClickListener btnResizeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (bitmap != null) {
					// Each press rotates a further 90 degrees. The helper also shrinks images
					// whose sides both exceed 300: 1200x900 becomes 300x225 and then rotates to
					// 225x300, and a later press only rotates because one side is no longer above
					// 300.
					bitmap = gerZoomRotateBitmap(bitmap, 90);
					imageView.setImageBitmap(bitmap);
				} else {
					showToast("请先添加照片", Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
	};

	private View.OnClickListener btnCameraOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// The camera writes the full-size image to this fixed path, and onActivityResult
				// decodes the same path when request code 1 returns.
				File out = new File("/sdcard/miyou/photos/camera.jpg");
				Uri uri = Uri.fromFile(out);
				// 获取拍摄的原图大小，则不需要在data中去取
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// Request code 1 tells onActivityResult to read the file above instead of the
				// returned intent.
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				Log.e(getClass().getName(), "camera init: " + e.getMessage());
			}
		}
	};

	private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (bitmap != null) {
				progressDialog = ProgressDialog.show(M_Mo_MS_UploadPhoto.this,
						"", "正在上传.....", true);
				new Thread() {
					@Override
					public void run() {
						try {
							Message msg = new Message();
							// The name is the cached phone number, an underscore and the current
							// date-time string, so two uploads by the same user differ only by the
							// timestamp part.
							String myNewPhoto = cacheDao.getMyPhone() + "_"
									+ TimeUtil.getCurrentDateAndTimeStr()
									+ ".jpg";
							// A false result and an exception both set the same failure text and
							// send what 0, so the handler only shows the toast and the screen
							// stays open.
							if (webDao.uploadPhoto(bitmap, myNewPhoto)) {
								// 缓存照片路径至本地
								cacheDao.cacheMyPhotos(myNewPhoto);
								toastContent = "恭喜，上传成功";
								msg.what = 1;
							} else {
								toastContent = "失败了，是不是网络太差了？";
								msg.what = 0;
							}
							// what 1 means success and 0 means failure, as on an exception.
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(getClass().getName(), "MS Photo Submit error");
							toastContent = "失败了，是不是网络太差了？";
							handler.sendEmptyMessage(0);
						} finally {
							// The dialog is closed here in finally and also in the handler, each
							// after an isShowing check. Setting it to null here makes the
							// handler's null check skip it.
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					}
				}.start();
			} else {
				showToast("请先选定图片", Toast.LENGTH_SHORT);
			}
		}
	};

	private View.OnClickListener btnSdcardOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Request code 2 makes onActivityResult take the chosen content URI from the returned
			// intent.
			Intent intent = new Intent();  
            intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT);  
            startActivityForResult(intent, 2);  
		}
	};

	/**
	 * 通过Handle来实现UI更新
	 */
	private Handler handler = new Handler() {
		// The handler is created with the activity, on the UI thread, so the toast and the
		// navigation that follow an upload run on that thread.
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// 如果有需要Toast的文本内容，则进行Toast的显示
			if (toastContent != null) {
				showToast(toastContent, Toast.LENGTH_SHORT);
				toastContent = null;
			}
			// 成功则跳转至照片上传后显示页面
			if (msg.what == 1) {
				Intent intent = new Intent();
				intent.setClass(M_Mo_MS_UploadPhoto.this,
						M_Mo_MS_PhotosGrid.class);
				M_Mo_MS_UploadPhoto.this.startActivity(intent);
				M_Mo_MS_UploadPhoto.this.finish();
			}
		}
	};

	/**
	 * 宽高都大于300时缩放至宽300，并旋转指定角度
	 */
	private Bitmap gerZoomRotateBitmap(Bitmap bmpOrg, int rotate) {
		int width = bmpOrg.getWidth();
		int height = bmpOrg.getHeight();
		Matrix matrix = new Matrix();
		
		// Scaling happens only when both sides exceed 300. The new height uses integer math, so
		// 1000x750 gives 750*300/1000 = 225, and both factors come to 0.3, which keeps the aspect
		// ratio.
		if (width >300 && height >300) {
			int newWidth = 300;
			int newheight =  height * newWidth/ width;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newheight) / height;
			matrix.postScale(scaleWidth, scaleHeight);
		}
		
		// 设置旋转角度
		matrix.postRotate(rotate);
		// createBitmap applies the scale and the rotation together to the whole source. The true
		// argument asks for filtered resampling.
		Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height,
				matrix, true);
		return resizeBitmap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current bitmap as it was.
		if (resultCode == Activity.RESULT_OK) {  
			try {
				if (requestCode == 1) {
				        // decodeFile returns null when the file is missing or can't be decoded,
				        // and that null replaces any earlier photo.
				        bitmap = BitmapFactory
			            	.decodeFile("/sdcard/miyou/photos/camera.jpg");
			        } else if (requestCode == 2) {
			        	// 获得图片的uri    
			            Uri uri = data.getData();
			            Log.d(getClass().getName(), "uri: " + uri.toString());
			            // 将图片内容解码成Bitmap  
			            ContentResolver cr = this.getContentResolver();  
			            // Only IOException is caught here, for example when the URI can't be
			            // opened.
			            InputStream inputstream = cr.openInputStream(uri);  
			            bitmap = BitmapFactory.decodeStream(inputstream);  
			            inputstream.close();
			        }  
			}catch (IOException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press acts, not key repeats. Returning false reports the key as not
		// handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(M_Mo_MS_UploadPhoto.this, M_Mo_MySelf.class);
			Bundle bu = new Bundle();
			// This extra is read by the profile screen's onResume. False there means getMySelf is
			// called without a reload and no loading dialog is shown.
			bu.putBoolean("NEED_LOADING_MYSELF", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bu);
			M_Mo_MS_UploadPhoto.this.startActivity(intent);
			M_Mo_MS_UploadPhoto.this.finish();
		}
		return false;
	}
}
