/*
 * Shows one topic from the launching intent's extras and offers four actions: join or leave, chat
 * in the topic room, chat with the creator, or list the joiners. On create, a worker thread asks
 * webDao.isJoinTopic. Its ISJOIN or NOJOIN reply makes the handler set isJoin (1 joined, 0 not)
 * and the join button's text. The join button sends the opposite of the current isJoin through
 * webDao.joinTopic on a worker thread. That thread updates isJoin and toastText, then posts
 * JOIN_SUCCESS or FAILED. The handler runs on the main thread and is the only place that changes
 * the button.
 */
package com.landario.miyou.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.view.BaseActivity;

public class M_T_Lookup extends BaseActivity {

	private Button joinButton;// 报名按钮

	private int isJoin;// 是否参加话题
	private static final int FAILED = 0;
	private static final int JOIN_SUCCESS = 1;
	private static final int ISJOIN = 3;
	private static final int NOJOIN = 4;

	private String toastText;

	private String topicId;
	private String topicName; // 话题名字
	private String createUserPhone;
	private String createUserName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_view);

		Bundle bundle = this.getIntent().getExtras();
		topicId = bundle.getString("topicId");
		topicName = bundle.getString("topicName");
		createUserPhone = bundle.getString("createUserPhone");
		createUserName = bundle.getString("createUserName");
		// Treated as not joined until the reply to checkJoinOrNot arrives.
		isJoin = 0;

		TextView content = (TextView) findViewById(R.id.topic_content);
		content.setText(Html.fromHtml(bundle.getString("topicDesc")));

		TextView title = (TextView) findViewById(R.id.topic_title);
		title.setText(topicName);

		joinButton = (Button) findViewById(R.id.topic_btn_join_now);
		joinButton.setOnClickListener(buttonJoinNowClickListener);
		Button sayButton = (Button) findViewById(R.id.topic_btn_chat_now);
		sayButton.setOnClickListener(buttonChatNowClickListener);

		Button lookupUpButton = (Button) findViewById(R.id.topic_btn_look_creater);
		lookupUpButton.setOnClickListener(buttonLookCreaterClickListener);

		Button lookupDownButton = (Button) findViewById(R.id.topic_btn_look_joiner);
		lookupDownButton.setOnClickListener(buttonLookJoinerClickListener);

		this.checkJoinOrNot();
	}

	private View.OnClickListener buttonJoinNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new Thread() {
				@Override
				public void run() {
					Message msgHandler = new Message();
					// Requests the opposite of the current state. If isJoin is 1, join is 0; after
					// a successful call isJoin becomes 0 and the button switches back to the join
					// text.
					int join = (isJoin == 1) ? 0 : 1;
					boolean flag = M_T_Lookup.this.webDao.joinTopic(topicId,join);
					if (flag) {
						if (join == 1) {
							isJoin = 1;
							toastText = "恭喜您，报名成功";
						} else {
							isJoin = 0;
							toastText = "取消报名成功";
						}
						msgHandler.what = JOIN_SUCCESS;
					} else {
						// On failure isJoin is left as it was, so the button text stays correct.
						toastText = "对不起，操作失败";
						msgHandler.what = FAILED;
					}
					handler.sendMessage(msgHandler);
				}
			}.start();
		}
	};

	private View.OnClickListener buttonChatNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("CHAT_FORM_NAME", topicName);
			// The topic room id is "room_p" followed by the topic id, e.g. "12" gives "room_p12".
			bundle.putString("CHAT_FORM_ID", "room_p" + topicId);
			intent.putExtras(bundle);
			intent.setClass(M_T_Lookup.this, M_T_RoomClient.class);
			M_T_Lookup.this.startActivity(intent);
		}
	};

	private View.OnClickListener buttonLookCreaterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(M_T_Lookup.this, Pu_SayClient.class);
			Bundle bundle = new Bundle();
			bundle.putString("CHAT_FORM_NAME", createUserName);
			// The creator's phone is used as the chat id. This screen finishes afterwards, so Back
			// from that chat does not return here.
			bundle.putString("CHAT_FORM_ID", createUserPhone);
			intent.putExtras(bundle);
			M_T_Lookup.this.startActivity(intent);
			M_T_Lookup.this.finish();
		}
	};

	private View.OnClickListener buttonLookJoinerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(M_T_Lookup.this, M_T_L_Users.class);
			Bundle bundle = new Bundle();
			// M_T_L_Users reads this extra under the same "topicId" key.
			bundle.putString("topicId", topicId);
			intent.putExtras(bundle);
			M_T_Lookup.this.startActivity(intent);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JOIN_SUCCESS:
				// toastText is not cleared here, because every worker path sets it again before
				// posting JOIN_SUCCESS or FAILED.
				if (toastText != null && toastText.length() > 0) {
					showToast(toastText, Toast.LENGTH_SHORT);
				}
				if (isJoin == 0) {
					joinButton.setText("报名参加");
				} else {
					joinButton.setText("取消报名");
				}
				break;
			case FAILED:
				if (toastText != null && toastText.length() > 0) {
					showToast(toastText, Toast.LENGTH_SHORT);
				}
				break;
			// Replies from checkJoinOrNot set isJoin here on the main thread, where the join click
			// handler will later read it.
			case ISJOIN:
				isJoin = 1;
				joinButton.setText("取消报名");
				break;
			case NOJOIN:
				isJoin = 0;
				joinButton.setText("报名参加");
				break;
			}
		}
	};

	private void checkJoinOrNot() {
		new Thread() {
			@Override
			public void run() {
				Message msgHandler = new Message();
				boolean flag = M_T_Lookup.this.webDao.isJoinTopic(topicId);
				if (flag) {
					msgHandler.what = ISJOIN;
				} else {
					msgHandler.what = NOJOIN;
				}
				handler.sendMessage(msgHandler);
			}
		}.start();
	}
}
