/*
 * Runs a one-to-one chat screen with a single contact. It shows up to the last 30 stored messages,
 * sends typed text and press-and-hold voice clips over an XMPP Chat, plays clips on tap and
 * resends failed text rows on tap. onCreate reads the own id and name from preferences and the
 * contact from intent extras, then loads history. onStart binds MainService and registers the
 * receiver; the service connection opens the chat when the connection is authenticated and
 * otherwise shows the error bar. Background threads talk to the UI only through the handler, using
 * what codes 0 (toast), 1 (reload list), 2 (play clip), 3 (nickname refreshed) and -1 (mark
 * message failed). Every outgoing message is saved locally with state "1" before it is sent and is
 * switched to "2" when sending fails.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.util.TimeUtil;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;
import com.landario.miyou.im.xmpp.NotifierCount;
import com.landario.miyou.im.xmpp.XmppManager;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * The activity holds all chat state in its fields, and its anonymous listeners read and write
 * those fields directly.
 */
public class Pu_SayClient extends BaseActivity {

	/**
	 * These are the item ids that onCreateOptionsMenu adds and onOptionsItemSelected switches on.
	 */
	private static final int MENU_TO_DETAIL_VIEW = 0;
	private static final int MENU_CLEAR_CHAT_LOG = 1;
	private static final int MENU_LOOKUP_CHAT_LOG = 2;

	private Bundle bundle;
	private User user;

	private AudioManager audioManager;// 声音管理器
	private String userid;
	private String username;
	/**
	 * Contact id from the "CHAT_FORM_ID" extra; it is the key for stored messages, the local part
	 * of the chat JID and the filter for show_message broadcasts.
	 */
	private String toUserid;
	private String toUsername;
	/**
	 * A background thread sets this before posting what 0; the handler shows it once and then
	 * clears it, and a null value shows nothing.
	 */
	private String toastContent;

	private GridView gridView;
	private CustomDialog dialog;
	/**
	 * Maps emoticon code text to a drawable resource id; ListAdapter.getView compiles each key as
	 * a regex to find codes in message text.
	 */
	private Map<String, Integer> imgsMap;
	/**
	 * Refetched every time the picker opens; each entry has "drawableId" and "textValue" keys,
	 * which ImgAdapter reads.
	 */
	private List<Map<String, Object>> imgsData;
	/**
	 * Raw stored rows; mData is derived from them by getData and must be rebuilt after any change
	 * here, before notifyDataSetChanged.
	 */
	private List<Msg> msgList;
	private List<Map<String, Object>> mData;
	private ListAdapter adapter;
	/**
	 * Shared by the recording, loading and playback dialogs; the handler dismisses whichever one
	 * is showing on every message it receives.
	 */
	private ProgressDialog progressDialog;

	private Button switchBtn;
	private RelativeLayout textLayout;
	private RelativeLayout voiceLayout;
	private RelativeLayout errorView;
	private TextView errorViewContent;
	private EditText inputSaying;
	private ListView chatListView;
	private MediaRecorder mediaRecorder;
	private File recordFile;
	/**
	 * Recording start time in milliseconds, set on touch-down and again by the timer thread;
	 * stopRecord subtracts it to get the clip length.
	 */
	private long begin;
	private DecimalFormat decimalFormat;

	/**
	 * Null until the service connects and again after it disconnects.
	 */
	private XmppManager xmppManager;


	private MsgService msgService;
	private NotifierCount notifierCount;
	/**
	 * Null until initChat runs; the send paths check it and show the error bar instead of sending.
	 */
	private Chat chat;
	// 表情选择
	private AdapterView.OnItemClickListener imgsOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
			// The tag is the emoticon's text code, set in ImgAdapter.getView, and it must be a key
			// of imgsMap.
			String newImgCode = view.getTag().toString();
			int viewId = imgsMap.get(newImgCode);
			Drawable drawable = getResources().getDrawable(viewId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// The code text itself is inserted with an image span over it, so the field shows the
			// picture while getText() still returns the code that gets sent and later matched in
			// ListAdapter.getView.
			SpannableString spannable = new SpannableString(newImgCode);
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			spannable.setSpan(span, 0, newImgCode.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			inputSaying.append(spannable);
			dialog.dismiss();
		}
	};

