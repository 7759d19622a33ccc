/*
 * Shows a welcome text taken from the cached system settings and rendered as HTML. The button
 * stores NO_FINISH_USER in preferences, then opens M_Mo_MySelf with NEED_LOADING_MYSELF set to
 * true and closes this screen.
 */
package com.landario.miyou.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landario.miyou.im.view.BaseActivity;

/**
 * 注册欢迎界面
 */
public class S_Welcome extends BaseActivity {

    private View.OnClickListener buttonGoNextClickListener = new View.OnClickListener() {

        public void onClick(final View v) {
            // commit writes the flag synchronously, before the next activity starts.
            sp.edit().putBoolean("NO_FINISH_USER", true).commit();
            Intent intent = new Intent();
            intent.setClass(S_Welcome.this, M_Mo_MySelf.class);
            Bundle bu = new Bundle();
            bu.putBoolean("NEED_LOADING_MYSELF", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bu);
            startActivity(intent);
            // Finishing keeps the back button from returning to this screen.
            finish();
        }
    };

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_view);
        // A missing or empty text leaves the layout's own content in place.
        final String welcomeStr = cacheDao.getSysCon().get("welcome");
        if (welcomeStr != null && welcomeStr.length() > 0) {
            ((TextView) findViewById(R.id.welcome_content)).setText(Html.fromHtml(welcomeStr));
        }

        ((Button) findViewById(R.id.welcome_gonext)).setOnClickListener(buttonGoNextClickListener);
    }
}
