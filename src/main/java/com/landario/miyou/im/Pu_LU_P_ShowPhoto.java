/*
 * Shows one album photo: the photo's name is taken from the comma-separated USER_PHOTOS extra at
 * index location, then loaded through AsyncBitmapLoader from the server's upload/photo/com/ path,
 * with a local photos directory as the last argument. The callback puts the bitmap into the view
 * whenever it is called. A tap anywhere on the photo closes the screen.
 */
package com.landario.miyou.im;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;

/**
 * One photo of the album, large: the entry "location" of USER_PHOTOS. Tapping it goes back.
 */
public class Pu_LU_P_ShowPhoto extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_user_photo);
		Bundle bundle = getIntent().getExtras();
		// For example, USER_PHOTOS "a.jpg,b.jpg,c.jpg" with location 1 gives "b.jpg". A location
		// past the end of the list throws ArrayIndexOutOfBoundsException.
		String photoName = bundle.getString("USER_PHOTOS").split(",")[bundle.getInt("location")];
		ImageView photoView = (ImageView) findViewById(R.id.lookup_user_photo_view);
		Bitmap bitmap = new AsyncBitmapLoader().loadBitmap(photoView,
				miYouServer.getServerDomain() + "upload/photo/com/" + photoName,
				new AsyncBitmapLoader.ImageCallBack() {
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				}, "/sdcard/miyou/photos/com/");
		// When loadBitmap returns null, the default wall image fills the view until the callback
		// sets the real bitmap.
		if (bitmap == null) {
			photoView.setImageResource(R.drawable.wall_default_image);
		} else {
			photoView.setImageBitmap(bitmap);
		}
		photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
