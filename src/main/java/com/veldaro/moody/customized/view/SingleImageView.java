/*
 * Builds the header view for one image post. It inflates a layout and fills it from a
 * SerializedImageData: title, counts, favorite icon, play button and a visibility tag. The image
 * is sized to the screen width minus a margin at the post's aspect ratio, then loaded from an
 * ImageLoader's cache or downloaded with a progress strip. Taps open the full-screen viewer,
 * comments, people list or overflow menu; the heart button posts a like on a background thread and
 * updates the header through a Handler. Each call to get_single_image_view replaces mContext and
 * mData, which all click handlers read, so handlers act on the post from the latest call.
 */
package com.veldaro.moody.customized.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.funamt.ActivityComments;
import com.veldaro.funamt.ActivityFullImageView;
import com.veldaro.funamt.ActivityLogin;
import com.veldaro.funamt.ActivityPeople;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Locale;

public class SingleImageView {
	private Context mContext;
	private SerializedImageData mData;
	
	private static String TAG = "SingleImageView";
	
	public SingleImageView(){}
	
	/**
	 * returns the header
	 */
	public View get_single_image_view(Context context, SerializedImageData data){
		return get_single_image_view(context, data, false);
	}
	public View get_single_image_view(Context context, SerializedImageData data, boolean hide_comment_btn){
		mContext = context;
		mData = data;
		
		String title = mData.get_title() == null ? "" : mData.get_title();
		// Width and height arrive as strings; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException here.
		int image_width = Integer.parseInt(mData.get_width());
		int image_height = Integer.parseInt(mData.get_height());
		
		String like_status = mData.get_like_status() == null ? "" : mData.get_like_status();
		String profile_pic = mData.get_profile_pic();
		String full_image_url = null;
		// GIF posts load get_thn_url into the header image; every other type loads get_full_url.
		if(mData.get_type().equals(GlobParams.FORMAT_GIF)){
			full_image_url = mData.get_thn_url();
		}
		else{
			full_image_url = mData.get_full_url();
		}
		
		// Density is cut to an int, so 1.5 becomes 1. On a 1080 px screen at density 3 the image
		// width is 1080 - 3*20 = 1020.
		int screen_density = (int) context.getResources().getDisplayMetrics().density;

		int screen_width = ImageWorker.getScreenSize(context).x - screen_density * 20;
		
		View v = LayoutInflater.from(context).inflate(R.layout.item_comment_list_header, null);
		final Holder h = new Holder();
		
		h.holder = (LinearLayout) v.findViewById(R.id.holder);
		h.error_view = (LinearLayout) v.findViewById(R.id.error_view);
		h.play_button = (ImageButton) v.findViewById(R.id.play);
		h.progress_bar = (LinearLayout) v.findViewById(R.id.progress_bar);
		h.progress = v.findViewById(R.id.progress);
		h.profile_photo = (RoundImageView) v.findViewById(R.id.profile_picture);
		h.image = (ImageView) v.findViewById(R.id.image);
		h.title = (TextView) v.findViewById(R.id.title);
		h.subtitle = (TextView) v.findViewById(R.id.subtitle);
		h.number_of_hearts = (TextView) v.findViewById(R.id.number_of_hearts);
		h.number_of_comments = (TextView) v.findViewById(R.id.number_of_comments);
		h.unsafe_tag = (TextView) v.findViewById(R.id.unsafe_tag);
		h.comment_btn = (ImageButton) v.findViewById(R.id.comment_button);
		h.heart_btn = (ImageButton) v.findViewById(R.id.heart_button);
		h.share_btn = (ImageButton) v.findViewById(R.id.share_button);
		h.insert = (TextView) v.findViewById(R.id.insert);
		h.overflow_btn = (ImageButton) v.findViewById(R.id.overflow_button);
		
		// The holder is attached as the view's tag, so code holding the view can reach its
		// children.
		v.setTag(h);

		h.error_view.setVisibility(View.GONE);
		h.insert.setVisibility(View.GONE);
		h.profile_photo.setVisibility(View.GONE);
		h.subtitle.setVisibility(View.GONE);
		
		h.image.setImageResource(R.drawable.nothing);
		
		if(hide_comment_btn) h.comment_btn.setVisibility(View.GONE);
		
		// Height keeps the post's aspect ratio: an 800x600 post at width 1020 gets 600 * 1.275 =
		// 765. Missing or non-positive sizes get a square until the bitmap is known.
		if(image_width > 0 && image_height > 0){
			h.image.getLayoutParams().width = screen_width;
			h.image.getLayoutParams().height = (int)(image_height * ((float)screen_width / (float)image_width));
		}
		else{
			h.image.getLayoutParams().width = screen_width;
			h.image.getLayoutParams().height = screen_width;
		}
		
		
		// Only a like status of "2" shows the filled favorite icon; a null status becomes "" and
		// shows the outline.
		if(like_status.equals("2")) h.heart_btn.setImageResource(R.drawable.ic_action_favorite_active);
		else h.heart_btn.setImageResource(R.drawable.ic_action_favorite);
		//play button
		if(mData.get_type().equals(GlobParams.FORMAT_GIF)){
			h.play_button.setVisibility(View.VISIBLE);
		}
		else if(mData.get_type().endsWith(GlobParams.FORMAT_VOD)){
			h.play_button.setVisibility(View.VISIBLE);
		}
		else{
			h.play_button.setVisibility(View.GONE);
		}
		
		// Labels are lowercased with English locale rules so the result does not depend on the
		// device locale, such as the Turkish dotted i.
		h.number_of_comments.setText(mData.get_cmts() + " " + mContext.getResources().getString(R.string.comments).toLowerCase(Locale.ENGLISH));
		h.number_of_hearts.setText(mData.get_likes() + " " + mContext.getResources().getString(R.string.collects).toLowerCase(Locale.ENGLISH));
		h.title.setText(title);
		//safe mode
		if(mData.get_visibility().equals("2")) h.unsafe_tag.setVisibility(View.VISIBLE);
		else h.unsafe_tag.setVisibility(View.GONE);
		//grab image
		if(h.image_photo_imageLoader == null) h.image_photo_imageLoader = new ImageLoader();
		if(!h.image_photo_imageLoader.is_loading){
			// A cached bitmap is used only while its reference still holds one; the view is then
			// sized from the bitmap's real dimensions, not the post's.
			if(h.image_photo_imageLoader.bitmapCache.containsKey(full_image_url)
	    			&& h.image_photo_imageLoader.bitmapCache.get(full_image_url).get() != null){
				h.progress_bar.setVisibility(View.INVISIBLE);
				Bitmap bmp = h.image_photo_imageLoader.bitmapCache.get(full_image_url).get();
				int this_image_height = (int)(bmp.getHeight() * ((float)screen_width / (float)bmp.getWidth()));
				h.image.getLayoutParams().width = screen_width;
				h.image.getLayoutParams().height = this_image_height;
				
				PublicCalls.setBackground(h.image, bmp);
			}
			else{
				h.progress_bar.setVisibility(View.VISIBLE);
				// A grey placeholder background shows during the download; the image's own
				// drawable stays the one set above.
				h.image.setBackgroundResource(R.drawable.donna_tiny_grey);
				h.image_photo_imageLoader.loadBitmap(context, full_image_url, -1,  new ImageLoader.BitmapCallback(){
					@Override
					public void imageLoaded(Bitmap bmp, String address) {
						if(bmp != null){
							// The bitmap resizes the view only when the post gave a zero size;
							// otherwise the earlier aspect-ratio layout stays.
							if(image_width == 0 || image_height == 0){
								int image_height = (int)(bmp.getHeight() * ((float)screen_width / (float)bmp.getWidth()));
								h.image.getLayoutParams().width = screen_width;
								h.image.getLayoutParams().height = image_height;
							}
							
							PublicCalls.setBackground(h.image, bmp);
						}
						h.progress_bar.setVisibility(View.INVISIBLE);
					}
					@Override
					public void imageOnload(int total, int downloaded, String url) {
						// The strip scales against the full screen width, not the reduced image
						// width: 300 of 1200 downloaded on a 1080 px screen gives 270 px.
						int screen_width = ImageWorker.getScreenSize(mContext).x;
						float q = (float)downloaded / (float)total;
						float progress_width = screen_width * q;
						
						ViewGroup.LayoutParams params = h.progress.getLayoutParams();
						params.width = (int)progress_width;
						
						h.progress.setLayoutParams(params);
					}
					@Override
					public void imageFailed(String type, String address) {
						// On failure the progress strip is hidden and the grey placeholder stays.
						h.progress_bar.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		

		set_on_click_listener(h);
		
		return v;
	}

	
	//***********************************************************************************
	// private methods for on click
	//***********************************************************************************
	
	//listener
	private void set_on_click_listener(final Holder h){
		//listener
		View.OnClickListener click = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// One listener serves all eight views and branches on which view was tapped.
				if(v == h.play_button || v == h.image){
					popup_image();
				}
				else if(v == h.comment_btn || v == h.number_of_comments){
					Intent intent = new Intent(mContext, ActivityComments.class);
					intent.putExtra(ActivityComments.KEY_IMAGE_DATA, mData);
					mContext.startActivity(intent);
				}
				else if(v == h.heart_btn){
					// The root view is passed so the like handler can find the heart count and
					// button by id once the request returns.
					like_something(v.getRootView());
				}
				else if(v  == h.share_btn){
					share_something();
				}
				else if(v == h.number_of_hearts){
					Intent intent = new Intent(mContext, ActivityPeople.class);
					intent.putExtra(ActivityPeople.KEY_INPUT_PICTURE, mData.get_picture());
					mContext.startActivity(intent);
				}
				else if(v == h.overflow_btn){
					PublicCalls.item_overflow(mContext, v, GlobParams.REPORT_POST_TYPE_PICTURE, mData.get_picture(), "", mData.get_title());
				}
			}
		};
		
		h.number_of_hearts.setOnClickListener(click);
		h.number_of_comments.setOnClickListener(click);
		h.play_button.setOnClickListener(click);
		h.image.setOnClickListener(click);
		h.comment_btn.setOnClickListener(click);
		h.heart_btn.setOnClickListener(click);
		h.share_btn.setOnClickListener(click);
		h.overflow_btn.setOnClickListener(click);
	}
	
	private void share_something(){
		PublicCalls.share(mContext, mData.get_id(), mData.get_full_url(), mData.get_type(), mData.get_title());
	}
	
	/**
	 * Without a login the login screen opens instead and no request is sent.
	 */
	private void like_something(final View v){
		if(!ActMgr.checkLogin(mContext, false, -1)){
			Intent intent = new Intent(mContext, ActivityLogin.class);
			mContext.startActivity(intent);
			return;
		}
		else{
			// Created on the calling thread, so handleMessage runs on that thread's looper and can
			// update views; the request itself runs on the new thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.what == 0){
						TextView number = (TextView) v.findViewById(R.id.number_of_hearts);
						ImageButton heart = (ImageButton) v.findViewById(R.id.heart_button);
						// Field 1 of the reply is the new count and field 4 the heart status,
						// which gets the same "2" check used when building the header.
						String number_of_like = Poster.getPostResult((String) msg.obj, 1);
						String heart_status = Poster.getPostResult((String) msg.obj, 4);
						number.setText(number_of_like + " " + mContext.getResources().getString(R.string.collects).toLowerCase(Locale.ENGLISH));
						if(heart_status.equals("2")) heart.setImageResource(R.drawable.ic_action_favorite_active);
						else heart.setImageResource(R.drawable.ic_action_favorite);
					}
				}
			};
			new Thread(new Runnable(){
				@Override
				public void run() {
					String result = PictureLister.likeSomething(mData.get_picture(), mContext);
					// The handler acts only on what 0, so a reply with what 1 leaves the header
					// unchanged.
					if(Poster.getPostResult(result, 0).equals("100")){//succeed
						handler.sendMessage(handler.obtainMessage(0, result));
					}
					else{//failed
						handler.sendMessage(handler.obtainMessage(1, result));
					}
				}
			}).start();
		}
	}
	
	private void popup_image(){
		Intent intent = new Intent(mContext, ActivityFullImageView.class);
    	// The viewer takes a list, so the single post is wrapped in a one-item list.
    	ArrayList<SerializedImageData> list = new ArrayList<SerializedImageData>();
    	list.add(mData);
    	intent.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, list);
    	// mContext is cast to Activity to replace the default transition with the zoom animations,
    	// so this path needs an Activity context.
    	mContext.startActivity(intent);
    	((Activity)mContext).overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * Holds the header's child views and its image loader; the instance is set as the root view's
	 * tag.
	 */
	static class Holder{
		RoundImageView profile_photo;
		ImageView image;
		LinearLayout holder, error_view;
		TextView insert, title, subtitle, number_of_hearts, number_of_comments, unsafe_tag;
		ImageButton play_button, comment_btn, share_btn, heart_btn, overflow_btn;
		ImageLoader image_photo_imageLoader;
		LinearLayout progress_bar;
		View progress;
	}
}
