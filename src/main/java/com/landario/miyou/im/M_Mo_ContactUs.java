/*
 * Sends the text typed into a feedback box to webDao.contactUs on a background thread while a
 * progress dialog is shown. The worker stores the toast text in a shared field and posts a message
 * whose what code is 1 on success and 0 on failure. The handler then shows that toast on the UI
 * thread and clears the box only on success.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landario.miyou.im.view.BaseActivity;

public class M_Mo_ContactUs extends BaseActivity {
	private EditText content;
	private ProgressDialog progressDialog;
	private String toastContent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_view);
		content = (EditText)this.findViewById(R.id.contact_us_content);
		Button submit = (Button)this.findViewById(R.id.contact_us_submit);
		
		submit.setOnClickListener(submitOnClickListener);
	}
	
	/**
	 * The dialog is closed both in the worker's finally block and in the handler, whichever runs
	 * first, and each checks isShowing before dismissing.
	 */
	private View.OnClickListener submitOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			progressDialog = ProgressDialog.show(M_Mo_ContactUs.this, "", "正在提交.....",true); 
			
			new Thread(){
				public void run(){
					try{
						Message msg = new Message();
						String cont = content.getText().toString();
						if(webDao.contactUs(cont)){
							toastContent = "提交成功";
							msg.what = 1;
						}else{
							toastContent = "对不起，发送失败";
							msg.what = 0;
						}
						handler.sendMessage(msg);
					}catch (Exception e) {
						// An exception is reported the same way as a false result, with what code
						// 0, so the entered text stays in the box.
						Log.e(this.getClass().getName(), e.getMessage(), e);
						toastContent = "对不起，发送失败";
						handler.sendEmptyMessage(0);
					}finally{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			}.start();
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// The field is reset after the toast is shown, so a later message with no new text
			// shows nothing.
			if (toastContent != null) {
				M_Mo_ContactUs.this.showToast(toastContent, Toast.LENGTH_SHORT);
				toastContent = null;
			}
			
			switch (msg.what) {
			case 1:
				content.setText("");
				break;
			default:
				break;
			}
		}
	};
}
