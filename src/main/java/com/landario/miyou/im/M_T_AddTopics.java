/*
 * Lets the user submit a new topic under the parent id passed in the launching intent's extras.
 * onCreate shows an optional HTML description taken from the cached system config, then wires the
 * submit button. On submit, the input is checked, a progress dialog is shown and a worker thread
 * calls webDao.saveTopic. The worker stores the toast text in the shared toastContent field before
 * it posts what 1 (saved) or 0 (failed) to the handler. The handler then shows that text on the
 * main thread and closes the screen only on success.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.view.BaseActivity;

public class M_T_AddTopics extends BaseActivity {

	private EditText titleEt;
	private EditText contentEt;
	private ProgressDialog progressDialog;

	private String toastContent;

	private String parentId;// 父类Id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_save_view);
		
		String saveDescStr = cacheDao.getSysCon().get("topic_save");
		if(saveDescStr!= null && saveDescStr.length() > 0){
			((TextView)this.findViewById(R.id.topic_save_topic_desc)).setText(Html.fromHtml(saveDescStr)); 
		}

		Bundle bundle = this.getIntent().getExtras();
		this.parentId = bundle.getString("parentId");

		titleEt = (EditText) this.findViewById(R.id.topic_save_topic_title);
		contentEt = (EditText) this.findViewById(R.id.topic_save_topic_content);

		Button submit = (Button) this.findViewById(R.id.topic_save_topic_submit);
		submit.setOnClickListener(this.buttonSubmitClickListener);
	}

	private View.OnClickListener buttonSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String title = titleEt.getText().toString().trim();
			final String content = contentEt.getText().toString().trim();

			// Both values are trimmed first, so the title needs at least 5 characters ("Hello"
			// passes, "Hell" does not) and the content at least 80. Anything shorter only shows
			// the warning toast, and no request is made.
			if (title.length() > 4 && content.length() >= 80) {
				progressDialog = ProgressDialog.show(M_T_AddTopics.this, "", "正在提交.....", true);
				new Thread() {
					@Override
					public void run() {
						try {
							Message msg = new Message();
							boolean flag = webDao.saveTopic(title, parentId,"0", content);
							if (flag) {
								toastContent = "恭喜您，提交成功";
								msg.what = 1;
							} else {
								toastContent = "对不起，提交失败";
								msg.what = 0;
							}

							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(this.getClass().getName(),e.getMessage(), e);
							toastContent = "对不起，提交失败";
							handler.sendEmptyMessage(0);
						} finally {
							// The handler also dismisses the dialog, and both places check for
							// null and isShowing first, so whichever runs second finds nothing to
							// do.
							if (progressDialog != null&& progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					}
				}.start();

			} else {
				M_T_AddTopics.this.showToast("标题不得少于5个字，详情介绍不得少于80个字，请认真输入", Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * This handler is created while the activity's fields are initialised on the main thread, so
	 * handleMessage runs there and can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				switch (msg.what) {
				case 0: // 提交失败
					// The text is cleared after it is shown, so a later message without new text
					// does not repeat an old toast.
					if (toastContent != null) {
						showToast(toastContent, Toast.LENGTH_SHORT);
						toastContent = null;
					}
					break;
				case 1:// 提交成功
					if (toastContent != null) {
						showToast(toastContent, Toast.LENGTH_SHORT);
						toastContent = null;
					}

					// The screen closes only after a successful save, so after a failure the user
					// keeps the typed text and can submit again.
					M_T_AddTopics.this.finish();
					break;
				}
			}
		}
	};
}
