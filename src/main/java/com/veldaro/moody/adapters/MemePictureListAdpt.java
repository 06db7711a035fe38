/*
 * Shows a list of meme pictures, each row a title and an image loaded by URL, using the
 * recycled-view pattern with a Holder as tag. Each Holder owns its own ImageLoader. The row's
 * current url decides both whether a new load must start and whether a finished or progressing
 * load may still touch the row. Download progress is drawn as a bar whose width follows the loaded
 * fraction.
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

public class MemePictureListAdpt extends BaseAdapter{
	private String TAG = "MyThingsAdpt";
	private Context mContext;
	/**
	 * Raw maps keyed by PictureLister MEME_LIST_ constants; getView only displays the title and
	 * image url.
	 */
	private ArrayList<Map> mList;
	float screen_density;
	
	public MemePictureListAdpt(Context context, ArrayList<Map> list){
		mContext = context;
		mList = list;
		
		//get the screen density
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Map map = mList.get(position);
		String meme_list_id = (String)map.get(PictureLister.MEME_LIST_ID);
		String picture = (String)map.get(PictureLister.MEME_LIST_PICTURE);
		String title = (String)map.get(PictureLister.MEME_LIST_TITLE);
		String distributer_uid = (String)map.get(PictureLister.MEME_LIST_DISTRIBUTER_UID);
		String distributer_name = (String)map.get(PictureLister.MEME_LIST_DISTRIBUTER_NAME);
		String share_count = (String)map.get(PictureLister.MEME_LIST_SHARE_COUNT);
		String image_url = (String)map.get(PictureLister.MEME_LIST_IMAGE_URL);
		
		final Holder h;
		// A new row is built and tagged only when the list passes none; a reused row brings its
		// holder, loader and last url along.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_meme_picture_list, null);
			h = new Holder();
			
			h.holder = (LinearLayout)convertView.findViewById(R.id.holder);
			h.progress = (LinearLayout)convertView.findViewById(R.id.progress);
			h.image = (ImageView)convertView.findViewById(R.id.image);
			h.title = (TextView)convertView.findViewById(R.id.title);
			
			convertView.setTag(h);
		}else{
			h = (Holder)convertView.getTag();
		}
		
		h.image.setImageResource(R.drawable.nothing);
		h.title.setText(title);
		
		if(h.image_photo_imageLoader == null){
			h.image_photo_imageLoader = new ImageLoader();
		}
		
		// While the loader is busy with this same url, nothing is started. The placeholder set
		// above stays until that load's callback fires; callbacks for a url the row no longer
		// shows are dropped.
		if(h.image_photo_imageLoader.is_loading && image_url.equals(h.url)){
			
		}else if(	h.image_photo_imageLoader.bitmapCache.containsKey(image_url) &&
					h.image_photo_imageLoader.bitmapCache.get(image_url).get() != null ){
			// The bitmap is still in this row's loader cache, so it is shown at once and no load
			// starts.
			h.url = image_url;
			h.progress.setVisibility(View.INVISIBLE);
			Bitmap bmp = h.image_photo_imageLoader.bitmapCache.get(image_url).get();
			h.image.setImageBitmap(bmp);
		}else{
			h.url = image_url;
			h.progress.setVisibility(View.VISIBLE);
			h.image.setBackgroundResource(R.drawable.donna_tiny_grey);
			// Loads at a 72dp size. Each callback returns early when the url no longer equals
			// h.url, because the row may since show another item.
			h.image_photo_imageLoader.loadBitmap(mContext, image_url, (int)(72 * screen_density), new ImageLoader.BitmapCallback(){

				@Override
				public void imageLoaded(Bitmap bmp, String url) {
					if(!url.equals(h.url)) return;
					if(bmp != null){
						h.image.setImageBitmap(bmp);
					}
					
					h.progress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void imageOnload(int total, int downloaded, String url) {
					if(!url.equals(h.url)) return;
					int screen_width = ImageWorker.getScreenSize(mContext).x;
					// For example, 30 of 120 downloaded on a 1080px screen gives a 270px bar.
					float q = (float)downloaded/(float)total;
					float progress_width = (float)screen_width * q;
					
					ViewGroup.LayoutParams params = h.progress.getLayoutParams();
					params.width = (int)progress_width;
					h.progress.setLayoutParams(params);
				}

				@Override
				public void imageFailed(String exception, String url) {
					if(!url.equals(h.url)) return;
					h.progress.setVisibility(View.INVISIBLE);
				}
				
			});
		}
		
		return convertView;
	}
	
	static class Holder{
		LinearLayout holder;
		LinearLayout progress;
		ImageView image;
		TextView title;
		
		/**
		 * One loader per row view, created lazily in getView, so its bitmapCache holds only the
		 * images this row has loaded.
		 */
		ImageLoader image_photo_imageLoader;
		// the image url this row shows now
		String url;
	}
	
}
