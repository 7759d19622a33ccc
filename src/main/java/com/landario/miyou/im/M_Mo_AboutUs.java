/*
 * Shows an HTML about text from the cached system config and checks for a newer app version on a
 * background thread. The thread stores the server reply in versionMap and posts a code to the
 * main-thread handler. The handler then shows an up-to-date dialog, an update dialog whose button
 * opens the download URL in a viewer, or a network-failure toast. The INSTALL code dismisses
 * progressDialog and hands a downloaded APK to the package installer.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.constant.Constants;
import com.landario.miyou.im.util.FileUtil;
import com.landario.miyou.im.util.TimeUtil;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class M_Mo_AboutUs extends BaseActivity {

	/**
	 * Reply from webDao.checkVersion. The check thread writes it before posting its message, and
	 * the dialogs read it on the main thread. Its keys are used as version numbers, and in
	 * updateAlert a key's value is the update URL.
	 */
	private Map<String,String> versionMap;
	/**
	 * Message codes shared by the worker threads and the handler.
	 */
	private static final int ERROR=0;
    private static final int CONTINUE=1;
    private static final int ALERT=2;
    private static final int INSTALL=3;
	private ProgressDialog progressDialog;
	private String toastText;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_view);
        TextView contentText=(TextView)findViewById(R.id.about_us_content);
        // The stored text is rendered as HTML, so markup in it shows as formatting.
        String content=cacheDao.getSysCon().get("about");
        contentText.setText(Html.fromHtml(content));
		Button checkButton =(Button)findViewById(R.id.about_us_checkversion);
		checkButton.setOnClickListener(buttonCheckVersionClickListener);
	}
	private View.OnClickListener buttonCheckVersionClickListener =new View.OnClickListener(){
		public void onClick(View view) {
			new Thread() {
				public void run() {
					// Reset on each check so that an ERROR message only toasts text set by this
					// run.
					toastText="";
					Message msgHandler = new Message();
					versionMap=webDao.checkVersion();
					// An empty reply counts as a network failure. A reply containing the
					// Constants.VERSION_NO key counts as up to date, and any other non-empty reply
					// counts as an available update.
					if(versionMap.size()>0){
						if(versionMap.get(Constants.VERSION_NO)!=null){
							msgHandler.what=CONTINUE;	
						}else{
							msgHandler.what=ALERT;	
						}
					}else{
						toastText="网络连接失败";
						msgHandler.what=ERROR;	
					}
					handler.sendMessage(msgHandler);
				}
			}.start();
		}
	};
	
	private Handler handler =new Handler(){
		public void handleMessage(Message message) {
			switch (message.what) {
			case CONTINUE:
				noUpdateAlert();
				break;
			case ALERT:
				updateAlert();
				break;
			case ERROR:
				// ERROR with no text set shows nothing.
				if(toastText.length()>0){
					showToast(toastText,Toast.LENGTH_SHORT);
				}
				break;
			case INSTALL:
				progressDialog.dismiss();
				installNow();
				break;
			}
		}
	};
	
	private void updateAlert(){
		// Only the first key is used, because the break at the end of the body stops the loop
		// after one dialog.
		for(Iterator<String> iterator=versionMap.keySet().iterator();iterator.hasNext();){
			final String versionNo=iterator.next();
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("当前程序版本为Version 2.0，最新版本为 Version "+versionNo+"，是否更新?");
			builder.setTitle("更新提示");
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The URL is read from the versionMap field at click time, so a later check
					// that replaces the map changes which URL is opened.
					String updateUrl = versionMap.get(versionNo);
					Uri uri = Uri.parse(updateUrl);  
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
					startActivity(intent);  
				}
			});
			builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}
	
	private void noUpdateAlert(){
		// Shows the first key as the current version, stopping after one dialog like updateAlert.
		for(Iterator<String> iterator=versionMap.keySet().iterator();iterator.hasNext();){
			String versionNo=iterator.next();
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("当前程序为最新版本 Version "+versionNo);
			builder.setTitle("检查提示");
			builder.setNegativeButton("关闭提示", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}
	
	protected void updateNow(final String updateUrl) {
		progressDialog=ProgressDialog.show(this, "", "正在下载……", true,false);
		new Thread() {
			public void run() {
				try{
					Message msgHandler = new Message();
					FileUtil.download(updateUrl,"/sdcard/miyou/","miyou"+TimeUtil.getCurrentDateNumber()+".apk");
					msgHandler.what=INSTALL;	
					handler.sendMessage(msgHandler);
				}catch(Exception ee){
					Log.e(this.getClass().getName(), ee.getMessage(), ee);
				}finally{
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}.start();
	}
	
	private void installNow(){
		/*清除缓存*/
		cacheDao.clearAll();
        Intent intent = new Intent();        
        // The installer runs as a new task, and this activity finishes right after starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
        intent.setAction("android.intent.action.VIEW");        
        // Rebuilds the directory and name pattern that updateNow gives the downloaded file.
        Uri data = Uri.fromFile(new File("/sdcard/miyou/miyou"+TimeUtil.getCurrentDateNumber()+".apk"));        
        intent.setDataAndType(data, "application/vnd.android.package-archive");        
        startActivity(intent);
        finish();
	}
}
