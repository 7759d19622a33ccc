/*
 * Shows, page by page, the users who joined the topic whose id comes in the launching intent's
 * extras. onCreate builds the list with a footer button and loads the first page. loadingUserList
 * fetches each page on a worker thread, appends it to joinList and posts what 1 (new rows) or 0
 * (nothing new, with toast text) to the handler. On 1 the handler rebuilds mData from the whole of
 * joinList through getData and refreshes the adapter, which reads mData directly. Tapping a row
 * copies that row's map values into a bundle and opens Pu_LookupUser. The fields page, joinList
 * and toastContent are shared by the worker thread and the handler.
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

public class M_T_L_Users extends BaseActivity {

	private ProgressDialog progressDialog;
	private ListView listView;// 参与者列表
	private MyAdapter adapter;
	private List<Map<String, Object>> mData;// 列表数据

	private List<User> joinList; // 报名用户信息列表
	private View footLoadingView;
	private int page;
	private String topicId;
	private String toastContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.black_list);
		// Starts at 0 so the first call to loadingUserList raises it to 1 and takes the first-page
		// branch.
		page = 0;
		listView = (ListView) this.findViewById(R.id.black_list_list);

		TextView title = (TextView) findViewById(R.id.black_list_title);
		title.setText("参与者名单");

		joinList = new ArrayList<User>();
		// joinList is still empty here, so mData starts as an empty list and the adapter shows no
		// rows until the first page arrives.
		mData = getData();

		Bundle bundle = M_T_L_Users.this.getIntent().getExtras();
		topicId = bundle.getString("topicId");

		adapter = new MyAdapter(this);
		footLoadingView = LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
		footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);

		// The footer is added before setAdapter, which older Android versions require for footers.
		// Passing false makes the footer unselectable, so only its button reacts and row clicks
		// map to entries in mData.
		listView.addFooterView(footLoadingView, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);

		this.loadingUserList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Map<String, Object> map = mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_T_L_Users.this, Pu_LookupUser.class);

			Bundle bundle = new Bundle();
			bundle.putString("distance", (String) map.get("distance"));
			String userIcon = (String) map.get("userIcon");
			// Turns the icon URL into the local cache path for the same file name, e.g.
			// "x/icon/abc.jpg" becomes "/sdcard/miyou/icon/abc.jpg". This matches the cache
			// directory given to the loader in getView.
			bundle.putString("userIcon", "/sdcard/miyou/icon/" + userIcon.substring(userIcon.lastIndexOf("/") + 1));
			bundle.putString("userName", (String) map.get("userName"));
			bundle.putString("userSex", (String) map.get("userSex"));
			bundle.putString("userPhone", (String) map.get("userPhone"));
			bundle.putString("findTag", (String) map.get("findTag"));

			bundle.putString("perMarker", (String) map.get("perMarker"));
			bundle.putString("sinoProbe", (String) map.get("sinoProbe"));
			bundle.putString("workYears", (String) map.get("workYears"));
			bundle.putString("company", (String) map.get("company"));
			bundle.putInt("userId", (Integer) map.get("userId"));
			bundle.putString("lastLoginTime", (String) map.get("lastLoginTime"));

			bundle.putString("professionParentName", (String) map.get("professionParentName"));
			bundle.putString("professionSonName", (String) map.get("professionSonName"));
			bundle.putBoolean("online", (Boolean) map.get("online"));

			intent.putExtras(bundle);
			M_T_L_Users.this.startActivity(intent);
		}
	};

	private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadingUserList();
		}
	};

	/**
	 * Called from onCreate for the first page and from the footer button for each next page. Each
	 * call shows its own progress dialog.
	 */
	private void loadingUserList() {
		progressDialog = ProgressDialog.show(M_T_L_Users.this, "", "正在加载.....", true);
		new Thread() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					// Advances on the worker thread before the request, and steps back when the
					// request returns nothing or throws, so the next tap asks for that page again.
					page += 1;
					// An empty first page means nobody has joined (or the request failed). An empty
					// later page means the end of the list, and joinList is left unchanged.
					if (page == 1) {
						// 第一次加载
						joinList.addAll(webDao.getTopicJoinerList(topicId,
								page));
						if (joinList.size() > 0) {
							msg.what = 1;
						} else {
							toastContent = "暂时还没有报名哦！";
							msg.what = 0;
							page -= 1;
						}
					} else {
						// A later page is fetched into its own list, so the empty check applies
						// only to the new page and the rows already loaded stay as they are.
						List<User> tempList = webDao.getTopicJoinerList(topicId,
								page);
						if (tempList.size() > 0) {
							joinList.addAll(tempList);
							msg.what = 1;
						} else {
							toastContent = "暂时就这些了";
							msg.what = 0;
							page -= 1;
						}
					}

					handler.sendMessage(msg);

				} catch (Exception e) {
					// On an exception no message is posted, so the handler does not run and no
					// toast is shown. Only the page rollback and the dialog dismissal in finally
					// take effect.
					Log.e(this.getClass().getName(), e.getMessage(), e);
					page -= 1;
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread. It dismisses whichever dialog is still showing, then either shows
	 * the pending toast text or refreshes the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			switch (msg.what) {
			case 0: // 没有数据
				if (toastContent != null) {
					showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			case 1: // 更新列表
				// mData is rebuilt from all of joinList, not just the newest page. A fresh list is
				// assigned, and the adapter picks it up because it reads the field on every call.
				mData = getData();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Builds one map per user, under the keys that getView and the row click handler read. A null
	 * or empty joinList gives an empty list.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (joinList != null && joinList.size() > 0) {
			Map<String, Object> cell;
			for (User v : joinList) {
				cell = new HashMap<String, Object>();
				cell.put("distance", v.getDistance());
				cell.put("userIcon", v.getUserIcon());
				cell.put("perMarker", v.getPerMarker());
				cell.put("userName", v.getUserName());
				cell.put("userSex", v.getUserSex());
				cell.put("userPhone", v.getUserPhone());
				cell.put("workYears", v.getWorkYears());
				cell.put("findTag", v.getFindTag());
				cell.put("sinoProbe", v.getSinoProbe());
				cell.put("company", v.getCompany());
				cell.put("userId", v.getUserId());
				cell.put("lastLoginTime", v.getLastLoginTime());
				cell.put("professionParentName", v.getProfessionParentName());
				cell.put("professionSonName", v.getProfessionSonName());
				cell.put("online", v.getOnline());
				list.add(cell);
			}
		}

		return list;
	}

	/**
	 * Reads the outer mData on every call, so reassigning mData in the handler followed by
	 * notifyDataSetChanged is enough to redraw. The item id is simply the position.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private AsyncBitmapLoader asyncLoader = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
		}

		@Override
		public int getCount() {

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
			// A new row view is inflated only when there is none to reuse. Its child views are
			// looked up once and kept in a ViewHolder stored as the view's tag.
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
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = mData.get(position);
			String perMarker = ((String) map.get("perMarker"));
			// Markers longer than 15 characters are cut to the first 14 plus "...". A 20-character
			// marker shows as 17 characters, while a 15-character one is shown whole.
			if (perMarker.length() > 15) {
				holder.perMarker.setText(perMarker.substring(0, 14) + "...");
			} else {
				holder.perMarker.setText(perMarker);
			}

			holder.userName.setText((String) map.get("userName"));
			// The same flag picks the text colour here and the fallback avatar further down.
			boolean female = map.get("userSex").equals("女");
			// Shows the workYears value followed by "岁" and then the sex value.
			holder.ageSex.setText(map.get("workYears") + "岁 " + map.get("userSex"));
			if (female) {
				holder.ageSex.setTextColor(Color.argb(255, 253, 141, 179));
			} else {
				holder.ageSex.setTextColor(Color.argb(255, 60, 88, 224));
			}

			// The photo icon shows only when findTag contains "jpg", and the weibo icon only when
			// sinoProbe contains "weibo". Otherwise each is GONE, so a reused row does not keep an
			// earlier row's icons.
			if (((String) map.get("findTag")).contains("jpg")) {
				holder.hasPhotos.setVisibility(View.VISIBLE);
			} else {
				holder.hasPhotos.setVisibility(View.GONE);
			}

			if (((String) map.get("sinoProbe")).contains("weibo")) {
				holder.hasWeibo.setVisibility(View.VISIBLE);
			} else {
				holder.hasWeibo.setVisibility(View.GONE);
			}

			holder.distance.setText((String) map.get("distance"));

			// 显示头像
			Bitmap bitmap = asyncLoader.loadBitmap(holder.userIcon, miYouServer.getServerDomain() + map.get("userIcon"), new AsyncBitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			}, "/sdcard/miyou/icon/");

			// When no bitmap is returned right away, a male or female placeholder is set as the
			// background. This also replaces any avatar left on a reused row.
			if (bitmap == null) {
				if (female) {
					holder.userIcon.setBackgroundResource(R.drawable.female);
				} else {
					holder.userIcon.setBackgroundResource(R.drawable.male);
				}
			} else {
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}

			// The online state is drawn as the foreground image, over the avatar background.
			if ((Boolean) map.get("online")) {
				holder.userIcon.setImageResource(R.drawable.head_icon_state_on);
			} else {
				holder.userIcon.setImageResource(R.drawable.head_icon_state_off);
			}

			return convertView;
		}
	}

	/**
	 * Holds one row's child views so that getView can skip findViewById on reused rows.
	 */
	public final class ViewHolder {
		public ImageView userIcon;
		public TextView distance;
		public TextView perMarker;
		public TextView userName;
		public TextView ageSex;
		public ImageView hasPhotos;
		public ImageView hasWeibo;
	}

}
