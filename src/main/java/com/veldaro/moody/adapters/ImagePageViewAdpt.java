/*
 * Shows one full-screen image per page of a ViewPager, from a list of SerializedImageData passed
 * to change(), which must run before the pager queries the adapter. Each page's view is kept in a
 * per-position SoftReference. instantiateItem reuses it when it survives and still belongs to the
 * same picture, and rebuilds it otherwise. load_image first decodes a cached local file; if none
 * is usable it starts a DownloaderEx whose callbacks draw a progress bar and show the result or an
 * error. setImageView puts short images in a zoomable view and tall ones in a vertical scroller,
 * and destroyItem cancels a pending download when the page leaves the pager.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.customized.view.TouchImageView;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ImagePageViewAdpt extends PagerAdapter {
	public static String TAG = "ImagePageViewAdpt";
	/**
	 * One slot per data item; a slot yields null until its view is built or after the collector
	 * clears it.
	 */
	private ArrayList<SoftReference<View>> mViews;
	private ArrayList<SerializedImageData> mData;
	private Context mContext;
	private OnImageLoaded mImageLoaded;
	private View.OnClickListener mClick;
	
	public static class Holder {
		public LinearLayout reload_btn;
		public LinearLayout error_view;
		public LinearLayout progress_bar;
		public LinearLayout waiting_decoder;
		public View progress;
		public TouchImageView image;
		public LinearLayout gif_holder;
		public ScrollView long_image_holder;
		public ImageView long_image_view;
		public DownloaderEx downloader;
		public FrameLayout image_container;
		/**
		 * Picture identifier the view was built for, compared in instantiateItem to detect that
		 * the data at this position changed.
		 */
		public String holder_name = "";
		public int position;
	}
	
	public interface OnImageLoaded {
		public void image_loaded(Holder h);
	}
	
	public ImagePageViewAdpt(Context cx) {
		this(cx, null, null);
	}
	
	public ImagePageViewAdpt(Context cx, View.OnClickListener click, OnImageLoaded image_loaded) {
		mContext = cx;
		mClick = click;
		mImageLoaded = image_loaded;
	}
	
	public void change(ArrayList<SerializedImageData> data) {
		mData = data;
		// Every slot starts as the same empty reference; setSoftView replaces a slot instead of
		// reusing that shared object.
		mViews = new ArrayList<SoftReference<View>>(Collections.nCopies(mData.size(), new SoftReference<View>(null)));
	}
	
	/**
	 * Returns null both for an out-of-range position and for a view that was collected, and
	 * callers treat either as "no view".
	 */
	public View getSoftView(int position) {
		View view = null;
		if (mViews != null && position <= mViews.size() - 1) {
			SoftReference<View> sf = mViews.get(position);
			view = sf.get();
		}
		return view;
	}
	
	public void setSoftView(int position, View v) {
		SoftReference<View> sf = new SoftReference<View>(v);
		mViews.set(position, sf);
	}
	
	private View createView(int position, String holder_name) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.item_full_image_view, null);
		Holder h = new Holder();
		
		h.reload_btn = (LinearLayout) v.findViewById(R.id.tap_to_refresh);
		h.error_view = (LinearLayout)v.findViewById(R.id.error_view);
		h.progress_bar = (LinearLayout)v.findViewById(R.id.progress_bar);
		h.progress = v.findViewById(R.id.progress);
		h.image = (TouchImageView)v.findViewById(R.id.image);
		h.gif_holder = (LinearLayout)v.findViewById(R.id.gif_container);
		h.long_image_holder = (ScrollView)v.findViewById(R.id.long_image_container);
		h.long_image_view = (ImageView)v.findViewById(R.id.long_image_view);
		h.image_container = (FrameLayout)v.findViewById(R.id.image_container);
		h.waiting_decoder = (LinearLayout)v.findViewById(R.id.waiting_decoder);		
		
		h.position = position;		
		h.holder_name = holder_name;
		h.progress_bar.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_black));
		h.waiting_decoder.setVisibility(View.GONE);
		
		// The position tags let the shared reload listener know which page it was tapped on.
		h.reload_btn.setTag(position);
		h.error_view.setTag(position);
		h.image.setTag(position);
		h.long_image_holder.setTag(position);
		h.long_image_view.setTag(position);
		h.image_container.setTag(position);
		h.progress.setTag(position);
		
		v.setTag(h);
		
		// Registering the view here is what lets load_image and the download callbacks find it
		// again by position.
		setSoftView(position, v);
		return v;
	}
	

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup vg, int position) {
		SerializedImageData data = mData.get(position);
		View v;
		Holder h;
		
		if (getSoftView(position) == null) {
			v = createView(position, data.get_picture());
			h = (Holder)v.getTag();
		}
		else {
			v = getSoftView(position);
			h = (Holder)v.getTag();
			// A surviving view made for a different picture is discarded and rebuilt, so stale
			// content never appears after change().
			if (!h.holder_name.equals(data.get_picture())) {
				v = createView(position, data.get_picture());
				h = (Holder)v.getTag();
			}
		}
		
		load_image(position);
		h.reload_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				load_image((Integer)v.getTag());				
			}			
		});
		
		if (mClick != null) {
			h.image.setClickable(true);
			h.image.setOnClickListener(mClick);
			h.gif_holder.setClickable(true);			
			h.gif_holder.setOnClickListener(mClick);
			h.long_image_view.setClickable(true);
			h.long_image_view.setOnClickListener(mClick);
			// For GIF pages the reload area forwards taps to the caller's listener instead of
			// retrying the download.
			if (data.get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)) {				
				h.reload_btn.setOnClickListener(mClick);
			}
		}

		((ViewPager)vg).addView(v, 0);
		return v;		
	}
	
	private void load_image(final int position) {
		// Does nothing if the page's view is gone, since all state lives in its holder.
		View v = getSoftView(position);
		if (v != null) {
			Holder h = (Holder)v.getTag();
			
			h.error_view.setVisibility(View.GONE);		
			h.progress_bar.setVisibility(View.VISIBLE);
			
			h.gif_holder.setVisibility(View.GONE);
			h.image_container.setVisibility(View.GONE);
			h.long_image_holder.setVisibility(View.GONE);

			String photo_url;
			// GIFs are loaded from the thumbnail URL, everything else from the full-size URL.
			if (mData.get(position).get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)) {
				photo_url = mData.get(position).get_thn_url();				
			}
			else {
				photo_url = mData.get(position).get_full_url();
			}
			
			String local_photo_url = GlobParams.getCache(photo_url);

			// An empty cache path or missing file falls through to a download, as does a cached
			// file that fails to decode.
			if (local_photo_url.length() > 0 && new File(local_photo_url).exists()) {
				Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, mContext, -1, -1);
				if (bmp != null) {
					setImageView(h, bmp);
					if (mImageLoaded != null) {
						mImageLoaded.image_loaded(h);
					}
					return;
				}
			}
			
			// A running download is left alone, so repeated reload taps do not start parallel
			// downloads into the same cache file.
			if (h.downloader == null || h.downloader.isRunning == false) {			
				h.downloader = new DownloaderEx(photo_url, GlobParams.getCache(photo_url), 100, new DownloaderEx.Callback() {

					@Override
					public void onProcessing(int loaded, int total) {
						if (mData.get(position).get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF) == false) {
							if (getSoftView(position) != null) {
								Holder h = (Holder)getSoftView(position).getTag();
								// Each callback checks that the registered view still belongs to
								// this position before touching it.
								if (position == h.position) {								
									// Bar width is the screen width times the loaded fraction, for
									// example 1080 × 250 / 1000 = 270 pixels.
									double fraction = (double)loaded / total;
									int width = (int)(ImageWorker.getScreenSize(mContext).x * fraction);
									h.progress_bar.setVisibility(View.VISIBLE);
									ViewGroup.LayoutParams lp = h.progress.getLayoutParams();
									lp.width = width;
									h.progress.setLayoutParams(lp);
									h.progress.invalidate();
								}
							}
						}
					}

					@Override
					public void onFinish(String file_url) {
						View v = getSoftView(position);
						if (v != null) {
							Holder h = (Holder)v.getTag();
							if (position == h.position) {
								Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, -1, -1);
								if (bmp != null) {
									setImageView(h, bmp);
								} else {
									// A file that cannot be decoded is shown as a failed download.
									onFailed(file_url, "can not decode");
								}
								h.progress_bar.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onFailed(String file_url, String reason) {
						View v = getSoftView(position);
						if (v != null) {
							Holder h = (Holder)v.getTag();
							if (position == h.position) {					
								// A failed GIF load hides the error view instead of showing it.
								if (mData.get(position).get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)) {
									h.error_view.setVisibility(View.GONE);
								}
								else {
									h.error_view.setVisibility(View.VISIBLE);
								}
								h.progress_bar.setVisibility(View.GONE);
							}
						}
					}				
				});
			}
		}
	}
	
	private void setImageView(Holder h, Bitmap bmp) {
		
		// Scales the bitmap to screen width. Example: a 1080×1920 screen and a 540×2000 bitmap
		// give scale 2 and height 4000, above 1920, so the scrolling view is used at 1080×4000. A
		// 1080×1200 bitmap gives height 1200 and goes to the zoomable view.
		float scale = (float)ImageWorker.getScreenSize(mContext).x / bmp.getWidth();
		float height = bmp.getHeight() * scale;
		float width = ImageWorker.getScreenSize(mContext).x;
		
		if (height > ImageWorker.getScreenSize(mContext).y) {
			h.image_container.setVisibility(View.GONE);
			h.long_image_view.getLayoutParams().width = (int)width;
			h.long_image_view.getLayoutParams().height = (int)height;
			h.long_image_view.setImageBitmap(bmp);
			h.long_image_holder.setVisibility(View.VISIBLE);
		}
		else {
			h.long_image_holder.setVisibility(View.GONE);
			h.image.setMaxZoom(4f);
			h.image.setImageBitmap(bmp);
			h.image_container.setVisibility(View.VISIBLE);
		}

		h.progress_bar.setVisibility(View.GONE);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		Holder h = (Holder)view.getTag();
		// Cancelling and clearing the downloader lets a later load_image for this position start a
		// fresh download.
		if(h.downloader != null) {
			h.downloader.cancel();
			h.downloader = null;
		}
		container.removeView(view);
	}
}
