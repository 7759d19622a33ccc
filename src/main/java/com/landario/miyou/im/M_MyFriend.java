/*
 * Builds the friends screen as a TabActivity: onCreate loads the layout, then adds two tabs
 * through addTab, and each tab gets an inflated tab_indicator view and an Intent that runs its
 * child activity. The search button starts M_MF_SearchFriends on top of this screen.
 */
package com.landario.miyou.im;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Friends tab: hosts 我喜欢的 (M_MF_MyLove) and 喜欢我的 (M_MF_LoveMe) as child activities, so they
 * sit two levels below Main; the search button opens M_MF_SearchFriends.
 */
public class M_MyFriend extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_friend_view);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "我喜欢的", M_MF_MyLove.class);
		addTab(tabHost, "喜欢我的", M_MF_LoveMe.class);
		((Button) findViewById(R.id.user_friend_search)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(M_MyFriend.this, M_MF_SearchFriends.class));
			}
		});
	}

	/**
	 * The label is used both as the tab's tag and as its shown text, so two tabs with the same
	 * label would share one tag.
	 */
	private void addTab(TabHost tabHost, String label, Class<?> activity) {
		// The indicator is inflated with no parent, so the tab widget supplies its layout
		// parameters when it adds the view.
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		((TextView) indicator.findViewById(R.id.tv_tab)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(indicator).setContent(new Intent(this, activity)));
	}
}
