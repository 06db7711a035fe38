/*
 * A list adapter for a photo review console, where each row shows an image, the poster's profile
 * photo, a title, a mood line, hot and trending checkboxes, a category spinner and yes/no buttons
 * coloured by the row's visibility. The constructor builds the spinner's codes from a category.obj
 * file, with slot 0 reserved for a not-specified label. getView reuses row views through a Holder
 * tag. Each Holder owns two ImageLoaders and remembers the urls it shows now, so that late
 * callbacks for a rebound row are ignored. Category choices are written back into the row maps,
 * and every other control sends its clicks to one shared listener with the row position as tag.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.RoundImageView;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PhotoReviewConsoleAdpt extends BaseAdapter {
	private Context mContext;
	private ArrayList<Map> mList;
	private String TAG = "PhotoReviewConsoleAdpt";
	private View.OnClickListener mClickListener;
	int screen_width, screen_density;
	private String[] mCategoryCodes;
	private ArrayAdapter<String> mCategory_adpt;
	
	public PhotoReviewConsoleAdpt(Context context, ArrayList<Map> list, View.OnClickListener click_listener) {
		mContext = context;
		mList = list;
		// The density is cut to an int, so 2.75 becomes 2. For a 1080 pixel wide screen at density
		// 3 the row image width is 1080 - 60 = 1020.
		screen_density = (int) mContext.getResources().getDisplayMetrics().density;
		screen_width = ImageWorker.getScreenSize(mContext).x - 20 * screen_density;
		mClickListener = click_listener;
		 
		String category_object = GlobParams.mainDir() + "category.obj";
		
		// When the file is absent, the codes and spinner adapter stay null and spinners get no
		// adapter.
		if(new File(category_object).exists()) {
			Map category_map = (Map) PublicCalls.read_object(mContext, category_object);
			// The stored map is read by Integer index 0 to size - 1. With 3 categories the array
			// has length 4, and the codes sit at indexes 1 to 3 behind the label.
			mCategoryCodes = new String[category_map.size() + 1];
			mCategoryCodes[0] = mContext.getString(R.string.not_specified);
			for(int i = 0; i < category_map.size(); i++) {
				Map sub_map = (Map) category_map.get(i);
				mCategoryCodes[i + 1] = (String) sub_map.get(PictureLister.CATEGORY_CODE);
			}
			mCategory_adpt = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mCategoryCodes);
		}
		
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
	 * Returns the full-size link of a row; getThumbnailUrl below returns its thumbnail link.
	 */
	public String getImageUrl(int position) {
		Map map = mList.get(position);
		return (String) map.get(PictureLister.DIRECT_LINK_FULL);
	}
	
	public String getThumbnailUrl(int position) {
		Map map = mList.get(position);
		return (String) map.get(PictureLister.DIRECT_LINK_THN);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Map map = mList.get(position);
		
		String picture = (String) map.get(PictureLister.PICTURE);
		String title;
		// A missing or non-String title is shown as an empty string.
		if(map.get(PictureLister.TITLE) instanceof String) {
			title = (String) map.get(PictureLister.TITLE);
		} else {
			title = "";
		}
		String distributer_name = (String) map.get(PictureLister.DISTRIBUTER_NAME);
		String distributer_uid = (String) map.get(PictureLister.DISTRIBUTER_UID);
		String mood = (String) map.get(PictureLister.MOOD_MESSAGE);
		String feeling = (String) map.get(PictureLister.FEELING);
		String thn_image_url = (String) map.get(PictureLister.DIRECT_LINK_THN);
		String like_count = (String) map.get(PictureLister.LIKE_COUNT);
		String cmt_count = (String) map.get(PictureLister.CMT_COUNT);
		String share_count = (String) map.get(PictureLister.SHARE_COUNT);
		String file_type = (String) map.get(PictureLister.FILE_TYPE);
		String visibility = (String) map.get(PictureLister.VISIBILITY);
		String is_hot = (String) map.get(PictureLister.HOT);
		String is_trending = (String) map.get(PictureLister.TRENDING);
		String category_code = (String) map.get(PictureLister.CATEGORY_CODE);
		
		String category_position;
		// This key exists only after the spinner listener has stored a selection for this row.
		if(!map.containsKey("category_position")) {
			category_position = "";
		} else {
			category_position = (String) map.get("category_position");
		}
		
		// Both size values must be integer strings, since parseInt throws on anything else.
		int image_width = Integer.parseInt((String) map.get(PictureLister.IMAGE_WIDTH));
		int image_height = Integer.parseInt((String) map.get(PictureLister.IMAGE_HEIGHT));
		String profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
		String full_image_url;
		
		// GIF rows load their thumbnail link as the row image; all other types load the full link.
		if(file_type.equals(GlobParams.FORMAT_GIF)) {
			full_image_url = thn_image_url;
		} else {
			full_image_url = (String) map.get(PictureLister.DIRECT_LINK_FULL);
		}
		
		Holder h;
		
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.item_photo_review_console, null);
			h = new Holder();
			h.holder = (LinearLayout) view.findViewById(R.id.holder);
			h.play_button = (ImageButton) view.findViewById(R.id.play);
			h.progress = (LinearLayout) view.findViewById(R.id.progress);
			h.profile_photo = (RoundImageView) view.findViewById(R.id.profile_picture);
			h.image = (ImageView) view.findViewById(R.id.image);
			h.title = (TextView) view.findViewById(R.id.title);
			h.subtitle = (TextView) view.findViewById(R.id.subtitle);
			h.hot = (CheckBox) view.findViewById(R.id.hot);
			h.trending = (CheckBox) view.findViewById(R.id.trending);
			h.category = (Spinner) view.findViewById(R.id.category);
			h.yes = (Button) view.findViewById(R.id.yes);
			h.no = (Button) view.findViewById(R.id.no);
			view.setTag(h);
		} else {
			h = (Holder) view.getTag();
		}
		
		Log.v(TAG, is_hot);
		
		h.image.setImageResource(R.drawable.nothing);
		// A value of "1" checks the box and any other value clears it. The value must be non-null.
		if(is_hot.equals("1")) {
			h.hot.setChecked(true);
		} else {
			h.hot.setChecked(false);
		}
		
		if(is_trending.equals("1")) {
			h.trending.setChecked(true);
		} else {
			h.trending.setChecked(false);
		}
		
		if(mCategory_adpt != null) h.category.setAdapter(mCategory_adpt);
		
		// A visibility of "0" highlights yes, "99" highlights no, and any other value leaves both
		// grey.
		if(visibility.equals("0")) {
			h.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_green));
			h.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
		} else if(visibility.equals("99")) {
			h.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
			h.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_green));
		} else {
			h.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
			h.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
		}
		
		// Restores the saved spinner index. A value that fails to parse or to select is ignored.
		if(category_position != null && category_position.length() > 0) {
			try {
				h.category.setSelection(Integer.parseInt(category_position));
			} catch (Exception e) {}
		}
		
		// The height is scaled to keep the aspect ratio. For example, an 800 by 600 image at width
		// 1020 gets a height of 600 * 1.275 = 765. When the sizes are unknown, a square
		// placeholder is used.
		if(image_width > 0 && image_height > 0) {
			h.image.getLayoutParams().width = screen_width;
			h.image.getLayoutParams().height = (int) (image_height * ((float) screen_width/ image_width));
		} else {
			h.image.getLayoutParams().width = screen_width;
			h.image.getLayoutParams().height = screen_width;
		}
		
		// The play button shows for GIFs and for any file type ending with the video format
		// suffix.
		if(file_type.equals(GlobParams.FORMAT_GIF)) {
			h.play_button.setVisibility(View.VISIBLE);
		} else if(file_type.endsWith(GlobParams.FORMAT_VOD)) {
			h.play_button.setVisibility(View.VISIBLE);
		} else {
			h.play_button.setVisibility(View.GONE);
		}
		
		// A blank mood hides the subtitle line.
		if(mood.trim().length() > 0) {
			h.subtitle.setVisibility(View.VISIBLE);
			h.subtitle.setText(mood);
		} else {
			h.subtitle.setVisibility(View.GONE);
		}
		
		h.profile_photo.setImageResource(R.drawable.profile_default);
		h.title.setText(title);
		setOnClickListener(h, position);
		
		
		// The loader is created once per Holder and kept across rebinds, so its bitmap cache
		// belongs to this row view.
		if(h.profile_photo_imageLoader == null) 
			h.profile_photo_imageLoader = new ImageLoader();

		if(profile_photo.length() > 0) {
			// While this row's profile load is in flight the row keeps the default photo set just
			// above; a row rebound to another photo starts its own load.
			if(!h.profile_photo_imageLoader.is_loading || !profile_photo.equals(h.profile_url)) {
				h.profile_url = profile_photo;
				// Cache entries are references that may have been cleared, so both the key and a
				// non-null referent are checked.
				if(h.profile_photo_imageLoader.bitmapCache.containsKey(profile_photo) 
						&& h.profile_photo_imageLoader.bitmapCache.get(profile_photo).get() != null) {
					h.profile_photo.setImageBitmap(h.profile_photo_imageLoader.bitmapCache.get(profile_photo).get());
				} else {
					final Holder holder = h;
					h.profile_photo_imageLoader.loadBitmap(mContext, profile_photo, 40, new ImageLoader.BitmapCallback() {
						
						@Override
						public void imageLoaded(Bitmap bitmap, String url) {
							// A photo for a url the row no longer shows is dropped.
							if(!url.equals(holder.profile_url)) return;
							if(bitmap != null) {
								holder.profile_photo.setImageBitmap(bitmap);
							} else {
								Log.v("url null", url);
							}
						}

						@Override
						public void imageOnload(int total, int downloaded, String url) { }

						@Override
						public void imageFailed(String exception, String url) {
							if(!url.equals(holder.profile_url)) return;
							holder.profile_photo.setImageResource(R.drawable.profile_default);
						}
						
					});
				}
			}
		} else {
			// Storing the empty url makes any pending callback for the old photo fail its url
			// check.
			h.profile_url = profile_photo;
			h.profile_photo.setImageResource(R.drawable.profile_default);
		}
		
		if(h.image_photo_imageLoader == null) 
			h.image_photo_imageLoader = new ImageLoader();
		
		
		// While the row's own image is still loading, the method returns early and the current
		// load keeps the row's progress bar and image; a row rebound to another image starts its
		// own load.
		if(h.image_photo_imageLoader.is_loading && full_image_url.equals(h.image_url)) return view;
		// The url is recorded before the load starts so that the callbacks can compare against it.
		h.image_url = full_image_url;
		if(h.image_photo_imageLoader.bitmapCache.containsKey(full_image_url) 
				&& h.image_photo_imageLoader.bitmapCache.get(full_image_url).get() != null) {
			h.progress.setVisibility(View.INVISIBLE);
			Bitmap bmp = h.image_photo_imageLoader.bitmapCache.get(full_image_url).get();
			// With a cached bitmap, the height comes from the bitmap's own size rather than from
			// the map's values.
			int this_image_height = (int) (bmp.getHeight() * ((float) screen_width/ bmp.getWidth()));
			h.image.getLayoutParams().width = screen_width;
			h.image.getLayoutParams().height = this_image_height;
			PublicCalls.setBackground(h.image, bmp);
		} else {
			
			h.progress.setVisibility(View.VISIBLE);
			// The progress bar and a grey background stay visible until the load ends or fails.
			h.image.setBackgroundResource(R.drawable.donna_tiny_grey);
			final Holder holder = h;
			h.image_photo_imageLoader.loadBitmap(mContext, full_image_url, -1, new ImageLoader.BitmapCallback() {
				
				@Override
				public void imageLoaded(Bitmap bitmap, String url) {
					// An image for a url the row no longer shows is dropped.
					if(!url.equals(holder.image_url)) return;
					if(bitmap != null) {
						// The image's own size is used only when the map gave no width or height.
						if(image_width == 0 || image_height == 0) {
							int image_height = (int) (bitmap.getHeight() * ((float) screen_width/ bitmap.getWidth()));
							holder.image.getLayoutParams().width = screen_width;
							holder.image.getLayoutParams().height = image_height;
						}
						PublicCalls.setBackground(holder.image, bitmap);
					} else {
						Log.v("url null", url);
					}
					// The progress bar is hidden even when the bitmap came back null.
					holder.progress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void imageOnload(int total, int downloaded, String url) {
					if(!url.equals(holder.image_url)) return;
					// The bar's width is the full screen width times the downloaded fraction. For
					// example, 250 of 1000 units on a 1080 pixel screen gives 270 pixels.
					int screen_width = ImageWorker.getScreenSize(mContext).x;
					float q = (float) downloaded / total;
					float progress_width = screen_width * q;
					ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
					params.width = (int) progress_width;
					holder.progress.setLayoutParams(params);
				}

				@Override
				public void imageFailed(String exception, String url) {
					if(!url.equals(holder.image_url)) return;
					holder.progress.setVisibility(View.INVISIBLE);
				}
				
			});
		}
		
		return view;
	}
	
	
	/**
	 * Every control gets the same listener and the row position as its tag, so the listener tells
	 * rows and controls apart by view and tag.
	 */
	private void setOnClickListener(Holder h, int position) {
		if(mClickListener != null) {
			h.image.setOnClickListener(mClickListener);
			h.profile_photo.setOnClickListener(mClickListener);
			h.play_button.setOnClickListener(mClickListener);
			h.yes.setOnClickListener(mClickListener);
			h.no.setOnClickListener(mClickListener);
			h.hot.setOnClickListener(mClickListener);
			h.trending.setOnClickListener(mClickListener);
			
			// A new selection listener is set on every bind. It writes the chosen index and code
			// back into this row's map, which is what the restore step above reads. Slot 0 is the
			// not-specified label, not a code, so it leaves the row's code as it is.
			h.category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selected_view, int selected_position, long id) {
					// The position used here is the one captured when the row was bound.
					Map map = mList.get(position);
					map.put("category_position", selected_position + "");
					if(selected_position > 0) map.put(PictureLister.CATEGORY_CODE, mCategoryCodes[selected_position]);
					mList.set(position, map);
					Log.v(TAG, "set category");
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
				
			});
			
			
			h.image.setTag(position);
			h.profile_photo.setTag(position);
			h.play_button.setTag(position);
			h.hot.setTag(position);
			h.trending.setTag(position);
			h.category.setTag(position);
			h.yes.setTag(position);
			h.no.setTag(position);
		}
	}
	
	static class Holder {
		ImageView image;
		TextView title;
		TextView subtitle;
		RoundImageView profile_photo;
		LinearLayout holder;
		ImageButton play_button;
		ImageLoader image_photo_imageLoader;
		ImageLoader profile_photo_imageLoader;
		// the urls this row shows now; a load's callback for any other url is dropped
		String image_url, profile_url;
		/**
		 * A bar whose width tracks the download fraction of the row image.
		 */
		LinearLayout progress;
		CheckBox hot;
		CheckBox trending;
		Spinner category;
		Button yes;
		Button no;
		
	}

}
