/*
 * Lets the user pick an avatar from the camera or a content picker, rotate it, and upload it. Both
 * pickers come back through onActivityResult, which decodes the result into the single bitmap
 * field. The rotate button replaces that field with a scaled, rotated copy, and the submit button
 * uploads the same field with webDao.uploadIcon on a worker thread. The worker sets toastContent
 * and posts a message. The handler then dismisses the progress dialog, shows the text, and on what
 * 1 reopens M_Mo_MySelf with NEED_LOADING_MYSELF true.
 */
package com.landario.miyou.im;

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

import com.landario.miyou.im.view.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class M_Mo_MS_UploadIcon extends BaseActivity {
	private ImageView imageView;
	/**
	 * Holds the image to show, rotate and upload. It stays null until a pick decodes successfully,
	 * and the rotate and submit buttons check it first.
	 */
	private Bitmap bitmap;
	private String toastContent;
	private ProgressDialog progressDialog;
	
	private View.OnClickListener btnResizeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (bitmap != null){
					// Each press turns the current image another 90 degrees, building on earlier
					// presses. Scaling happens only while both sides exceed 300, so after the
					// first press a large image is already down to 300 wide.
					bitmap = gerZoomRotateBitmap(bitmap, 90);
					imageView.setImageBitmap(bitmap);
				} else {
					showToast("请先添加照片", Toast.LENGTH_SHORT);
				}
			}catch(Exception e){
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
	};
	
	private View.OnClickListener btnCameraOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				// The camera is told to write to a fixed file. Request code 1 pairs with the
				// onActivityResult branch that decodes that same path.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File out = new File("/sdcard/miyou/icon/camera.jpg");
                Uri uri = Uri.fromFile(out);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, 1);
			}catch(Exception e){
			    Log.e(getClass().getName(), "camera init: " + e.getMessage());
			}
		}
	};    
	
	private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (bitmap != null){
				// The dialog is shown on the main thread before the worker starts; both the
				// handler and the worker's finally block may dismiss it.
				progressDialog = ProgressDialog.show(M_Mo_MS_UploadIcon.this, "", "正在上传.....", true);
				new Thread(){
					public void run(){
				        try {
						    Message msg = new Message();
						    
						    // The worker reads the bitmap field at the moment of the call, so a
						    // rotation made before this point is what gets uploaded.
						    if (webDao.uploadIcon(bitmap)){
						    	toastContent = "恭喜，设置成功";
						    	msg.what = 1;
						    } else {
						    	toastContent = "设置失败，是不是网络太差了？";
						    	msg.what = 0;
						    }
					        
						    handler.sendMessage(msg);
				        }catch (Exception e){
				        	Log.e(getClass().getName(), "MS Photo Submit error", e);
				        	toastContent = "设置失败，是不是网络太差了？";
				        	handler.sendEmptyMessage(0);
				        } finally {
				        	// This runs after the message is posted, so the handler may already
				        	// have dismissed the dialog; only this path sets the field to null.
				        	if (progressDialog != null && progressDialog.isShowing()){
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

			// Request code 2 pairs with the onActivityResult branch that reads the returned
			// content URI.
			Intent intent = new Intent();  
			/* 开启Pictures画面Type设定为image */  
            intent.setType("image/*");  
            /* 使用Intent.ACTION_GET_CONTENT这个Action */  
            intent.setAction(Intent.ACTION_GET_CONTENT);   
            /* 取得相片后返回本画面 */  
            startActivityForResult(intent, 2);  
		}
	};    
		
	/**
	 * Created on the main thread as a field, so this UI work runs there even though the worker
	 * thread posts the message.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {  
        	if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
        	}

			// The text is shown for both outcomes, since the worker sets it on success and on
			// failure.
			if (toastContent != null){
				showToast(toastContent, Toast.LENGTH_SHORT);
				toastContent = null;
			}
			
        	// Only success leaves this screen; on failure the user stays here with the same bitmap
        	// and can submit again.
        	if (msg.what == 1){
        		Intent intent = new Intent();
    			intent.setClass(M_Mo_MS_UploadIcon.this, M_Mo_MySelf.class);
    			Bundle bu = new Bundle();
    			bu.putBoolean("NEED_LOADING_MYSELF", true);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtras(bu);
    			M_Mo_MS_UploadIcon.this.startActivity(intent);
    			M_Mo_MS_UploadIcon.this.finish();
        		
        	}
        }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_photo_view);
        
        TextView txtViewMS = (TextView)findViewById(R.id.show_photo_title);
        txtViewMS.setText("设置头像");
        
        imageView = (ImageView)findViewById(R.id.show_photo_icon);
        bitmap = null;
        
        Button btnSubmit = (Button)findViewById(R.id.show_photo_submit);
        btnSubmit.setOnClickListener(btnSubmitOnClickListener);
        
        Button btnCamera = (Button)findViewById(R.id.show_photo_camera);
        btnCamera.setOnClickListener(btnCameraOnClickListener);
        
        Button btnSdcard = (Button)findViewById(R.id.show_photo_sdcard);
        btnSdcard.setOnClickListener(btnSdcardOnClickListener);
        
        ImageButton btnResize = (ImageButton)findViewById(R.id.show_photo_rotate);
        btnResize.setOnClickListener(btnResizeOnClickListener);
    }
    
    @Override
	public void onResume(){
    	super.onResume();
    	// Android delivers onActivityResult before onResume, so a bitmap just decoded from the
    	// camera or picker is shown here.
    	if (bitmap != null){
    		try {
    		    imageView.setImageBitmap(bitmap);
    		}catch (Exception e){
    			Log.d(getClass().getName(), "show photo err:" + e.getMessage());
    		}
    	}
    }
    
	/**
	 * Scales only when both sides exceed 300, bringing the width to 300 and keeping the ratio with
	 * integer division. For 600x400, newheight = 400*300/600 = 200 and both factors are 0.5,
	 * giving 300x200, which becomes 200x300 after a 90 degree turn. For 600x250 the height is not
	 * above 300, so the image is only rotated.
	 */
	private Bitmap gerZoomRotateBitmap(Bitmap bmpOrg, int rotate) {
		int width = bmpOrg.getWidth();  
        int height = bmpOrg.getHeight();  
		// 创建操作图片的matrix对象  
        Matrix matrix = new Matrix();  
        // 缩放图片动作  
        
        if (width > 300 && height > 300){
            int newWidth = 300;  
            int newheight = height * newWidth / width;
            float sw = ((float) newWidth / width);
            float sh = ((float) newheight / height); 
            matrix.postScale(sw, sh);     
        }
        
        // postRotate applies after the scale, and createBitmap applies the combined matrix to the
        // whole source with filtering.
        matrix.postRotate(rotate);  
          
        Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height,  
                matrix, true);  
        
        return resizeBitmap;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any result other than RESULT_OK, such as a cancel, leaves the bitmap as it was.
        if(resultCode == RESULT_OK){
            if (requestCode==1){
            	// decodeFile returns null when the file cannot be decoded, which sets the field
            	// back to null so rotate and submit ask for a picture again.
            	bitmap = BitmapFactory.decodeFile("/sdcard/miyou/icon/camera.jpg");
            } else if (requestCode == 2){ 
                try {
					// The picker returns the chosen image as a content URI, which is opened
					// through the ContentResolver.
					Uri uri = data.getData();
					Log.d(getClass().getName(), "uri: " + uri.toString());
					ContentResolver cr = this.getContentResolver(); 
					InputStream is = cr.openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				} 
        	}
        }
        
        // super is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled. It reopens M_Mo_MySelf with NEED_LOADING_MYSELF
		// false and closes this screen without uploading.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, M_Mo_MySelf.class);
			Bundle bu = new Bundle();
			bu.putBoolean("NEED_LOADING_MYSELF", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bu);
			startActivity(intent);
			this.finish();
		}

		return false;
	}

}
