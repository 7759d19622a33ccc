/*
 * Shows the points-usage text from the cached system configuration entry use_get_point, rendered
 * as HTML. When that entry is missing or empty, the text view is left as the layout set it.
 */
package com.landario.miyou.im;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.landario.miyou.im.view.BaseActivity;

public class M_Mo_PointUse extends BaseActivity{
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_use_view);
		
		TextView content = (TextView) findViewById(R.id.point_use_content);
		String useGetPoint = cacheDao.getSysCon().get("use_get_point");
		if (useGetPoint != null && useGetPoint.length() > 0) {
			content.setText(Html.fromHtml(useGetPoint));
		}
	}
}
