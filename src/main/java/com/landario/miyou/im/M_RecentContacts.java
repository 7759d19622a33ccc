/*
 * Shows the recent-contacts list and opens a chat with the tapped contact. The users are reloaded
 * from cacheDao on every onResume, turned into row maps by getData, and the adapter is then
 * notified. The adapter builds each row from these maps and replaces emoticon codes in the
 * perMarker text with images from imgsMap. A tap passes the contact's name and phone to
 * Pu_SayClient.
 */
package com.landario.miyou.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主功能：最近联系人.
 */
public class M_RecentContacts extends BaseActivity {

	private ListView listView;

	private List<Map<String, Object>> mData;

	private List<User> userList;

	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recent_user_list);
		listView = (ListView) findViewById(R.id.recent_user_list_list);
		// userList is still null here, so the list starts empty. The rows are filled in onResume,
		// which runs after onCreate.
		mData = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume lets the list reflect chats held while the activity was in the
		// background. A toast is shown when the list is empty.
		userList = cacheDao.getRecentUserList();
		if (userList.size() == 0) {
			showToast("您还没有聊过哦！", Toast.LENGTH_SHORT);
		}
		mData = getData();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The chat screen gets userName as CHAT_FORM_NAME and userPhone as CHAT_FORM_ID.
	 */
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, Object> map = mData.get(position);
			Intent intent = new Intent();
			intent.setClass(M_RecentContacts.this, Pu_SayClient.class);
			Bundle bundle = new Bundle();
			bundle.putString("CHAT_FORM_NAME", (String) map.get("userName"));
			bundle.putString("CHAT_FORM_ID", (String) map.get("userPhone"));
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	/**
	 * One map per user with the keys the adapter and click handler read. A null or empty userList
	 * yields an empty list.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (userList != null && userList.size() > 0) {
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

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		/**
		 * Maps each emoticon code to a drawable resource id. It is loaded once, when the adapter
		 * is built.
		 */
		private Map<String, Integer> imgsMap;

		private AsyncBitmapLoader asyncLoader = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
			imgsMap = cacheDao.getImgsMap();
		}

		public int getCount() {
			return M_RecentContacts.this.mData.size();
		}

		public Object getItem(int position) {
			return M_RecentContacts.this.mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.recent_user_list_item, null);
				holder.distance = (TextView) convertView
						.findViewById(R.id.recent_user_list_item_distance);
				holder.recentSay = (TextView) convertView
						.findViewById(R.id.recent_user_list_item_recent_say);
				holder.userName = (TextView) convertView
						.findViewById(R.id.recent_user_list_item_username);
				holder.ageSex = (TextView) convertView
						.findViewById(R.id.recent_user_list_item_age_sex);
				holder.hasPhotos = (ImageView) convertView
						.findViewById(R.id.recent_user_list_item_has_photos);
				holder.hasWeibo = (ImageView) convertView
						.findViewById(R.id.recent_user_list_item_has_weibo);
				holder.userIcon = (ImageView) convertView
						.findViewById(R.id.recent_user_list_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = M_RecentContacts.this.mData.get(position);
			String text = (String) map.get("perMarker");
			SpannableString ss = new SpannableString(text);
			// 将表情代码替换为对应图片
			Iterator<String> it = imgsMap.keySet().iterator();
			while (it.hasNext()) {
				String imgId = it.next();
				Integer integ = imgsMap.get(imgId);
				Drawable dra = getResources().getDrawable(integ);
				// ImageSpan draws with the drawable's bounds, so they are set to its intrinsic
				// size first. All matches of the same code share this one drawable.
				dra.setBounds(0, 0, dra.getIntrinsicWidth(), dra
						.getIntrinsicHeight());
				Pattern p = Pattern.compile(imgId);
				Matcher m = p.matcher(text);
				while (m.find()) {
					ImageSpan imageSpan = new ImageSpan(dra,
							ImageSpan.ALIGN_BOTTOM);
					// Offsets come from the plain text, which has the same characters as ss, so
					// they line up with the span positions.
					ss.setSpan(imageSpan, m.start(), m.end(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			holder.recentSay.setText(ss);
			holder.userName.setText((String) map.get("userName"));
			// Female only when userSex equals "女". This flag chooses the text colour and the
			// placeholder avatar.
			boolean female = map.get("userSex").equals("女");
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
			String imageUrl = miYouServer.getServerDomain()
					+ map.get("userIcon");
			// A non-null return becomes the avatar at once. Otherwise the gender placeholder is
			// shown until the callback sets the loaded bitmap.
			Bitmap bitmap = asyncLoader.loadBitmap(imageView, imageUrl,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setBackgroundDrawable(new BitmapDrawable(
									M_RecentContacts.this.getResources(),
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
						M_RecentContacts.this.getResources(), bitmap));
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that recycled rows skip the lookups.
	 */
	public final class ViewHolder {
		public TextView distance;
		public TextView recentSay;
		public TextView userName;
		public TextView ageSex;
		public ImageView hasPhotos;
		public ImageView hasWeibo;
		public ImageView userIcon;
	}
}
