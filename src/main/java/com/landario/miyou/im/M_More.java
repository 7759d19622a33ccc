/*
 * Builds the More tab: onCreate fills items with five rows, MyAdapter draws each row's icon and
 * title from that list, and a tap looks up the row's Item id in targets to choose the activity to
 * start. The adapter and the click listener both read the same items list, so it has to be filled
 * before setAdapter is called. Every screen opened from here gets the extra NEED_LOADING_MYSELF
 * set to true.
 */
package com.landario.miyou.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landario.miyou.im.bean.Item;
import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * More tab: each item opens its screen; an item's id is its index in targets.
 */
public class M_More extends BaseActivity {
	/**
	 * The order of the classes must match the ids given in onCreate. For example, id 3 reaches
	 * targets[3], which is M_Mo_ContactUs, so a new row needs its class at the index equal to its
	 * id.
	 */
	private final Class<?>[] targets = { M_Mo_MySelf.class, M_Mo_Contacts.class, M_Mo_BlackList.class,
			M_Mo_ContactUs.class, M_Mo_AboutUs.class };
	private List<Item> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_view);
		// The list is built before the adapter is attached, because getCount and getView read it
		// on the first layout pass.
		items = new ArrayList<Item>();
		items.add(new Item(0, R.drawable.icon_set_card, "个人资料", null));
		items.add(new Item(1, R.drawable.invite_mobile_contact, "邀请通讯录好友", null));
		items.add(new Item(2, R.drawable.icon_set_blacklist, "黑名单", null));
		items.add(new Item(3, R.drawable.icon_set_advice, "联系我们", null));
		items.add(new Item(4, R.drawable.icon_set_about_us, "关于我们", null));
		ListView listView = (ListView) findViewById(R.id.more_list);
		listView.setAdapter(new MyAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position picks the row and that row's id picks the class. For example, the third
				// row (position 2) has id 2 and opens M_Mo_BlackList.
				Intent intent = new Intent(M_More.this, targets[items.get(position).getId()]);
				intent.putExtra("NEED_LOADING_MYSELF", true);
				startActivity(intent);
			}
		});
	}

	/**
	 * This is an inner, non-static class, so it reads the enclosing activity's items list directly
	 * and holds no copy of it.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Returns the Item id rather than the position, so the id that onItemClick receives is
		 * also an index into targets.
		 */
		public long getItemId(int position) {
			return items.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. The icon and title are set on every call, so a
			// reused row never keeps the previous item's content.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.more_list_item, null);
			}
			Item item = items.get(position);
			((ImageView) convertView.findViewById(R.id.more_list_item_icon)).setImageResource(item.getDrawable());
			((TextView) convertView.findViewById(R.id.more_list_item_title)).setText(item.getItemName());
			return convertView;
		}
	}
}
