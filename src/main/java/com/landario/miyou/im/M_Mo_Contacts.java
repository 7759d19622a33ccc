/*
 * Lists the device's address-book phone numbers, lets the user mark some of them, and texts each
 * marked number an invite read from the cached system configuration, then reports the batch to
 * webDao. Contacts load on a worker thread into allContacts. On what code 1 the handler points
 * mData at that list through getData and refreshes the adapter. The marked numbers live in
 * selectContacts as phone strings: row clicks toggle them and getView reads them to grey rows. The
 * invite button runs the sending and reporting on a second worker, which posts what code 0 so the
 * handler shows the resulting toast.
 */
package com.landario.miyou.im;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M_Mo_Contacts extends BaseActivity  {
	
	/**
	 * Groups the two text views of one inflated row; getView creates a new holder on each call and
	 * does not attach it to the view.
	 */
	public  final class ViewHolder {
        public  TextView userName;
        public  TextView userPhone;
    }
	/**
	 * Reads rows directly from the activity's mData field, so new data reaches the list by
	 * replacing mData and then calling notifyDataSetChanged.
	 */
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
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	// Each call inflates a fresh row and ignores convertView, so no colour carries over
        	// from an earlier row; only selected rows are painted grey.
        	ViewHolder holder = new ViewHolder();  
            View v = mInflater.inflate(R.layout.contact_list_item, null);
            holder.userName = (TextView)v.findViewById(R.id.contact_list_item_name);
            holder.userPhone = (TextView)v.findViewById(R.id.contact_list_item_content);
            
            Map <String, Object>o = mData.get(position);
            holder.userName.setText((String)o.get("userName"));
            holder.userPhone.setText((String)o.get("userPhone"));

            // Selection is matched by phone number, which getContactPhones keeps unique, so each
            // selected number greys at most one row.
            if (selectContacts.contains((String)o.get("userPhone"))) {
            	 v.setBackgroundColor(Color.GRAY);
            }

            return v;
        }
 
    }
	
	private ListView listView;
	/**
	 * Stays null until the loader thread in onCreate assigns the finished list.
	 */
	private List <Map <String, Object>>allContacts;
	private List <String> selectContacts;
	private String toastContent;
	private ProgressDialog progressDialog;
	private String smsContent;
	private List <Map <String, Object>> mData; // 这个mData是方便绑定listview用的，其实跟上面allContacts是一样的
	private MyAdapter adapter; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		listView = (ListView)this.findViewById(R.id.contact_list_list);
		Button submit = (Button)this.findViewById(R.id.contact_list_submit);
		submit.setOnClickListener(btnSubmitOnClickListener);
		
		selectContacts = new ArrayList<String>();// 用于保存选中了的人的手机号
		// The "sms" entry of the cached system configuration is the invite text; if it is null,
		// sendSMS returns false and nothing is sent.
		Map <String, String> o = cacheDao.getSysCon();
		smsContent = o.get("sms");
		
		// allContacts is still null here, so getData returns an empty list and the list view
		// starts empty until the handler swaps in the loaded data.
		mData = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(OnItemClick);
		
		progressDialog = ProgressDialog.show(listView.getContext(), "", "正在加载.....",true); 
		new Thread(){
			public void run() {
				Message msg = new Message();
				allContacts = getContactPhones();
				// An empty address book posts what code 0 with a toast instead of 1, so the
				// adapter keeps its empty list.
				if (allContacts.size() == 0) {
					msg.what = 0;
					toastContent = "通讯录为空";
				} else {
					msg.what = 1;
				}
				
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Once allContacts is set, this returns that same list object, so mData and allContacts share
	 * one list; before that it returns a new empty list.
	 */
	private List<Map<String, Object>> getData(){
		// 这里因为程序需要访问一次通讯录，如果查询的记录过多势必会拖慢速度，
		// 如果不开启线程加载，通讯录页面切换会很慢以至于无法忍受，所以需要用开启线程，在未加载数据之前定义一个allContacts指针，让其指向一个新ArrayList对象
		// 之后加载完毕这个对象才填满数据
		if (allContacts != null){
			return allContacts;
		}else {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			return list;
		}
    }
	
	/**
	 * Returns false only when no invite text is configured; otherwise it sends to each number in
	 * list order and returns true without checking any single send.
	 */
	private boolean sendSMS(List <String> contact) {
		String text = smsContent;
		if (text == null) {
			return false;
		}
		for (String phone : contact) {
			sendSMSByUser(phone);
		}
		return true;
	}
	
	/**
	 * Texts longer than 70 characters are split with divideMessage and each part is sent
	 * separately to the same number; 70 characters or fewer go out in one send. For example, a
	 * 150-character invite takes the split branch.
	 */
	public void sendSMSByUser(String phone) {
		SmsManager smsmanager = SmsManager.getDefault();
		Intent intent = new Intent();

		PendingIntent pendingintent = PendingIntent.getBroadcast(this, 0, intent, 0);

		List <String> msgs;
		if (smsContent.length() > 70){
			msgs = smsmanager.divideMessage(smsContent);
		}else {
			smsmanager.sendTextMessage(phone, null, smsContent, pendingintent, null);
			return ;
		}
		
		for (String msgtext:msgs){
			smsmanager.sendTextMessage(phone, null, msgtext, pendingintent, null);
		}
	}
	
	private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			progressDialog = ProgressDialog.show(listView.getContext(), "", "邀请中.....",true); 
			new Thread() {
				public void run() {

					try {
						Message msg = new Message();
						
						// The steps run in order: at least one number must be selected, then the
						// texts are sent, then the invite count is reported. Each failing step
						// sets its own toast, and the later steps are skipped.
						if (selectContacts.size() > 0) {
							if (sendSMS(selectContacts)) {
								if (webDao.submitInviteCount(selectContacts)) {
									toastContent = "成功发送邀请";
								} else {
									toastContent = "对不起，服务连接失败";
								}

							} else {
								toastContent = "发送邀请失败";
							}
						} else {
							toastContent = "请先选择邀请人";
						}
						// Every outcome posts what code 0, which only shows the toast, so the
						// selection and the row colours stay as they are.
						msg.what = 0;
						handler.sendMessage(msg);
					} catch (Exception ex) {
						// An exception is only logged and no message is posted, so no toast
						// appears; the finally block still closes the dialog.
						Log.e(this.getClass().getName(), ex.getMessage(), ex);
					} finally {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			}.start();
		   

		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (msg.what) {
				case 0:
					if (toastContent != null) {
						M_Mo_Contacts.this.showToast(toastContent, Toast.LENGTH_SHORT);
						toastContent = null;
					}
					break;
				// Swaps in the list the loader filled and redraws, because getData now returns
				// allContacts.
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
	
	/**
	 * Toggles the clicked row's number in selectContacts and paints that view grey or white
	 * directly, which matches what getView draws on the next refresh; the view's tag holds the
	 * number only while the row is selected.
	 */
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener(){  
        public void onItemClick(AdapterView<?> arg0, View view, int location, long arg3) {    
        	Map <String, Object>o = mData.get(location);
        	String userPhone = (String)o.get("userPhone");
        	if (selectContacts.contains(userPhone)) {
        		selectContacts.remove(userPhone);
        		view.setBackgroundColor(Color.WHITE);// 取消选中状态
        		view.setTag(null);
        	}else {
        		selectContacts.add(userPhone);
        		view.setBackgroundColor(Color.GRAY);// 设置选中状态
        		view.setTag(o.get("userPhone"));
        	}

        } 

    };
	
    /**
     * Walks every contact and, for each one flagged as having a phone number, queries that
     * contact's phone rows, adding one map per number with keys userPhone and userName. userBoard
     * records numbers already added, so a number shared by two contacts appears once, under
     * whichever contact the cursor reaches first. For example, if contacts A and B both hold the
     * same number and A comes first, one row named A results.
     */
    public List<Map<String,Object>> getContactPhones() {
		List<Map<String,Object>> phoneList = new ArrayList<Map<String,Object>>();

		Map<String, Integer> userBoard = new HashMap<String, Integer>();// 用于过滤重复数据

		Cursor cur = getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
		// With no contacts the cursor is closed and an empty list is returned, which onCreate's
		// loader turns into the empty-book toast.
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);
			do {
				// 获得联系人的ID号
				String contactId = cur.getString(idColumn);
				// 获得联系人姓名
				String userName = cur.getString(displayNameColumn);
				// 查看该联系人有多少个电话号码。如果没有这返回值为0
				int phoneCount = cur.getInt(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					// 获得联系人的电话号码的cursor;
					Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
					if (phones.moveToFirst()) {
						// 遍历所有的电话号码
						do {
							String phoneNumber = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							
							if (userBoard.get(phoneNumber) == null) {
								
								Map<String, Object> map = new HashMap<String, Object>();  
						        map.put("userPhone", phoneNumber);
						        map.put("userName", userName);
								phoneList.add(map);
								userBoard.put(phoneNumber, 1);
								
							}
						} while (phones.moveToNext());
					}
					// Each contact's phone cursor is closed before moving to the next contact.
					phones.close();
				}

			} while (cur.moveToNext());
		}
		cur.close();
		return phoneList;
	}
}
