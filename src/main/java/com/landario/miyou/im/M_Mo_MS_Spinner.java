/*
 * Lists choices for one profile field and submits the one the user picks. The caller's extras give
 * "name" for the title and "index" to choose the field. Only index 3 fills dataMap, with two
 * entries; any other index leaves the list empty and taps do nothing. getData flattens dataMap's
 * label-to-value pairs into mData for the adapter. A tap shows a progress dialog while a worker
 * thread calls webDao.editMySelf; on success the handler reopens M_Mo_MySelf with
 * NEED_LOADING_MYSELF true, and on failure it shows the text stored in toastContent.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class M_Mo_MS_Spinner extends BaseActivity {
	private ListView listView;

	private List<Map<String, Object>> mData;
	/**
	 * A LinkedHashMap keeps insertion order, so the rows appear in the order the entries are put
	 * below.
	 */
	private Map<String, String> dataMap;
	private MyAdapter adapter;
	private ProgressDialog progressDialog;
	private int index;
	private String toastContent;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_me_edit_spinner);

		listView = (ListView) findViewById(R.id.lookup_me_edit_spinner_list);

		// The activity must be started with extras; without them bundle is null and the next lines
		// would throw.
		Bundle bundle = getIntent().getExtras();
		TextView txtViewMS = (TextView) findViewById(R.id.lookup_me_edit_spinner_title);
		txtViewMS.setText("设置" + bundle.getString("name"));

		dataMap = new LinkedHashMap<String, String>();

		// getInt returns 0 when "index" is missing, which matches no case and leaves the list
		// empty.
		index = bundle.getInt("index");
		switch (index) {
		case 3:
			dataMap.put("男性", "男");
			dataMap.put("女性", "女");
		}

		// getData copies dataMap once, so it must run after dataMap is filled; later changes to
		// dataMap do not reach mData.
		mData = getData();
		adapter = new MyAdapter(this);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The worker's finally block holds this lock around the same check.
			synchronized (this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// What 1 follows a successful edit and reopens the profile screen; what 0 follows
			// failure or an exception and only shows the stored text.
			switch (msg.what) {
			case 1:
		    	Intent intent = new Intent();
		    	intent.setClass(M_Mo_MS_Spinner.this, M_Mo_MySelf.class);
		    	Bundle bu = new Bundle();
		    	bu.putBoolean("NEED_LOADING_MYSELF", true);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent.putExtras(bu);
		    	M_Mo_MS_Spinner.this.startActivity(intent);
				M_Mo_MS_Spinner.this.finish();
				break;
			case 0:
				// The worker sets toastContent before posting the message, and it is cleared once
				// shown, so a later 0 message with no text shows nothing.
				if (toastContent != null) {
					showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			}
		}
	};

	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			// The row's stored value, not its label, is submitted; the first row submits the value
			// paired with the first key put into dataMap.
			String value = (String) mData.get(position).get("itemValue");
			switch (index) {
			case 3:
				submitEdit(value);
				break;
			}
		}
	};

	private void submitEdit(String value) {
		// The dialog is shown on the main thread before the worker starts. It is dismissed either
		// by the handler or by the worker's finally block, whichever runs first.
		progressDialog = ProgressDialog.show(M_Mo_MS_Spinner.this, "",
				"提交中.....", true);
		if (value != null) {
			new Thread() {
				public void run() {
					try {
						Message msg = new Message();

						if (webDao.editMySelf(index, value)) {
							// commit writes synchronously on the worker thread before the message
							// is sent, so the flag is already stored when the handler starts
							// M_Mo_MySelf.
							sp.edit().putBoolean("NEED_LOADING_MYSELF", true).commit();
							msg.what = 1;
						} else {
							toastContent = "操作失败";
							msg.what = 0;
						}

						handler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(getClass().getName(), "MS Spinner Submit error");
						toastContent = "操作失败";
						handler.sendEmptyMessage(0);
					} finally {
						// This runs after the message is posted, so it can race with
						// handleMessage. Both check the dialog while holding the handler's lock,
						// and only this path clears the field.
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
	}

	/**
	 * Builds one map per dataMap entry with keys "itemName" (label) and "itemValue" (submitted
	 * value). A null dataMap gives an empty list.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (dataMap != null) {
			for (String item : dataMap.keySet()) {
				Map<String, Object> cell = new HashMap<String, Object>();
				cell.put("itemName", item);
				cell.put("itemValue", dataMap.get(item));

				list.add(cell);
			}

			return list;
		}

		return list;
	}

	public final class ViewHolder {
		public TextView itemName;
	}

	/**
	 * Reads the outer mData field directly; the row position doubles as its id.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.lookup_me_edit_spinner_item, null);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.lookup_me_edit_spinner_item_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, Object> map = mData.get(position); 
			// Only the label is shown; the value stays in the map for the click listener.
			holder.itemName.setText((String) map.get("itemName"));

			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled. It reopens M_Mo_MySelf with NEED_LOADING_MYSELF
		// false so the profile is not reloaded, and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
            intent.setClass(this, M_Mo_MySelf.class);
            Bundle bu = new Bundle();
            bu.putBoolean("NEED_LOADING_MYSELF", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bu);
            startActivity(intent);
            this.finish();
		}

		return false;
	}

}
