/*
 * Shows a list of profile photos for review, one row per map in the list, each with a nickname,
 * the user's photo and yes/no buttons colored by the map's review code. Rows are recycled through
 * a Holder kept in the row's tag, so every field it shows is reset on each getView call. The photo
 * URL is built from the map's user id; a cached bitmap is shown at once, otherwise a loader
 * fetches it while a progress strip grows with the download. Load callbacks compare their url with
 * the Holder's current url so that a recycled row ignores results meant for an earlier position.
 * One shared click listener is attached to the row's views, each tagged with its position.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ProfilePhotoManagerAdpt extends BaseAdapter {
	private String TAG = "MyThingsAdpt";
	private Context mContext;
	/**
	 * Each map supplies "u_id" and "str_name" as Strings and may supply "review_code"; getView
	 * casts these without checking their types.
	 */
	private ArrayList<Map> mList;
	/**
	 * May be null, in which case getView attaches no listeners and sets no position tags.
	 */
	private View.OnClickListener mClickListener;
	 int screen_width;
	 int screen_density;
	public ProfilePhotoManagerAdpt(Context mContext, ArrayList<Map> mList,
			View.OnClickListener mClickListener) {
		super();
		this.mContext = mContext;
		this.mList = mList;
		this.mClickListener = mClickListener;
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
	 * Views found once per inflated row and stored in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class Holder {
		LinearLayout holder;
		LinearLayout progress;
		Button yes, no;

		TextView nickname;

		ImageView image;
		ImageButton play_button;
		ImageLoader image_photo_imageLoader;
		// the photo url this row shows now
		String url;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		Map m = mList.get(position);

		String u_id = (String) (m.get("u_id"));
		String nickname = (String) m.get("str_name");

		// For a u_id of "42" this gives SERVER + "smslibrary/funpic/profile_photo/42.jpg".
		final String full_image_url = com.veldaro.moody.facilities.Poster.SERVER + "smslibrary/funpic/profile_photo/"
				+ u_id + ".jpg";
		// A map without "review_code" is treated as "0".
		String review_code = "0";
		if (!m.containsKey("review_code")) {

			review_code = "0";
		} else {
			review_code = (String) m.get("review_code");
		}

		if (convertView == null) {
			
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_profile_photo_review_console, null);

			h = new Holder();
			h.holder = (LinearLayout) convertView.findViewById(R.id.holder);
			h.play_button = (ImageButton) convertView.findViewById(R.id.play);
			h.progress = (LinearLayout) convertView.findViewById(R.id.progress);
			h.image = (ImageView) convertView.findViewById(R.id.image);
			h.nickname = (TextView) convertView.findViewById(R.id.nickname);
			h.yes = (Button) convertView.findViewById(R.id.yes);
			h.no = (Button) convertView.findViewById(R.id.no);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		// "0" greys both buttons, "2" highlights yes and "3" highlights no; any other code changes
		// neither button, so a recycled row keeps the colors it last had.
		if (review_code.equals("0")) {
			h.yes.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_grey));
			h.no.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_grey));

		} else if (review_code.equals("2")) {
			h.yes.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_green));
			h.no.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_grey));
		} else if (review_code.equals("3")) {
			h.yes.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_grey));
			h.no.setBackgroundColor(mContext.getResources().getColor(
					R.drawable.donna_green));

		}
		h.nickname.setText(nickname);

		// Cleared before loading so a recycled row does not keep showing the previous position's
		// photo.
		h.image.setImageResource(R.drawable.nothing);
		h.play_button.setVisibility(View.GONE);

		// Tags are rewritten on every call because a recycled row now stands for a different
		// position.
		setOnClickListener(h, position);

		// full photo
		h.image_photo_imageLoader = new ImageLoader();
		// Set before the load starts, since the callbacks compare their url against this field.
		h.url = full_image_url;

		if (!h.image_photo_imageLoader.is_loading) {
			// An entry counts as a hit only when its key is present and the bitmap it refers to
			// has not been cleared.
			if (h.image_photo_imageLoader.bitmapCache
					.containsKey(full_image_url)
					&& h.image_photo_imageLoader.bitmapCache
							.get(full_image_url).get() != null) {
				h.progress.setVisibility(View.INVISIBLE);
				Bitmap b = h.image_photo_imageLoader.bitmapCache.get(
						full_image_url).get();
				h.image.setImageBitmap(b);
			} else {
				h.progress.setVisibility(View.VISIBLE);
				h.image.setBackgroundResource(R.drawable.donna_tiny_grey);
				// Captured because the anonymous callback needs a final reference; it may run
				// after this row view has been recycled for another position, so it acts only
				// while the row still shows this url.
				final Holder holder = h;
				h.image_photo_imageLoader.loadBitmap(mContext, full_image_url,
						-1, new ImageLoader.BitmapCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String url) {
								if (!url.equals(holder.url)) return;
								if (bitmap != null) {
									holder.image.setImageBitmap(bitmap);
								} else {
									Log.v(TAG, url);
								}
								holder.progress.setVisibility(View.INVISIBLE);
							}

							@Override
							public void imageOnload(int totalSize,
									int downloadedSize, String url) {
								if (!url.equals(holder.url)) return;
								// progress bar width follows the downloaded share of the screen width
								int w=ImageWorker.getScreenSize(mContext).x;
								
								// With 30 of 120 bytes loaded on a 1080-pixel-wide screen, ratio
								// is 0.25 and the strip becomes 270 pixels wide; a totalSize of 0
								// makes the ratio NaN (width 0) or infinite (width
								// Integer.MAX_VALUE after the cast).
								float ratio = (float) downloadedSize / (float)totalSize;
								float length = w * ratio;
								
								
								ViewGroup.LayoutParams params = holder.progress
										.getLayoutParams();
								params.width =(int) length;

								holder.progress.setLayoutParams(params);

							}

							@Override
							public void imageFailed(String exception,
									String url) {
								if (!url.equals(holder.url)) return;
								// On failure the strip is hidden and the grey placeholder
								// background stays.
								holder.progress.setVisibility(View.INVISIBLE);
							}
						});
			}

		}

		

		return convertView;
	}

	/**
	 * Gives six row views the same listener and stores the position in each view's tag, so the
	 * listener can read which row was clicked from the view it receives.
	 */
	private void setOnClickListener(Holder holder, int position) {
		if (mClickListener != null) {

			holder.holder.setOnClickListener(mClickListener);
			holder.yes.setOnClickListener(mClickListener);
			holder.no.setOnClickListener(mClickListener);
			holder.nickname.setOnClickListener(mClickListener);
			holder.play_button.setOnClickListener(mClickListener);
			holder.image.setOnClickListener(mClickListener);

			holder.holder.setTag(position);
			holder.yes.setTag(position);
			holder.no.setTag(position);
			holder.nickname.setTag(position);
			holder.play_button.setTag(position);
			holder.image.setTag(position);

		}
	}
}
