/*
 * Shows a two-level, paged list of topics: top-level categories when parentId is "0", and the
 * child topics of a category after one is tapped. loadingTopic bumps page on a worker thread, asks
 * webDao to fetch that page for parentId, then appends the list cacheDao returns for parentId to
 * itemList. Results reach the UI thread through handler as message 0 (show toastContent) or 1
 * (toggle buttons, rebuild mData, refresh MyAdapter). page, parentId, itemList and toastContent
 * are shared between the worker and the UI thread. Drilling into a category or returning clears
 * itemList and sets page to 0 before reloading, so the next request asks for page 1.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M_Topics extends BaseActivity {
	private ListView listView;
	private TextView titleView;
	private ImageButton addBtn;
	private ImageButton returnBtn;
	
	/**
	 * Row maps read by MyAdapter and OnItemClick; rebuilt from itemList only in onCreate and in
	 * handler case 1, so items added to itemList stay invisible until message 1 arrives.
	 */
	private List<Map<String,Object>> mData;
	/**
	 * Topics gathered across every page loaded for the current parentId.
	 */
	private List<Topic> itemList;
	
	private MyAdapter adapter;
	private View footLoadingView;
	/**
	 * Last page number requested; loadingTopic adds 1 before each request and takes it back on
	 * failure or on an empty later page. Example: at 2, a request for 3 that returns nothing
	 * resets it to 2, so the next tap asks for 3 again.
	 */
	private int page;
	/**
	 * "0" stands for the top level, where items are categories rather than topics.
	 */
	private String parentId;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list_view);
		
		this.listView = (ListView) this.findViewById(R.id.topic_list_list);
		this.titleView = (TextView) this.findViewById(R.id.topic_list_title);
		this.titleView.setText("活动");
		this.itemList = new ArrayList<Topic>();
		// Must follow the itemList assignment, because getData iterates itemList; here it yields
		// an empty list.
		this.mData = getData();
		this.page = 0;
		this.parentId = "0";

		adapter = new MyAdapter(this);
		footLoadingView = LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
		footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);
		
		// Added before setAdapter, which older ListView versions require; passing false makes the
		// footer unselectable, so its taps never reach OnItemClick, which indexes mData directly.
		this.listView.addFooterView(footLoadingView, null, false);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(OnItemClick);
		this.addBtn = (ImageButton) this.findViewById(R.id.topic_list_add);
		this.addBtn.setOnClickListener(buttonTopicAddOnClickListener);
		this.returnBtn = (ImageButton) this.findViewById(R.id.topic_list_return_btn);
		this.returnBtn.setOnClickListener(buttonReturnOnClickListener);
		
		// First load, which requests page 1.
		loadingTopic();
	}
	
	private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadingTopic();
		}
    };
    
    private String toastContent;
    
    private Handler handler = new Handler() {  
		public void handleMessage(Message msg) { 
			synchronized(this){
				// Both message types dismiss the progress dialog before acting.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (msg.what) {
					case 0:
						if(toastContent != null){
							showToast(toastContent, Toast.LENGTH_SHORT);
		        			// Cleared after showing, so a later message 0 without new text shows
		        			// nothing.
		        			toastContent = null;
						}
						break;
					case 1:// 刷新数据列表
						// Return and add buttons appear only inside a category.
						if(parentId.equals("0")){
							returnBtn.setVisibility(View.GONE);
							addBtn.setVisibility(View.GONE);
						}else{
							returnBtn.setVisibility(View.VISIBLE);
							addBtn.setVisibility(View.VISIBLE);
						}
						
						// mData is replaced before notifyDataSetChanged so getCount and getView
						// see the new rows.
						mData = getData();
						adapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * Copies each Topic into a map; the keys written here must match the keys read in getView and
	 * OnItemClick.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		for (Topic itm : itemList) {
			map = new HashMap<String, Object>();
			map.put("topicId", itm.getTopicId());
			map.put("parentId", itm.getParentId());
			map.put("topicName", itm.getTopicName());
			map.put("topicDesc", itm.getTopicDesc());
			map.put("createUserName", itm.getCreateUserName());
			map.put("createUserPhone", itm.getCreateUserPhone());
			map.put("joinUserCount", itm.getJoinUserCount());
			map.put("readUserCount", itm.getReadUserCount());
			map.put("createTime", itm.getCreateTime());
			data.add(map);
		}
		return data;
	}
	
	/**
	 * 加载动态
	 */
	private void loadingTopic() {
		progressDialog = ProgressDialog.show(M_Topics.this, "", "正在加载.....", true);
		new Thread() {
			@Override
			public void run() {
				try {
					final Message msg = new Message();
					// Incremented before the request so the worker asks for the next page.
					M_Topics.this.page = M_Topics.this.page +1;
					// A true result from webDao means the fetch worked; the rows appended come
					// from cacheDao for the same parentId.
					if (M_Topics.this.webDao.getTopicList(M_Topics.this.parentId, M_Topics.this.page)) {
						List<Topic> temp = cacheDao.getTopicList(M_Topics.this.parentId);
						M_Topics.this.itemList.addAll(temp);
						if(temp.size() == 0){
							// An empty later page only toasts and rolls back; an empty first page
							// keeps page at 1 and also sends message 1, so an empty category still
							// shows its return and add buttons.
							if(M_Topics.this.page > 1){
								msg.what = 0;
								toastContent = "暂时就这些了";
								M_Topics.this.page = M_Topics.this.page -1;
							}else{
								toastContent = "不好意思，没有哦";
								msg.what = 0;
								// The empty category is shown, with its return and add buttons.
								M_Topics.this.handler.sendEmptyMessage(1);
							}
						}else{
							msg.what = 1;
						}
					} else {
						msg.what = 0;
						M_Topics.this.page = M_Topics.this.page -1;
						toastContent = "加载失败";
					}
					// Normally one message per load; the empty-first-page case sends message 1 and
					// then message 0.
					M_Topics.this.handler.sendMessage(msg);
				} catch (Exception e) {
					// When an exception is thrown, the list stays as it was and the page is asked
					// again.
					Log.e(getClass().getName(), e.getMessage(), e);
					M_Topics.this.page = M_Topics.this.page -1;
					toastContent = "加载失败";
					M_Topics.this.handler.sendEmptyMessage(0);
				}finally {
					// Nulling the field here leaves the handler's check with nothing to dismiss.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}.start();
	}

	/**
	 * Holds the two text views of a recycled row so getView skips findViewById on reuse.
	 */
	public final class ViewHolder {

		public TextView title;

		public TextView desc;
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// A row layout is inflated only when the list has no view to recycle; reused rows
			// carry their holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.topic_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.topic_list_item_title);
				holder.desc = (TextView) convertView.findViewById(R.id.topic_list_item_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = mData.get(position);
			holder.title.setText((String) map.get("topicName"));
			
			String desc = (String) map.get("topicDesc");
			// Descriptions over 50 characters are cut to their first 50 plus "..." before HTML
			// parsing; an 80-character text becomes 53.
			if(desc.length() > 50){
				holder.desc.setText(Html.fromHtml(desc.substring(0, 50) +"..."));
			}else{
				holder.desc.setText(Html.fromHtml(desc));
			}
			
			return convertView;
		}

	}
	 
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
			Map<String, Object> map = mData.get(index);
			String topicId = (String) map.get("topicId");
			String topicName = (String) map.get("topicName");
			String topicDesc = (String) map.get("topicDesc");
			String createUserName = (String) map.get("createUserName");
			String createUserPhone = (String) map.get("createUserPhone");
			String pid = (String) map.get("parentId"); 
			// A non-zero parentId marks a child topic, which opens its detail screen; a zero one
			// marks a category, which is drilled into.
			if(!pid.equals("0")){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("topicId", topicId);
				bundle.putString("topicName", topicName);
				bundle.putString("topicDesc", topicDesc);
				bundle.putString("createUserName", createUserName);
				bundle.putString("createUserPhone", createUserPhone);
				intent.putExtras(bundle);
				intent.setClass(M_Topics.this, M_T_Lookup.class);
				M_Topics.this.startActivity(intent);
			}else{
				// The tapped category's id becomes the new parent, and with page at 0 the reload
				// requests page 1.
				M_Topics.this.parentId = topicId;
				M_Topics.this.itemList.clear();
				M_Topics.this.page = 0;
				loadingTopic();
			}
		}
	};
	
	private View.OnClickListener buttonTopicAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(M_Topics.this, M_T_AddTopics.class);
			Bundle bundle = new Bundle();
			// New topics are added under the category currently shown.
			bundle.putString("parentId", parentId);
			intent.putExtras(bundle);
			M_Topics.this.startActivity(intent);
		}
	};
	
	private View.OnClickListener buttonReturnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets to the top level and reloads from page 1.
			M_Topics.this.itemList.clear();
			parentId = "0";
			M_Topics.this.page = 0;
			loadingTopic();
		}
	};
}
