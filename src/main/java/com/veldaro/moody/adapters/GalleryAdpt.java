/*
 * Shows picked images as a grid of square tiles, each half the screen width, with an optional
 * camera tile at position 0 that launches the system camera. Tapping any other tile flips its
 * checkbox and records the choice through setCheckState. The record goes both into the row map's
 * KEY_CHECKED value and into mCheckedItems, which maps the position string to the image URL. In
 * single-select mode the first tap returns that URL to the hosting activity and finishes it. The
 * Context passed in must be an Activity, since loading, camera launch and result delivery all cast
 * it.
 */
package com.veldaro.moody.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldaro.funamt.ActivityFileBrowser;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.SmoothImageLoader;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GalleryAdpt extends BaseAdapter {
	
public static String KEY_IMAGE_URL = "KEY_IMAGE_URL";
public static String KEY_CHECKED = "KEY_CHECKED";
public static String VALUE_CAMERA = "VALUE_CAMERA";

/**
 * Cast to Activity for image display, camera launch and setResult, so it has to be one.
 */
private Context mContext;
private ArrayList<Map<String, String>> mData;
/**
 * Position as a decimal string mapped to image URL, filled and emptied only by setCheckState.
 */
private Map<String, String> mCheckedItems;
private boolean mNeedCam = false;
private boolean mMultiSelect = false;
private int mPadding;
SmoothImageLoader mImageLoader;

class Holder {
	public ImageView image;
	public FrameLayout container;
	public CheckBox check;
	public ImageLoader image_loader;
	public LinearLayout click_view;
}

public GalleryAdpt(Context c, ArrayList<Map<String, String>> data, boolean multiselect) {
	mContext = c;	
	mData = data;
	mMultiSelect = multiselect;
	mCheckedItems = new HashMap<String, String>();
	
	// Two density-independent pixels, subtracted once from the screen width before halving into
	// two columns.
	mPadding = (int)(2 * mContext.getResources().getDisplayMetrics().density);
	
	// Example: width 1080 and density 2 give padding 4, so each tile is (1080 - 4) / 2 = 538
	// pixels.
	int image_size = (ImageWorker.getScreenSize(mContext).x  - mPadding)/2;
	
	mImageLoader = new SmoothImageLoader(mContext, image_size, image_size);
}

/**
 * With need_cam, a camera row is inserted at index 0 of the caller's own list, so every image
 * position shifts up by one.
 */
public GalleryAdpt(Context c, ArrayList<Map<String, String>> data, boolean multiselect, boolean need_cam) {
	this(c, data, multiselect);
	mNeedCam = need_cam;
	if (mNeedCam) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_IMAGE_URL, VALUE_CAMERA);
		mData.add(0, map);
	}
}

@Override
public int getCount() {	
	return (mData != null) ? mData.size() : 0;
}

public Map<String, String> getCheckedItems() {
	return mCheckedItems;
}

@Override
public Object getItem(int position) {	
	return mData.get(position);
}

@Override
public long getItemId(int position) {	
	return position;
}

@Override
public View getView(final int position, View v, ViewGroup parent) {	
	final Map<String, String> map = mData.get(position);
	String image_url = map.get(KEY_IMAGE_URL);
	String check_state = map.get(KEY_CHECKED);

	Holder holder;
	if (v == null) {
		holder = new Holder();
		v = (LayoutInflater.from(mContext)).inflate(R.layout.item_gallery, null);
		holder.click_view = (LinearLayout)v.findViewById(R.id.click_view);
		holder.container = (FrameLayout)v.findViewById(R.id.container);
		holder.image = (ImageView)v.findViewById(R.id.image);
		holder.check = (CheckBox)v.findViewById(R.id.checkbox);
		
		v.setTag(holder);
	}
	else {
		holder = (Holder)v.getTag();
	}
		
	if (image_url.equals(VALUE_CAMERA)) {
		holder.check.setVisibility(View.GONE);		
	}
	else {
		if (mMultiSelect) {
			holder.check.setVisibility(View.VISIBLE);
		}
		else {
			holder.check.setVisibility(View.GONE);
		}
		// KEY_CHECKED must be present on every image row, since it is compared without a null
		// check.
		if (check_state.equals("1")) {
			holder.check.setChecked(false);
		}
		else {
			holder.check.setChecked(true);
		}
	}
	
	loadImage(holder, image_url);
	setClickListener(holder, position);
	
	return v;
}

/**
 * Resets the tile to a blank drawable before the loader fills it, so a recycled view does not
 * briefly show the previous row's image.
 */
public void loadImage(Holder h, String image_url) {
	int image_size = (ImageWorker.getScreenSize(mContext).x  - mPadding)/2;
	h.image.setImageResource(R.drawable.nothing);
	
	ViewGroup.LayoutParams params = h.container.getLayoutParams();
	params.height = image_size;
	params.width = image_size;
	
	h.container.setLayoutParams(params);
	h.image.setTag(image_url);
	h.click_view.setTag(image_url);
	
	if (image_url.equals(VALUE_CAMERA)) {
		h.image.setImageResource(R.drawable.ic_action_camera_holo_dark);
	}
	else {
		mImageLoader.DisplayImage(image_url, (Activity)mContext, h.image);
	}
	
}

public void setClickListener(final Holder h, final int index) {
	h.click_view.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The camera tile is recognised by position alone, which matches because the
			// constructor puts it at index 0.
			if (index == 0 && mNeedCam) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(GlobParams.TEMP_SHOOT);					
				// Any earlier capture is removed first, so a file at this path after the camera
				// returns comes from this capture.
				if (file.exists()) {
					file.delete();
				}
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				((Activity)mContext).startActivityForResult(intent, GlobParams.ACTIVITY_CODE_CAMERA_INTENT);
			}
			else {
				boolean isChecked = h.check.isChecked();
				if (isChecked) {
					h.check.setChecked(false);
				}
				else {
					h.check.setChecked(true);
				}

				setCheckState(h.check.isChecked(), index);		
				
				// In single-select mode the checkbox is hidden but still toggled, and the tapped
				// URL is returned through the activity's own intent as the result.
				if (mMultiSelect == false) {
					Map<String, String> map = mData.get(index);
					((Activity)mContext).getIntent().putExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM, map.get(KEY_IMAGE_URL));
					((Activity)mContext).setResult(Activity.RESULT_OK, ((Activity)mContext).getIntent());
					((Activity)mContext).finish();
				}
			}
		}		
	});
}

// KEY_CHECKED holds "2" for checked items and "1" for unchecked ones
public void setCheckState(boolean isChecked, int index) {	
	String key = index + "";	
	if (isChecked) {
		Map<String, String> map = mData.get(index);
		map.put(KEY_CHECKED, "2");		
		mData.set(index, map);
		
		// Keys are positions, for example index 3 becomes "3", so checking the same tile twice
		// leaves one entry.
		if (!mCheckedItems.containsKey(key)) {
			mCheckedItems.put(key, map.get(KEY_IMAGE_URL));
		}
	}
	else {
		Map<String, String> map = mData.get(index);
		map.put(KEY_CHECKED, "1");	
		mData.set(index, map);
		
		if (mCheckedItems.containsKey(key)) {
			mCheckedItems.remove(key);
		}
	}	
}
}
