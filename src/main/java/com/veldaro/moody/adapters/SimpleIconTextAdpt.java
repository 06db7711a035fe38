/*
 * Shows a selectable list from parallel arrays stored in a map under the KEY_ constants, where the
 * texts are required and set the row count while codes, icon URLs and icon resources are optional.
 * The selected index marks one row with its end indicator, and refocusByCode moves that mark to
 * the row whose code matches. A row's icon comes from its resource id when that is positive,
 * otherwise from its URL through one ImageLoader shared by all rows, whose callback is checked
 * against the Holder's current url. Lookups by code return "" or null on a miss, and getItem
 * returns either the plain text or a new map of code and name.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.facilities.ImageLoader;
import com.pompeiicity.funamt.R;

import java.util.HashMap;

public class SimpleIconTextAdpt extends BaseAdapter {

	// keys
	public static String KEY_ICON_URL = "ICON_URL";
	/**
	 * Each key maps to an array indexed like the texts: ICON_URL and TEXT and CODE hold String[],
	 * ICON_RESOURCE holds int[].
	 */
	public static String KEY_ICON_RESOURCE = "ICON_RESOURCE";
	public static String KEY_TEXT = "TEXT";
	public static String KEY_CODE = "CODE";

	// index
	public int mSelected_index;
	/**
	 * Default row layout, replaced by the four-argument constructor.
	 */
	private int item_resource = R.layout.item_icon_text_selection;

	private Context mContext;
	private HashMap<String, Object> mData;

	/**
	 * Stays GONE unless at least one icon array was supplied.
	 */
	private int mIconVisibility = View.GONE;

	/**
	 * One loader for every row, so its bitmapCache serves icons across all positions.
	 */
	public ImageLoader mImageLoader;

	private String[] mCodes;
	private String[] mTexts;
	private String[] mIconUrls;
	private int[] mIconResources;

	public SimpleIconTextAdpt(Context mContext,
			HashMap<String, Object> data, int selected_index) {

		this.mContext = mContext;
		this.mData = data;
		// Absent keys leave the arrays null; mTexts must be present since getCount and getView
		// dereference it.
		if (mData.containsKey(KEY_CODE))
			this.mCodes = (String[]) mData.get(KEY_CODE);
		this.mTexts = (String[]) mData.get(KEY_TEXT);
		this.mIconUrls = (String[]) mData.get(KEY_ICON_URL);
		this.mIconResources = (int[]) mData.get(KEY_ICON_RESOURCE);
		mImageLoader = new ImageLoader();
		mSelected_index = selected_index;

		if (mIconUrls != null || mIconResources != null) {
			mIconVisibility = View.VISIBLE;
		}

	}

	public SimpleIconTextAdpt(Context mContext,
			HashMap<String, Object> data, int selected_index,
			int item_resource) {
		// The icon visibility and arrays are set by the delegated constructor before the layout is
		// replaced.
		this(mContext, data, selected_index);
		this.item_resource = item_resource;
	}

	@Override
	public int getCount() {
		return mTexts.length;
	}

	/**
	 * The first matching code becomes the selection, so codes {"a","b"} with "b" select 1; no
	 * match sets -1 so no row is marked, and null or empty codes leave the selection and the list
	 * untouched.
	 */
	public void refocusByCode(String code) {
		if (mCodes == null || mCodes.length == 0)
			return;
		for (int i = 0; i < mCodes.length; i++)
			if (mCodes[i].equals(code)) {
				mSelected_index = i;
				notifyDataSetChanged();
				return;
			}
		mSelected_index = -1;
		notifyDataSetChanged();
	}

	/**
	 * Returns "" whenever texts or codes are missing, the code is not found, or the codes array is
	 * longer than the texts array at the matching index.
	 */
	public String getTextByCode(String code) {
		if (mTexts == null)
			return "";
		if (mCodes == null || mCodes.length == 0)
			return "";
		for (int i = 0; i < mCodes.length; i++) {
			if (mCodes[i].equals(code)) {
				if (mTexts.length - 1 >= i) {
					return mTexts[i];
				} else {
					return "";
				}
			}
		}
		return "";
	}

	@Override
	public Object getItem(int position) {
		if (mTexts == null || mTexts.length == 0)
			return null;
		if (position > mTexts.length - 1)
			return null;

		// Without codes the row's String is returned; with codes a new map holding "code" and
		// "name" is built on each call.
		if (mCodes == null) {
			return mTexts[position];

		} else {
			String new_code = mCodes[position];
			String new_name = mTexts[position];
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("code", new_code);
			m.put("name", new_name);
			return m;
		}
	}

	/**
	 * Returns getItem for the first index whose code matches, or null when none does.
	 */
	public Object getItemByCode(String code) {
		
		if (mCodes == null || mCodes.length == 0)
			return null;
		for (int i = 0; i < mCodes.length; i++) {
			if ((mCodes[i]).equals(code)) {
				return getItem(i);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class Holder {
		LinearLayout holder;
		ImageView icon;
		TextView text;
		ImageView end_indicator;
		View start_indicator;
		// the icon url this row shows now
		String url;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String image_url = null;
		if (mIconUrls == null) {
			// "" marks a row with no URL, so the length check below skips loading for it.
			image_url = "";
		} else {
			image_url = mIconUrls[position];
		}
		Holder h;
		int image_resource = 0;
		if (mIconResources == null) {
			image_resource = 0;
		} else {
			image_resource = mIconResources[position];
		}
		String text = mTexts[position];

		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(mContext);
			convertView = li.inflate(item_resource, null);
			h = new Holder();
			h.holder = (LinearLayout) convertView.findViewById(R.id.holder);
			h.icon = (ImageView) convertView.findViewById(R.id.icon);
			h.end_indicator = (ImageView) convertView
					.findViewById(R.id.select_indecator_end);
			
			h.start_indicator = convertView
					.findViewById(R.id.select_indecator_start);
			h.text = (TextView) convertView.findViewById(R.id.text);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		// The adapter-wide visibility is applied first and the branches below may override it per
		// row.
		h.icon.setVisibility(mIconVisibility);
		h.url = image_url;

		// A positive resource id takes precedence over the URL; 0 means the row has no resource
		// icon.
		if (image_resource > 0) {
			h.icon.setVisibility(View.VISIBLE);
			h.icon.setImageResource(image_resource);
		} else {
			if (image_url.length() > 0) {
				h.icon.setVisibility(View.VISIBLE);
				if (mImageLoader.bitmapCache.containsKey(image_url)
						&& (mImageLoader.bitmapCache.get(image_url).get() != null)) {
					Bitmap b = mImageLoader.bitmapCache.get(image_url).get();
					h.icon.setImageBitmap(b);

				} else {
					final Holder holder = h;
					// A reused row drops the icon it showed before while its own loads.
					h.icon.setImageResource(R.drawable.nothing);
					
					// 40 density-independent pixels converted to pixels, so a density of 2.0 asks
					// for 80.
					int pixels = (int) (40 * mContext.getResources()
							.getDisplayMetrics().density);
					mImageLoader.loadBitmap(mContext, image_url, pixels,
							new ImageLoader.BitmapCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap,
										String url) {
									// An icon for a url the row no longer shows is dropped.
									if (!url.equals(holder.url)) return;
									if (bitmap != null) {
										holder.icon.setImageBitmap(bitmap);
									} else {
										Log.v("url null", url);
									}
								}

								@Override
								public void imageOnload(int totalSize,
										int downloadedSize, String url) {

								}

								@Override
								public void imageFailed(String exception,
										String url) {

								}
							});
				}
			} else {

				// A row without an icon keeps GONE if the adapter hides icons; otherwise INVISIBLE
				// keeps the icon's space in the layout.
				if (h.icon.getVisibility() == View.GONE) {
					h.icon.setVisibility(View.GONE);

				} else {
					h.icon.setVisibility(View.INVISIBLE);
				}

			}
		}

		h.text.setText(text);
		// The selected row shows only its end indicator; the start indicator is hidden in both
		// cases though its color still changes.
		if (position == mSelected_index) {

			h.start_indicator.setBackgroundColor(mContext.getResources()
					.getColor(R.drawable.donna_green));
			h.start_indicator.setVisibility(View.GONE);
			h.end_indicator.setVisibility(View.VISIBLE);

		} else {
			h.start_indicator.setBackgroundColor(mContext.getResources()
					.getColor(R.drawable.donna_black));
			h.end_indicator.setVisibility(View.GONE);
			h.start_indicator.setVisibility(View.GONE);
		}

		return convertView;
	}
}
