/*
 * Shows a paged list of nearby users and opens a user's profile when a row is tapped. The first
 * page comes from cacheDao. Later pages are fetched by webDao on a worker thread and then read
 * back from cacheDao. Each page is appended to userList, and the handler rebuilds mData from it on
 * the UI thread for the adapter. The worker thread and the UI thread share page, userList,
 * toastContent and progressDialog. The filter dialog saves its choices in sp, then clears the list
 * and reloads from the first page.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主功能：附近等该页面.
 */
public class M_NearbyUsers extends BaseActivity {

	private ListView listView;

	private MyAdapter adapter;

	/**
	 * Row maps built from userList by getData. The adapter and the item click both index into this
	 * list, so it is rebuilt whenever the handler reports new users.
	 */
	private List<Map<String, Object>> mData;

	/**
	 * Users from every page loaded so far. The worker thread appends to it, and the refresh and
	 * filter actions clear it.
	 */
	private List<User> userList;

	private ProgressDialog progressDialog;

	/**
	 * Last page loaded. refreshList increments it before each request and rolls it back on
	 * failure. For example, if the cache held users, page is 1, so the next tap requests page 2.
	 */
	private int page;

	private View footLoadingView;

	/**
	 * Message the worker thread leaves for the handler. The handler shows it and resets it to null
	 * when it receives what 0.
	 */
	private String toastContent;

