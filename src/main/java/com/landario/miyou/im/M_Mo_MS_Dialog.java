/*
 * Edits one field of the user's own profile on a dialog-style screen. The caller passes a display
 * name, the field's index and its current value, and the index picks both the input height and the
 * check applied on submit. A valid value goes to webDao.editMySelf on a worker thread. On success
 * the handler reopens M_Mo_MySelf and asks it to reload, while the back key reopens it without a
 * reload.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.util.Md5Encode;
import com.landario.miyou.im.view.BaseActivity;

public class M_Mo_MS_Dialog extends BaseActivity {
	private EditText content;
	/**
	 * Indexes missing from the submit switch fall to default, so their values are never sent.
	 */
	private int index;
	private ProgressDialog progressDialog;
	private String toastContent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_me_edit_dialog);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		TextView title  = (TextView)findViewById(R.id.lookup_me_edit_dialog_title);
		title.setText("设置" + bundle.getString("name"));
		
		content = (EditText)findViewById(R.id.lookup_me_edit_dialog_text);
		
		index = bundle.getInt("index");
		
		initEditTextStyle();
		content.setText(bundle.getString("value"));
		
		Button btn = (Button)findViewById(R.id.lookup_me_edit_dialog_submit);
		btn.setOnClickListener(submitOnClickListener);
	}
	
	/**
	 * 部分字段使用多行输入框
	 */
	private void initEditTextStyle(){
		// Indexes 5, 15 and 18 get an input of at least eight lines; the others keep the layout's
		// height.
		switch(index){
		case 5:
		case 15:
		case 18:	
			content.setMinLines(8);
			break;
		}
	}
	
	private View.OnClickListener submitOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// The value is trimmed before every check and before sending, so leading and trailing
			// spaces are neither counted nor stored.
			String value = content.getText().toString().trim();
			switch (index) {
			case 1:
				// Index 1 accepts 2 to 8 characters inclusive: "ab" is sent, while "a" only shows
				// the range toast.
				if (value.length() > 8||value.length()<2) {
					M_Mo_MS_Dialog.this.showToast("限2-8个字", Toast.LENGTH_SHORT);
					break;
				}
				submitEdit(value);
				break;
			case 5:
				if (value.length() > 50) {
					M_Mo_MS_Dialog.this.showToast("限制小于50个字", Toast.LENGTH_SHORT);
					break;
				}
				submitEdit(value);
				break;
			case 4:
				// 手机号
				if(value.length()<11){
					Toast.makeText(M_Mo_MS_Dialog.this,"长度不足11位请核实", Toast.LENGTH_SHORT).show();
					break;
				}
				submitEdit(value);
				break;	
			case 9:
				// 密码
				if(value.length()<6){
					Toast.makeText(M_Mo_MS_Dialog.this,"长度不足6位", Toast.LENGTH_SHORT).show();
					break;
				}
				// Index 9 replaces the password with its MD5 string before sending, so the server
				// and the stored login value both get the hash.
				Md5Encode md5 = new Md5Encode();
				value=md5.getMD5ofStr(value);
				submitEdit(value);
				break;	
			case 13:
				// 年龄
				try{
					// Index 13 must parse as an int from 10 to 99: "9" shows the range toast, and
					// "abc" throws and shows the enter-a-number toast. Either break leaves the
					// switch before submitEdit.
					int _age = Integer.parseInt(value);
					if(_age>99||_age<10){
						Toast.makeText(M_Mo_MS_Dialog.this,"请正确输入您的年龄", Toast.LENGTH_SHORT).show();
						break;
					}
				}catch(Exception e){
					Toast.makeText(M_Mo_MS_Dialog.this,"请输入数字", Toast.LENGTH_SHORT).show();
					break;
				}
				submitEdit(value);
				break;
			// These indexes are sent with no check, so an empty string can go through.
			case 11:
			case 12:
			case 15:
			case 18:
				submitEdit(value);
				break;
			default: 
				break;
			}
			
		}
	};
	
	// 提交个人设置信息
	private void submitEdit(final String value){
		progressDialog = ProgressDialog.show(M_Mo_MS_Dialog.this, "", "提交中.....",true); 
		if (value != null) {
			new Thread(){
				public void run(){
					
					try{
						Message msg = new Message();
						if(webDao.editMySelf(index,value)){
							if(index == 9){
								// 新密码的MD5用于下次登录
								sp.edit().putString("XMPP_PASSWORD", value).commit();
							}
							msg.what = 1;
						}else{
							toastContent = "操作失败";
							msg.what = 0;
						}
						
						handler.sendMessage(msg);
					}catch (Exception e) {
						Log.e(this.getClass().getName(), e.getMessage(), e);
						toastContent = "操作失败";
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
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				if (toastContent != null) {
					M_Mo_MS_Dialog.this.showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			// Success reopens M_Mo_MySelf with NEED_LOADING_MYSELF set to true and closes this
			// screen.
			case 1:
				Intent intent = new Intent();
				intent.setClass(M_Mo_MS_Dialog.this,M_Mo_MySelf.class);
				Bundle bu =new Bundle();
				bu.putBoolean("NEED_LOADING_MYSELF", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.putExtras(bu);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		if (keyCode== KeyEvent.KEYCODE_BACK ) {
			// Only the first press acts, so a held key's repeats do not start the screen again.
			if(event.getRepeatCount() == 0){
				final Intent intent = new Intent();
				intent.setClass(this,M_Mo_MySelf.class);
				Bundle bundle =new Bundle();
				bundle.putBoolean("NEED_LOADING_MYSELF", false);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}
		return false;
	}
}
