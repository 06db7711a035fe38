/*
 * Shows a feed of posts from a list of maps, each row with an image, title, like and comment
 * counts and action buttons. Instead of recycling convertView it keeps a SoftReference to each
 * row's view inside that item's own map under KEY_VIEW, and reuses it while the reference
 * survives. Binding fills the texts and icons and routes every clickable child to one shared
 * listener tagged with the row position. loadImage then draws a locally cached file or starts a
 * DownloaderEx download. Download callbacks look the row up again through getSoftView by position
 * instead of holding on to it.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import java.util.Locale;
import java.util.Map;

public class MyThingsAdpt extends BaseAdapter {
	private String TAG = "MyThingsAdpt";
	private Context mContext;
	private ArrayList<Map> mList;
	/**
	 * Map key under which setSoftView stores the row view's SoftReference, in the same map as the
	 * post's data.
	 */
	public static String KEY_VIEW = "view";
	private View.OnClickListener mClickListener;
	float screen_density;
	
	
	public MyThingsAdpt(Context context, ArrayList<Map> list, View.OnClickListener click_listener) {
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
	 * Returns null when the list is null, the position is past the end, the item has no stored
	 * view, or the garbage collector has cleared the reference; callers treat null as a sign to
	 * build a new row.
	 */
	public View getSoftView(int position) {
		View v = null;
		if (mList == null) return null;
		if (position > mList.size()-1) return null;
		if (mList.get(position).containsKey(KEY_VIEW)) {
			SoftReference<View> sf = (SoftReference<View>) mList.get(position).get(KEY_VIEW);
			v = sf.get();
		}
		return v;
	}
	
	public void setSoftView(int position, View v) {
		SoftReference<View> sf = new SoftReference<View>(v);
		mList.get(position).put(KEY_VIEW, sf);
	}

	/**
	 * Inflates a row, looks up all its child views once and tags the root with a Holder that
	 * records the position and the picture value it was built for.
	 */
	private View createView(int position, String holder_name) {
		View v = 	LayoutInflater.from(mContext).inflate(R.layout.item_my_things, null);
		MyThingsAdpt.Holder viewHolder = new MyThingsAdpt.Holder();
		
		viewHolder.holder 				= (LinearLayout) 		v.findViewById(R.id.holder);
		viewHolder.play_button 			= (ImageButton) 		v.findViewById(R.id.play);
		viewHolder.progress 			= (LinearLayout) 		v.findViewById(R.id.progress);
		viewHolder.image 				= (ImageView) 			v.findViewById(R.id.image);
		viewHolder.title 				= (TextView) 			v.findViewById(R.id.title);
		viewHolder.like_count 			= (TextView) 			v.findViewById(R.id.number_of_hearts);
		viewHolder.cmt_count 			= (TextView) 			v.findViewById(R.id.number_of_comments);
		viewHolder.like_status 			= (ImageView) 			v.findViewById(R.id.heart_status);
		
		viewHolder.comment_btn 			= (LinearLayout)	 	v.findViewById(R.id.comment_button);
		viewHolder.heart_btn			= (LinearLayout)		v.findViewById(R.id.heart_button);
		viewHolder.share_btn 			= (TextView)			v.findViewById(R.id.share_button);
		viewHolder.overflow_button 		= (ImageView)			v.findViewById(R.id.overflow_button);
		
		viewHolder.position = position;
		viewHolder.holder_name = holder_name;
		v.setTag(viewHolder);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map map = mList.get(position);
        
        String picture = 			(String) map.get(PictureLister.PICTURE);
        String title = 				(String) map.get(PictureLister.TITLE);
        String distributer_name = 	(String) map.get(PictureLister.DISTRIBUTER_NAME);
        String distributer_uid = 	(String) map.get(PictureLister.DISTRIBUTER_UID);
        String mood_message = 		(String) map.get(PictureLister.MOOD_MESSAGE);
        String feeling = 			(String) map.get(PictureLister.FEELING);
        String direct_link_thn = 	(String) map.get(PictureLister.DIRECT_LINK_THN);
		String like_count =  		(String) map.get(PictureLister.LIKE_COUNT);
		String cmt_count =  		(String) map.get(PictureLister.CMT_COUNT);
		String share_count = 		(String) map.get(PictureLister.SHARE_COUNT);
		String file_type = 			(String) map.get(PictureLister.FILE_TYPE);
		
		// Both size fields are parsed here, so a missing or non-numeric value throws
		// NumberFormatException.
		int image_width = Integer.parseInt((String) map.get(PictureLister.IMAGE_WIDTH));
		int image_height = Integer.parseInt((String) map.get(PictureLister.IMAGE_HEIGHT));
		String like_status;
		if (map.get(PictureLister.WHO_LIKES_STATUS) == null) {
			like_status = "";
		} else {
        	like_status = 		(String) map.get(PictureLister.WHO_LIKES_STATUS);
		}
		String profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
		
		String direct_link_full = "";
		if (file_type.equals(GlobParams.FORMAT_GIF)) {
        	
        } else {
        	direct_link_full = 	(String) map.get(PictureLister.DIRECT_LINK_FULL);
        }
        
        View v;
        MyThingsAdpt.Holder viewHolder;

		
		// The stored view is reused only while its SoftReference survives; otherwise a new row is
		// built and stored back into the item's map.
		if (getSoftView(position) == null) {
			v = createView(position, picture);
			viewHolder = (MyThingsAdpt.Holder) v.getTag();
			setSoftView(position, v);
		} else {
			v = getSoftView(position);
			viewHolder = (MyThingsAdpt.Holder) v.getTag();
			if (!viewHolder.holder_name.equals(picture)) {
				createView(position, picture);
			}
		}
		
		viewHolder.image.setImageResource(R.drawable.nothing);
		
		// "2" shows the active heart; any other value, including the empty default, shows the
		// inactive one.
		if (like_status.equals("2")) {
			viewHolder.like_status.setImageResource(R.drawable.feed_button_like_active);
		} else {
			viewHolder.like_status.setImageResource(R.drawable.feed_button_like);
		}
		
		// GIF rows and any file type ending in the video format show the play button; others use
		// GONE so it takes no space.
		if (file_type.equals(GlobParams.FORMAT_GIF)) {
        	viewHolder.play_button.setVisibility(View.VISIBLE);
        }  else if (file_type.endsWith(GlobParams.FORMAT_VOD)) {
        	viewHolder.play_button.setVisibility(View.VISIBLE);
        }  else {
        	viewHolder.play_button.setVisibility(View.GONE);
        }
		
		viewHolder.cmt_count.setText(cmt_count);
		viewHolder.like_count.setText(like_count);
		
		// Trims, then strips line breaks so the title stays on one line, e.g. " Hi\r\nthere "
		// becomes "Hithere".
		String the_title = title.trim().replace("\n", "").replace("\r", "").replace("\r\n", "");
		viewHolder.title.setText(the_title);
		
		setOnClickListener(viewHolder, position);
		loadImage(viewHolder, position);
		
		return v;
	}
	
	
	/**
	 * Picks the thumbnail link for GIFs, comparing the file type in lower case, and the full link
	 * otherwise, then tries the local cache file before any network work.
	 */
	public void loadImage(final MyThingsAdpt.Holder h, final int position) {
		String file_type = (String) mList.get(position).get(PictureLister.FILE_TYPE);
		String thn_image_url = (String) mList.get(position).get(PictureLister.DIRECT_LINK_THN);
        String full_image_url = (String) mList.get(position).get(PictureLister.DIRECT_LINK_FULL);
        final String photo_url;
		
		if (file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)) {
			photo_url = thn_image_url;
		} else {
			photo_url = full_image_url;
		}
		
		// An empty cache path means no local copy is known; a path whose file is gone or does not
		// decode also falls through to the download below.
		String local_photo_url = GlobParams.getCache(photo_url);
		if (local_photo_url.length() > 0) {
			// File previously downloaded
			final File file = new File(local_photo_url);
			if (file.exists()) {
				Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, mContext, -1, -1);
		        if (bmp != null) {
					h.image.setImageBitmap(bmp);
					return;
				}
			}
		}
		
		// A download starts only when the Holder belongs to this position and no earlier download
		// for it is still running, so repeated binds of a row do not start parallel downloads.
		if (position == h.position) {
			
			if (h.funpic_download == null) {
				// File hasn't been downloaded
				downloadImage(h, photo_url, position);
			} else {
				if (!h.funpic_download.isRunning) {
					downloadImage(h, photo_url, position);
				}// Else still loading!
			}
		}
		
	}

	/**
	 * One listener serves every clickable child; each child carries its row position as an Integer
	 * tag so the listener can tell which post was tapped. With a null listener nothing is set.
	 */
	private void setOnClickListener(MyThingsAdpt.Holder h, int position) {
		if (mClickListener != null) {
			h.holder.setOnClickListener(mClickListener);
			h.image.setOnClickListener(mClickListener);
			h.heart_btn.setOnClickListener(mClickListener);
			h.comment_btn.setOnClickListener(mClickListener);
			h.share_btn.setOnClickListener(mClickListener);
			h.play_button.setOnClickListener(mClickListener);
			h.overflow_button.setOnClickListener(mClickListener);
			
			h.holder.		setTag(Integer.valueOf(position));
			h.image.		setTag(Integer.valueOf(position));
			h.heart_btn.	setTag(Integer.valueOf(position));
			h.comment_btn.	setTag(Integer.valueOf(position));
			h.share_btn.	setTag(Integer.valueOf(position));
			h.play_button.	setTag(Integer.valueOf(position));
			h.overflow_button.	setTag(Integer.valueOf(position));
		}
	}
	
	
	/**
	 * The DownloaderEx is stored on the Holder so loadImage can check isRunning; it writes to the
	 * path GlobParams.getCache gives for the url, the same path loadImage looks up on the next
	 * bind.
	 */
	private void downloadImage(final MyThingsAdpt.Holder h, final String photo_url, final int position) {
		h.funpic_download = new DownloaderEx(photo_url, GlobParams.getCache(photo_url), 100L, new DownloaderEx.Callback(){

			@Override
			public void onProcessing(int loaded, int total) {
				// The row is fetched again by position because its view may have been reclaimed or
				// rebuilt since the download began; this inner h shadows the outer parameter.
				if (getSoftView(position) != null) {
					final MyThingsAdpt.Holder h = (MyThingsAdpt.Holder) getSoftView(position).getTag();
		            if (position == h.position) {
						// The strip width is the loaded share of the screen width: 300 of 1200 on
						// a 1080 px screen gives 270 px.
						double fraction = ((double) loaded) / ((double) total);
						int width = (int) (((double) ImageWorker.getScreenSize(mContext).x) * fraction);
						h.progress.setVisibility(View.VISIBLE);
						
						ViewGroup.LayoutParams lp = h.progress.getLayoutParams();
						lp.width = width;
						h.progress.setLayoutParams(lp);
						h.progress.invalidate();
		            }
		        }
			}

			@Override
			public void onFinish(String file_url) {
				View v = getSoftView(position);
				if (v != null) {
					final MyThingsAdpt.Holder h = (MyThingsAdpt.Holder) v.getTag();
					if (position == h.position) {
						// Passes 80 dp as both size arguments, 240 px at density 3.0; the progress
						// strip is hidden even when decoding returns null.
						int size = (int) (80.0 * screen_density);
						Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, size, size);
				        if (bmp != null) h.image.setImageBitmap(bmp);
				        h.progress.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onFailed(String file_url, String reason) {
				View v = getSoftView(position);
				if (v != null) {					
					final MyThingsAdpt.Holder h = (MyThingsAdpt.Holder) v.getTag();
					if (position == h.position) {
						h.progress.setVisibility(View.INVISIBLE);
					}
				}
			}
	
			});
}
	
	static class Holder {
		LinearLayout 		holder;
		ImageButton 		play_button;
		LinearLayout 		progress;
		ImageView 			image;
		TextView 			title;
		TextView			like_count;
		TextView			cmt_count;
		ImageView			like_status;
		LinearLayout 		comment_btn;
		LinearLayout 		heart_btn;
		TextView 			share_btn;
		ImageView 			overflow_button;
		
		/**
		 * Position the row was created for, checked by loadImage and the download callbacks before
		 * they touch the row.
		 */
		int position;
		/**
		 * Picture value the row was built for, compared with the item's current picture in
		 * getView.
		 */
		String holder_name = "";
		/**
		 * Latest download for this row; its isRunning flag keeps loadImage from starting another.
		 */
		DownloaderEx funpic_download;
	}
}
