/*
 * Shows the user's photos in a grid and lets each one be deleted after a confirm dialog. The list
 * of file names is rebuilt on every resume from the comma-separated "MY_PHOTOS" value in sp. The
 * adapter reads that shared list to load each image from the server's photo path, with a local
 * directory passed to the loader. A tap captures the file name and asks for confirmation. A worker
 * thread then calls webDao.deletePhoto and cacheDao.noCacheMyPhotos, and posts a message that the
 * handler turns into a grid refresh or a failure toast on the main thread.
 */
package com.landario.miyou.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.image.AsyncBitmapLoader;
import com.landario.miyou.im.view.BaseActivity;
import com.landario.miyou.im.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class M_Mo_MS_PhotosGrid extends BaseActivity  {

	/**
	 * Shared with MyAdapter, which reads this field directly; refreshGridView clears and refills
	 * the same list object in place, so the adapter sees the new contents after
	 * notifyDataSetChanged.
	 */
	private List<String> photoPathList;
    private GridView gridView;  
    private MyAdapter adapter;  
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookup_me_photos);
        
        gridView = (GridView)findViewById(R.id.lookup_me_photos_gridview);
        
        TextView txtViewMS = (TextView)findViewById(R.id.lookup_me_photos_title);
        txtViewMS.setText("我的相册");
        
        // The list is created before the adapter and before setAdapter, because the grid may call
        // getCount as soon as it has an adapter.
        photoPathList = new ArrayList<String>();
        adapter = new MyAdapter(M_Mo_MS_PhotosGrid.this);
   
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(OnItemClick);
        
        ImageButton btnReturn = (ImageButton)findViewById(R.id.lookup_me_photos_return);
        btnReturn.setOnClickListener(buttonReturnOnClickListener);
        
        ImageButton btnUpload = (ImageButton)findViewById(R.id.lookup_me_photos_upload);
        btnUpload.setOnClickListener(buttonUploadOnClickListener);
        
    }
    
    @Override
	public void onResume(){
    	super.onResume();
    	// Runs on the first start too, since onResume follows onCreate, so the grid is filled here
    	// rather than in onCreate and is reread each time the activity comes back to the front.
    	refreshGridView();
    }
    
    private void refreshGridView(){
		photoPathList.clear();
		// split drops trailing empty strings, so "a.jpg,b.jpg," gives two names, while ",a.jpg"
		// gives "" and "a.jpg"; the length check below skips the empty entry. An unset value ""
		// splits to one empty string, leaving the list empty.
		String[] photos = sp.getString("MY_PHOTOS", "").split(",");
		for (String p : photos){
			if (p.length() > 0){
				photoPathList.add(p);
			}
			Log.i(getClass().getName(), "gridview photo:" + p);
		}
		
		// An empty list only triggers a hint toast; the adapter then reports zero cells.
		if (photoPathList.size() == 0){
			showToast("没有照片哦，点击右上角按钮上传您的照片吧？", Toast.LENGTH_SHORT);
		}
		
		adapter.notifyDataSetChanged();
    }
    
	private View.OnClickListener buttonReturnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			M_Mo_MS_PhotosGrid.this.finish();
		}
	};
	
	private View.OnClickListener buttonUploadOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(M_Mo_MS_PhotosGrid.this, M_Mo_MS_UploadPhoto.class);
			M_Mo_MS_PhotosGrid.this.startActivity(intent);
		}
	};
	
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch views; what 1 means the delete succeeded, any other value means failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {  
        	if (msg.what == 1){
        		refreshGridView();
        	}else {
                showToast("对不起，删除失败", Toast.LENGTH_SHORT);
        	}
        }
    };
	
	/**
	 * A tap changes nothing by itself; the deletion starts only from the dialog's positive button.
	 */
	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener(){

		// The file name is read now, before the list can be rebuilt under the confirm dialog.
		public void onItemClick(AdapterView<?> arg0, View arg1, final int i,
				long arg3) {
			final String photo = photoPathList.get(i);
			CustomDialog.Builder builder = new CustomDialog.Builder(M_Mo_MS_PhotosGrid.this);  
	        builder.setMessage("要删除此照片吗");  
	        builder.setTitle("提示");  
	        builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	            	showToast("正在删除...", Toast.LENGTH_SHORT);
	            	// The network call runs off the main thread, and its result returns only
	            	// through handler, so views are touched only on the main thread.
	            	new Thread() {
	    				public void run() {
	    					
	    					Message msg = new Message();
	    					
	    					// The cache call runs only when the server delete succeeds; on failure
	    					// neither is touched and message 0 is sent.
	    					if (webDao.deletePhoto(photo)){
	    						cacheDao.noCacheMyPhotos(photo);
	    						msg.what = 1;
	    					} else {
	    						msg.what = 0;
	    					}
	    					
	    					handler.sendMessage(msg);
	    				}
	            	}.start();

	            	// The dialog closes at once while the worker thread keeps running, so the grid
	            	// changes only when the handler's message arrives.
	            	dialog.dismiss();  
	            }  
	        });  
	        builder.setNegativeButton("取消",  
	                new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {  
	                        dialog.dismiss();  
	                    }  
	                });  
	        builder.create().show();  
		}
		
	};
	
	/**
	 * Caches the cell's ImageView in the view's tag so findViewById runs once per inflated cell,
	 * not on every getView.
	 */
	public final class ViewHolder{
		public ImageView photoView; 
	}
	
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * One loader serves every cell of this adapter.
		 */
		private AsyncBitmapLoader asyncLoader = null;
		
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
			asyncLoader = new AsyncBitmapLoader();
		}

		public int getCount() {
			return photoPathList.size();
		}

		public Object getItem(int position) {
			return photoPathList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A new cell is inflated only when the grid has no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lookup_me_photos_item, null);
				holder.photoView = (ImageView)convertView.findViewById(R.id.lookup_me_photos_item_view);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder)convertView.getTag();
			}
			

			final String photo = photoPathList.get(position);
			// The URL is the server domain plus "upload/photo/com/" plus the file name, so "a.jpg"
			// becomes domain + "upload/photo/com/a.jpg". The last argument is a local directory.
			// The returned bitmap is used at once below, and the callback writes any later bitmap
			// into the ImageView it is handed.
			Bitmap bitmap = asyncLoader.loadBitmap(holder.photoView, (miYouServer.getServerDomain() + "upload/photo/com/" + photo), 
					new AsyncBitmapLoader.ImageCallBack(){

						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
						
					}, "/sdcard/miyou/photos/com/");
			
			// The placeholder also replaces whatever image a recycled cell was still showing from
			// an earlier position.
			if (bitmap == null){
				holder.photoView.setImageResource(R.drawable.wall_default_image);
			}else {
				holder.photoView.setImageBitmap(bitmap);
			}

			return convertView;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled (repeat count 0), not a held key. It reopens
		// M_Mo_MySelf with NEED_LOADING_MYSELF false and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, M_Mo_MySelf.class);
			Bundle bu = new Bundle();
			bu.putBoolean("NEED_LOADING_MYSELF", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bu);
			startActivity(intent);
			this.finish();
		}

		return false;
	}

}
