/*
 * Paged list of users fetched through getLoveMeUsers, loaded one page at a time from the footer
 * button. loadingUserList runs a worker that asks webDao for the next page, reads it back through
 * cacheDao into userList and posts a code to handler. On the main thread the handler either shows
 * a pending toast or rebuilds mData from userList and refreshes MyAdapter. Tapping a row opens
 * Pu_LookupUser with that row's fields.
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

public class M_MF_LoveMe extends BaseActivity {
	private MyAdapter adapter;
	private ListView listView;
	private List<Map<String, Object>> mData;
	private View footLoadingView;
	private ProgressDialog progressDialog;
	/**
	 * Last page loaded successfully, 0 before the first load. It is raised before each request and
	 * lowered again on failure or an empty page, so the next tap retries the same page.
	 */
	private int page;
	private String toastContent;
	private List<User> userList;
	private View contentView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates with the grandparent activity's context, so this screen must be nested two
		// levels deep; a null parent at either level throws.
		contentView = LayoutInflater.from(this.getParent().getParent()).inflate(R.layout.friend_list_view, null);
		setContentView(contentView);
		page = 0;
        listView = (ListView)contentView.findViewById(R.id.friend_list_list);
        mData = getData();
        adapter = new MyAdapter(this);
        footLoadingView =LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
        footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);
        // The footer is not selectable and sits after all rows, so list positions index mData
        // directly.
        listView.addFooterView(footLoadingView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(OnItemClick);
        loadingUserList();
	}
	
	private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadingUserList();
		}
	};
	
	private void loadingUserList(){
		// A non-null progressDialog means a load is running, so taps are ignored meanwhile. Both
		// the worker's finally and the handler clear it, whichever comes first.
		if(progressDialog == null){
			progressDialog = ProgressDialog.show(listView.getContext(), "", "正在加载.....",true);
			new Thread(){
				public void run() {
					try{
						Message msg = new Message();
						page++;
						if(webDao.getLoveMeUsers(page)){
							// Page 1 replaces userList; later pages append. For example, if page 2
							// comes back empty, page drops to 1 and a toast is queued, and the
							// next tap asks for page 2 again.
							if(page == 1){
								userList = cacheDao.getLoveMeUserList(page);
								if(userList.size() > 0){
									msg.what = 1;
								}else{
									toastContent = "太杯具了吧，居然没人喜欢您？";
									msg.what = 0;
								}
							}else{
								List<User> tempList = cacheDao.getLoveMeUserList(page);
								if(tempList.size() > 0){
									userList.addAll(tempList);
									msg.what = 1;
								}else{
									toastContent = "喜欢您的，就这些了";
									msg.what = 0;
									page--;
								}
							}
						}else{
							msg.what = 0;
							toastContent = "加载失败";
							page--;
						}
						handler.sendMessage(msg);
					}catch(Exception e){
						page--;
						Log.e(this.getClass().getName(),"Loading LoveMe error");
					}finally{
						if(progressDialog != null && progressDialog.isShowing()){
				    		progressDialog.dismiss();
				    		progressDialog=null;
				    	}
					}
				}
			}.start();
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			synchronized(this){
				if(progressDialog != null && progressDialog.isShowing()){
		    		progressDialog.dismiss();
		    		progressDialog=null;
		    	}
				
				switch(msg.what){
				case 0:
					if(toastContent != null){
						showToast(toastContent,Toast.LENGTH_SHORT);
						toastContent = null;
					}
					break;
				case 1:
					// mData is rebuilt here on the main thread, so the adapter's count and rows
					// change together with notifyDataSetChanged.
					mData = getData();
					adapter.notifyDataSetChanged();
			        break;
				}
			}
		}
	};
	
	/**
	 * Flattens each User into a map keyed by field name. Returns an empty list when userList is
	 * null or empty.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if(userList != null && userList.size() > 0){
			for(User v:userList){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("distance", v.getDistance());
				map.put("userIcon", v.getUserIcon());
				map.put("perMarker", v.getPerMarker());
				map.put("userName", v.getUserName());
				map.put("userSex", v.getUserSex());
				map.put("userPhone", v.getUserPhone());
				map.put("workYears", v.getWorkYears());
				map.put("findTag", v.getFindTag());
				map.put("sinoProbe", v.getSinoProbe());
				map.put("company", v.getCompany());
				map.put("userId", v.getUserId());
				map.put("lastLoginTime", v.getLastLoginTime());
				map.put("professionParentName", v.getProfessionParentName());
				map.put("professionSonName", v.getProfessionSonName());
				map.put("online", v.getOnline());
				list.add(map);
			}
		}
		return list;
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private AsyncBitmapLoader asyncLoader = null;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.asyncLoader = new AsyncBitmapLoader();
		}
		public int getCount() {
			return mData.size();
		}
		public Object getItem(int position) {
			return mData.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.nearby_user_list_item, null);
				holder.distance = (TextView)convertView.findViewById(R.id.nearby_user_list_item_distance);
				holder.perMarker = (TextView)convertView.findViewById(R.id.nearby_user_list_item_marker);
				holder.userName = (TextView)convertView.findViewById(R.id.nearby_user_list_item_username);
				holder.ageSex = (TextView)convertView.findViewById(R.id.nearby_user_list_item_age_sex);
				holder.hasPhotos = (ImageView)convertView.findViewById(R.id.nearby_user_list_item_has_photos);
				holder.hasWeibo = (ImageView)convertView.findViewById(R.id.nearby_user_list_item_has_weibo);
				holder.userIcon = (ImageView)convertView.findViewById(R.id.nearby_user_list_item_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Map<String, Object> map = mData.get(position);
			String marker = (String)map.get("perMarker");
			// Markers over 15 characters are cut to their first 14 plus "...". For example, a
			// 20-character marker shows 14 characters and the dots, and a 15-character one is
			// shown whole. Either way the text is parsed as HTML.
			if(marker.length() > 15){
				holder.perMarker.setText(Html.fromHtml(marker.substring(0, 14)+"..."));
			}else{
				holder.perMarker.setText(Html.fromHtml(marker));
			}
			holder.userName.setText((String)map.get("userName"));
			// Only userSex equal to "女" picks the pink text and the female placeholder; any other
			// value gets blue and the male icon.
			boolean female = map.get("userSex").equals("女");
			holder.ageSex.setText(map.get("workYears")+"岁 "+map.get("userSex"));
			if(female){
				holder.ageSex.setTextColor(Color.argb(255, 253, 141, 179));
			}else{
				holder.ageSex.setTextColor(Color.argb(255, 60, 88, 224));
			}
			// Badges appear when findTag contains "jpg" or sinoProbe contains "weibo"; both fields
			// must be non-null.
			if(((String)map.get("findTag")).contains("jpg")){
				holder.hasPhotos.setVisibility(View.VISIBLE);
			}else{
				holder.hasPhotos.setVisibility(View.GONE);
			}
			if(((String)map.get("sinoProbe")).contains("weibo")){
				holder.hasWeibo.setVisibility(View.VISIBLE);
			}else{
				holder.hasWeibo.setVisibility(View.GONE);
			}
			holder.distance.setText((String)map.get("distance"));
			// Returns a bitmap at once or null. The callback sets the background later, and until
			// then a gender placeholder is shown.
			Bitmap bitmap = asyncLoader.loadBitmap(holder.userIcon, 
					miYouServer.getServerDomain()+map.get("userIcon"), 
					new AsyncBitmapLoader.ImageCallBack() {
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
						}
					},"/sdcard/miyou/icon/");
			if(bitmap == null){
				if(female){
					holder.userIcon.setBackgroundResource(R.drawable.female);
				}else{
					holder.userIcon.setBackgroundResource(R.drawable.male);
				}
			}else{
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}
			// The online state is the foreground image, drawn over whatever background the icon
			// holds.
			if((Boolean)map.get("online")){
				holder.userIcon.setImageResource(R.drawable.head_icon_state_on);
			}else{
				holder.userIcon.setImageResource(R.drawable.head_icon_state_off);
			}
			return convertView;
		}
	}
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
			Map<String, Object> map = mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_MF_LoveMe.this,Pu_LookupUser.class);
			Bundle bundle = new Bundle();
			bundle.putString("distance", (String)map.get("distance"));
			String userIcon = (String)map.get("userIcon");
			// A local path: the cache directory given to loadBitmap plus the last segment of the
			// icon path, so "a/b/c.jpg" becomes "/sdcard/miyou/icon/c.jpg".
			bundle.putString("userIcon", "/sdcard/miyou/icon/"+userIcon.substring(userIcon.lastIndexOf("/")+1));
			bundle.putString("userName", (String)map.get("userName"));
			bundle.putString("userSex", (String)map.get("userSex"));
			bundle.putString("userPhone", (String)map.get("userPhone"));
			bundle.putString("findTag", (String)map.get("findTag"));
			bundle.putString("perMarker", (String)map.get("perMarker"));
			bundle.putString("sinoProbe", (String)map.get("sinoProbe"));
			bundle.putString("workYears", (String)map.get("workYears"));
			bundle.putString("company", (String)map.get("company"));
			bundle.putInt("userId", (Integer)map.get("userId"));
			bundle.putString("lastLoginTime", (String)map.get("lastLoginTime"));
			bundle.putString("professionParentName", (String)map.get("professionParentName"));
			bundle.putString("professionSonName", (String)map.get("professionSonName"));
			bundle.putBoolean("online", (Boolean)map.get("online"));
			intent.putExtras(bundle);
			M_MF_LoveMe.this.startActivity(intent);
		}
	};
	
	/**
	 * Stored as the row's tag so each inflated row looks up its child views only once.
	 */
	public final class ViewHolder{
		public ImageView userIcon;
		public TextView distance;
		public TextView perMarker;
		public TextView userName;
		public TextView ageSex;
		public ImageView hasPhotos;
		public ImageView hasWeibo;
	}
}
