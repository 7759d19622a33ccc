/*
 * Sign-in form that checks the phone and password lengths and saves the phone and an MD5 of the
 * password to preferences. It then calls webDao.submit on a worker thread. The result code reaches
 * handler: 0 shows an error toast, 1 opens the welcome screen, and 2 starts the background service
 * and opens Main. progressDialog and toastContent are shared by the worker and handler, both
 * guarded by the handler's monitor.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landario.miyou.im.util.Md5Encode;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.xmpp.ServiceManager;

/**
 * 注册提交按钮界面
 */
public class Submit extends BaseActivity {

    private EditText phoneEt;
    private EditText passwordEt;

    private ProgressDialog progressDialog;
    private String toastContent;
    private View.OnClickListener submitOnClickListener = new View.OnClickListener() {

        public void onClick(final View v) {
            final String phone = phoneEt.getText().toString();
            final String password = passwordEt.getText().toString();
            // Only lengths are checked: an 11-character phone with the password "abcdef" passes,
            // while "abcde" fails.
            if (phone.length() == 11 && password.length() > 5) {
                progressDialog = ProgressDialog.show(Submit.this, "", "正在提交.....", true);
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            final Message msg = new Message();
                            // The credentials are saved before submit is called and stay saved
                            // whatever the outcome.
                            sp.edit().putString("XMPP_USERNAME", phone).commit();
                            sp.edit().putString("XMPP_PASSWORD", new Md5Encode().getMD5ofStr(password))
                                    .commit();
                            int operation = webDao.submit();
                            // 0 means a wrong password, and 1 or 2 means success; any other value
                            // is reported as a failed submit.
                            if (operation == 0) {
                                toastContent = "对不起，密码错误";
                                msg.what = 0;
                            } else if (operation == 1 || operation == 2) {
                                // Nearby users, the user's own profile and the user list are
                                // loaded before the message is sent, and what carries the code
                                // itself so handler can choose the next screen.
                                webDao.getNearbyUsers(1);
                                webDao.getMySelf(true);
                                webDao.refreshEasyUserList();
								msg.what = operation;
                            } else {
                                toastContent = "对不起，提交失败";
                                msg.what = 0;
                            }
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            Log.e(this.getClass().getName(), e.getMessage(), e);
                            // Exceptions become the same failure toast, sent as an empty message
                            // 0.
                            toastContent = "对不起，提交失败";
                            handler.sendEmptyMessage(0);
                        } finally {
                            // Whichever runs first, this block or handleMessage, closes the
                            // dialog; the lock on handler keeps the two from overlapping.
                            synchronized (handler) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        }
                    }
                }.start();
            } else {
                showToast("手机号或密码格式错误，密码不能少于6位", Toast.LENGTH_SHORT);
            }
        }
    };

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // this is the handler, the same monitor the worker locks on.
            synchronized (this) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (msg.what) {
                case 0:
                    if (null != toastContent) {
                        showToast(toastContent, Toast.LENGTH_SHORT);
                        toastContent = null;
                    }
                    break;

                case 1:
                    goWelcomeView();
                    break;

                case 2:
                    goMain();
                    break;

                }
            }
        }

    };

    /** Called when the activity is first created. */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_view);
        phoneEt = (EditText) findViewById(R.id.submit_form_phone);
        passwordEt = (EditText) findViewById(R.id.submit_form_password);
        ((Button) findViewById(R.id.submit_form_submit)).setOnClickListener(submitOnClickListener);
        // Prefills the phone with the cached number.
        phoneEt.setText(cacheDao.getMyPhone());
    }

    private void goMain() {
        final ServiceManager serviceManager = new ServiceManager(this);
		// The notification sound is addressed as an android.resource URI built from the package
		// name and the raw resource id.
		serviceManager.setNotification(R.drawable.notify_icon, "android.resource://" + getPackageName() + "/" + R.raw.msg);
        serviceManager.startService();
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        // The running flag is set before Main starts; finish then keeps the back button from
        // returning to the form.
        cacheDao.setRun(true);
        startActivity(intent);
        finish();
    }

    private void goWelcomeView() {
        Intent intent = new Intent();
        intent.setClass(this, S_Welcome.class);
        startActivity(intent);
        // Closing the form here as well means back does not return to it after a successful
        // submit.
        finish();
    }

}
