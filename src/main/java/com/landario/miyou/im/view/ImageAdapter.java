/*
 * Supplies image cells to a GridView of bottom-menu tabs. getView shows images[position] on the
 * normal background, or selImages[position] on selBackground when the position equals focus.
 * SetFocus changes focus and calls notifyDataSetChanged, so every visible cell is redrawn with the
 * new state. selImages must be at least as long as images, because getCount counts images only.
 */
package com.landario.miyou.im.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * 底部菜单图片适配器: one image cell a tab; the focused cell shows its selected image and
 * background.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private int[] images;
	private int[] selImages;
	private int width;
	private int height;
	private int selBackground;
	private int background;
	/**
	 * focus starts at 0, so the first cell is drawn as selected until SetFocus is called.
	 */
	private int focus;

	public ImageAdapter(Context context, int[] images, int[] selImages, int width, int height,
			int selBackground, int background) {
		this.context = context;
		this.images = images;
		this.selImages = selImages;
		this.width = width;
		this.height = height;
		this.selBackground = selBackground;
		this.background = background;
	}

	public int getCount() {
		return images.length;
	}

	public Object getItem(int position) {
		// Each item is just its own position, because the adapter keeps no data objects.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void SetFocus(int index) {
		focus = index;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
		// Size, image and background are set on every call, so a recycled cell never keeps the
		// previous position's state.
		imageView.setLayoutParams(new GridView.LayoutParams(width, height));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		boolean selected = position == focus;
		imageView.setImageResource(selected ? selImages[position] : images[position]);
		imageView.setBackgroundResource(selected ? selBackground : background);
		return imageView;
	}
}
