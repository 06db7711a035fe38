/*
 * Binds a list of maps, each holding one image link, to rows that show the image stretched to the
 * screen width. Rows are recycled through a Holder stored as the view's tag, and each Holder keeps
 * its own ImageLoader plus the url it currently shows. A bind first resets the row to a
 * placeholder at a fixed height. It then either draws a bitmap still held in that loader's
 * bitmapCache or starts a load whose callbacks update the progress strip and the image. The
 * callbacks compare their url with the Holder's url, so a row recycled for another item ignores
 * results meant for the old one.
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

import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

	public class MultipleImageViewAdpt extends BaseAdapter {
		private String TAG = "MultipleImageViewAdpt";
		private Context mContext;
		private ArrayList<Map> mList;
		/**
		 * Screen width in pixels, read once at construction; every drawn bitmap is scaled so its
		 * width matches it.
		 */
		int screen_width;

		public MultipleImageViewAdpt(Context context, ArrayList<Map> list) {
			mContext = context;
			mList = list;
			screen_width = ImageWorker.getScreenSize(mContext).x;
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
            final String full_image_url = (String) map.get(PictureLister.MULTI_PIC_I_LINK);
            final Holder viewHolder;
            
			if (convertView == null) {
				convertView = 	LayoutInflater.from(mContext).inflate(R.layout.item_multiple_picture_item, null);
				viewHolder = new Holder();
				viewHolder.holder 				= (LinearLayout) 	convertView.findViewById(R.id.holder);
				viewHolder.progress_bar 		= (LinearLayout) 	convertView.findViewById(R.id.progress_bar);
				viewHolder.progress 			= convertView.findViewById(R.id.progress);
				viewHolder.image 				= (ImageView) 		convertView.findViewById(R.id.image);
				// The Holder rides on the view's tag so a recycled convertView gives back the same
				// child views and loader without another lookup.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			
			viewHolder.progress_bar.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_black));
			viewHolder.image.setImageResource(R.drawable.nothing);
			// Resets the height to 180 dp, e.g. 360 px at density 2.0, so a recycled row does not
			// keep the height of its earlier image while the placeholder is up.
			viewHolder.image.getLayoutParams().height = (int) (180.0 * mContext.getResources().getDisplayMetrics().density);
			
			// The loader is created on the row's first bind and kept through recycling, so its
			// is_loading flag and the Holder's url describe this row's latest request.
			if (viewHolder.image_photo_imageLoader == null) {
				viewHolder.image_photo_imageLoader = new ImageLoader();
			}
			
	        // While this row's loader is busy with this same url no new request is started, and the
	        // row keeps the placeholder set above until the pending callback fills it.
	        if (!viewHolder.image_photo_imageLoader.is_loading || !full_image_url.equals(viewHolder.url)) {
	        	viewHolder.url = full_image_url;
		        // Cache entries hold references whose get() can return null once the bitmap is
		        // gone, so both the key and the referenced bitmap are checked before drawing
		        // without a load.
		        if (viewHolder.image_photo_imageLoader.bitmapCache.containsKey(full_image_url) && viewHolder.image_photo_imageLoader.bitmapCache.get(full_image_url).get()!=null) {
		        	viewHolder.progress_bar.setVisibility(View.INVISIBLE);
		        	
		        	Bitmap bmp = viewHolder.image_photo_imageLoader.bitmapCache.get(full_image_url).get();
		        	
		        	// Keeps the aspect ratio at full screen width: a 400x300 bitmap on a 1080 px
		        	// screen gets height 300 * (1080 / 400) = 810.
		        	int this_height = (int) (bmp.getHeight()*((float)screen_width/(float) bmp.getWidth()));
					viewHolder.image.getLayoutParams().height = this_height;
					viewHolder.image.setImageBitmap(bmp);
		        } else {
		        	viewHolder.progress_bar.setVisibility(View.VISIBLE);
		        	// The callbacks write into this holder only while it still shows this url; it
		        	// may be showing another item by the time they run.
		        	final Holder holder = viewHolder;
		        	
					viewHolder.image_photo_imageLoader.loadBitmap(mContext, full_image_url, -1, new ImageLoader.BitmapCallback(){
						@Override
						public void imageLoaded(Bitmap bmp, String url) {
							if (!url.equals(holder.url)) return;
							if (bmp != null) {
								int this_height = (int) (bmp.getHeight()*((float)screen_width/(float) bmp.getWidth()));
								holder.image.getLayoutParams().height = this_height;
								holder.image.setImageBitmap(bmp);
							} else Log.v(TAG, url);
							holder.progress_bar.setVisibility(View.INVISIBLE);
						}
	
						@Override
						public void imageOnload(int total, int downloaded,
								String url) {
							if (!url.equals(holder.url)) return;
							
							int screen_width = ImageWorker.getScreenSize(mContext).x;
							// The strip width is the downloaded share of the screen width: 250 of
							// 1000 on a 1080 px screen gives 270 px.
							float q = ((float) downloaded) / ((float) total);
							float progress_width = ((float) screen_width) * q;
							
							ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
							params.width = (int) progress_width;
							holder.progress.setLayoutParams(params);
						}
	
						@Override
						public void imageFailed(String exception, String url) {
							if (!url.equals(holder.url)) return;
							holder.progress_bar.setVisibility(View.INVISIBLE);
						}
	
						});
		        }
	        }
			
			return convertView;
		}
		
		
		static class Holder {
			LinearLayout holder;
			LinearLayout progress_bar;
			View progress;
			ImageView image;
			ImageLoader image_photo_imageLoader;
			// the image url this row shows now
			String url;
		}
	}
