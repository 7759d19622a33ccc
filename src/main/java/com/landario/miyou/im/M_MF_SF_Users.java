/*
 * Runs one user search from the criteria passed in the starting intent and lists the users found.
 * onCreate sets up the list with no rows, shows a progress dialog and starts a worker thread that
 * calls webDao.searchUser with name, sex, no and age. The worker stores the result in userList and
 * posts message 1 to refresh the list, or message 0 with a toast when nothing matched. The handler
 * rebuilds mData through getData on the UI thread, and MyAdapter draws each row. Tapping a row
 * copies its fields into a Bundle and opens Pu_LookupUser.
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

/**
 * 搜索结果用户列表
 */
public class M_MF_SF_Users extends BaseActivity {

	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Rows the adapter draws, rebuilt from userList by getData when message 1 arrives.
	 */
	private List<Map<String, Object>> mData;
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker before message 0; the handler shows it once and clears it.
	 */
	private String toastContent;
	
	/**
	 * Set once by the worker to the search result and read by getData on the UI thread after the
	 * message arrives.
	 */
	private List<User> userList;
	/**
	 * Extras of the starting intent; the worker reads the keys name, sex, no and age from it.
	 */
	private Bundle bundle;
	
	//消息处理者
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The worker also locks on this handler when it dismisses the dialog, so the two
			// dismissals do not interleave.
			synchronized (this) {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// 0 shows the pending toast; 1 means results arrived.
				switch (msg.what) {
				case 0:
					if(toastContent != null){
						showToast(toastContent, Toast.LENGTH_SHORT);
						toastContent = null;
					}
					break;
				case 1:
					mData = getData();
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
	};
	// 列表点击事件
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 转到查看人信息
			Map<String, Object> map = mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_MF_SF_Users.this, Pu_LookupUser.class);
			Bundle bundle = new Bundle();
			bundle.putString("distance", (String) map.get("distance"));
			String userIcon = (String)map.get("userIcon");
			// Keeps the text after the last slash under the local icon folder, e.g. "/up/a/b.jpg"
			// becomes "/sdcard/miyou/icon/b.jpg"; with no slash the whole string is kept.
			bundle.putString("userIcon", "/sdcard/miyou/icon/"+userIcon.substring(userIcon.lastIndexOf("/")+1));
			bundle.putString("userName", (String) map.get("userName"));
			bundle.putString("userSex", (String) map.get("userSex"));
			bundle.putString("userPhone", (String) map.get("userPhone"));
			bundle.putString("findTag", (String) map.get("findTag"));
			bundle.putString("perMarker", (String) map.get("perMarker"));
			bundle.putString("sinoProbe", (String) map.get("sinoProbe"));
			bundle.putString("workYears", (String) map.get("workYears"));
			bundle.putString("company", (String) map.get("company"));
			// Unboxed, so a row without userId or online throws NullPointerException.
			bundle.putInt("userId", (Integer)map.get("userId"));
			bundle.putString("lastLoginTime", (String) map.get("lastLoginTime"));
			bundle.putString("professionParentName", (String) map.get("professionParentName"));
			bundle.putString("professionSonName", (String) map.get("professionSonName"));
			bundle.putBoolean("online", (Boolean)map.get("online"));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user_list);
		listView = (ListView)findViewById(R.id.search_user_list_list);
		((TextView)findViewById(R.id.search_user_list_title)).setText("搜索结果");
		bundle = this.getIntent().getExtras();
		// userList is still null, so this yields an empty list and the adapter starts with zero
		// rows.
		mData = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
		
		progressDialog = ProgressDialog.show(M_MF_SF_Users.this, "", "正在搜索.....", true);
		// The try covers only starting the thread; exceptions inside run() are not caught here.
		// The dialog stays until the search is done: the handler or the thread closes it.
		try {
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					String name = bundle.getString("name");
					String sex = bundle.getString("sex");
					String no = bundle.getString("no");
					String age = bundle.getString("age");
					// The call runs on the worker thread; the size check below expects a non-null
					// list.
					userList = webDao.searchUser(name, sex, no, age);
					// An empty result only shows a toast; the list stays empty.
					if(userList.size() == 0){
						msg.what = 0;
						toastContent = "哎，没找到哦，是不是条件太苛刻了？";
					}else{
						msg.what = 1;
					}
					handler.sendMessage(msg);
					// Locks the same handler object that handleMessage locks.
					synchronized (handler) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			}.start();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * 组装数据
	 */
	private List<Map<String, Object>> getData() {
		// 组装数据
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// With no users, returns an empty list rather than null.
		if (userList != null && userList.size() > 0) {
			Map<String, Object> cell;
			for (User user : userList) {
				cell = new HashMap<String, Object>();
				cell.put("distance", user.getDistance());// 距离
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
				cell.put("lastLoginTime", user.getLastLoginTime());
				cell.put("professionParentName", user.getProfessionParentName());
				cell.put("professionSonName", user.getProfessionSonName());
				cell.put("online", user.getOnline());
				list.add(cell);
			}
		}
		return list;
	}
	
	/**
	 * 适配器
	 * 
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private AsyncBitmapLoader asyncLoader;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
		}

		@Override
		public int getCount() {
			// Never null, because onCreate sets mData before the adapter exists.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its views cached in a ViewHolder; a recycled row reuses
			// its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.nearby_user_list_item, null);
				holder.distance = (TextView) convertView.findViewById(R.id.nearby_user_list_item_distance);
				holder.perMarker = (TextView) convertView.findViewById(R.id.nearby_user_list_item_marker);
				holder.userName = (TextView) convertView.findViewById(R.id.nearby_user_list_item_username);
				holder.ageSex = (TextView) convertView.findViewById(R.id.nearby_user_list_item_age_sex);
				holder.hasPhotos = (ImageView) convertView.findViewById(R.id.nearby_user_list_item_has_photos);
				holder.hasWeibo = (ImageView) convertView.findViewById(R.id.nearby_user_list_item_has_weibo);
				holder.userIcon = (ImageView) convertView.findViewById(R.id.nearby_user_list_item_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			//写入数据
			Map<String, Object> map = mData.get(position);
			String perMarker = (String)map.get("perMarker");
			// Over 15 characters, the first 14 are kept plus "...", so 20 characters show as 14
			// plus "..."; the text is parsed as HTML afterwards.
			if(perMarker.length() > 15){
				holder.perMarker.setText(Html.fromHtml(perMarker.substring(0, 14)+"..."));
			}else{
				holder.perMarker.setText(Html.fromHtml(perMarker));
			}
			holder.userName.setText((String)map.get("userName"));
			// Any value other than "女" counts as not female for the colour and the placeholder.
			boolean female = map.get("userSex").equals("女");
			holder.ageSex.setText(map.get("workYears")+"岁 "+map.get("userSex"));
			if(female){
				holder.ageSex.setTextColor(Color.argb(255, 253, 141, 179));
			}else{
				holder.ageSex.setTextColor(Color.argb(255, 60, 88, 224));
			}
			// The badges are set to GONE again when the text does not match, since a reused row
			// may still show them.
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
			// The image comes from the server domain plus the icon path; a null return falls back
			// to a sex-based placeholder, and the callback later sets the loaded bitmap as
			// background.
			Bitmap bitmap = asyncLoader.loadBitmap(holder.userIcon, miYouServer.getServerDomain()+map.get("userIcon"), new AsyncBitmapLoader.ImageCallBack(){
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			}, "/sdcard/miyou/icon/");
			if(bitmap == null){
				if(female){
					holder.userIcon.setBackgroundResource(R.drawable.female);
				}else{
					holder.userIcon.setBackgroundResource(R.drawable.male);
				}
			}else{
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}
			// The avatar sits in the background and the online state in the foreground image.
			if((Boolean)map.get("online")){
				holder.userIcon.setImageResource(R.drawable.head_icon_state_on);
			}else{
				holder.userIcon.setImageResource(R.drawable.head_icon_state_off);
			}
			return convertView;
		}
	}

	/**
	 * Per-row view cache stored in the row view's tag.
	 */
	public final class ViewHolder {
		public TextView perMarker;// 宣言
		public TextView distance;// 距离
		public ImageView userIcon;// 头像
		public TextView userName;// 用户名
		public TextView ageSex;// 年龄和性别
		public ImageView hasPhotos;// 照片
		public ImageView hasWeibo;// 微博
	}
	
}
