/*
 * Hosts the tab screens in one activity group: a grid bar of five icons above a container that
 * embeds the selected tab's activity window. onCreate loads the server choice through MiYouServer,
 * then uses cacheDao's run flag to decide between building the tabs here and handing off to Init.
 * The selected tab index is saved through cacheDao, so init, run again on every resume, restores
 * it. Pressing back asks for confirmation; confirming clears the run flag and finishes.
 */
package com.landario.miyou.im;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.miyou.im.constant.MiYouServer;
import com.landario.miyou.im.dao.CacheDao;
import com.landario.miyou.im.dao.impl.CacheDaoImpl;
import com.landario.miyou.im.view.CustomDialog;
import com.landario.miyou.im.view.ImageAdapter;

public class Main extends ActivityGroup {
	/**
	 * Values match the grid positions handled in switchActivity.
	 */
	public final static int TAB_MAIN = 0;
	public final static int TAB_BROADCAST = 1;
	public final static int TAB_FRIEND = 2;
	public final static int TAB_ME = 3;
	public final static int TAB_MORE = 4;
	private CacheDao cacheDao;
	
	/**
	 * Indexed by grid position; both arrays hold five entries, one per tab, in the same order as
	 * switchActivity's cases.
	 */
	private int[] bar_image_array = { R.drawable.menu_nearby_normal, R.drawable.menu_chat_normal,
			R.drawable.menu_friend_normal, R.drawable.menu_topic_normal, R.drawable.menu_set_normal };
	private int[] sel_bar_image_array = { R.drawable.menu_nearby_press, R.drawable.menu_chat_press,
			R.drawable.menu_friend_press, R.drawable.menu_topic_press, R.drawable.menu_set_press };
	private GridView gvTopBar;
	private ImageAdapter topImgAdapter;
	private LinearLayout container;
	private MiYouServer miYouServer;
	/**
	 * True while the incomplete-profile dialog is open, so a second one is not stacked.
	 */
	private boolean isShow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		
		SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);	
		miYouServer = MiYouServer.getInstance(sp);
		miYouServer.getServer();
		
		isShow = false;
		cacheDao = new CacheDaoImpl(sp);
		// With the run flag set, the tabs are built here and the profile check runs; otherwise
		// control passes to Init.
		if(cacheDao.isRun()){
			init();
			showNotFinishDialog();
		}else{
			goInit();
		}
	}
	
	private void goInit(){
		Intent intent = new Intent();
		intent.setClass(this, Init.class);
		startActivity(intent);
		// Finishing here keeps back from Init returning to this screen.
		finish();
	}
	
	private void init(){
		gvTopBar = (GridView) findViewById(R.id.tabBar);
		// One column per icon keeps the bar in a single row.
		gvTopBar.setNumColumns(bar_image_array.length);
		gvTopBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvTopBar.setGravity(Gravity.CENTER);
		gvTopBar.setVerticalSpacing(0);
		// Each cell gets an equal share of the screen width; on a 720-pixel display, 720 / 5 =
		// 144.
		int width = this.getWindowManager().getDefaultDisplay().getWidth() / bar_image_array.length;
		topImgAdapter = new ImageAdapter(this, bar_image_array,sel_bar_image_array, width, 68, R.drawable.menu_bottom_bg_press, R.drawable.menu_bottom_bg_normal);
		gvTopBar.setAdapter(topImgAdapter);
		gvTopBar.setOnItemClickListener(new ItemClickEvent());
		container = (LinearLayout) this.findViewById(R.id.tabContainer);
		
		int tab = cacheDao.getMenuTab();
		switchActivity(tab);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilds the bar and reloads the tab saved in cacheDao each time the screen resumes.
		init();
	}
	
	private void showNotFinishDialog(){
		synchronized(this){
			if(!isShow){
				String alert = cacheDao.checkMySelf();
				// An empty result from checkMySelf means nothing is reported and no dialog is
				// shown; otherwise the text is rendered as HTML after a header line.
				if(alert.length() > 0){
					StringBuffer content = new StringBuffer();
					content.append("<div>请进入您的个人资料界面：</div>");
					content.append(alert);
					
					View dialogView = LayoutInflater.from(Main.this).inflate(R.layout.logout_dialog, null);
			        
					TextView inputText = (TextView) dialogView.findViewById(R.id.dialog_content);
					inputText.setText(Html.fromHtml(content.toString()));
					
					CustomDialog.Builder builder = new CustomDialog.Builder(Main.this);
					builder.setTitle("资料尚未完善");
				    builder.setContentView(dialogView);
				    builder.setPositiveButton("马上处理", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                // Both buttons reset isShow, so the dialog can appear again later.
				                isShow = false;
				                Intent intent = new Intent();
								intent.setClass(Main.this, M_Mo_MySelf.class);
								Bundle bu = new Bundle();
								bu.putBoolean("NEED_LOADING_MYSELF", false);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
								// Each setFlags call replaces the whole flag set, so the intent
								// goes out with FLAG_ACTIVITY_CLEAR_TOP alone.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtras(bu);
								Main.this.startActivity(intent);
				            }
				        });
				        
				        builder.setNegativeButton("稍候处理", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                isShow = false;
				            }
				        });
				    builder.create().show();
				    isShow = true;
				}
			}
		}
	}
	
	public void switchActivity(int position) {
		topImgAdapter.SetFocus(position);
		// Every tab is started under the same id, "subActivity", so the container holds one
		// embedded window at a time.
		container.removeAllViews();
		Intent intent = null;
		switch (position) {
			case 0:
				intent = new Intent(this, M_NearbyUsers.class);
				break;
			case 1:
				intent = new Intent(this, M_RecentContacts.class);
				break;
			case 2:
				intent = new Intent(this, M_MyFriend.class);
				break;
			case 3:
				intent = new Intent(this, M_Topics.class);
				break;
			case 4:
				intent = new Intent(this, M_More.class);
				break;
		}
		
		// A position outside 0 to 4 leaves intent null: the container stays empty and the tab is
		// not saved.
		if (intent != null) {
			cacheDao.setMenuTab(position);
			// With CLEAR_TOP, the local activity manager destroys and recreates the activity under
			// this id, so each switch starts a fresh tab screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		}
	}
		
	private class ItemClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> l,View v, int position, long id){
			switchActivity(position);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only a first, non-repeated back press opens the exit dialog; super.onKeyDown is not
		// called for any key.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			outAlert();
		}
		return false;
	}
	
	protected void outAlert() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Clearing the run flag sends the next launch through Init via onCreate's check.
            	Main.this.cacheDao.setRun(false);
                dialog.dismiss();
                Main.this.finish();
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
               
        });
        builder.create().show();
    }
}
