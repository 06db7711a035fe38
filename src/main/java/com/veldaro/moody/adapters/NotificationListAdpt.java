/*
 * Turns notification records into rows whose text says who liked, commented on or replied to the
 * user's post, with a small picture beside it. Rows recycle through a Holder on the view's tag.
 * The read status picks the background, and the action code plus the total count picks the message
 * format. Each Holder owns an ImageLoader and remembers its current url. It draws a bitmap still
 * in that loader's cache at once, and otherwise starts a load at 50 dp whose callbacks give up
 * when the row now shows a different url.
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

import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class NotificationListAdpt extends BaseAdapter {
	private String TAG = "MyThingsAdpt";
	private Context mContext;
	private ArrayList<Map> mList;
	float screen_density;

	public NotificationListAdpt(Context context, ArrayList<Map> list) {
		mContext = context;		
		mList = list;

		screen_density = mContext.getResources().getDisplayMetrics().density;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map map = mList.get(position);
        
		final String uid = 				(String) 	map.get(PictureLister.NOTIFY_UID);
		final String id = 				(String)	map.get(PictureLister.NOTIFY_ID);
		final String picture = 			(String) 	map.get(PictureLister.NOTIFY_PICTURE);
		final String action = 			(String) 	map.get(PictureLister.NOTIFY_ACTION);
		final String last_act_uid = 	(String) 	map.get(PictureLister.NOTIFY_LAST_ACT_UID);
		final String last_act_name = 	(String)	map.get(PictureLister.NOTIFY_LAST_ACT_NAME);
		final String total_num =		(String)	map.get(PictureLister.NOTIFY_TOTAL_NUM);
		final String last_update =		(String)	map.get(PictureLister.NOTIFY_LAST_UPDATE);
		final String read_status =		(String)	map.get(PictureLister.NOTIFY_READ_STATUS);
		final String image_url =		(String)	map.get(PictureLister.NOTIFY_IMAGE_URL);
		
		// total_num must be a decimal integer or parseInt throws; it chooses the singular or
		// plural message below.
		int number = Integer.parseInt(total_num);
		
		String name;
		// Without a display name the actor is shown as characters 1 to 5 of the uid plus four
		// stars, e.g. u12345678 becomes 12345****; this needs a uid at least six characters long.
		if (last_act_name.length()>0) {
			name = last_act_name;
		} else {
			name = last_act_uid.substring(1, 6) + "****";
		}
		
		View view;
        final Holder viewHolder;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = 	inflater.inflate(R.layout.item_notification_list, null);
			viewHolder = new Holder();
			
			viewHolder.holder 	= (LinearLayout) 	view.findViewById(R.id.holder);
			viewHolder.progress = (LinearLayout) 	view.findViewById(R.id.progress);
			viewHolder.image 	= (ImageView) 		view.findViewById(R.id.image);
			viewHolder.title 	= (TextView) 		view.findViewById(R.id.title);
			
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (Holder) view.getTag();
		}
		
		// Read status "1" gives the grey background and every other value white; both branches set
		// it, so a recycled row never keeps the old color.
		if (read_status.equals("1")) {
			viewHolder.holder.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_thin_grey));
		} else {
			viewHolder.holder.setBackgroundColor(mContext.getResources().getColor(R.drawable.white));
		}
		
		
		viewHolder.image.setImageResource(R.drawable.nothing);
		
		// Action "1" is a like, "2" a comment and "3" a reply; for the first two a count above 1
		// passes both the name and the count to the plural format. Other codes leave the title as
		// it was.
		if (action.equals("1")) {
			if (number > 1) {
				viewHolder.title.setText(String.format(mContext.getString(R.string.x_and_x_other_people_like_your_post), name, number));
			} else {
				viewHolder.title.setText(String.format(mContext.getString(R.string.x_likes_your_post), name));
			}
		} else if (action.equals("2")) {
			if (number > 1) {
				viewHolder.title.setText(String.format(mContext.getString(R.string.x_and_x_other_people_commented_on_your_post), name, number));
			} else {
				viewHolder.title.setText(String.format(mContext.getString(R.string.x_commented_on_your_post), name));
			}
		} else if (action.equals("3")) {
			viewHolder.title.setText(String.format(mContext.getString(R.string.x_replied_your_comment), name));
		}
		
		
		if (viewHolder.image_photo_imageLoader == null) {
			viewHolder.image_photo_imageLoader = new ImageLoader();
		}
		
        // A load already running for this same url is not started again; a row rebound to
        // another notification starts its own.
        if (!viewHolder.image_photo_imageLoader.is_loading || !image_url.equals(viewHolder.url)) {
        	viewHolder.url = image_url;
	        // Both the key and the referenced bitmap are checked, since an entry's get() can
	        // return null once the bitmap is gone.
	        if (viewHolder.image_photo_imageLoader.bitmapCache.containsKey(image_url) && viewHolder.image_photo_imageLoader.bitmapCache.get(image_url).get()!=null) {
	        	viewHolder.progress.setVisibility(View.INVISIBLE);
	        	Bitmap bmp = viewHolder.image_photo_imageLoader.bitmapCache.get(image_url).get();

				viewHolder.image.setImageBitmap(bmp);
	        } else {
	        	viewHolder.progress.setVisibility(View.VISIBLE);
	        	viewHolder.image.setBackgroundResource(R.drawable.donna_tiny_grey);
	        	final Holder holder = viewHolder;
	        	
				// The size argument is 50 dp in pixels, 100 at density 2.0.
				viewHolder.image_photo_imageLoader.loadBitmap(mContext, image_url, (int) (50 * screen_density), new ImageLoader.BitmapCallback(){
					@Override
					public void imageLoaded(Bitmap bmp, String url) {
						// A picture for a url the row no longer shows is dropped.
						if (!url.equals(holder.url)) return;
						if (bmp != null) {
							holder.image.setImageBitmap(bmp);
						}
						holder.progress.setVisibility(View.INVISIBLE);
					}

					@Override
					public void imageOnload(int total, int downloaded,
							String url) {
						if (!url.equals(holder.url)) return;
						
						int screen_width = ImageWorker.getScreenSize(mContext).x;
						// The strip width is the downloaded share of the screen width, e.g. 250 of
						// 1000 on a 1080 px screen gives 270 px.
						float q = ((float) downloaded) / ((float) total);
						float progress_width = ((float) screen_width) * q;
						
						ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
						params.width = (int) progress_width;
						holder.progress.setLayoutParams(params);
					}

					@Override
					public void imageFailed(String exception, String url) {
						// A failure only hides the strip; the image keeps the placeholder.
						if (!url.equals(holder.url)) return;
						holder.progress.setVisibility(View.INVISIBLE);
					}

					});
	        }
        }        
		
		return view;
	}
	
	static class Holder {
		LinearLayout 		holder;
		LinearLayout 		progress;
		ImageView 			image;
		TextView 			title;
		/**
		 * Created on the row's first bind and reused for every later item the row shows.
		 */
		ImageLoader image_photo_imageLoader;
		// the image url this row shows now
		String url;
	}
}
