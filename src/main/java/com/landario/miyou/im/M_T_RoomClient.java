/*
 * Runs a one-to-one chat screen with a single contact. It loads the contact's last 30 stored
 * messages from MultMsgService, turns them into the map list mData, and shows them through
 * ListAdapter. Text is sent over a Smack Chat; voice is recorded, uploaded, and then announced in
 * a chat message. Binding MainService in onStart supplies xmppManager, and initChat then opens the
 * chat with a "ComingIn" message; onStop sends "GoOut" and unregisters. Background threads post
 * codes to the handler: 0 shows a toast, 1 reloads the list, and 2 plays a recording. The
 * recording, loading and playback steps all share progressDialog.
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

import com.landario.miyou.im.sqlite.MultMsg;
import com.landario.miyou.im.sqlite.MultMsgService;
import com.landario.miyou.im.util.TimeUtil;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;
import com.landario.miyou.im.xmpp.XmppManager;

import java.io.File;
import java.io.IOException;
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

public class M_T_RoomClient extends BaseActivity{
	private RelativeLayout textLayout,voiceLayout,errorView;
	/**系统音频控制类*/
	private AudioManager audioManager;
	
	/**
	 * Maps each emoticon code to a drawable resource id. The picker uses it to insert a chosen
	 * emoticon, and ListAdapter uses each key as a regular expression to turn codes in message
	 * text back into images.
	 */
	private Map<String,Integer> imgsMap;
	/**
	 * Rows for the picker grid, each holding "drawableId" and "textValue". It is filled only in
	 * createChoiceImgsDialog, so ImgAdapter must not be used before that method runs.
	 */
	private List<Map<String,Object>> imgsData;
	/**创建分页表情弹出框*/
	private CustomDialog dialog;
	private GridView gridView;
	
	private TextView errorViewContent;
	/**按钮-定义 切换按钮*/
	private Button switchBtn;
	
	/**xmpp长连接处理类*/
	private XmppManager xmppManager;
	private ListView chatListView;
	private EditText inputSaying;
	/**
	 * Stored messages for this contact, at most the 30 newest after each reload. The adapter reads
	 * only mData, so whenever this list changes, getData must be called again.
	 */
	private List<MultMsg> msgList;
	private MultMsgService msgService;
	/**适配器*/
	private ListAdapter adapter;
	/**
	 * Item id for the only options-menu entry, which clears the history.
	 */
	private final static int MENU_CLEAR_CHAT_LOG = Menu.FIRST;
	/**适配器数据源 变量*/
	private List<Map<String, Object>> mData;

	private Bundle bundle;
	/**
	 * Stays null until initChat runs, either from onServiceConnected or from the reconnect
	 * broadcast. The send and resend paths check it before use.
	 */
	private Chat chat;
	
	/**
	 * userid and username come from preferences, and toUserid and toUsername from the intent
	 * extras. A background thread sets toastContent before posting code 0, and the handler clears
	 * it once it has been shown.
	 */
	private String userid,username,toUserid,toUsername,toastContent;
	
	/**
	 * Shared by the recording, loading and playback flows. Whichever flow shows a dialog
	 * overwrites this reference, so each closer must check which dialog it holds.
	 */
	private ProgressDialog progressDialog;
	
	//录音部分
	private MediaRecorder mediaRecorder;
	private File recordFile;
	/**
	 * Set on ACTION_DOWN after startRecord returns; stopRecord subtracts it from the current time
	 * to get the recording length.
	 */
	private long begin;
	
	/**生命周期：创建*/
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.say_view);
		// initParams must run before initView, because initView attaches the adapter and
		// ListAdapter.getCount reads mData, both of which initParams creates.
		initParams();
		initView();
		setMaxVoice();
	}
	
	/** 生命周期：开始   */
	@Override
	public void onStart(){
		super.onStart();
		// Binding here and unbinding in onStop form a pair. xmppManager arrives later, in
		// onServiceConnected, so it is null until the bind completes.
		bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		registerBoradcastReceiver();
	}
	
	/** 生命周期：结束  */
	@Override
	public void onStop(){
		super.onStop();
		unbindService(serviceConnection);
		// Besides unregistering the receiver, this sends the "GoOut" room message.
		unregisterBoradcastReceiver();
	}
	
	/** 生命周期：暂停   */
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/** 生命周期：销毁  */
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/** 初始化方法 */
	private void initParams(){
		msgService = new MultMsgService(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		imgsMap = cacheDao.getImgsMap();
		userid = sp.getString("XMPP_USERNAME", "");
		username = sp.getString("USER_REALNAME", "");
		bundle = this.getIntent().getExtras();	
		// Extras must carry CHAT_FORM_ID and CHAT_FORM_NAME; toUserid keys every database query in
		// this screen.
		toUserid = bundle.getString("CHAT_FORM_ID");
		toUsername = bundle.getString("CHAT_FORM_NAME");
		
		// Picks a window of the newest 30 messages. For example, a count of 45 gives start 15, and
		// getScrollData is called with (15, 45); a count of 12 gives start 0.
		int start,count = msgService.getCount(toUserid);
		start = (count-30>0)?count-30:0;
		msgList = msgService.getScrollData(toUserid, start, count);		
		
		
		// mData must exist before the adapter is built, because getCount reads it.
		mData = getData();
		adapter = new ListAdapter(this);
	}
	
	/** 初始化页面控件 */
	private void initView(){
		chatListView = (ListView)findViewById(R.id.say_view_content);
		switchBtn = (Button)findViewById(R.id.say_view_dosay_switch);
		switchBtn.setOnClickListener(buttonSwitchClickListener);
		textLayout = (RelativeLayout)findViewById(R.id.say_view_dosay_text);
		voiceLayout = (RelativeLayout)findViewById(R.id.say_view_dosay_voice);
		
		((TextView)findViewById(R.id.say_view_user_username)).setText(toUsername);
		
		inputSaying = (EditText)findViewById(R.id.say_view_dosay_writing);
		(( Button)findViewById(R.id.say_view_dosay_img)).setOnClickListener(buttonImgOnClickListener);//表情按钮
		(( Button)findViewById(R.id.say_view_dosay_send)).setOnClickListener(buttonSendOnClickListener);//发送按钮
		(( Button)findViewById(R.id.say_view_dosay_record)).setOnTouchListener(buttonRecordOnTouchListener);
		
		/** ListView 载入新消息 */
		chatListView.setAdapter(adapter);
		chatListView.setOnItemClickListener(OnItemClick);
		
		errorView = (RelativeLayout)findViewById(R.id.say_view_toast);	
		// The error bar stays hidden until a failed connection or send shows it.
		errorView.setVisibility(View.GONE);	
		errorViewContent = (TextView)findViewById(R.id.say_view_toast_content);
	}
	
	/** 设置最大音量  */
	private void setMaxVoice(){
		/** 读取系统当前媒体音量控制流*/
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.i(getClass().getName(), "max audio volume is "+maxVolume+" and current is "+currVolume);
		// Raises the media stream, which MediaPlayer playback uses, to its maximum on each
		// creation, unless it is already at the maximum.
		if(currVolume != maxVolume){
			/** 设置当前媒体音量 - 最大 */
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,  AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
	}

	/** 创建 表情选择 弹出框*/
	private void createChoiceImgsDialog() {
		// A new dialog and grid are inflated on every press of the emoticon button.
		View dialogContent = LayoutInflater.from(this).inflate(R.layout.imgs_dialog_show, null);
		gridView = (GridView)dialogContent.findViewById(R.id.imgs_dialog_show_gridview);
		
		// imgsData is loaded before the adapter is attached, because ImgAdapter reads it.
		imgsData = cacheDao.getImgsData();
		gridView.setAdapter(new ImgAdapter(gridView.getContext()));
		gridView.setOnItemClickListener(imgsOnItemClick);
		
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setContentView(dialogContent);
		dialog = builder.create();
		dialog.show();
	}
	
	/** 初始化Chat（聊天） */
	private void initChat(){
		ChatManager cm = xmppManager.getConnection().getChatManager();		
		// Builds the contact's address as toUserid, then "@", the service domain, and the "/Smack"
		// resource.
		StringBuffer sb = new StringBuffer(toUserid);
		sb.append("@");
		sb.append("chat.example");
		sb.append("/Smack");
		// The listener only logs. The list is refreshed through the broadcast receiver instead.
		chat = cm.createChat(sb.toString(), messageListener);
		try{
			Message newMsg = new Message();
			// A subject-only message announcing entry to the room. It pairs with "GoOut" in
			// unregisterBoradcastReceiver.
			newMsg.setSubject("ComingIn");
			chat.sendMessage(newMsg);
		} catch (XMPPException e) {
			Log.e(getClass().getName(), "ComingIn Room Exception");
		}
	}
	
	/** 展现 网络中断的View  */
	private void showNetBreakView(){
		errorView.setVisibility(View.VISIBLE);	
		errorViewContent.setText("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25 \uff0c\u70b9\u51fb\u8fde\u63a5");
		// Tapping the bar retries the connection through buttonReConnClickListener.
		errorView.setOnClickListener(buttonReConnClickListener);//失败按钮（重新连接）	
	}
	
	/**注册新消息的 广播   */
	private void registerBoradcastReceiver() {  		
		IntentFilter intentFilter = new IntentFilter();
		/** 接收 自定的消息*/
		intentFilter.addAction("com.landario.show_room_message");
		intentFilter.addAction("com.landario.net_connect");
		/**设置优先级别*/
		intentFilter.setPriority(900);
		/** 注册广播  */
		registerReceiver(broadcastReceiver, intentFilter);
	}
	/** 注销广播     */
	private void unregisterBoradcastReceiver() { 		
		// "GoOut" is sent before unregistering. If chat was never created, the exception is caught
		// and logged, so the receiver is still unregistered.
		try{
			Message newMsg = new Message();
			newMsg.setSubject("GoOut");
			chat.sendMessage(newMsg);
		}catch(Exception e){
			Log.e(getClass().getName(), "GoOut Room exception");
		}
		/** 注销广播     */
		unregisterReceiver(broadcastReceiver); 
	}
	
	/**  刷新页面数据 */
	private void refreshSayingList(){
		synchronized(this){
			// Posting what=1 through the handler makes the reload run on the UI thread after the
			// current event finishes.
			new Thread() {
				public void run() {							
					android.os.Message msg = new android.os.Message();
					msg.what=1;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/** 开始录音     */
	private void startRecord(){
		File basePath = new File("/sdcard/miyou/record/");
		// Creates the record directory on first use.
		if(!basePath.exists()){
			basePath.mkdirs();
		}
		try{	
			// The name combines both user ids and a timestamp. Only this name travels in messages,
			// and isInRecordDir checks incoming names against the same directory.
			recordFile = new File("/sdcard/miyou/record/"+userid+"_"+toUserid+"_"+TimeUtil.getCurrentDateAndTimeStr()+".amr");
			mediaRecorder = new MediaRecorder();

			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置录音来源   
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);//设置录音的格式   
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); //设置编码  
			mediaRecorder.setOutputFile(recordFile.getAbsolutePath());   
			/**准备、开始*/ 
			mediaRecorder.prepare();
			mediaRecorder.start();
		}catch(Exception e){
			// On failure the recorder is released and set to null. The progress thread below then
			// sees null, skips its loop and closes the dialog at once.
			showToast("\u5f55\u97f3\u521d\u59cb\u5316\u5931\u8d25",Toast.LENGTH_SHORT);
			// A recorder that did not start is released, so nothing stops it later.
			if(mediaRecorder!=null){
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("\u6b63\u5728\u5f55\u97f3.....");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
        progressDialog.setMax(100);  
        progressDialog.setProgress(0);  
        progressDialog.setIndeterminate(false);  
        progressDialog.setCancelable(true);                        
        progressDialog.show();
        
		// The progress dialog runs from 0 to 100, one step per tick.
		new Thread(){
			public void run(){
				int max = 100;			
				try{
					int i=0;
					// Each tick sleeps 100 ms, so recording is capped at about 10 seconds. The
					// loop ends early when stopRecord sets mediaRecorder to null on release.
					while(mediaRecorder!=null && i<max){
						progressDialog.setProgress(i);
						i++;
						Thread.sleep(100);
					}
					// i reaches max only when the limit was hit, so this thread stops the
					// recording. The later ACTION_UP call finds mediaRecorder null and does
					// nothing.
					if(i>=max){
						stopRecord();
					}
				}catch(Exception e){
					Log.e(getClass().getName(), "Break Record error");
				} finally{
					// Closes the dialog on every exit path: time limit, early release or error.
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog=null;
					}
				}
			}
		}.start();
	}
	/** 停止录音，保存并上传发送  */
	private void stopRecord(){
		long sencond =System.currentTimeMillis()-begin;//录音时长
		synchronized(this){
			// The null check makes a second call, or a call after a failed start, do nothing.
			if(mediaRecorder!=null){
				try{
					mediaRecorder.stop();
				}catch(RuntimeException e){
					// Released too soon: no audio was recorded, so nothing is sent.
					mediaRecorder.release();
					mediaRecorder = null;
					recordFile.delete();
					return;
				}
				mediaRecorder.release();
				mediaRecorder = null;
				/**id*/
				String timestr = TimeUtil.getOnlyKeyStr();
				// Size uses integer division by 1000, so 15 360 bytes becomes "15k". The duration
				// truncates to whole seconds, so 4 700 ms becomes "4" plus the mark.
				String size = (recordFile.length()/1000)+"k";
				String timeLong=(sencond/1000)+"\u2019";
				/**实体类*/
				MultMsg myMsg = new MultMsg();
				myMsg.setId(timestr);
				myMsg.setAddTime(TimeUtil.getCurrentShortTime());//当前时间
				myMsg.setIsMe("1");
				myMsg.setMsgContent(recordFile.getName());//录音名称
				myMsg.setState("1");//发送中
				myMsg.setType("isRecord");//录音
				myMsg.setUserName(username);
				myMsg.setGroupId(toUserid);
				myMsg.setFileInfo(size+" "+timeLong);
				
				msgService.save(myMsg);
				
				// The upload runs off the UI thread. It needs an authenticated connection, uploads
				// the file with the "me" and "to" params, and only on success sends a "SendMsg"
				// with the record properties. The result code is 0 on success and -1 otherwise,
				// with obj set to timestr. The handler has no case for -1, so it only dismisses
				// any open dialog.
				new Thread(){
					public void run(){						
						android.os.Message msg = new android.os.Message();
						msg.what=0;
						
						try{	
							if(xmppManager.isAuthenticated()){
								Map<String,String> params = new HashMap<String,String>();
								params.put("me", userid);
								params.put("to", toUserid);
								
								Map<String,File> files = new HashMap<String,File>();
								files.put("record", recordFile);
								
								if(webDao.uploadRecord(params, files)){							
									Message mMsg = new Message();							
									mMsg.setSubject("SendMsg");
									mMsg.setProperty("CHAT_TYPE", "isRecord");
									mMsg.setProperty("CHAT_MESSAGE", recordFile.getName());//录音的名称
									mMsg.setProperty("CHAT_RECORD_SIZE", size);//文件大小
									mMsg.setProperty("CHAT_RECORD_LONG", timeLong);	//录音秒数								
									mMsg.setProperty("CHAT_FORM_NAME", username);
									mMsg.setProperty("CHAT_FORM_ID", userid);
									JSONObject json = new JSONObject();
									json.put("CHAT_ID", timestr);
									// The body holds only CHAT_ID, the local record's id, as JSON.
									mMsg.setBody(json.toString());
									chat.sendMessage(mMsg);//存储完毕，发送确认消息
								}else{
									msg.what=-1;
								}
							}else{
								// The bar is a view, so it is shown on the UI thread.
								runOnUiThread(new Runnable(){
									public void run(){
										showNetBreakView();
									}
								});
								msg.what=-1;
							}
						}catch(Exception e){
							msg.what=-1;
						}
						msg.obj=timestr;
						handler.sendMessage(msg);
					}
				}.start();		
				// Posted at once so the new "sending" entry shows before the upload ends.
				refreshSayingList();
			}
		}
	}
	
	/** 录音文件名是否位于录音目录内 */
	private static boolean isInRecordDir(String name){
		// Null and empty names are rejected before any path is built.
		if(name == null || name.length() == 0){
			return false;
		}
		try{
			File base = new File("/sdcard/miyou/record/");
			// Canonical paths resolve ".." and links, so "../x.amr" lands outside the base and
			// fails the check. Adding the separator stops a sibling directory whose name starts
			// with "record" from passing the prefix test.
			String basePath = base.getCanonicalPath();
			String filePath = new File(base, name).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	/** 清除聊天历史信息 */
	private void clearHistoryChatLog(){
		// The database, then the in-memory list, then mData are cleared in that order. The adapter
		// is notified last.
		msgService.clear(toUserid);
		msgList.clear();		
		mData = getData();
		adapter.notifyDataSetChanged();
	}
	/** getData 获取数据 */
	private List<Map<String, Object>> getData() {
		// Each map stores isMe and isRecord as Boolean, and the adapter and click listener cast
		// them directly.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for(MultMsg v : msgList){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("CHAT_FORM_NAME", v.getUserName());
			map.put("id", v.getId());
			/** 内容*/
			map.put("isMe", v.getIsMe().equals("1"));	
			
			map.put("isRecord", v.getType().equals("isRecord"));
			
			map.put("sayContent", v.getMsgContent());
			/** 时间*/
			map.put("sayTime", v.getAddTime());
			//发送成功、发送中 
			map.put("state", v.getState());
			//文件信息
			map.put("fileInfo", v.getFileInfo());
			data.add(map);
		}
		
		return data;
	}
	
	/** createOptionsMenu 点击属性键 事件 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the only menu item, handled in onOptionsItemSelected.
		menu.add(0, MENU_CLEAR_CHAT_LOG, 0, "\u6e05\u7a7a\u5e7f\u64ad\u8bb0\u5f55").setIcon(R.drawable.menu_icon_delete);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = false;
		switch(item.getItemId()){
				case MENU_CLEAR_CHAT_LOG:
					clearHistoryChatLog();	
					returnVal = true;
					break;
		}
		return returnVal;
	}
	
	/** 监听事件--创建分页表情的 OnItemClickListener 数据源  */
	private AdapterView.OnItemClickListener imgsOnItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The tag is the emoticon code that ImgAdapter.getView set. It is used to look up the
			// drawable in imgsMap.
			String newImgCode = view.getTag().toString();
			int recourceID = imgsMap.get(newImgCode);
			Drawable drawable = getResources().getDrawable(recourceID);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			SpannableString ss = new SpannableString(newImgCode);
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			// The image span covers the code text, so the field shows a picture while getText
			// still holds the code, which is what gets sent.
			ss.setSpan(span, 0, newImgCode.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			inputSaying.append(ss);
			dialog.dismiss();
		}
	};
	
	/** 监听事件--点击切换按钮  */
	private View.OnClickListener buttonSwitchClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Swaps the text and voice input rows and changes the switch icon to match.
			if(textLayout.getVisibility()==View.GONE){
				textLayout.setVisibility(View.VISIBLE);
				voiceLayout.setVisibility(View.GONE);
				switchBtn.setBackgroundResource(R.drawable.say_voice_switch_btn);
			}else{
				textLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				switchBtn.setBackgroundResource(R.drawable.say_text_switch_btn);
			}
			
		}
	};
	
	/** 监听事件--表情按钮   */
	private View.OnClickListener buttonImgOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			createChoiceImgsDialog();
		}
	};

	
	/** 监听事件--点击失败提示页面  */
	private View.OnClickListener buttonReConnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Reconnects only when not authenticated. The bar is updated again when the
			// net_connect broadcast arrives.
			if(!xmppManager.isAuthenticated()){
				errorViewContent.setText("\u7f51\u7edc\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
				xmppManager.connect();
				xmppManager.runTask();
			}
		}
	};

	/** 定义服务器实例  */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {	
			MainService mainService = ((MainService.MainServiceBinder)service).getService();
			if(mainService !=null){
				xmppManager = mainService.getXmppManager();					
				// A live session opens the chat; otherwise the error bar is shown and chat stays
				// null.
				if(xmppManager.isAuthenticated()){
					initChat();							
				}else{	
					Log.e(getClass().getName(), "xmpp connection is not valid");
					showNetBreakView();
				}					
			}else{
				Log.e(getClass().getName(), "mainService is null");
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared here, so the receiver's null check keeps the error bar showing.
			xmppManager = null;
		}		
	};
	
	/** 监听事件--发送消息  */
	private View.OnClickListener buttonSendOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {			
			// Input is trimmed, and blank input is ignored without clearing the field.
			String saying = inputSaying.getText().toString().trim();
			if(saying.length()>0){
				String timestr = TimeUtil.getOnlyKeyStr();
				try{
					
					if(chat !=null){						
						MultMsg myMsg = new MultMsg();
						myMsg.setId(timestr);
						myMsg.setAddTime(TimeUtil.getCurrentShortTime());//当前时间
						myMsg.setIsMe("1");
						myMsg.setMsgContent(saying);//消息内容
						myMsg.setState("1");//发送中
						myMsg.setType("isText");
						myMsg.setUserName(username);
						myMsg.setGroupId(toUserid);
						myMsg.setFileInfo("");
						
						// Stored as "1" (sending) before the network send. The list refreshes only
						// when sendMessage returns without throwing.
						msgService.save(myMsg);
						
						Message msg = new Message();
						msg.setSubject("SendMsg");
						msg.setProperty("CHAT_TYPE", "isText");
						msg.setProperty("CHAT_MESSAGE", saying);						
						msg.setProperty("CHAT_FORM_NAME", username);
						msg.setProperty("CHAT_FORM_ID", userid);
						JSONObject json = new JSONObject();
						json.put("CHAT_ID", timestr);
						msg.setBody(json.toString());
						chat.sendMessage(msg);
						refreshSayingList();	
					}
					else{
						showNetBreakView();
					}
				}catch(Exception e){
					Log.e(getClass().getName(), "Exception: "+e.getMessage());
					showToast("\u5bf9\u4e0d\u8d77\uff0c\u53d1\u9001\u5931\u8d25",Toast.LENGTH_SHORT);
				}
				// The field is cleared after any attempt, including when chat was null or the send
				// failed.
				inputSaying.setText("");
			}
		}
	};
	
	/** 监听事件--录音按钮 */
	private View.OnTouchListener buttonRecordOnTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction())
	        {
	        // Pressing starts the recording and releasing stops it. Returning false leaves the
	        // event unconsumed.
	        case MotionEvent.ACTION_DOWN:
	            //按钮被按下
	        	startRecord();
	        	begin = System.currentTimeMillis();
	            break;
	        case MotionEvent.ACTION_UP:
	            //按钮抬起
	            stopRecord();
	            break;
	        default:
	            break;
	        }
			return false;
		}
	};
	/** 消息处理：提示、刷新列表、播放录音 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg){
			// Locks on the Handler instance, the same lock the record-loading thread takes in its
			// finally block.
			synchronized(this){
				// Any showing dialog is dismissed first, for every message code.
				if(progressDialog!=null && progressDialog.isShowing()){					
					progressDialog.dismiss();
				}
				
				switch(msg.what){
					case 0://弹出错误提示
						if(toastContent!=null){
							showToast(toastContent,Toast.LENGTH_SHORT);
							toastContent=null;
						}
						break;
					case 1://载入新消息
						int start,count;
						// Uses the same 30-message window as initParams.
						count = msgService.getCount(toUserid);
						start = (count-30>0)?count-30:0;
						msgList = msgService.getScrollData(toUserid, start, count);		
						mData = getData();
						adapter.notifyDataSetChanged();
						break;
					case 2://播放声音
						MediaPlayer player = null;
						try {
							// obj is a bare file name. It must resolve inside the record directory
							// and exist before playback starts.
							String file = (String)msg.obj;			
							File f = new File("/sdcard/miyou/record/"+file);
							if(isInRecordDir(file) && f.exists()){
								player = new MediaPlayer();
								player.setDataSource("/sdcard/miyou/record/"+file);
								player.prepare();
								player.start();
								// This spinner stays up until the completion listener releases the
								// player and dismisses it.
								progressDialog = ProgressDialog.show(M_T_RoomClient.this,"","\u6b63\u5728\u64ad\u653e.....",true);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();									
										progressDialog.dismiss();
									}
								});
								
							}else{
								Toast.makeText(M_T_RoomClient.this, "\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
							}				
						} catch (Exception e) {
							// If setup fails, the player is released before the toast.
							if (player != null) {
								player.release();
							}
							Toast.makeText(M_T_RoomClient.this, "\u5f55\u97f3\u6587\u4ef6\u5f02\u5e38", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			}
			
		}
	};
	/** 创建分页表情的 ImgAdapter  */
	public class ImgAdapter extends BaseAdapter{
		private Context context;
		public ImgAdapter(Context context){
			this.context=context;
		}	
		@Override
		public int getCount() {
			// imgsData must already be loaded by createChoiceImgsDialog.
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
            ImageView imageView =null;
            if (convertView == null){
            	// Reuses the recycled ImageView when the grid passes one in.
            	convertView = imageView = new ImageView(context);
            }else{
            	imageView = (ImageView) convertView;
            }		
            Map<String, Object> map = imgsData.get(position);
            imageView.setImageResource((Integer) map.get("drawableId"));
            imageView.setPadding(10, 10, 10, 10);
            // The tag carries the emoticon code that imgsOnItemClick reads.
            imageView.setTag((String)map.get("textValue"));
            return convertView;
		}
	}
	/** 消息实例*/
	private MessageListener messageListener = new MessageListener(){
		@Override
		public void processMessage(Chat chat, Message msg) {
			Log.i(getClass().getName(),"send chating");
		}	
	};
	/**监听事件--点击项*/
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			Map<String, Object> map = mData.get(position);
			//发送失败的文本消息：重新发送
			if(map.get("state").equals("2") && !(Boolean)map.get("isRecord")){
				if(chat !=null){
					try{
						String timestr = (String)map.get("id");
						// The stored record is found by id and marked "1". The update runs only
						// after sendMessage succeeds, so a failed resend keeps state "2".
						MultMsg msg = msgService.find(timestr);
					
						msg.setState("1");//发送中											
						Message newMsg = new Message();		
						newMsg.setProperty("CHAT_TYPE", msg.getType());
						newMsg.setProperty("CHAT_MESSAGE", msg.getMsgContent());						
						newMsg.setProperty("CHAT_FORM_NAME", username);
						newMsg.setProperty("CHAT_FORM_ID", userid);					
						JSONObject json = new JSONObject();
						json.put("CHAT_ID", timestr);
						newMsg.setBody(json.toString());
						chat.sendMessage(newMsg);
						
						msgService.update(timestr, msg);
						refreshSayingList();
					}catch(Exception e){
						Log.e(getClass().getName(), "ReSend ERROR",e);
					}	
				}
			}else if((Boolean)map.get("isRecord")){
				// loading keeps this particular dialog, so the finally block can tell it apart
				// from a playback dialog the handler may have opened in the meantime.
				final ProgressDialog loading = progressDialog  = ProgressDialog.show(M_T_RoomClient.this,"","\u6b63\u5728\u52a0\u8f7d.....",true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				new Thread(){
					public void run(){
						try {
							android.os.Message msg  = new android.os.Message();
							String filename = (String)map.get("sayContent");							
							// Names outside the record directory are refused before any download.
							if(!isInRecordDir(filename)){
								msg.what = 0;
								toastContent="\u5f55\u97f3\u4e0b\u8f7d\u5931\u8d25";
							}else if((Boolean)map.get("isMe")){
								msg.what = 2;
							}else{
								if(webDao.downloadRecord(filename)){//保存到本地
									msg.what = 2;
								}else{
									msg.what = 0;
									toastContent="\u5f55\u97f3\u4e0b\u8f7d\u5931\u8d25";
								}
							}
							// The handler plays the file for code 2, or shows toastContent for
							// code 0.
							msg.obj = filename;
							handler.sendMessage(msg);
						}catch(Exception e){
							Log.e(getClass().getName(), "Loading Record error");
						}finally{
							// The loading dialog is closed whatever the outcome; playback opens
							// its own dialog, which this leaves alone.
							synchronized(handler){
								// Dismisses only if progressDialog is still this thread's loading
								// dialog.
								if(progressDialog==loading && progressDialog.isShowing()){					
									progressDialog.dismiss();
									progressDialog  = null;
								}
							}
						}
					}
				}.start();
			}
		}
	};
	
	/** 列表项控件缓存*/
	public final class ViewHolder {
		/**
		 * Cached row views, stored in the row's tag.
		 */
		public TextView sayContent;
		public TextView sayTime;
		public TextView userName;
	}
	/** 适配器 消息历史*/
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context){
			this.mInflater=LayoutInflater.from(context);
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
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if(v==null){
				holder=new ViewHolder();
				v = mInflater.inflate(R.layout.say_view_item, null);
				/*消息 内容 */
				holder.sayContent=(TextView)v.findViewById(R.id.say_view_item_content);
				/*消息  时间*/
				holder.sayTime=(TextView)v.findViewById(R.id.say_view_item_time);
				/*消息  用户*/
				holder.userName=(TextView)v.findViewById(R.id.say_view_item_username);
				/** tag*/
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}	
			Map<String, Object> map = mData.get(position);
			
			// The state label comes from MultMsg.msgStateMap, with a leading space.
			String state = " "+MultMsg.msgStateMap.get((String)map.get("state"));
			if(!(Boolean)map.get("isRecord")){
				String sayContent = (String)map.get("sayContent");				
				SpannableString ss = new SpannableString(sayContent);
				// Every key is compiled as a regular expression, and each match gets its own image
				// span over the matched range.
				for(String key : imgsMap.keySet()){
					Drawable drawable = getResources().getDrawable(imgsMap.get(key));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					Pattern p = Pattern.compile(key);  
					Matcher m = p.matcher(sayContent);  
					while(m.find()){  
						ImageSpan span =  new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);  
						ss.setSpan(span, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);  
					}  			
				}			
				holder.sayContent.setText(ss);
				holder.sayContent.append(Html.fromHtml("&nbsp;&nbsp;<font color='green' size='8px'>"+state+"</font>"));
			}else{
				// Record rows show a play label, the size and seconds from fileInfo, and the
				// state.
				holder.sayContent.setText(Html.fromHtml(" &lt;\u70b9\u51fb\u64ad\u653e&gt; "+map.get("fileInfo")+"&nbsp;&nbsp;<font color='green' size='8px'>"+state+"</font>"));
				
			}
			holder.sayTime.setText((String)map.get("sayTime"));
			holder.userName.setText((String)map.get("CHAT_FORM_NAME"));
			// Own names are shown in blue, the contact's in red.
			if((Boolean)map.get("isMe")){
				holder.userName.setTextColor(Color.BLUE);
			}else{
				holder.userName.setTextColor(Color.RED);
			}		
			return v;
		}
	}
	/*广播 接收新消息 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			String fromID = intent.getStringExtra("MESSAGE_FORM_ID");		
			// Only messages from this contact reload the list and are consumed; others pass on to
			// lower-priority receivers.
			if(actionName.equals("com.landario.show_room_message") && fromID.equals(toUserid)){
				android.os.Message msg = new android.os.Message();
				msg.what=1;
				handler.sendMessage(msg);
				
				abortBroadcast();
			}
			if(actionName.equals("com.landario.net_connect")){
				// Once authenticated, the error view is hidden and the chat is created again. Before
				// the service is bound, or after it is lost, the error view stays.
				if(xmppManager!=null && xmppManager.isAuthenticated()){
					errorView.setVisibility(View.GONE);
					initChat();
				}else{
					errorViewContent.setText("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25 \uff0c\u70b9\u51fb\u8fde\u63a5");
				}
				abortBroadcast();
			}
		}
	};
}
