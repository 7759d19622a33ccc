/*
 * Shows another user's profile, built from the launching intent's extras, and lets the viewer
 * toggle friend and blacklist status, set a note, report the user, or open chat, photos and joined
 * topics. Friend and blacklist state come from two cacheDao maps keyed by phone number, and
 * refreshMenu derives which menu rows are visible from them. Each server action runs webDao on a
 * new thread, updates cacheDao on success, then posts a numeric code to handler, which changes the
 * UI on the main thread. initUser must run before initView, because initView reads user.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.bean.EasyUser;
import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;

import java.util.Map;

/**
 * Shared state between the click listeners, their worker threads and handler lives in the fields
 * below.
 */
public class Pu_LookupUser extends BaseActivity{
	private RelativeLayout addFriendRl, delFriendRl, backupFriendRl, removeBlackRl, setBlackRl;
	private TextView backupTextView;
	private User user;
	private EasyUser easyUser;
	/**
	 * Both maps are keyed by user phone and reloaded from cacheDao: the false flag gives the
	 * friend list and the true flag gives the blacklist. The toggle listeners read them to decide
	 * whether to add or remove.
	 */
	private Map<String, EasyUser> friendMap, blackMap;
	private ProgressDialog progressDialog;
	/**
	 * backup is this user's note, or "" when no friend entry exists. toastContent is set by a
	 * worker thread before it sends code 0, and is cleared once shown so the same text is not
	 * shown twice.
	 */
	private String backup, toastContent;

