/*
 * A list adapter that shows one row per person map, with a name, a mood message and a profile
 * photo. Each row's view is stored in that row's own map under KEY_VIEW through a SoftReference,
 * and getView takes its view from there instead of the recycled view Android passes in. A view is
 * rebuilt when the reference was cleared or when its Holder was made for a different picture key.
 * Photos come from a local cache file when one exists; otherwise a DownloaderEx fetches them, and
 * its finish callback looks the row's view up again by position before setting the bitmap.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class PeopleAdpt extends BaseAdapter {
	private Context mContext;
	private ArrayList<Map> mList;
	private String TAG = "MyThingsAdpt";
	private View.OnClickListener mClickListener;
	/**
	 * Map key under which each row's map holds the SoftReference to that row's view.
	 */
	public static String KEY_VIEW = "view";
	/**
	 * Kept as a float so the finish callback can size downloaded photos to 80 density units.
	 */
	float screen_density;
	
	public PeopleAdpt (Context context, ArrayList<Map> list, View.OnClickListener click_listener) {
		mContext = context;
		mList = list;
		screen_density = mContext.getResources().getDisplayMetrics().density; 
		mClickListener = click_listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns null when the list is null, when the position is past the end, when the row has no
	 * stored view, or when the collector has cleared it. For example, with 3 rows and position 3
	 * the check 3 > 2 holds and null is returned.
	 */
	public View getSoftView(int position) {
		View view;
		if(mList == null) {
			view = null;
		} else {
			if(position > mList.size() - 1) {
				view = null;
			} else {
				if(mList.get(position).containsKey(KEY_VIEW)) {
					SoftReference<View> sf = (SoftReference<View>) mList.get(position).get(KEY_VIEW);
					view = sf.get();
				} else {
					view = null;
				}
			}
		}
		return view;
	}
	
	/**
	 * Writes into the caller's row map, so the position must be in range and the list's maps are
	 * changed in place.
	 */
	public void setSoftView(int position, View v) {
		SoftReference<View> sf = new SoftReference<>(v);
		mList.get(position).put(KEY_VIEW, sf);
	}

	/**
	 * Inflates with no parent and stores the position and picture key in the Holder, which getView
	 * and the download callback later compare against.
	 */
	private View createView(int position, String holder_name) {
		View v;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		v = inflater.inflate(R.layout.item_people, null);
		Holder h = new Holder();
		h.holder = (LinearLayout) v.findViewById(R.id.holder);
		h.image = (ImageView) v.findViewById(R.id.image);
		h.title = (TextView) v.findViewById(R.id.title);
		h.subtitle = (TextView) v.findViewById(R.id.subtitle);
		h.position = position;
		h.holder_name = holder_name;
		v.setTag(h);
		return v;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The view argument is not used; views come only from the per-row soft cache.
		Map map = mList.get(position);
		
		String picture = (String) map.get(PictureLister.PICTURE); //just key
		String user_uid = (String) map.get(PictureLister.USER_UID);
		String person_name = (String) map.get(PictureLister.USER_PERSON_NAME);
		String mood_message = (String) map.get(PictureLister.MOOD_MESSAGE);
		String profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
		
		Holder h;
		View v;
		
		
		v = getSoftView(position);
		if (v == null) {
			v = createView(position, picture);
			h = (Holder) v.getTag();
			setSoftView(position, v);
		} else {
			h = (Holder) v.getTag();
			// When the cached holder belongs to another picture key a new view takes its place.
			if(!h.holder_name.equals(picture)) {
				v = createView(position, picture);
				h = (Holder) v.getTag();
				setSoftView(position, v);
			}
		}

		// person_name must be non-null. An empty name shows the default user string and later
		// makes the row not clickable.
		if(person_name.length() == 0) {
			h.title.setText(mContext.getString(R.string.funpica_user));
		} else {
			h.title.setText(person_name.trim().replace("\n", "").replace("\r", "").replace("\r\n", ""));
		}
		h.subtitle.setText(mood_message.trim().replace("\n", "").replace("\r", "").replace("\r\n", ""));
		// The default photo is set first, so it stays visible until loadImage sets a cached or
		// downloaded bitmap.
		h.image.setImageResource(R.drawable.profile_default);
		setOnClickListener(h, position, person_name.length() > 0);
		loadImage(h, position);

		return v;
	}
	
	/**
	 * Tries the cached file path from GlobParams.getCache first and decodes it at full size; only
	 * when that path is empty, missing or fails to decode does it start a download into that same
	 * path, so a later bind finds the file.
	 */
	public void loadImage(Holder h, int position) {
		
		String photo_url = (String) mList.get(position).get(PictureLister.PROFILE_PHOTO);
		String local_photo_url = GlobParams.getCache(photo_url);
		
		// First scenario: the picture exists in cache
		if(local_photo_url.length() > 0 && new File(local_photo_url).exists()) {
			Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, mContext, -1, -1);
			if(bmp != null) {
				h.image.setImageBitmap(bmp);
				return;
			}
		}
		
		// A new download starts only when this Holder was built for this position and has no
		// download still running.
		if(position == h.position && (h.funpic_download == null || !h.funpic_download.isRunning)) {
			h.funpic_download = new DownloaderEx(photo_url, GlobParams.getCache(photo_url), 100L, new DownloaderEx.Callback() {
				
				@Override
				public void onProcessing(int loaded, int total) {}
				
				@Override
				public void onFinish(final String file_url) {
					// The view is looked up again by position because the row may have been
					// rebuilt or cleared while the download ran.
					View v = getSoftView(position);
					if(v != null) {
						Holder h = (Holder) v.getTag();
						if(position == h.position) {
							// For example, a density of 2.0 gives a 160 by 160 pixel decode.
							int size = (int) (80 * screen_density);
							Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, size, size);
							if(bmp != null)	h.image.setImageBitmap(bmp);
						}
					}
				}
				
				@Override
				public void onFailed(String file_url, String reason) {}
			});
		}
		
	}
	
	
	
	/**
	 * The position tag lets the one shared listener tell rows apart. Rows without a name keep the
	 * tag but are not clickable, and nothing is set when no listener was given.
	 */
	private void setOnClickListener(Holder h, int position, boolean has_name) {
		if(mClickListener != null) {
			h.holder.setTag(position);
			if(has_name) {
				h.holder.setClickable(true);
				h.holder.setOnClickListener(mClickListener);
			} else {
				h.holder.setClickable(false);
			}
		}
	}
	
	static class Holder {
		ImageView image;
		TextView title;
		TextView subtitle;
		LinearLayout holder;
		int position;
		DownloaderEx funpic_download;
		/**
		 * Starts as an empty string, so the equals check in getView never runs on null.
		 */
		String holder_name = "";
	}

}
