/*
 * Displays one notification from the intent's NOTIFICATION_TITLE and NOTIFICATION_URI extras,
 * rebuilding the screen on each resume. A value starting with "http:" or "https:" opens in a
 * WebView; any other value is shown as HTML text. The screen closes once it stops, or at once when
 * the value is empty.
 */
package com.landario.miyou.im;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.landario.miyou.im.view.BaseActivity;

public class Pu_LookupNotice extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.d(this.getClass().getName(), "Pu_LookupNotice onCreate...");
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		Log.d(this.getClass().getName(), "Pu_LookupNotice onResume...");
		
		// Read in onResume rather than onCreate, so the layout and content are set again each time
		// the screen returns.
		Bundle bundle = this.getIntent().getExtras();
		
		String notificationTitle = bundle.getString("NOTIFICATION_TITLE");
		
		String notificationUri = bundle.getString("NOTIFICATION_URI");
		
		this.initView(notificationTitle, notificationUri);
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Finishing on stop means this screen never stays behind other screens once hidden.
		this.finish();
	}
	
	private void initView(String notificationTitle, String notificationUri) {
		
		// With no value to show, no layout is set and the screen closes straight away.
		if (notificationUri == null || notificationUri.length() <= 0) {
			
			this.finish();
			return;
		}
		
		// Only the prefixes "http:" and "https:" load a web page. Any other value is itself
		// rendered as HTML text.
		if (notificationUri.startsWith("http:") || notificationUri.startsWith("https:")) {
			
			this.setContentView(R.layout.notice_web_content);
			
			TextView webTitle = (TextView)this.findViewById(R.id.notice_web_title);
			webTitle.setText(notificationTitle);
			
			WebView webContent = (WebView)this.findViewById(R.id.notice_web_content);
			webContent.loadUrl(notificationUri);
		}
		else {
			
			this.setContentView(R.layout.notice_html_content);
			
			TextView htmlTitle = (TextView)this.findViewById(R.id.notice_html_title);
			htmlTitle.setText(notificationTitle);
			
			TextView htmlContent = (TextView)this.findViewById(R.id.notice_html_content);
			htmlContent.setText(Html.fromHtml(notificationUri));
		}
	}
}