	/**
	 * Passes findTag as the photo list. initView attaches this listener only when findTag contains
	 * "jpg".
	 */
	private View.OnClickListener btnGoPhotosOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bu=new Bundle();
			bu.putString("USER_PHOTOS", user.getFindTag());
			bu.putString("USER_SEX", user.getUserSex());
			intent.putExtras(bu);
			intent.setClass(Pu_LookupUser.this, Pu_LU_Photos.class);
			startActivity(intent);
		}
	};
	/**
	 * Message codes: 0 shows toastContent, 1 refreshes the menu, 2 and 3 report a friend or
	 * blacklist change, 4 a saved note, 5 a sent report. Every code first dismisses any showing
	 * progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0://异常
				if (toastContent != null) {
					showToast(toastContent, Toast.LENGTH_SHORT);
					toastContent = null;
				}
				break;
			case 1://刷新菜单
				refreshMenu();
				break;
			case 2://设置好友
				// The map is reloaded after the worker changed the cache, so the toast depends on
				// membership, not on which action ran. Example: a friend is removed, so
				// containsKey is false, the add row appears and the "not liked" toast shows.
				friendMap = cacheDao.getEasyUserMap(false);
				//刷新菜单
				if (friendMap.containsKey(user.getUserPhone())) {
					delFriendRl.setVisibility(View.VISIBLE);
					backupFriendRl.setVisibility(View.VISIBLE);
					addFriendRl.setVisibility(View.GONE);
					showToast("成功标注为喜欢", Toast.LENGTH_SHORT);
				} else {
					delFriendRl.setVisibility(View.GONE);
					backupFriendRl.setVisibility(View.GONE);
					addFriendRl.setVisibility(View.VISIBLE);
					showToast("成功标注为不喜欢", Toast.LENGTH_SHORT);
				}
				break;
			case 3://设置黑名单
				// Same pattern as case 2, using the blacklist map (flag true).
				blackMap = cacheDao.getEasyUserMap(true);
				//刷新菜单
				if (blackMap.containsKey(user.getUserPhone())) {
					removeBlackRl.setVisibility(View.VISIBLE);
					setBlackRl.setVisibility(View.GONE);
					showToast("成功拉入黑名单", Toast.LENGTH_SHORT);
				} else {
					removeBlackRl.setVisibility(View.GONE);
					setBlackRl.setVisibility(View.VISIBLE);
					showToast("已经移除黑名单", Toast.LENGTH_SHORT);
				}
				break;
			case 4://备注
				// An empty note clears the bracketed label rather than showing "()".
				if (backup.length() > 0) {
					backupTextView.setText("(" + backup + ")");
				} else {
					backupTextView.setText("");
				}
				//添加备注
				easyUser = new EasyUser(user.getUserPhone(), backup, false);
				cacheDao.addEasyUser(easyUser);
				
				showToast("备注成功", Toast.LENGTH_SHORT);
				break;
			case 5://举报
				showToast("谢谢您，举报成功", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Chat is opened with the user's phone as its id. This screen is finished, so going back from
	 * chat skips the profile.
	 */
	private View.OnClickListener btnSayOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Pu_LookupUser.this, Pu_SayClient.class);
			Bundle b = new Bundle();
			b.putString("CHAT_FORM_NAME", user.getUserName());
			b.putString("CHAT_FORM_ID", user.getUserPhone());
			intent.putExtras(b);
			startActivity(intent);
			Pu_LookupUser.this.finish();
		}
	};
	
	/**
	 * Passes name and phone under the keys Pu_Join_Topics reads from its extras.
	 */
	private View.OnClickListener btnActiveOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Pu_LookupUser.this, Pu_Join_Topics.class);
			Bundle b = new Bundle();
			b.putString("userName", user.getUserName());
			b.putString("userPhone", user.getUserPhone());
			intent.putExtras(b);
		
			startActivity(intent);
		}
	};
	
	/**
	 * The report dialog reuses the note dialog layout only for its single text field.
	 */
	private View.OnClickListener btnReportOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			View addressDialogView = LayoutInflater.from(Pu_LookupUser.this)
					.inflate(R.layout.lookup_user_backup_dialog, null);
			final EditText inputText = (EditText) addressDialogView.findViewById(R.id.lookup_user_backup_dialog_value);

			CustomDialog.Builder builder = new CustomDialog.Builder(
					Pu_LookupUser.this);
			builder.setTitle("请填写举报原因");
			builder.setContentView(addressDialogView);
			builder.setPositiveButton("提交",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final String inputValue = inputText.getText().toString().trim();
							// A blank reason, after trimming, sends nothing, shows a toast, and
							// does not call dismiss on the dialog.
							if (inputValue.length() > 0) { //验证举报原因
								progressDialog = ProgressDialog.show(Pu_LookupUser.this, "", "请等待.....", true);
								// The network call runs off the main thread, and its result
								// reaches the UI only through handler.
								new Thread() {
									public void run() {
										try {
											Message msg = new Message();
											boolean report = webDao.reportSomeOne(user.getUserPhone(), inputValue);
											if (report) {
												msg.what = 5;
											} else {
												// toastContent is assigned before sendMessage, so
												// the handler sees it when it processes code 0.
												toastContent = "操作失败";
												msg.what = 0;
											}
											handler.sendMessage(msg);
										} catch (Exception e) {
											Log.e(getClass().getName(),
													e.getMessage(), e);
											toastContent = "操作失败";
											handler.sendEmptyMessage(0);
										} finally {
											if (progressDialog != null
													&& progressDialog
															.isShowing()) {
												progressDialog.dismiss();
												progressDialog = null;
											}
										}
									};
								}.start();
								dialog.dismiss();
							} else {
								showToast("请填写举报原因", Toast.LENGTH_SHORT);
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();



		}
	};
	
	
	
	/**
	 * The add and delete buttons share this listener, and it chooses the direction from current
	 * friendMap membership. Example: phone not in friendMap, joinFriend returns true, an entry is
	 * cached, code 2 is sent, and the handler now finds the phone and shows the delete and note
	 * rows.
	 */
	private View.OnClickListener btnJoinOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			progressDialog = ProgressDialog.show(Pu_LookupUser.this, "", "请等待.....", true);
			new Thread() {
				public void run() {
					try {
						Message msg = new Message();
						if (friendMap.containsKey(user.getUserPhone())) {//存在删除
							boolean dele = webDao.deleteFriend(user.getUserPhone());
							if (dele) {
								// The local entry is removed only after the server confirmed. A
								// false result leaves the cache unchanged and sends code 0.
								cacheDao.removeEasyUser(user.getUserPhone(), false);
								msg.what = 2;
							} else {
								toastContent = "操作失败";
								msg.what = 0;
							}
						} else {//不存在添加
							boolean add = webDao.joinFriend(user.getUserPhone());
							if (add) {
								// The new friend entry carries the current backup value, which is
								// "" unless refreshMenu found an earlier note.
								EasyUser e = new EasyUser(user.getUserPhone(), backup, false);
								cacheDao.addEasyUser(e);
								msg.what = 2;
							} else {
								toastContent = "操作失败";
								msg.what = 0;
							}
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
						toastContent = "操作失败";
						handler.sendEmptyMessage(0);
					} finally {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				};
			}.start();
		}
	};
	
	/**
	 * The blacklist toggle mirrors the friend toggle. It picks set or remove from blackMap
	 * membership and caches entries with the blacklist flag true.
	 */
	private View.OnClickListener btnBanOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			progressDialog = ProgressDialog.show(Pu_LookupUser.this, "", "请等待.....", true);
			new Thread() {
				public void run() {
					try {
						Message msg = new Message();
						if (blackMap.containsKey(user.getUserPhone())) {//存在移出
							boolean dele = webDao.removeBan(user.getUserPhone());
							if (dele) {
								cacheDao.removeEasyUser(user.getUserPhone(), true);
								msg.what = 3;
							} else {
								toastContent = "操作失败";
								msg.what = 0;
							}
						} else {//不存在添加
							boolean add = webDao.setBan(user.getUserPhone());
							if (add) {
								EasyUser e = new EasyUser(user.getUserPhone(), backup, true);
								cacheDao.addEasyUser(e);
								msg.what = 3;
							} else {
								toastContent = "操作失败";
								msg.what = 0;
							}
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
						toastContent = "操作失败";
						handler.sendEmptyMessage(0);
					} finally {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				};
			}.start();
		}
	};
	
	/**
	 * Notes are offered only for users already in friendMap. Otherwise a toast asks the viewer to
	 * add them first.
	 */
	private View.OnClickListener btnBackupOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if (friendMap.containsKey(user.getUserPhone())) {
				View addressDialogView = LayoutInflater.from(Pu_LookupUser.this).inflate(R.layout.lookup_user_backup_dialog, null);
				final EditText inputText = (EditText) addressDialogView
						.findViewById(R.id.lookup_user_backup_dialog_value);
				// The field is prefilled with the current note so the user edits rather than
				// retypes it.
				inputText.setText(backup);
				CustomDialog.Builder builder = new CustomDialog.Builder(
						Pu_LookupUser.this);
				builder.setTitle("设置备注");
				builder.setContentView(addressDialogView);
				builder.setPositiveButton("保存",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								final String inputValue = inputText.getText()
										.toString().trim();
								// Trimmed notes of up to 8 characters are accepted, including
								// empty, which clears the note. Example: 9 characters show a toast
								// and send no request.
								if (inputValue.length() <= 8) { //验证备注长度
									progressDialog = ProgressDialog.show(Pu_LookupUser.this, "", "请等待.....", true);
									new Thread() {
										public void run() {
											try {
												Message msg = new Message();
												boolean add = webDao.backupFriend(user.getUserPhone(), inputValue);
												if (add) {
													// backup changes only on server success and before
													// the message is sent, so handler case 4 displays
													// and caches the new value.
													backup = inputValue;
													msg.what = 4;
												} else {
													toastContent = "操作失败";
													msg.what = 0;
												}
												handler.sendMessage(msg);
											} catch (Exception e) {
												Log.e(getClass().getName(), e.getMessage(), e);
												toastContent = "操作失败";
												handler.sendEmptyMessage(0);
											} finally {
												if (progressDialog != null
														&& progressDialog.isShowing()) {
													progressDialog.dismiss();
													progressDialog = null;
												}
											}
										};
									}.start();
									dialog.dismiss();
								} else {
									showToast("备注不得超过8个字",
											Toast.LENGTH_SHORT);
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				showToast("请先加为好友", Toast.LENGTH_SHORT);
			}
			
		}
	};
	
	/**
	 * Each profile field is read from the extras under its own key. Names must match what the
	 * launching screen put in.
	 */
	private void initUser() {
		Bundle bundle = getIntent().getExtras();
		
		user = new User(bundle.getInt("userId"), bundle.getString("userPhone"), bundle.getString("userName"),
				bundle.getString("userIcon"), bundle.getString("userSex"), bundle.getString("findTag"),
				bundle.getString("distance"), bundle.getString("sinoProbe"), bundle.getString("workYears"),
				bundle.getString("perMarker"), bundle.getString("company"), bundle.getString("lastLoginTime"),
				bundle.getString("professionParentName"), bundle.getString("professionSonName"),
				bundle.getBoolean("online"));

	}
	/**
	 * Order matters: the layout first, then user, then initView (which reads user and the menu
	 * rows), then the menu listeners. Add and delete share one toggle listener, as do set and
	 * remove blacklist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_user_view);
		initUser();
		initView();
		
		//menu
		final ImageButton addFriendBtn=(ImageButton)findViewById(R.id.lookup_user_menu_add_friend);
		addFriendBtn.setOnClickListener(btnJoinOnClickListener);
		final ImageButton delFriendBtn=(ImageButton)findViewById(R.id.lookup_user_menu_del_friend);
		delFriendBtn.setOnClickListener(btnJoinOnClickListener);
		final ImageButton backupFriendBtn=(ImageButton)findViewById(R.id.lookup_user_menu_backup_friend);
		backupFriendBtn.setOnClickListener(btnBackupOnClickListener);
		final ImageButton setBlackBtn=(ImageButton)findViewById(R.id.lookup_user_menu_add_black);
		setBlackBtn.setOnClickListener(btnBanOnClickListener);
		final ImageButton removeBlackBtn=(ImageButton)findViewById(R.id.lookup_user_menu_remove_black);
		removeBlackBtn.setOnClickListener(btnBanOnClickListener);
		final ImageButton btnSay=(ImageButton)findViewById(R.id.lookup_user_menu_say);
		btnSay.setOnClickListener(btnSayOnClickListener);
	}
	/**
	 * Looks up the menu rows and labels, fills gendered texts and profile fields, and ends with
	 * refreshMenu so the menu rows match the cache on first display.
	 */
	private void initView(){
	
		addFriendRl = (RelativeLayout) findViewById(R.id.lookup_user_menu_rl_add_friend);
		delFriendRl = (RelativeLayout) findViewById(R.id.lookup_user_menu_rl_delete_friend);
		backupFriendRl = (RelativeLayout) findViewById(R.id.lookup_user_menu_rl_backup);
		removeBlackRl = (RelativeLayout) findViewById(R.id.lookup_user_menu_rl_remove_black);
		setBlackRl = (RelativeLayout) findViewById(R.id.lookup_user_menu_rl_set_black);
		backupTextView = (TextView) findViewById(R.id.lookup_user_backup);
		
		//标题
		final boolean female = user.getUserSex().equals("女");
		final TextView titleV = (TextView) findViewById(R.id.lookup_user_title);
		if (female) {
			titleV.setText("她的资料");
		} else {
			titleV.setText("他的资料");
		}
		
		//举报
		final Button reportBtn = (Button) findViewById(R.id.lookup_user_report);
		if(female){
			reportBtn.setText("我要举报她");
		}else{
			reportBtn.setText("我要举报他");
		}
		reportBtn.setOnClickListener(btnReportOnClickListener);
		
		//他们参与的活动
		final Button activeBtn = (Button) findViewById(R.id.lookup_user_actives);
		if(female){
			activeBtn.setText("她参与过的");
		}else{
			activeBtn.setText("他参与过的");
		}
		activeBtn.setOnClickListener(btnActiveOnClickListener);
		
		//照片
		if (user.getFindTag().contains("jpg")) {
			Button goPhotoBtn = (Button) findViewById(R.id.lookup_user_photos);
			goPhotoBtn.setOnClickListener(btnGoPhotosOnClickListener);
			goPhotoBtn.setVisibility(View.VISIBLE);
			if (female) {
				goPhotoBtn.setText("她的相册");
			} else {
				goPhotoBtn.setText("他的相册");
			}
		}
		//头像
		final ImageView userIcon = (ImageView) findViewById(R.id.lookup_user_icon);
		// userIcon is used as a local file path. decodeFile returns null when the file is missing
		// or cannot be decoded, and then a default drawable chosen by sex is shown.
		Bitmap bitmap = BitmapFactory.decodeFile(user.getUserIcon());
		if(bitmap==null) {
			if (female) {
				userIcon.setImageResource(R.drawable.female);
			} else {
				userIcon.setImageResource(R.drawable.male);
			}
		} else {
			userIcon.setImageBitmap(bitmap);
		}

		//昵称
		final TextView userName = (TextView) findViewById(R.id.lookup_user_username);
		userName.setText(user.getUserName());
		//签名
		final TextView perMarker = (TextView) findViewById(R.id.lookup_user_per_marker);
		perMarker.setText(user.getPerMarker());
		//年龄
		final TextView age = (TextView) findViewById(R.id.lookup_user_age);
		// The age label is filled from workYears.
		age.setText(user.getWorkYears() + "岁 ");
		//性别
		final TextView sex = (TextView) findViewById(R.id.lookup_user_sex);
		sex.setText(user.getUserSex());
		//在线
		final TextView onlineView = (TextView) findViewById(R.id.lookup_user_online);
		// online may be null. Null is treated as offline, and the check avoids unboxing a null
		// Boolean.
		if (user.getOnline()!=null && user.getOnline()) {
			onlineView.setText("在线");
			onlineView.setTextColor(Color.BLUE);
		} else {
			onlineView.setText("离线");
			onlineView.setTextColor(Color.GRAY);
		}
		//距离
		final TextView distanceTime = (TextView) findViewById(R.id.lookup_user_distance_time);
		distanceTime.setText(user.getDistance() + " " + user.getLastLoginTime());
		
		//所属
		final TextView infoDetail = (TextView) findViewById(R.id.lookup_user_company);
		infoDetail.setText("公司或学校：" + user.getCompany());
		//用户编号
		final TextView systemNo = (TextView) findViewById(R.id.lookup_user_sys_no);
		systemNo.setText(String.valueOf(user.getUserId()));
		
		
		
		
		refreshMenu();
		
	}
	
	
	/**
	 * Reloads both maps, takes the note from the friend entry, and sets each pair of rows so that
	 * exactly one of add/delete and one of set/remove blacklist is visible.
	 */
	private void refreshMenu() {
		friendMap = cacheDao.getEasyUserMap(false);
		blackMap = cacheDao.getEasyUserMap(true);
		//备注
		easyUser = friendMap.get(user.getUserPhone());
		if (easyUser != null) {
			backup = easyUser.getBackup();
		} else {
			backup = "";
		}
		// The label is only set here when a note exists; an empty note leaves the current text as
		// it is.
		if (backup.length() > 0) {
			backupTextView.setText("(" + backup + ")");
		}
		//好友菜单
		if (friendMap.containsKey(user.getUserPhone())) {
			delFriendRl.setVisibility(View.VISIBLE);
			backupFriendRl.setVisibility(View.VISIBLE);
			addFriendRl.setVisibility(View.GONE);
		} else {
			delFriendRl.setVisibility(View.GONE);
			backupFriendRl.setVisibility(View.GONE);
			addFriendRl.setVisibility(View.VISIBLE);
		}
		//黑名单
		if (blackMap.containsKey(user.getUserPhone())) {
			removeBlackRl.setVisibility(View.VISIBLE);
			setBlackRl.setVisibility(View.GONE);
		} else {
			removeBlackRl.setVisibility(View.GONE);
			setBlackRl.setVisibility(View.VISIBLE);
		}
	}
}
