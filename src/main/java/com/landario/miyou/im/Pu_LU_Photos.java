/*
 * Shows a grid of one user's photos, passed in as a comma-separated list of names. onCreate titles
 * the screen by the user's sex, fills photoPathList and refreshes the adapter. Each cell builds
 * the photo's server address from its name and asks AsyncBitmapLoader for the picture. Tapping a
 * cell forwards the incoming bundle, plus the tapped index, to Pu_LU_P_ShowPhoto.
 */
package com.landario.miyou.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class Pu_LU_Photos extends BaseActivity {
	
	/**
	 * Photo file names, in the same order as the grid cells and the indexes sent on tap.
	 */
	private List<String> photoPathList;
	private MyAdapter adapter;	
	
	/**
	 * The launch extras, kept so a tap can forward them with the tapped index added.
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lookup_user_photos);
		
		this.gridView = (GridView) this.findViewById(R.id.lookup_user_photos_gridview);
		
		this.bundle = this.getIntent().getExtras();
		// Only the value "女" chooses the first title; any other value chooses the second.
		boolean female = this.bundle.getString("USER_SEX").equals("女");
		TextView titleV = (TextView)this.findViewById(R.id.lookup_user_photos_title);
		if (female) {
			
			titleV.setText("她的相册");
		}
		else {
		
			titleV.setText("他的相册");
		}
		
		this.photoPathList = new ArrayList<String>();
		this.adapter = new MyAdapter(this);
		this.gridView.setAdapter(this.adapter);
		
		this.gridView.setOnItemClickListener(this.OnItemClick);
		
		ImageButton buttonReturn = (ImageButton) this.findViewById(R.id.lookup_user_photos_return);
		buttonReturn.setOnClickListener(this.buttonReturnOnClickListener);
		
		this.photoPathList.clear();
		// String.split drops trailing empty pieces, so "a.jpg,b.jpg," gives two cells.
		String[] array = this.bundle.getString("USER_PHOTOS").split(",");
		for (String item : array) {
			
			this.photoPathList.add(item);
		}
		
		this.adapter.notifyDataSetChanged();
	}
	
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private AsyncBitmapLoader asyncLoader = null;
		
		public MyAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
		}

		@Override
		public int getCount() {

			return Pu_LU_Photos.this.photoPathList.size();
		}

		@Override
		public Object getItem(int position) {

			return Pu_LU_Photos.this.photoPathList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.lookup_user_photos_item, null);

				holder.photoView = (ImageView) convertView.findViewById(R.id.lookup_user_photos_item_view);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			
			String photoName = Pu_LU_Photos.this.photoPathList.get(position);
			
			Bitmap bitmap = null;
			
			// The photo's address is the server domain plus "upload/photo/com/" plus its name; a
			// bitmap returned at once is shown now, and the callback sets an image on the view
			// when one arrives later.
			bitmap = this.asyncLoader.loadBitmap(holder.photoView,
				
				Pu_LU_Photos.this.miYouServer.getServerDomain() + "upload/photo/com/" + photoName,
				
				new AsyncBitmapLoader.ImageCallBack() {

					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
	
						imageView.setImageBitmap(bitmap);
					}
								
				},
				
				"/sdcard/miyou/photos/com/");
			
			// While no bitmap has come back, the placeholder fills the cell, so a recycled view
			// never keeps the previous photo.
			if (bitmap == null) {
				
				holder.photoView.setImageResource(R.drawable.wall_default_image);
			}
			else {
				
				holder.photoView.setImageBitmap(bitmap);
			}
			
			return convertView;
		}
	}
	
	public final class ViewHolder {
		
		public ImageView photoView;
	}
	
	private GridView gridView;

	private View.OnClickListener buttonReturnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Pu_LU_Photos.this.finish();
		}

	};
	
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
			
			Intent intent = new Intent();
			intent.setClass(Pu_LU_Photos.this, Pu_LU_P_ShowPhoto.class);
			
			// Writes into the saved bundle itself, so each tap overwrites "location" with the
			// newest index.
			Pu_LU_Photos.this.bundle.putInt("location", location);
			intent.putExtras(Pu_LU_Photos.this.bundle);
			
			Pu_LU_Photos.this.startActivity(intent);
		}
	};
}