	// 语音文字切换事件
	private View.OnClickListener buttonSwitchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Exactly one input layout is visible at a time; the button background changes to show
			// the mode the next tap switches to.
			if (textLayout.getVisibility() == View.GONE) {
				textLayout.setVisibility(View.VISIBLE);
				voiceLayout.setVisibility(View.GONE);
				switchBtn.setBackgroundResource(R.drawable.say_voice_switch_btn);
			} else {
				textLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				switchBtn.setBackgroundResource(R.drawable.say_text_switch_btn);
			}
		}
	};

	// 选择表情事件
	private View.OnClickListener buttonImgOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			createChoiceImgsDialog();
		}
	};

	// 点击重新连接
	private View.OnClickListener buttonReConnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// After a reconnect, a com.landario.net_connect broadcast makes the receiver either open
			// the chat or show the failure text again.
			if (!xmppManager.isAuthenticated()) {
				errorViewContent.setText("网络连接中，请稍候...");
				xmppManager.connect();
				xmppManager.runTask();
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The binder is cast to MainService.MainServiceBinder, which only works because this
			// activity binds to MainService.
			MainService mainService = ((MainService.MainServiceBinder) localBinder).getService();
			if (mainService != null) {
				xmppManager = mainService.getXmppManager();
				// A chat is opened only over an authenticated connection; otherwise the user gets
				// the clickable reconnect bar.
				if (xmppManager.isAuthenticated()) {
					initChat();
				} else {
					Log.e(getClass().getName(), "xmpp connection is not valid");					
					showNetBreakView();
				}
			} else {
				Log.e(getClass().getName(), "mainService is null");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppManager = null;
		}
	};

	// 发送消息
	private View.OnClickListener buttonSendOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Input is trimmed, so whitespace-only text sends nothing and also leaves the field
			// untouched.
			String content = inputSaying.getText().toString().trim();
			if (content.length() > 0) {
				// The same id is the local row key and the CHAT_ID in the message body, so a
				// failure path can find and mark the row.
				String msgId = TimeUtil.getOnlyKeyStr();
				try {
					if (chat != null) {
						Msg msg = new Msg();
						msg.setId(msgId);
						msg.setAddTime(TimeUtil.getCurrentShortTime());
						msg.setIsMe("1");
						msg.setMsgContent(content);
						msg.setState("1");
						msg.setType("isText");
						msg.setUserName(username);
						msg.setWithUser(toUserid);
						msg.setFileInfo("");
						// The row is saved with state "1" before sending. If anything below
						// throws, the catch switches it to "2", and the row click handler treats
						// that state as resendable.
						msgService.save(msg);
						refreshSayingList();
						// Content, type and sender travel as message properties; the body carries
						// only a JSON object with the CHAT_ID.
						Message message = new Message();
						message.setProperty("CHAT_TYPE", "isText");
						message.setProperty("CHAT_MESSAGE", content);
						message.setProperty("CHAT_FORM_NAME", username);
						message.setProperty("CHAT_FORM_ID", userid);
						JSONObject json = new JSONObject();
						json.put("CHAT_ID", msgId);
						message.setBody(json.toString());
						chat.sendMessage(message);
					} else {
						showNetBreakView();
					}
				} catch (Exception e) {
					// find can return null when the failure happened before the row was saved,
					// hence the check.
					Msg msg = msgService.find(msgId);
					if (msg != null) {
						msg.setState("2");
						msgService.update(msgId, msg);
					}
					showNetBreakView();
				}
				// The field is cleared after every non-empty attempt, whether it was sent, failed,
				// or blocked by a missing chat.
				inputSaying.setText("");
			}
		}
	};

	// 录音事件
	private View.OnTouchListener buttonRecordOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Pressing starts recording and lifting stops and sends it. Returning false leaves the
			// button's normal touch handling in place.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startRecord();
				begin = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				stopRecord();
				break;
			default:
				break;
			}

			return false;
		}
	};

	/**
	 * The handler is created during field initialisation on the main thread, so handleMessage runs
	 * on the UI thread for all posts from worker threads.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// This locks the handler itself, the same lock the clip-loading thread takes in its
			// finally block, so their dialog checks and dismissals do not interleave.
			synchronized (this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (msg.what) {
				case 3:
					// 好友昵称已刷新
					((TextView) findViewById(R.id.say_view_user_username)).setText(toUsername);
					break;
				case 0:
					// 显示提示信息
					if (toastContent != null) {
						showToast(toastContent, Toast.LENGTH_SHORT);
						toastContent = null;
					}
					break;
				case 1:
					// 重新加载最近的聊天记录
					int max = msgService.getCount(toUserid);
					// Keeps a window of at most 30 rows. With 45 stored rows it passes (15, 45);
					// with 12 rows it passes (0, 12).
					int min = (max - 30) > 0 ? (max - 30) : 0;
					msgList = msgService.getScrollData(toUserid, min, max);
					mData = getData();
					adapter.notifyDataSetChanged();
					break;
				case 2:
					// 播放录音
					MediaPlayer mediaPlayer = null;
					try {
						String recordName = (String) msg.obj;
						// The name comes from a list row; isRecordFileName makes sure it resolves
						// inside the record directory before anything is played.
						File record = new File("/sdcard/miyou/record/" + recordName);
						if (isRecordFileName(recordName) && record.exists()) {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource("/sdcard/miyou/record/" + recordName);
							mediaPlayer.prepare();
							mediaPlayer.start();
							// The playback dialog opens after start(); the completion listener
							// releases the player and closes that dialog.
							progressDialog = ProgressDialog.show(Pu_SayClient.this, "", "正在播放.....", true);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mediaPlayer) {
									mediaPlayer.release();
									progressDialog.dismiss();
								}
							});
						} else {
							Toast.makeText(Pu_SayClient.this, "文件不存在", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						// On any failure the player is released and the dialog closed, so neither
						// outlives the error.
						if (mediaPlayer != null) {
							mediaPlayer.release();
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(Pu_SayClient.this, "录音文件异常", Toast.LENGTH_SHORT).show();
					}
					break;
				case -1:
					// 发送失败，标记消息状态
					String msgId = (String) msg.obj;
					Msg m = msgService.find(msgId);
					if (m != null) {
						m.setState("2");
						msgService.update(msgId, m);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mData, the same list the adapter displays.
			final Map<String, Object> map = mData.get(position);
			// A failed text row (state "2") is resent, and any voice row goes to playback,
			// including a failed one. Other rows do nothing.
			if ((((String) map.get("state")).equals("2")) && (!(Boolean) map.get("isRecord"))) {
				if (chat != null) {
					try {
						String msgId = (String) map.get("id");
						Msg msg = msgService.find(msgId);
						// The new state is written to the store only after sendMessage returns, so
						// a throwing send leaves the row at "2".
						msg.setState("1");
						Message message = new Message();
						message.setProperty("CHAT_TYPE", msg.getType());
						message.setProperty("CHAT_MESSAGE", msg.getMsgContent());
						message.setProperty("CHAT_FORM_NAME", username);
						message.setProperty("CHAT_FORM_ID", userid);
						JSONObject json = new JSONObject();
						json.put("CHAT_ID", msgId);
						message.setBody(json.toString());
						chat.sendMessage(message);
						msgService.update(msgId, msg);
						refreshSayingList();
					} catch (Exception e) {
						Log.e(getClass().getName(), "ReSend ERROR", e);
					}
				}
			} else if ((Boolean) map.get("isRecord")) {
				// loading keeps a reference to this particular dialog so the finally block can
				// tell it apart from a playback dialog opened later.
				final ProgressDialog loading = progressDialog = ProgressDialog.show(Pu_SayClient.this, "", "正在加载.....", true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				new Thread() {
					@Override
					public void run() {
						try {
							android.os.Message msg = new android.os.Message();
							// For voice rows, sayContent holds the clip's file name.
							String recordName = (String) map.get("sayContent");
							if (!isRecordFileName(recordName)) {
								msg.what = 0;
								toastContent = "录音文件异常";
							} else if (!(Boolean) map.get("isMe")) {
								if (webDao.downloadRecord(recordName)) {
									msg.what = 2;
								} else {
									msg.what = 0;
									toastContent = "录音下载失败";
								}
							} else {
								msg.what = 2;
							}
							// obj is set for both outcomes, but the handler reads it only for what
							// 2.
							msg.obj = recordName;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(getClass().getName(), "Loading Record error");
						} finally {
							// Only the loading dialog: the handler may have opened the playing one.
							synchronized (handler) {
								// Dismisses only if progressDialog is still the loading dialog. By
								// now the handler may have replaced it with the playback dialog,
								// which must stay open until playback completes.
								if (progressDialog == loading && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
						}
					}
				}.start();
			}
		}
	};

	/**
	 * Passed to createChat for the contact; messages arriving on that chat are only logged here.
	 */
	private MessageListener messageListener = new MessageListener() {

		@Override
		public void processMessage(Chat chat, Message message) {
			Log.i(getClass().getName(), "send chating");
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sender id extra; a null value is treated as coming from the current contact.
			String fromId = intent.getStringExtra("MESSAGE_FORM_ID");
			if (action.equals("com.landario.show_message")) {
				// Only messages for this contact reload the list and are consumed; others pass on
				// to lower-priority receivers.
				if ((fromId == null) || fromId.equals(toUserid)) {
					android.os.Message msg = new android.os.Message();
					msg.what = 1;
					handler.sendMessage(msg);
					this.abortBroadcast();
				}
			}
			// Connection broadcasts are handled whatever their sender extra is, and are always
			// consumed.
			if (action.equals("com.landario.net_connect")) {
				// Before the service is bound, or after it is lost, the error view stays.
				if (xmppManager != null && xmppManager.isAuthenticated()) {
					errorView.setVisibility(View.GONE);
					initChat();
				} else {
					errorViewContent.setText("网络连接失败 ，点击连接");
				}
				this.abortBroadcast();
			}
		}
	};

	private View.OnClickListener userDetailViewOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goUserDetailView();
		}

	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initParams must run before initView because initView attaches the adapter that
		// initParams creates.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.say_view);
		initParams();
		initView();
		refreshUser();
		setMaxVoice();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding and the receiver are paired with onStop, so the chat is only set up and updated
		// while the screen is visible.
		bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		registerBoradcastReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
		unregisterBoradcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The launching intent must carry extras with CHAT_FORM_ID and CHAT_FORM_NAME; everything
	 * keyed by the contact depends on them.
	 */
	private void initParams() {
		msgService = new MsgService(this);
		notifierCount = new NotifierCount(sp);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		imgsMap = cacheDao.getImgsMap();
		decimalFormat = new DecimalFormat("0.0");
		userid = sp.getString("XMPP_USERNAME", "");
		username = sp.getString("USER_REALNAME", "");
		bundle = getIntent().getExtras();
		toUserid = bundle.getString("CHAT_FORM_ID");
		toUsername = bundle.getString("CHAT_FORM_NAME");
		notifierCount.clearCache(toUserid);
		int max = msgService.getCount(toUserid);
		// Uses the same 30-row window as handler case 1.
		int start = (max - 30) > 0 ? (max - 30) : 0;
		msgList = msgService.getScrollData(toUserid, start, max);
		mData = getData();
		adapter = new ListAdapter(this);
	}

	private void initView() {
		chatListView = (ListView) findViewById(R.id.say_view_content);
		((TextView) findViewById(R.id.say_view_user_username)).setText(toUsername);
		((RelativeLayout) findViewById(R.id.say_view_user)).setOnClickListener(userDetailViewOnClickListener);

		switchBtn = (Button) findViewById(R.id.say_view_dosay_switch);
		switchBtn.setOnClickListener(buttonSwitchClickListener);
		textLayout = (RelativeLayout) findViewById(R.id.say_view_dosay_text);
		voiceLayout = (RelativeLayout) findViewById(R.id.say_view_dosay_voice);
		inputSaying = (EditText) findViewById(R.id.say_view_dosay_writing);

		((Button) findViewById(R.id.say_view_dosay_img)).setOnClickListener(buttonImgOnClickListener);
		((Button) findViewById(R.id.say_view_dosay_send)).setOnClickListener(buttonSendOnClickListener);
		((Button) findViewById(R.id.say_view_dosay_record)).setOnTouchListener(buttonRecordOnTouchListener);
		chatListView.setAdapter(adapter);
		chatListView.setOnItemClickListener(OnItemClick);
		errorView = (RelativeLayout) findViewById(R.id.say_view_toast);
		errorView.setVisibility(View.GONE);
		errorViewContent = (TextView) findViewById(R.id.say_view_toast_content);
	}

	/**
	 * 初始化时设置系统声音
	 */
	private void setMaxVoice() {
		// Raises the music stream to its maximum when it is lower, for example from 7 to 15 when
		// the maximum is 15.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.i(getClass().getName(), "max audio volume is " + max + " and current is " + current);
		if (current != max) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
	}

	// 刷新好友资料（昵称）
	private void refreshUser() {
		new Thread() {
			@Override
			public void run() {
				// The lookup runs off the UI thread and only posts what 3 for the view change.
				// user stays null if nothing is returned, which disables the detail view and the
				// recent-contact cache in getCount.
				user = webDao.getUser(toUserid);
				if (user != null) {
					toUsername = user.getUserName();
					android.os.Message msg = new android.os.Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	// 弹出图片选择框
	private void createChoiceImgsDialog() {
		// The dialog and grid are rebuilt on every open; imgsData is refetched before the adapter
		// is created because ImgAdapter reads that field.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.imgs_dialog_show, null);
		gridView = (GridView) dialogView.findViewById(R.id.imgs_dialog_show_gridview);
		imgsData = cacheDao.getImgsData();
		gridView.setAdapter(new ImgAdapter(gridView.getContext()));
		gridView.setOnItemClickListener(imgsOnItemClick);
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setContentView(dialogView);
		dialog = builder.create();
		dialog.show();
	}

	// 初始化聊天工具
	private void initChat() {
		// The JID is the contact id, "@", a fixed domain and the "/Smack" resource.
		ChatManager chatManager = xmppManager.getConnection().getChatManager();
		StringBuffer userJID = new StringBuffer(toUserid);
		userJID.append("@");
		userJID.append("im.example");
		userJID.append("/Smack");
		chat = chatManager.createChat(userJID.toString(), messageListener);
		try {
			// A second chat to a fixed server account carries a subject-only "readCacheMessages"
			// message. Only XMPPException is caught, and the contact chat is already assigned even
			// if this fails.
			Chat serverChat = chatManager.createChat("server@im.example/Smack", null);
			Message message = new Message();
			message.setSubject("readCacheMessages");
			serverChat.sendMessage(message);
		} catch (XMPPException e) {
			Log.e(getClass().getName(), "read cache messages exception");
		}
	}

	/**
	 * 无网络时，显示layout
	 */
	private void showNetBreakView() {
		// Also installs the reconnect listener, so tapping the bar retries the connection.
		errorView.setVisibility(View.VISIBLE);
		errorViewContent.setText("网络连接失败 ，点击连接");
		errorView.setOnClickListener(buttonReConnClickListener);
	}

	/**
	 * Posts what 1 from a new thread, so the reload itself runs in the handler on the UI thread.
	 */
	private void refreshSayingList() {
		synchronized (this) {
			new Thread() {
				@Override
				public void run() {
					android.os.Message msg = new android.os.Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * 注册一个广播
	 */
	private void registerBoradcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.landario.show_message");
		intentFilter.addAction("com.landario.net_connect");
		// Priority 900 puts this receiver ahead of lower-priority receivers of ordered broadcasts,
		// which is what lets abortBroadcast hold those broadcasts back from them.
		intentFilter.setPriority(900);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	// 录音文件须位于录音目录之内
	private static boolean isRecordFileName(String recordName) {
		// A null or empty name is rejected.
		if (recordName == null || recordName.length() == 0) {
			return false;
		}
		try {
			String base = new File("/sdcard/miyou/record/").getCanonicalPath();
			String target = new File("/sdcard/miyou/record/" + recordName).getCanonicalPath();
			// Compares canonical paths against the directory plus a separator. "a.amr" passes,
			// "../x.amr" resolves outside and fails, and a sibling such as "recordX" cannot match
			// the prefix.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 注销广播
	 */
	private void unregisterBoradcastReceiver() {
		unregisterReceiver(broadcastReceiver);
	}

	private void startRecord() {
		// The record directory is created on demand.
		File path = new File("/sdcard/miyou/record/");
		if (!path.exists()) {
			path.mkdirs();
		}
		try {
			// Names the file own id_contact id_timestamp.amr; that name is what gets stored and
			// sent as CHAT_MESSAGE.
			recordFile = new File("/sdcard/miyou/record/" + userid + "_" + toUserid + "_" + TimeUtil.getCurrentDateAndTimeStr() + ".amr");
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e1) {
			// After a failed start mediaRecorder is null, so the timer loop below exits at once
			// and its finally block closes the dialog without calling stopRecord.
			showToast("录音初始化失败", Toast.LENGTH_SHORT);
			// A recorder that did not start is released, so nothing stops it later.
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}

		// The maximum of 100 matches the 100 timer ticks, so the bar fills as the time limit
		// approaches.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在录音.....");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// 录音最长约10秒，超时自动停止
		new Thread() {
			@Override
			public void run() {
				try {
					begin = System.currentTimeMillis();
					// 100 ticks of 100 ms give about 10 seconds. Lifting the finger makes
					// stopRecord null mediaRecorder, which ends the loop early with recordTime
					// below 100, so stopRecord is not called a second time from here.
					int maxTime = 100;
					int recordTime = 0;
					while (mediaRecorder != null && recordTime < maxTime) {
						progressDialog.setProgress(recordTime);
						recordTime++;
						Thread.sleep(100);
					}
					if (recordTime >= maxTime) {
						stopRecord();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Stop Record error");
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}.start();
	}

	private void stopRecord() {
		// The duration is taken in milliseconds before the lock is acquired.
		long sencond = System.currentTimeMillis() - begin;
		// The touch release and the timer thread can both reach this point; the first one to enter
		// nulls mediaRecorder, so the second does nothing.
		synchronized (this) {
			if (mediaRecorder != null) {
				try {
					// MediaRecorder.stop throws RuntimeException when no valid audio was captured,
					// for example on an immediate release.
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					// Released too soon: no audio was recorded, so nothing is sent.
					mediaRecorder.release();
					mediaRecorder = null;
					recordFile.delete();
					return;
				}
				mediaRecorder.release();
				mediaRecorder = null;

				final String msgId = TimeUtil.getOnlyKeyStr();
				// Integer division: 24,500 bytes and 7,300 ms give "24k" and "7’", stored together
				// as "24k 7’".
				final String recordSize = recordFile.length() / 1000 + "k";
				final String recordLong = sencond / 1000 + "’";

				Msg msg = new Msg();
				msg.setId(msgId);
				msg.setAddTime(TimeUtil.getCurrentShortTime());
				msg.setIsMe("1");
				msg.setMsgContent(recordFile.getName());
				msg.setState("1");
				msg.setType("isRecord");
				msg.setUserName(username);
				msg.setWithUser(toUserid);
				msg.setFileInfo(recordSize + " " + recordLong);
				msgService.save(msg);

				// 上传录音并通知对方
				new Thread() {
					@Override
					public void run() {
						android.os.Message msg = new android.os.Message();
						msg.what = 0;
						try {
							// The clip is uploaded first, and the chat message is sent only after
							// the upload succeeds. A null chat throws here, and the catch turns
							// that into -1.
							if (xmppManager.isAuthenticated()) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("me", userid);
								params.put("to", toUserid);
								HashMap<String, File> files = new HashMap<String, File>();
								files.put("record", recordFile);
								if (webDao.uploadRecord(params, files)) {
									Message message = new Message();
									message.setProperty("CHAT_TYPE", "isRecord");
									message.setProperty("CHAT_MESSAGE", recordFile.getName());
									message.setProperty("CHAT_RECORD_SIZE", recordSize);
									message.setProperty("CHAT_RECORD_LONG", recordLong);
									message.setProperty("CHAT_FORM_NAME", username);
									message.setProperty("CHAT_FORM_ID", userid);
									JSONObject json = new JSONObject();
									json.put("CHAT_ID", msgId);
									message.setBody(json.toString());
									chat.sendMessage(message);
								} else {
									// -1 makes the handler mark the row "2". Success posts what 0
									// with no toast text, which only closes any open dialog.
									msg.what = -1;
								}
							} else {
								// The bar is a view, so it is shown on the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										showNetBreakView();
									}
								});
								msg.what = -1;
							}
						} catch (Exception e) {
							msg.what = -1;
						}
						msg.obj = msgId;
						handler.sendMessage(msg);
					}
				}.start();
				// The list reload is posted right away, while the upload is still running; the -1
				// case later changes only the stored row, which appears on the next reload.
				refreshSayingList();
			}
		}
	}

	private void clearHistoryChatLog() {
		// Deletes this contact's stored rows and empties the in-memory list, so the rebuilt mData
		// is empty.
		msgService.clear(toUserid);
		msgList.clear();
		mData = getData();
		adapter.notifyDataSetChanged();
	}

	private void goUserDetailView() {
		if (user != null) {
			Intent intent = new Intent();
			// 新建一个显式意图，第一个参数为当前Activity类对象，第二个参数为你要打开的Activity类
			intent.setClass(this, Pu_LookupUser.class);
			Bundle b = new Bundle();
			double distance;
			try {
				// Distance text from the user record; anything unparsable becomes -1 and shows as
				// unknown.
				distance = Double.parseDouble(user.getDistance());
			} catch (Exception e) {
				distance = -1;
				Log.e(getClass().getName(), "distance to double error:" + e.getMessage());
			}
			String distanceStr;
			// For example 2500 gives "2.5km", 850 gives "850.0m", and exactly 1000 stays in metres
			// as "1000.0m".
			if (distance < 0) {
				distanceStr = "距 未知";
			} else if (distance > 1000) {
				distanceStr = "距" + decimalFormat.format(distance / 1000) + "km";
			} else {
				distanceStr = "距" + decimalFormat.format(distance) + "m";
			}
			b.putString("distance", distanceStr);
			String userIcon = user.getUserIcon();
			// Keeps only the part after the last "/" and prefixes the local icon directory, so
			// "a/b/c.png" becomes ".../icon/c.png".
			b.putString("userIcon", "/sdcard/miyou/icon/" + userIcon.substring(userIcon.lastIndexOf("/") + 1));
			b.putString("userName", user.getUserName());
			b.putString("userSex", user.getUserSex());
			b.putString("userPhone", user.getUserPhone());
			b.putString("findTag", user.getFindTag());
			b.putString("company", user.getCompany());
			b.putString("workYears", user.getWorkYears());
			b.putInt("userId", user.getUserId());
			b.putString("lastLoginTime", user.getLastLoginTime());
			b.putString("perMarker", user.getPerMarker());
			b.putString("sinoProbe", user.getSinoProbe());
			b.putString("professionParentName", user.getProfessionParentName());
			b.putString("professionSonName", user.getProfessionSonName());
			b.putBoolean("online", user.getOnline());
			intent.putExtras(b);
			startActivity(intent);
			// The chat screen finishes after opening the detail screen.
			this.finish();
		} else {
			showToast("哎，没读到他（她）的资料", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 列表绑定数据
	 */
	private List<Map<String, Object>> getData() {
		// Builds one map per Msg in msgList order. "1" and "isRecord" become Boolean isMe and
		// isRecord values, which the click handler and adapter cast to Boolean.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Msg v : msgList) {
			Map<String, Object> cell = new HashMap<String, Object>();
			cell.put("CHAT_FORM_NAME", v.getUserName());
			cell.put("id", v.getId());
			cell.put("isMe", v.getIsMe().equals("1"));
			cell.put("isRecord", v.getType().equals("isRecord"));
			cell.put("sayContent", v.getMsgContent());
			cell.put("sayTime", v.getAddTime());
			cell.put("state", v.getState());
			cell.put("fileInfo", v.getFileInfo());
			list.add(cell);
		}
		return list;
	}

	// 创建系统菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TO_DETAIL_VIEW, 0, "对方详细资料").setIcon(R.drawable.menu_icon_card);
		menu.add(0, MENU_CLEAR_CHAT_LOG, 0, "清空聊天记录").setIcon(R.drawable.menu_icon_delete);
		menu.add(0, MENU_LOOKUP_CHAT_LOG, 0, "历史聊天记录").setIcon(R.drawable.menu_icon_setting);
		return true;
	}

	// 系统菜单选择
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false so the framework handles them.
		boolean returnVal = true;
		switch (item.getItemId()) {
		case MENU_TO_DETAIL_VIEW:
			goUserDetailView();
			break;
		case MENU_CLEAR_CHAT_LOG:
			clearHistoryChatLog();
			break;
		case MENU_LOOKUP_CHAT_LOG:
			Intent intent = new Intent();
			// 新建一个显式意图，第一个参数为当前Activity类对象，第二个参数为你要打开的Activity类
			intent.setClass(this, Pu_SC_Logs.class);
			Bundle b = new Bundle();
			// The contact id travels under the "userPhone" key.
			b.putString("userPhone", toUserid);
			b.putString("userName", toUsername);
			intent.putExtras(b);
			startActivity(intent);
			break;
		default:
			returnVal = false;
			break;
		}
		return returnVal;
	}

	/**
	 * 拦截返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not key repeats, opens Main and finishes. The method returns
		// false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, Main.class);
			startActivity(intent);
			this.finish();
		}
		return false;
	}

	/**
	 * 表情动态adapter
	 */
	public class ImgAdapter extends BaseAdapter {
		private Context context;

		public ImgAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return imgsData.size();
		}

		@Override
		public Object getItem(int position) {
			return imgsData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled ImageView is reused when the grid provides one.
			if (convertView == null) {
				imageView = new ImageView(context);
				convertView = imageView;
			} else {
				imageView = (ImageView) convertView;
			}
			Map<String, Object> map = imgsData.get(position);
			imageView.setImageResource((Integer) map.get("drawableId"));
			imageView.setPadding(10, 10, 10, 10);
			// The tag carries the code text that imgsOnItemClick reads back.
			imageView.setTag((String) map.get("textValue"));
			return convertView;
		}
	}

	// 聊天动态bean
	public final class ViewHolder {
		public TextView sayContent;
		public TextView sayTime;
		public TextView userName;
	}

	/**
	 * 通讯记录列表适配器
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Every call, once user is loaded and rows exist, uses the last row as preview text: a
			// play label with file info for voice, or the content for text. It saves user through
			// cacheDao.saveRecentUser with that preview in perMarker, then restores the previous
			// perMarker.
			int size = mData.size();
			// 以最后一条消息作为最近联系人的签名缓存
			if (user != null && size > 0) {
				Map<String, Object> map = mData.get(size - 1);
				String content = (String) map.get("sayContent");
				String temp = user.getPerMarker();
				if ((Boolean) map.get("isRecord")) {
					user.setPerMarker(" <点击播放> " + map.get("fileInfo"));
				} else {
					user.setPerMarker(content);
				}
				cacheDao.saveRecentUser(user);
				user.setPerMarker(temp);
			}
			return size;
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
				convertView = mInflater.inflate(R.layout.say_view_item, null);

				holder.sayContent = (TextView) convertView.findViewById(R.id.say_view_item_content);

				holder.sayTime = (TextView) convertView.findViewById(R.id.say_view_item_time);
				holder.userName = (TextView) convertView.findViewById(R.id.say_view_item_username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = mData.get(position);
			// The state label is looked up in Msg.msgStateMap by the row's state string.
			String state = " " + Msg.msgStateMap.get((String) map.get("state"));
			if (!((Boolean) map.get("isRecord"))) {
				String content = (String) map.get("sayContent");
				SpannableString spannable = new SpannableString(content);
				// Each emoticon code is used as a regex pattern, and every match in the text is
				// covered with that emoticon's image span.
				for (String imgCode : imgsMap.keySet()) {
					Drawable drawable = getResources().getDrawable(imgsMap.get(imgCode));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

					Pattern p = Pattern.compile(imgCode);
					Matcher m = p.matcher(content);

					while (m.find()) {
						ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				holder.sayContent.setText(spannable);
				// The state label is appended in small green HTML after the message text.
				holder.sayContent.append(Html.fromHtml("&nbsp;&nbsp;<font color='green' size='8px'>" + state + "</font>"));
			} else {
				// Voice rows show a play label with size and length instead of the file name; the
				// angle brackets are written as HTML entities.
				holder.sayContent.setText(Html.fromHtml(" &lt;点击播放&gt; " + map.get("fileInfo") + "&nbsp;&nbsp;<font color='green' size='8px'>" + state + "</font>"));
			}
			holder.sayTime.setText((String) map.get("sayTime"));
			holder.userName.setText((String) map.get("CHAT_FORM_NAME"));
			// The own name is shown in blue and the contact's in red, based on isMe.
			if ((Boolean) map.get("isMe")) {
				holder.userName.setTextColor(Color.BLUE);
			} else {
				holder.userName.setTextColor(Color.RED);
			}
			return convertView;
		}
	}

}
