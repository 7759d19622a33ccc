/*
 * Shows the topics a user has joined as a paged list. onCreate reads the user's phone and name
 * from the intent, builds an empty list with a "next" footer and starts the first load.
 * loadingTopic runs the request on a worker thread, which appends each non-empty page to itemList
 * and posts a message to the handler. On the main thread the handler then either rebuilds the row
 * maps and refreshes the adapter, or shows a toast. A non-null progressDialog marks a load in
 * flight, so taps made during a load are ignored.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pu_Join_Topics extends BaseActivity {
	
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Row data read by the adapter and the click listener; the handler replaces it wholesale from
	 * itemList after each non-empty page.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Every topic fetched so far, in page order; pages are appended and the list is never cleared.
	 */
	private List<Topic> itemList;
	/**
	 * Non-null while a load is running; loadingTopic checks it as its guard and the worker's
	 * finally block resets it to null.
	 */
	private ProgressDialog progressDialog;
	private String userPhone;
	/**
	 * Number of the last page loaded; 0 before any load, raised before each request and lowered
	 * again when the request fails or returns nothing.
	 */
	private int page;
	/**
	 * Written by the worker thread, then shown and cleared by the handler's case 0.
	 */
	private String toastContent;
	
	private View footLoadingView;
	
	private TextView titleView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.topic_list_view);
		
		this.listView = (ListView)this.findViewById(R.id.topic_list_list);
		
		this.titleView = (TextView)this.findViewById(R.id.topic_list_title);
		
		Bundle bundle = this.getIntent().getExtras();
		
		this.userPhone = bundle.getString("userPhone");
		
		String userName = bundle.getString("userName");
		
		this.titleView.setText(userName + " 参与的活动");
		
		this.itemList = new ArrayList<Topic>();
		
		this.page = 0;
		
		// itemList is still empty here, so the list starts with no rows until the first page
		// arrives.
		this.mData = getData();

		this.adapter = new MyAdapter(this);
		
		this.footLoadingView = LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
		this.footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);
		// Added before setAdapter, which older Android versions require; passing false makes the
		// footer unselectable, so its taps reach only its own button and never OnItemClick.
		this.listView.addFooterView(this.footLoadingView, null, false);
		this.listView.setAdapter(this.adapter);
		
		this.listView.setOnItemClickListener(OnItemClick);
		
		this.loadingTopic();	
	}
	
	private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Pu_Join_Topics.this.loadingTopic();
		}
	};

	/**
	 * Copies each Topic into a map keyed by field name; getView and onItemClick read these same
	 * keys, so a renamed key must change in all three places.
	 */
	private List<Map<String, Object>> getData() {
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = null;

		for (Topic tmp : this.itemList) {

			map = new HashMap<String, Object>();
			map.put("topicId", tmp.getTopicId());
			map.put("parentId", tmp.getParentId());
			map.put("topicName", tmp.getTopicName());
			map.put("topicDesc", tmp.getTopicDesc());
			map.put("createUserName", tmp.getCreateUserName());
			map.put("createUserPhone", tmp.getCreateUserPhone());
			map.put("joinUserCount", tmp.getJoinUserCount());
			map.put("readUserCount", tmp.getReadUserCount());
			map.put("createTime", tmp.getCreateTime());

			list.add(map);
		}

		return list;
	}
	
	/**
	 * Keeps a row's two TextViews on the row through setTag, so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		
		public TextView title;
		public TextView desc;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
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

			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.topic_list_item, null);

				holder.title = (TextView) convertView.findViewById(R.id.topic_list_item_title);
				holder.desc = (TextView) convertView.findViewById(R.id.topic_list_item_desc);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> item = mData.get(position);

			holder.title.setText((String) item.get("topicName"));
			
			String topicDesc = (String)item.get("topicDesc");
			
			// Descriptions longer than 50 characters are cut and marked; for example, an
			// 80-character text shows its first 50 characters plus "...", while a 50-character one
			// is shown whole.
			if (topicDesc.length() > 50) {
			
				holder.desc.setText(Html.fromHtml(topicDesc.substring(0, 50) + "..."));
			}
			else {
				
				holder.desc.setText(Html.fromHtml(topicDesc));
			}

			return convertView;
		}
	}
	
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// The footer is unselectable, so any clicked position indexes a row in mData.
			Map<String, Object> item = mData.get(position);
			
			String parentId = (String)item.get("parentId");
			String topicId = (String)item.get("topicId");
			String topicName = (String)item.get("topicName");
			String topicDesc = (String)item.get("topicDesc");
			String createUserName = (String)item.get("createUserName");
			String createUserPhone = (String)item.get("createUserPhone");
			
			// Rows whose parentId is "0" open nothing; the other rows pass their topic fields to
			// M_T_Lookup.
			if (!parentId.equals("0")) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("topicId", topicId);
				bundle.putString("topicName", topicName);
				bundle.putString("topicDesc", topicDesc);
				bundle.putString("createUserName", createUserName);
				bundle.putString("createUserPhone", createUserPhone);
				intent.putExtras(bundle);
				intent.setClass(Pu_Join_Topics.this, M_T_Lookup.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Created when the activity is constructed, so it is bound to the main thread; adapter and
	 * toast updates are made only here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Here this is the handler itself, the same lock the worker's finally block takes, so
			// the dialog is dismissed by only one side at a time.
			synchronized (this) {
				
				if (progressDialog != null && progressDialog.isShowing()) {
					
					progressDialog.dismiss();
				}

				switch (msg.what) {
					case 0:
						if (toastContent != null) {
							
							showToast(toastContent, Toast.LENGTH_SHORT);
							toastContent = null;
						}
						break;
					case 1:
						mData = getData();
						adapter.notifyDataSetChanged();
						break;
				}
			}
		}
	};
	
	// 分页加载用户参与的话题
	private void loadingTopic() {
		
		// If a load is already running, this call does nothing.
		if (progressDialog == null) {
			
			this.progressDialog = ProgressDialog.show(
					Pu_Join_Topics.this, "",
					"正在加载.....", true);
			
			new Thread() {
				@Override
				public void run() {
					try {
						
						// The first call turns page 0 into page 1; a later successful call asks
						// for the next page.
						page += 1;
						
						Message msg = new Message();
 						
						List<Topic> tempList = webDao.getUserTopicList(Pu_Join_Topics.this.userPhone, page);
						
						if (tempList.size() > 0) {
							
							itemList.addAll(tempList);
							// what 1 makes the handler rebuild mData and refresh the adapter; what
							// 0 only shows toastContent.
							msg.what = 1;
						}
						else {
							
							msg.what = 0;
							// An empty page is stepped back below, so the next tap asks for it
							// again. An empty page 1 means the user joined nothing (or the request
							// failed); an empty later page means the end was reached.
							if (page == 1) {
								
								toastContent = "暂时没有参加过哦！";
							}
							else {
								
								toastContent = "没有了";
							}
							page -= 1;
						}
						handler.sendMessage(msg);
					}
					catch (Exception ex) {

						// On failure the list stays as it was and the page is asked again.
						Log.e(this.getClass().getName(), ex.getMessage(), ex);
						page -= 1;
						toastContent = "加载失败";
						handler.sendEmptyMessage(0);
					}
					finally {
						
						// The handler may have dismissed it first; either way the next tap may load.
						synchronized (handler) {
							if (progressDialog != null && progressDialog.isShowing()) {
								
								progressDialog.dismiss();
							}
							progressDialog = null;
						}
					}
				}
			}.start();
		}
	}
}
