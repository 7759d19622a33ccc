/*
 * Lists the users the current user has blocked, one page at a time from webDao.getBlackList, and
 * opens Pu_LookupUser for a tapped row. Pages accumulate in blackList on a background thread. The
 * main-thread handler then rebuilds mData, the list of per-user maps the adapter reads, and
 * refreshes the list, or shows a toast when a page comes back empty. onResume restarts from page
 * one unless a load is running, and the footer button asks for the next page. progressDialog
 * doubles as the busy flag that onResume checks.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M_Mo_BlackList extends BaseActivity {
	
	/**
	 * Last page requested. loadingUserList increments it before fetching, so 0 means nothing is
	 * loaded yet and the next load asks for page 1.
	 */
	private int page;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Snapshot of blackList as row maps, rebuilt only in the handler. The adapter and click
	 * listener index this list, not blackList, so users added by the worker appear only after a
	 * what=1 message.
	 */
	private List<Map<String, Object>> mData;
	private View footLoadingView;
	private ProgressDialog progressDialog;
	/**
	 * Text for the next what=0 message; the handler clears it once shown.
	 */
	private String toastContent;
	
	/**
	 * Users from every page loaded since the last reset. The worker thread appends to it.
	 */
	private List<User> blackList;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		page= 0;
		listView = (ListView) findViewById(R.id.black_list_list);
        TextView titleText=(TextView)findViewById(R.id.black_list_title);
        titleText.setText("黑名单");
        blackList=new ArrayList<User>();
        mData = getData();
        adapter = new MyAdapter(this);
		// The footer holds the next-page button. It is added as not selectable, and there is no
		// header, so row positions match indexes in mData.
		footLoadingView=LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
		footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);
		listView.addFooterView(footLoadingView, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		// A load still running when the screen comes back finishes its page and keeps its dialog.
		if (progressDialog == null) {
			page=0;
			blackList.clear();
			loadingUserList();
		}
	}
     
	private View.OnClickListener btnNextOnClickListener=new View.OnClickListener(){
		public void onClick(View arg0) {
			loadingUserList();
		}
	};
	
	private void loadingUserList(){
		// Assigned on the main thread before the worker starts, so an onResume during the load
		// sees it as non-null.
		progressDialog=ProgressDialog.show(M_Mo_BlackList.this, "", "正在加载.....", true);
		new Thread() {
			public void run() {
				try{
					Message msg = new Message();
					page++;
					// Page 1 is the reset case and fills the emptied blackList. Later pages are
					// appended only when non-empty, so an empty later page only produces a toast.
					if(page==1){
						M_Mo_BlackList.this.blackList.addAll(webDao.getBlackList(page));
						if (M_Mo_BlackList.this.blackList.size()> 0) {
							msg.what = 1;
						}else{
							toastContent="您还没屏蔽过别人哦！";
							msg.what = 0;
							// The rows shown before a reload go too.
							handler.sendEmptyMessage(1);
						}
					}else{
						List<User> tempList = webDao.getBlackList(page);
						if (tempList.size()> 0) {
							M_Mo_BlackList.this.blackList.addAll(tempList);
							msg.what = 1;
						}else{
							toastContent="您屏蔽的，就这些了";
							msg.what = 0;
						}
					}
					// For an empty first page two messages go out in order: the empty what=1
					// rebuilds mData from the empty list, then this what=0 shows the toast.
					handler.sendMessage(msg);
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
    
    private Handler handler =new Handler(){
 		@Override
		public void handleMessage(Message message) {
            if(progressDialog!=null && progressDialog.isShowing()){
            	progressDialog.dismiss();
            	progressDialog = null;
            }
			switch (message.what) {
			case 0:
				if(toastContent!=null){
			        showToast(toastContent, Toast.LENGTH_SHORT);
			        toastContent=null;
				}
				break;
			case 1:
				// mData is replaced before notifyDataSetChanged, so getCount and getView see the
				// new rows together.
				mData = getData();
				adapter.notifyDataSetChanged();
				break;
			}
		}
 	};
 	 
    
	/**
	 * Copies each User into a map of its display fields keyed by name. A null or empty blackList
	 * gives an empty list, which shows no rows.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
         if(blackList!=null && blackList.size()>0){
         	for(User user:blackList){
		    	Map<String, Object> cell = new HashMap<String, Object>();
		    	cell.put("distance", user.getDistance());
		    	cell.put("userIcon", user.getUserIcon());
		    	cell.put("perMarker", user.getPerMarker());
		    	cell.put("userName", user.getUserName());
		    	cell.put("userSex", user.getUserSex());
		    	cell.put("userPhone", user.getUserPhone());
		    	cell.put("workYears", user.getWorkYears());
		    	cell.put("findTag", user.getFindTag());
		    	cell.put("sinoProbe", user.getSinoProbe());
	    		cell.put("company", user.getCompany());
				cell.put("userId", user.getUserId());
				cell.put("lastLoginTime",user.getLastLoginTime());
				cell.put("professionParentName",user.getProfessionParentName());
				cell.put("professionSonName",user.getProfessionSonName()); 
				cell.put("online", user.getOnline()); 
		    	list.add(cell);
         	}
         }
		return list;
	}
    
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public TextView distance;
		public TextView perMarker;
		public TextView userName;
		public TextView ageSex;
		public ImageView hasPhotos;
		public ImageView hasWeibo;
		public ImageView userIcon;
	}
	
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
        private AsyncBitmapLoader asyncLoader=null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
            this.asyncLoader=new AsyncBitmapLoader();
		}

		public int getCount() {
			// The footer is not counted, because ListView adds it outside this adapter.
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.nearby_user_list_item,null);
				holder.distance = (TextView) convertView.findViewById(R.id.nearby_user_list_item_distance);
				holder.perMarker = (TextView) convertView.findViewById(R.id.nearby_user_list_item_marker);
				holder.userName = (TextView) convertView.findViewById(R.id.nearby_user_list_item_username);
				holder.ageSex = (TextView) convertView.findViewById(R.id.nearby_user_list_item_age_sex);
				holder.hasPhotos=(ImageView)convertView.findViewById(R.id.nearby_user_list_item_has_photos);
				holder.hasWeibo=(ImageView)convertView.findViewById(R.id.nearby_user_list_item_has_weibo);
				holder.userIcon=(ImageView)convertView.findViewById(R.id.nearby_user_list_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> user=M_Mo_BlackList.this.mData.get(position);
			String perMarker="";
			perMarker=(String)user.get("perMarker");
			// Markers over 15 characters are cut to their first 14 plus "...", so a 20-character
			// marker shows 14 characters and the dots. The text is rendered as HTML in both cases.
			if(perMarker.length()>15){
				holder.perMarker.setText(Html.fromHtml(perMarker.substring(0, 14)+"..."));
			}else{
				holder.perMarker.setText(Html.fromHtml(perMarker));
			}
			holder.userName.setText((String)user.get("userName"));
			// A sex of "女" selects the pink text colour and the female placeholder. Any other
			// value selects the blue colour and the male placeholder.
			boolean female=user.get("userSex").equals("女");
			holder.ageSex.setText(user.get("workYears") + "岁 "+user.get("userSex"));
			if(female){
				holder.ageSex.setTextColor(Color.argb(255, 253,141,179));
			}else{
				holder.ageSex.setTextColor(Color.argb(255, 60, 88, 224));
			}
			// The photo and weibo markers show only when findTag contains "jpg" or sinoProbe
			// contains "weibo". Setting GONE otherwise clears a marker left by a recycled row.
			if(((String)user.get("findTag")).contains("jpg")){
				holder.hasPhotos.setVisibility(View.VISIBLE);
			}else{
				holder.hasPhotos.setVisibility(View.GONE);
			}
			if(((String)user.get("sinoProbe")).contains("weibo")){
				holder.hasWeibo.setVisibility(View.VISIBLE);
			}else{
				holder.hasWeibo.setVisibility(View.GONE);
			}
			holder.distance.setText((String)user.get("distance"));
			// The icon URL is the server domain plus the stored path, and the loader is given the
			// icon directory. A null return gets the sex placeholder below, and the callback sets
			// the image as the background of the passed ImageView when it arrives.
			Bitmap bitmap=asyncLoader.loadBitmap(holder.userIcon, miYouServer.getServerDomain()+user.get("userIcon"), new AsyncBitmapLoader.ImageCallBack(){
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setBackgroundDrawable(new BitmapDrawable(getResources(),bitmap));	
				}
			},"/sdcard/miyou/icon/");			
			if(bitmap==null){
				if(female){
					holder.userIcon.setBackgroundResource(R.drawable.female);
				}else{
					holder.userIcon.setBackgroundResource(R.drawable.male);
				}
			}else{
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(getResources(),bitmap));
			}
			// The online state is drawn as the foreground image over the icon background.
			boolean online=(Boolean) user.get("online");
			if(online){
			   holder.userIcon.setImageResource(R.drawable.head_icon_state_on);
			}else{
			   holder.userIcon.setImageResource(R.drawable.head_icon_state_off);
			}
			return convertView;
		}
	}
       
    
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, 
				                int position,long arg3) {
			// The position indexes mData directly, and the unselectable footer never reaches this
			// listener.
			Map<String, Object> user=mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_Mo_BlackList.this, Pu_LookupUser.class);
			Bundle bundle = new Bundle();
			bundle.putString("distance",(String) user.get("distance"));
			String userIcon = (String) user.get("userIcon");
			// The icon is passed as a local path: the icon directory plus the last URL segment.
			// For example, "img/u/42.jpg" becomes "/sdcard/miyou/icon/42.jpg", the same directory
			// given to the loader.
			bundle.putString("userIcon","/sdcard/miyou/icon/"+userIcon.substring(userIcon.lastIndexOf("/")+1));
			bundle.putString("userName",(String) user.get("userName"));
			bundle.putString("userSex",(String) user.get("userSex"));
			bundle.putString("userPhone", (String) user.get("userPhone"));
			bundle.putString("findTag",(String) user.get("findTag"));
			bundle.putString("perMarker",(String) user.get("perMarker"));
			bundle.putString("sinoProbe",(String) user.get("sinoProbe"));
			bundle.putString("workYears",(String) user.get("workYears"));
			bundle.putString("company", (String) user.get("company"));
			// The userId and online casts need getData to have stored an Integer and a Boolean for
			// these keys.
			bundle.putInt("userId", (Integer) user.get("userId"));
			bundle.putString("lastLoginTime",(String) user.get("lastLoginTime"));
			bundle.putString("professionParentName",(String) user.get("professionParentName"));
	   	    bundle.putString("professionSonName",(String) user.get("professionSonName"));
	   	    bundle.putBoolean("online",(Boolean) user.get("online"));
			intent.putExtras(bundle);
			M_Mo_BlackList.this.startActivity(intent);
		}
	};
 	
}
