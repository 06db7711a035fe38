/*
 * Feeds a list view with browse-history entries, each a map entry whose key is the history name
 * and whose value is a map holding category code, category name, last browsed date, last item id
 * and last item image. getView builds or reuses a row, fills title and date, and shows or hides
 * the check box by a shared flag. It then loads the thumbnail from the local cache or starts a
 * download. Rows are cached per position in soft references, so the collector may drop them, and
 * each lookup rechecks for null. Checking a row's box records its position and name in a
 * pending-removal map that callers read through getPendingRemoval.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.BrowseHistory;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BrowseHistoryListAdpt extends BaseAdapter {

	private String TAG = "BrowseHistoryListAdpt";
	private Context mContext;
	float screen_density;
	/**
	 * Entries from the history map, fixed in the order toArray gave when the adapter was built;
	 * positions index both this array and mViews, which must stay the same length.
	 */
	private Object[] mList;
	private ArrayList<SoftReference<View>> mViews;
	private boolean mCheckBoxShow = false;
	/**
	 * Checked rows awaiting removal, keyed by the position as a string and mapped to that row's
	 * history name; checking row 3 stores "3" mapped to its name.
	 */
	private Map<String, String> mPendingRemoval = new HashMap<String, String>();
	
	public BrowseHistoryListAdpt(Context context) {
		mContext = context;
		screen_density = mContext.getResources().getDisplayMetrics().density;
		if (mList == null)
			mList = BrowseHistory.get_history().entrySet().toArray();
		// One empty soft reference per entry so setSoftView can replace by index; nCopies shares a
		// single empty reference, and each slot is only ever replaced, never changed in place.
		mViews = new ArrayList<SoftReference<View>>(
				Collections.nCopies(mList.length, 
						new SoftReference<View>(null)));
	}
	
	public BrowseHistoryListAdpt(Context context, Map history) {
		// Delegating sets context and density; the list and view cache built there are then
		// replaced with ones made from the given map.
		this(context);
		mList = history.entrySet().toArray();
		mViews = new ArrayList<SoftReference<View>>(
				Collections.nCopies(mList.length, 
						new SoftReference<View>(null)));
	}

	@Override
	public int getCount() {
		return mList.length;
	}

	@Override
	public Object getItem(int position) {
		return ((Map.Entry) mList[position]).getValue();
	}
	
	public Map<String, String> getPendingRemoval() {
		return mPendingRemoval;
	}
	
	public void setPendingRemoval(int position) {
		mPendingRemoval.put(position +"", getHistoryName(position));
	}
	
	public void unsetPendingRemoval(int position) {
		mPendingRemoval.remove(position +"");
	}
	
	public String getHistoryCode(int position) {
		Map<String, String> map = (Map<String, String>) ((Map.Entry) mList[position]).getValue();
		return map.get(BrowseHistory.KEY_CATEGORY_CODE);
	}
	
	public String getHistoryName(int position) {
		return (String) ((Map.Entry) mList[position]).getKey();
	}
	
	public Map getMap(int position) {
		return (Map) ((Map.Entry) mList[position]).getValue();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setShowCheckBox(boolean show_state) {
		mCheckBoxShow = show_state;
		// notifyDataSetChanged makes visible rows run getView again, so the check box visibility
		// follows the new flag.
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null when the position is past the cache or the row's view has been collected.
	 */
	public View getSoftView(int position) {
		View view = null;
		
		if (mViews != null)
			if (position <= mViews.size()-1) {
				SoftReference<View> sf;
				sf = mViews.get(position);
				view = sf.get();
			}
		return view;
	}
	
	public void setSoftView(int position, View v) {
		SoftReference<View> sf;
		sf = new SoftReference<View>(v);
		mViews.set(position, sf);
	}
	
	private View createSoftView(int position) {
		View v;
		Holder h;
		
		v = LayoutInflater.from(mContext).inflate(R.layout.item_browse_history_list, null);
		h = new Holder();
		h.holder = (LinearLayout) v.findViewById(R.id.holder);
		h.image = (ImageView) v.findViewById(R.id.image);
		h.title = (TextView) v.findViewById(R.id.title);
		h.subtitle = (TextView) v.findViewById(R.id.subtitle);
		h.check_box = (CheckBox) v.findViewById(R.id.checkbox);
		// The check box tag holds the position that its click listener reads back to mark or
		// unmark the row.
		h.check_box.setTag(position);
		h.position = position;
		v.setTag(h);
		setSoftView(position, v);
		return v;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup vg) {
		Holder h;
		Map map = getMap(position);
		String categoryCode, name, date, record, image;
		
		categoryCode = (String) map.get(BrowseHistory.KEY_CATEGORY_CODE);
		name = (String) map.get(BrowseHistory.KEY_CATEGORY_NAME);
		date = (String) map.get(BrowseHistory.KEY_LAST_BROWSED_DATE);
		record = (String) map.get(BrowseHistory.KEY_LAST_ITEM_ID);
		image = (String) map.get(BrowseHistory.KEY_LAST_ITEM_IMAGE);
		
		// The soft-cached view for this position is used instead of the view the list passes in; a
		// fresh row is inflated when none is held or its holder belongs to another position.
		if (getSoftView(position) == null) {
			view = createSoftView(position);
			h = (Holder) view.getTag();
		} else {
			view = getSoftView(position);
			h = (Holder) view.getTag();
			if (h.position != position) {
				view = createSoftView(position);
				h = (Holder) view.getTag();
			}
		}
		// Clearing the image first keeps an earlier thumbnail from showing while the new one
		// loads.
		h.image.setImageResource(R.drawable.nothing);
		h.title.setText(name +" @ "+ record);
		h.subtitle.setText(date);

		if (mCheckBoxShow)
			h.check_box.setVisibility(View.VISIBLE);
		else
			h.check_box.setVisibility(View.GONE);
		
		setCheckClickListener(h.check_box);
		loadImage(position, image);
		return view;
	}
	
	private void setCheckClickListener(CheckBox check) {
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				int position = (Integer) v.getTag();
				if(check.isChecked())
					setPendingRemoval(position);
				else
					unsetPendingRemoval(position);
			}
		});
	}
	
	/**
	 * The size is 78 density-independent pixels in screen pixels, so at density 2.0 it is 156 by
	 * 156. A cached file that decodes is shown at once; otherwise a download is created unless
	 * this row's loader is still running.
	 */
	private void loadImage(final int position, String photo_url) {
		String local_url = GlobParams.getCache(photo_url);
		File file = new File(local_url);   
		final int image_size = (int) (78 * screen_density);

		View v = getSoftView(position);
		if (v != null) {
			final Holder h = (Holder) v.getTag();
			if (file.exists()) {
				Bitmap bmp = ImageWorker.getLocalBitmap(local_url, mContext, image_size, image_size);
				if (bmp != null) {
					h.image.setImageBitmap(bmp);
					return;
				}
			}

			if (h.image_loader == null || !h.image_loader.isRunning)
				h.image_loader = new DownloaderEx(photo_url, local_url, 1000L, new DownloaderEx.Callback() {
					@Override
					public void onProcessing(int so_far, int total) {}
					@Override
					public void onFinish(String file_url) {
						// By the time the download ends the row may have been collected or
						// rebuilt, so the view is looked up again and the bitmap set only if its
						// holder still has this position.
						View v = getSoftView(position);
						if (v != null) {
							Holder h = (Holder) v.getTag();
							if (position == h.position) {
								Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, image_size, image_size);
								if (bmp != null)
									h.image.setImageBitmap(bmp);
							}
						}
					}
					@Override
					public void onFailed(String file_url, String reason) {}
				});
		}
	}
	
	public static class Holder {
		public LinearLayout holder;
		public ImageView image;
		public TextView title, subtitle;
		public CheckBox check_box;
		public int position;
		public DownloaderEx image_loader;
	}
}
