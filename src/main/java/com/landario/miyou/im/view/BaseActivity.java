/*
 * Base for the app's screens: onCreate opens the private SHARE_PREFERENCES store and builds the
 * cache DAO, the web DAO and the MiYouServer instance from that one preferences object. Subclasses
 * must call super.onCreate before they use any of these fields, which are null until then.
 */
package com.landario.miyou.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.landario.miyou.im.constant.MiYouServer;
import com.landario.miyou.im.dao.CacheDao;
import com.landario.miyou.im.dao.WebDao;
import com.landario.miyou.im.dao.impl.CacheDaoImpl;
import com.landario.miyou.im.dao.impl.WebDaoImpl;

/**
 * Base for the screens: the shared preferences and the DAOs are ready once onCreate has run.
 */
public class BaseActivity extends Activity {
	protected SharedPreferences sp;
	protected CacheDao cacheDao;
	protected WebDao webDao;
	protected MiYouServer miYouServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
		cacheDao = new CacheDaoImpl(sp);
		webDao = new WebDaoImpl(sp);
		miYouServer = MiYouServer.getInstance(sp);
	}

	/**
	 * duration is passed straight to Toast.makeText, so it takes Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	protected void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}
}