	/**
	 * Resets page to 0 and empties userList. refreshList then increments page, so the reload asks
	 * for page 1.
	 */
	private OnClickListener btnRefreshOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			page = 0;
			userList.clear();
			refreshList();
		}
	};

	/**
	 * Footer button: loads page + 1 and appends it to the rows already shown.
	 */
	private OnClickListener btnNextOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshList();
		}
	};

	/**
	 * Opens the filter dialog with each radio group preset to the saved button id. When no id is
	 * saved, the group's "both" button is used.
	 */
	private OnClickListener btnSelectOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater.from(M_NearbyUsers.this);
			View layout = factory.inflate(R.layout.nearby_user_list_select_dialog, null);
			final RadioGroup onlineGroup = (RadioGroup) layout
					.findViewById(R.id.nearby_user_list_select_online);
			final RadioGroup sexGroup = (RadioGroup) layout
					.findViewById(R.id.nearby_user_list_select_sex);
			final RadioGroup ageGroup = (RadioGroup) layout
					.findViewById(R.id.nearby_user_list_select_age);
			// The preference holds the resource id of a radio button, so findViewById returns that
			// button inside its group.
			RadioButton ageRadio = (RadioButton) ageGroup
					.findViewById(sp.getInt("NEARBY_SELECT_AGE_VIEW_ID", R.id.nearby_user_list_select_age_both));
			ageRadio.setChecked(true);
			
			RadioButton sexRadio = (RadioButton) sexGroup
					.findViewById(sp.getInt("NEARBY_SELECT_SEX_VIEW_ID", R.id.nearby_user_list_select_sex_both));
			sexRadio.setChecked(true);
			
			RadioButton onlineRadio = (RadioButton) onlineGroup
					.findViewById(sp.getInt("NEARBY_SELECT_ONLINE_VIEW_ID", R.id.nearby_user_list_select_online_both));
			onlineRadio.setChecked(true);
			
			CustomDialog.Builder builder = new CustomDialog.Builder(
					M_NearbyUsers.this);
			builder.setTitle("您想要看到哪些用户？");
			builder.setContentView(layout);
			// On confirm, saves each checked button's hint as the filter value and its view id, so
			// the dialog can restore the choice next time.
			builder.setNegativeButton("开始筛选",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int onlineRadioId = onlineGroup
									.getCheckedRadioButtonId();
							int sexRadioId = sexGroup
									.getCheckedRadioButtonId();
							int ageRadioId = ageGroup
									.getCheckedRadioButtonId();
							RadioButton sexBtn = (RadioButton) sexGroup
									.findViewById(sexRadioId);
							RadioButton ageBtn = (RadioButton) ageGroup
									.findViewById(ageRadioId);
							RadioButton onlineBtn = (RadioButton) onlineGroup
									.findViewById(onlineRadioId);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("NEARBY_SELECT_SEX", sexBtn
									.getHint().toString());
							editor.putInt("NEARBY_SELECT_SEX_VIEW_ID", sexRadioId);
							editor.putInt("NEARBY_SELECT_ONLINE_VIEW_ID", onlineRadioId);
							editor.putString("NEARBY_SELECT_AGE", ageBtn
									.getHint().toString());
							editor.putInt("NEARBY_SELECT_AGE_VIEW_ID", ageRadioId);
							editor.putString("NEARBY_SELECT_ONLINE", onlineBtn
									.getHint().toString());
							// commit writes synchronously, so the new values are stored before the
							// reload below starts.
							editor.commit();
							dialog.dismiss();
							// Same reset as the refresh button, so the filtered results start
							// again from page 1.
							page = 0;
							userList.clear();
							refreshList();
						}
					});
			CustomDialog dialog = builder.create();
			dialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nearby_user_list);
		page = 0;
		listView = (ListView) findViewById(R.id.nearby_user_list_list);

		TextView title = (TextView) findViewById(R.id.nearby_user_list_title);
		title.setText("附近");// 当前页面
		
		// Cached first page. If it is non-empty, page becomes 1 and the footer requests page 2. If
		// it is empty, page stays 0 and the first load requests page 1.
		userList = cacheDao.getRecommendUserList(1);
		if (userList.size() > 0) {
			page = 1; // 设个分页参数
		}

		mData = getData();
		adapter = new MyAdapter(this);

		footLoadingView = LayoutInflater.from(this).inflate(
				R.layout.list_foot_next, null);
		footLoadingView.findViewById(R.id.list_foot_next_btn)
				.setOnClickListener(btnNextOnClickListener);
		// The footer is added as unselectable, so only its button reacts. It also sits past the
		// last mData index.
		listView.addFooterView(footLoadingView, null, false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
		((ImageButton) findViewById(R.id.nearby_user_list_refresh))
				.setOnClickListener(btnRefreshOnClickListener);
		((ImageButton) findViewById(R.id.nearby_user_list_select))
				.setOnClickListener(btnSelectOnClickListener);
	}

	/**
	 * Shows a modal progress dialog, then on a new thread asks webDao for page + 1. If the request
	 * succeeds, that page is read from cacheDao. The handler gets what 1 when users were added, or
	 * what 0 with a toast text when the page was empty or the request failed.
	 */
	private void refreshList() {
		progressDialog = ProgressDialog.show(M_NearbyUsers.this, "",
				"正在加载.....", true);
		new Thread() {
			public void run() {
				try {
					Message msg = new Message();
					// page is changed on the worker thread, not the UI thread.
					page++;
					if (webDao.getNearbyUsers(page)) {
						List<User> tempList = cacheDao.getRecommendUserList(page);
						if (tempList.size() > 0) {
							userList.addAll(tempList);
							msg.what = 1;
						} else {
							msg.what = 0;
							toastContent = "哎，没找到耶！";
						}
					} else {
						toastContent = "加载失败";
						msg.what = 0;
						// Rolls back so the next tap asks for the same page again. A successful
						// but empty page keeps the increment.
						page--;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					// When an exception is thrown, no message is sent, so no toast appears. The
					// page is rolled back and the error is only logged.
					page--;
					Log.e(getClass().getName(), "Loading Nearby error");
				} finally {
					// Closes the dialog and drops the reference under the handler's lock, which is
					// the same lock handleMessage takes.
					synchronized (handler) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Created as a field of the activity, so it is bound to the UI thread's looper. All list and
	 * toast updates therefore run on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The worker's finally block may have closed the dialog already, and the isShowing
			// check covers either order; both hold this handler's lock around it.
			synchronized (this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			switch (msg.what) {
			case 0:
				if (toastContent != null) {
					showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			case 1:
				// mData must be rebuilt from userList before notifying, because the adapter reads
				// only mData.
				mData = getData();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Passes the tapped user's fields to Pu_LookupUser. position indexes mData directly; the
	 * header-free list and the unselectable footer keep it in range.
	 */
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, Object> map = mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_NearbyUsers.this, Pu_LookupUser.class);
			Bundle bundle = new Bundle();
			bundle.putString("distance", (String) map.get("distance"));
			// 截取头像地址
			String userIcon = (String) map.get("userIcon");
			// Keeps only the file name of the icon URL and points it into the local icon folder.
			// For example, "up/icon/a12.jpg" becomes "/sdcard/miyou/icon/a12.jpg".
			bundle.putString(
					"userIcon",
					"/sdcard/miyou/icon/"
							+ userIcon.substring(userIcon.lastIndexOf("/") + 1));
			bundle.putString("userName", (String) map.get("userName"));
			bundle.putString("userSex", (String) map.get("userSex"));
			bundle.putString("userPhone", (String) map.get("userPhone"));
			bundle.putString("findTag", (String) map.get("findTag"));
			bundle.putString("perMarker", (String) map.get("perMarker"));
			bundle.putString("sinoProbe", (String) map.get("sinoProbe"));
			bundle.putString("workYears", (String) map.get("workYears"));
			bundle.putString("company", (String) map.get("company"));
			// Unboxing casts: a null userId or online value here would throw a
			// NullPointerException.
			bundle.putInt("userId", (Integer) map.get("userId"));
			bundle.putString("lastLoginTime", (String) map.get("lastLoginTime"));
			bundle.putString("professionParentName", (String) map.get("professionParentName"));
			bundle.putString("professionSonName", (String) map.get("professionSonName"));
			bundle.putBoolean("online", (Boolean) map.get("online"));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Builds one map per user, using the keys the adapter and the item click read. A null userList
	 * yields an empty list.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (userList != null) {
			for (User user : userList) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("distance", user.getDistance());
				map.put("userIcon", user.getUserIcon());
				map.put("perMarker", user.getPerMarker());
				map.put("userName", user.getUserName());
				map.put("userSex", user.getUserSex());
				map.put("userPhone", user.getUserPhone());
				map.put("workYears", user.getWorkYears());
				map.put("findTag", user.getFindTag());
				map.put("sinoProbe", user.getSinoProbe());
				map.put("company", user.getCompany());
				map.put("userId", user.getUserId());
				map.put("lastLoginTime", user.getLastLoginTime());
				map.put("professionParentName", user.getProfessionParentName());
				map.put("professionSonName", user.getProfessionSonName());
				map.put("online", user.getOnline());
				list.add(map);
			}
		}

		return list;
	}

	/**
	 * Reads the activity's mData directly, so its count changes only when mData is replaced and
	 * notifyDataSetChanged is called.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private AsyncBitmapLoader asyncLoader = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
		}

		public int getCount() {
			return M_NearbyUsers.this.mData.size();
		}

		public Object getItem(int position) {
			return M_NearbyUsers.this.mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the ViewHolder stored in the recycled row's tag, so findViewById runs only
			// when a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.nearby_user_list_item,
						null);
				holder.distance = (TextView) convertView
						.findViewById(R.id.nearby_user_list_item_distance);
				holder.perMarker = (TextView) convertView
						.findViewById(R.id.nearby_user_list_item_marker);
				holder.userName = (TextView) convertView
						.findViewById(R.id.nearby_user_list_item_username);
				holder.ageSex = (TextView) convertView
						.findViewById(R.id.nearby_user_list_item_age_sex);
				holder.hasPhotos = (ImageView) convertView
						.findViewById(R.id.nearby_user_list_item_has_photos);
				holder.hasWeibo = (ImageView) convertView
						.findViewById(R.id.nearby_user_list_item_has_weibo);
				holder.userIcon = (ImageView) convertView
						.findViewById(R.id.nearby_user_list_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = M_NearbyUsers.this.mData.get(position);
			String str = (String) map.get("perMarker");
			// A marker longer than 15 characters shows its first 14 plus "...". A 16-character
			// marker shows 14 characters and the dots; a 15-character one is shown whole. The text
			// is parsed as HTML.
			if (str.length() > 15) {
				holder.perMarker.setText(Html.fromHtml(str.substring(0, 14)
						+ "..."));
			} else {
				holder.perMarker.setText(Html.fromHtml(str));
			}
			holder.userName.setText((String) map.get("userName"));
			// Female only when userSex equals "女". This flag chooses both the text colour and the
			// placeholder avatar.
			boolean female = map.get("userSex").equals("女");
			// workYears is shown with the "岁" label, followed by the sex.
			holder.ageSex.setText(map.get("workYears") + "岁 "
					+ map.get("userSex"));
			if (female) {
				holder.ageSex.setTextColor(Color.argb(255, 253, 141, 179));
			} else {
				holder.ageSex.setTextColor(Color.argb(255, 60, 88, 224));
			}
			// The photo badge appears when findTag contains "jpg". The weibo badge appears when
			// sinoProbe contains "weibo".
			if (((String) map.get("findTag")).contains("jpg")) {
				holder.hasPhotos.setVisibility(ImageView.VISIBLE);
			} else {
				holder.hasPhotos.setVisibility(ImageView.GONE);
			}
			if (((String) map.get("sinoProbe")).contains("weibo")) {
				holder.hasWeibo.setVisibility(ImageView.VISIBLE);
			} else {
				holder.hasWeibo.setVisibility(ImageView.GONE);
			}
			holder.distance.setText((String) map.get("distance"));
			ImageView imageView = holder.userIcon;
			// Full URL is the server domain followed by the stored icon path.
			String imageUrl = miYouServer.getServerDomain()
					+ map.get("userIcon");
			// A non-null return is used as the avatar at once. On null, the gender placeholder is
			// set, and the callback replaces it with the bitmap when one is delivered.
			Bitmap bitmap = asyncLoader.loadBitmap(imageView, imageUrl,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView
									.setBackgroundDrawable(new BitmapDrawable(
											M_NearbyUsers.this.getResources(),
											bitmap));
						}
					}, "/sdcard/miyou/icon/");
			if (bitmap == null) {
				if (female) {
					holder.userIcon.setBackgroundResource(R.drawable.female);
				} else {
					holder.userIcon.setBackgroundResource(R.drawable.male);
				}
			} else {
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(
						M_NearbyUsers.this.getResources(), bitmap));
			}
			// The online or offline state is set as the foreground image, drawn over the avatar
			// background.
			if ((Boolean) map.get("online")) {
				holder.userIcon.setImageResource(R.drawable.head_icon_state_on);
			} else {
				holder.userIcon.setImageResource(R.drawable.head_icon_state_off);
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so that recycled rows skip the lookups.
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
}
