/*
 * Builds the rows of a feed list from maps of post fields, one row per map, and stores each row's
 * view in that same map under a soft reference instead of reusing the view the list passes in.
 * getView fills a row from its map and sizes the image box to the screen width. It tags the
 * clickable children with their position and wires them to listeners, then starts the avatar and
 * main-image loads. Images come from a local cache file when one exists; otherwise a DownloaderEx
 * fetches them, and its callbacks look the row up again by position before touching it. Row layout
 * depends on the screen measurements taken in the constructor and on the insert-or-share mode
 * chosen there.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.customized.view.RoundImageView;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class LivewallAdpt extends BaseAdapter{
	private Context mContext;
	/**
	 * Each map holds string post fields keyed by PictureLister constants; getSoftView and
	 * setSoftView also read and write the row view in it under KEY_VIEW, so the caller's maps are
	 * changed by this adapter.
	 */
	private ArrayList<Map<String, Object>> mList;
	private View.OnClickListener mClickListener;
	
	public static String TAG = "LivewallAdpt";
	/**
	 * Map key for the SoftReference to a row view; once the collector clears it, getSoftView
	 * returns null and getView builds the row again.
	 */
	public static String KEY_VIEW = "view";
	
	public static int SHARE = 1;
	public static int INSERT = 2;
	/**
	 * Set once in the constructor; getView shows the insert button in INSERT mode and the share
	 * button otherwise.
	 */
	public int SHARE_OR_INSERT = SHARE;
	
	/**
	 * Colour resources picked at random for a new row's tag label and image background; the
	 * nextInt(5) bound in createView matches these five entries.
	 */
	int[] bgcolors = new int[]{	R.color.donna50BlueActivated,
								R.color.donna50GreenActivated,
								R.color.donna50OrangeActivated,
								R.color.donna50PurpleActivated,
								R.color.donna50RedActivated, 
	};
	
	/**
	 * Image box limits in pixels: the screen size less 16dp horizontally and 60dp vertically, set
	 * in the constructor.
	 */
	int screen_width;
	int screen_height;
	
	float screen_density;
	/**
	 * Fixed 220dp image height, used for GIFs, unknown sizes, multi-picture posts and images that
	 * would be taller than screen_height.
	 */
	int default_height;
	
	/**
	 * The list reference is kept as given, so the soft-view writes land in the caller's maps;
	 * insert true switches rows to insert mode.
	 */
	public LivewallAdpt(	Context context, 
							ArrayList<Map<String, Object>> list, 
							View.OnClickListener click_listener,
							boolean insert ){
		mContext = context;
		mList = list;
		
		//get the screen density
		screen_density = mContext.getResources().getDisplayMetrics().density;
				
		//get the available image area, minus margins
		screen_width = ImageWorker.getScreenSize(mContext).x - (int)(16 * screen_density);
		// With density 3, 16dp is 48px, so a 1080px-wide screen gives screen_width 1032.
		screen_height = ImageWorker.getScreenSize(mContext).y - (int)(60 * screen_density);
		
		mClickListener = click_listener;
		
		default_height = (int)(220 * screen_density);
		
		if(insert){
			SHARE_OR_INSERT = INSERT;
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
	 * Returns the full-size link, which loadWallPhoto downloads for every post that is not a GIF.
	 */
	public String getImageUrl(int position){
		Map<String, Object> map = mList.get(position);
		return (String)map.get(PictureLister.DIRECT_LINK_FULL);
	}
	
	/**
	 * Returns the thumbnail link, which loadWallPhoto downloads for GIF posts.
	 */
	public String getThumbnailUrl(int position){
		Map<String, Object> map = mList.get(position);
		return (String)map.get(PictureLister.DIRECT_LINK_THN);
	}
	
	/**
	 * Returns null for a null list, a position past the end, no stored view, or a view the
	 * collector has cleared; the download callbacks use this to learn whether the row still
	 * exists.
	 */
	public View getSoftView(int position){
		View view;
		if(mList == null){
			view = null;
		}else if(position > mList.size() - 1){
			view = null;
		}else if (!mList.get(position).containsKey(KEY_VIEW)) {
			view = null;
		}else{
			SoftReference<View> sf = (SoftReference<View>) mList.get(position).get(KEY_VIEW);
			view = sf.get();
		}
		return view;
	}
	
	/**
	 * Replaces any earlier view for the position; only a soft reference is stored, so the map
	 * alone never keeps the view alive.
	 */
	public void setSoftView(int position,View v){
		SoftReference<View> sf = new SoftReference<View>(v);
		mList.get(position).put(KEY_VIEW, sf);
	}
	
	/**
	 * Inflates a fresh row and stores a Holder of its child views as the view's tag. Position and
	 * holder_name (the post's picture field) let getView and the callbacks tell whether a cached
	 * view still belongs to that post. Background colours are chosen here, so they stay fixed for
	 * the view's life.
	 */
	private View createView(final int position, String holder_name){
		View v = LayoutInflater.from(mContext).inflate(R.layout.item_live_wall_md, null);
		Holder h = new Holder();
		
		h.stage = (FrameLayout)v.findViewById(R.id.stage);
		h.play_button = (ImageButton)v.findViewById(R.id.play);
		h.progress_bar = (LinearLayout)v.findViewById(R.id.progress_bar);
		h.progress = v.findViewById(R.id.progress);
		h.profile_photo = (RoundImageView)v.findViewById(R.id.profile_picture);
		h.image = (ImageView)v.findViewById(R.id.image);
		h.title = (TextView)v.findViewById(R.id.title);
		h.mood_msg = (TextView)v.findViewById(R.id.mood_message);
		h.like_count = (TextView)v.findViewById(R.id.number_of_hearts);
		h.cmt_count = (TextView)v.findViewById(R.id.number_of_comments);
		h.comment_btn = (ImageButton)v.findViewById(R.id.comment_button);
		h.heart_btn = (ImageButton)v.findViewById(R.id.heart_button);
		h.share_btn = (ImageButton)v.findViewById(R.id.share_button);
		h.insert_btn = (TextView) v.findViewById(R.id.insert);
		h.expand_post = (FrameLayout)v.findViewById(R.id.expand_post_view);
		h.error_view = (LinearLayout)v.findViewById(R.id.error_view);
		h.refresh = (LinearLayout)v.findViewById(R.id.tap_to_refresh);
		h.overflow_btn = (ImageButton)v.findViewById(R.id.overflow_button);
		h.unsafe_tag = (TextView)v.findViewById(R.id.unsafe_tag);
		h.tag_label = (LinearLayout)v.findViewById(R.id.tag_label);
		h.tag_label_text = (TextView)v.findViewById(R.id.tag_label_text);
		
		h.tag_label.setBackgroundColor(mContext.getResources().getColor(bgcolors[new Random().nextInt(5)]));
		
		h.image.setBackgroundColor(mContext.getResources().getColor(bgcolors[new Random().nextInt(5)]));
		
		h.position = position;
		h.holder_name = holder_name;
		
		v.setTag(h);
		
		return v;
	}

	/**
	 * Ignores the recycled view argument: the row comes from the soft cache for this position, or
	 * is built anew when missing or when its holder_name differs from the picture field. Width,
	 * height and picture count go through Integer.parseInt, so those strings must be present and
	 * numeric or this throws.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		Map<String, Object> map = mList.get(position);
		String picture = (String)map.get(PictureLister.PICTURE);
		String title, visibility;
		// A missing or non-string title shows as empty text.
		if(map.get(PictureLister.TITLE) instanceof String){
			title = (String)map.get(PictureLister.TITLE);
		}else{
			title = "";
		}
		visibility = (String)map.get(PictureLister.VISIBILITY);
		String distributer_name = (String)map.get(PictureLister.DISTRIBUTER_NAME);
		String distributer_uid = (String)map.get(PictureLister.DISTRIBUTER_UID);
		String mood = (String)map.get(PictureLister.MOOD_MESSAGE);
		String feeling = (String)map.get(PictureLister.FEELING);
		String thn_url = (String)map.get(PictureLister.DIRECT_LINK_THN);
		String like_count = (String)map.get(PictureLister.LIKE_COUNT);
		String cmt_count = (String)map.get(PictureLister.CMT_COUNT);
		String share_count = (String)map.get(PictureLister.SHARE_COUNT);
		String file_type = (String)map.get(PictureLister.FILE_TYPE);
		String category = (String)map.get(PictureLister.CATEGORY);
		String category_code = (String)map.get(PictureLister.CATEGORY_CODE);
		int image_width =  Integer.parseInt((String)map.get(PictureLister.IMAGE_WIDTH));
		int image_height =  Integer.parseInt((String)map.get(PictureLister.IMAGE_HEIGHT));
		String like_status;
		// A missing like status becomes empty, so the comparison with "2" below never meets null.
		if(map.get(PictureLister.WHO_LIKES_STATUS) == null){
			like_status = "";
		}else{
			like_status = (String)map.get(PictureLister.WHO_LIKES_STATUS);
		}
		String profile_photo = (String)map.get(PictureLister.PROFILE_PHOTO);
		int num_of_pic = Integer.parseInt((String)map.get(PictureLister.NUM_OF_PICS));
		
		View v;
		Holder h;
		int this_image_height = default_height;
		
		
		
		v = getSoftView(position);
		if(v == null){
			v = createView(position, picture);
			h = (Holder)v.getTag();
			
			setSoftView(position, v);
		}else{
			h = (Holder)v.getTag();
			
			// On a name mismatch a fresh view takes the cached one's place.
			if(!h.holder_name.equals(picture)){
				v = createView(position, picture);
				h = (Holder)v.getTag();
				setSoftView(position, v);
			}
		}
		
		//fill in the holder
		h.tag_label_text.setText("#" + category.replace(" ", "").trim());
		
		if(SHARE_OR_INSERT == INSERT){
			h.insert_btn.setVisibility(View.VISIBLE);
			h.share_btn.setVisibility(View.GONE);
		}else{
			h.insert_btn.setVisibility(View.GONE);
			h.share_btn.setVisibility(View.VISIBLE);
		}
		
		// The placeholder goes in first, so the row's previous bitmap does not show while the new
		// image loads.
		h.image.setImageResource(R.drawable.nothing);
		
		// Scales the stored height to screen_width. For example, an 800x600 image in a 1032px box
		// gets 600*1032/800 = 774px. GIFs and unknown sizes keep default_height.
		if(	image_width > 0 &&
			image_height > 0 && 
			!file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
			this_image_height = (int)((float)image_height * ((float)screen_width/(float)image_width));
		}
		
		// A single-picture post that fits keeps its scaled height and hides expand_post;
		// multi-picture or too-tall posts drop to default_height and show expand_post.
		if(num_of_pic <= 1 && this_image_height <= screen_height){
			h.expand_post.setVisibility(View.GONE);
		}else{
			this_image_height = default_height;
			h.expand_post.setVisibility(View.VISIBLE);
		}
		h.image.getLayoutParams().width = screen_width;
		h.image.getLayoutParams().height = this_image_height;
		
		if(like_status.equals("2")){
			h.heart_btn.setImageResource(R.drawable.ic_action_favorite_active);
		}else{
			h.heart_btn.setImageResource(R.drawable.ic_action_favorite);
		}
		
		// GIF and video posts both show the play button.
		if(file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
			h.play_button.setVisibility(View.VISIBLE);
		}else if(file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_VOD)){
			h.play_button.setVisibility(View.VISIBLE);
		}else{
			h.play_button.setVisibility(View.GONE);
		}
		
		// mood must be non-null here, since trim is called on it.
		if(mood.trim().length() > 0){
			h.mood_msg.setVisibility(View.VISIBLE);
			h.mood_msg.setText(mood);
		}else{
			h.mood_msg.setVisibility(View.GONE);
		}
		
		h.profile_photo.setImageResource(R.drawable.profile_default);
		h.cmt_count.setText(	cmt_count + " " + 
								mContext.getResources().getString(R.string.comments).toLowerCase(Locale.ENGLISH)
		);
		h.like_count.setText(	like_count  + " " + 
								mContext.getResources().getString(R.string.collects).toLowerCase(Locale.ENGLISH)
		);
		h.title.setText(	title);
		
		// A visibility of "2" shows the unsafe tag.
		if(visibility.equals("2")){
			h.unsafe_tag.setVisibility(View.VISIBLE);
		}else{
			h.unsafe_tag.setVisibility(View.GONE);
		}
		
		//set up the on click of the views
		setOnClickListener(h, position);
		
		//load the image
		loadFace(position, profile_photo);
		// Both loads look the row up by position, so they rely on the view stored in the soft
		// cache above, which the local v keeps reachable.
		loadWallPhoto(position, h);
		
		
		return v;
	}
	
	/**
	 * Resizes only when the map has no width or height. The decoded bitmap's own size is then
	 * scaled to screen_width. A GIF, or a height above screen_height, falls back to
	 * default_height, and only the non-GIF case shows expand_post. When both sizes are known, the
	 * height set in getView stands and only the bitmap is set.
	 */
	private void setImageView(int position, Holder h, Bitmap bmp){
		Map<String, Object> map = mList.get(position);
		int image_width =  Integer.parseInt((String)map.get(PictureLister.IMAGE_WIDTH));
		int image_height =  Integer.parseInt((String)map.get(PictureLister.IMAGE_HEIGHT));
		int this_height;
		String file_type = (String)map.get(PictureLister.FILE_TYPE);
		
		if(	image_width == 0 ||
			image_height == 0
		){
			this_height = (int)((float)bmp.getHeight() * ((float)screen_width/(float)bmp.getWidth()));
			if(	file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF) || 
				this_height > screen_height
			){
				if(!file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
					h.expand_post.setVisibility(View.VISIBLE);
				}else{
					h.expand_post.setVisibility(View.GONE);
				}
				this_height = default_height;
			}
			h.image.getLayoutParams().height = this_height;
		}
		
		h.image.setImageBitmap(bmp);
	}
	
	/**
	 * A readable cached file is shown at once and hides the progress bar. Otherwise a download
	 * into the cache path starts unless this holder's last one is still running, and the bar is
	 * shown either way.
	 */
	private void loadWallPhoto(final int position, final Holder h){
		String file_type = (String)mList.get(position).get(PictureLister.FILE_TYPE);
		String thn_image_url = (String)mList.get(position).get(PictureLister.DIRECT_LINK_THN);
		String full_image_url = (String)mList.get(position).get(PictureLister.DIRECT_LINK_FULL);
		String photo_url;
		
		if(file_type.toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
			photo_url = thn_image_url;
		}else{
			photo_url = full_image_url;
		}
		
		String local_photo_url = GlobParams.getCache(photo_url);
		
		if(local_photo_url.length() > 0){
			if(new File(local_photo_url).exists()){
				Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, mContext, -1, -1);
				if(bmp != null){
					setImageView(position, h, bmp);
					
					h.progress_bar.setVisibility(View.GONE);
					return;
				}
			}
		}
		
		if(position == h.position){
			//only start a new download if this holder has none running
			if(h.funpic_download == null || !h.funpic_download.isRunning){
				// Each callback re-fetches the view by position and checks its holder position, so
				// a row that was rebuilt or collected during the download gets no update.
				h.funpic_download = new DownloaderEx(	photo_url, 
														GlobParams.getCache(photo_url), 
														100, 
														new DownloaderEx.Callback(){

					@Override
					public void onProcessing(int loaded, int total) {
						//make sure the position is the same as that of the holder
						//so that we can know it's the same object
						View v = getSoftView(position);
						if(v != null){
							Holder h = (Holder)v.getTag();
							if(position == h.position){
								// The bar width is the loaded fraction of the full screen width:
								// 50 of 200 on a 1080px screen gives 0.25, or 270px.
								double fraction = (double)loaded/(double)total;
								int progress_width = (int)((double)ImageWorker.getScreenSize(mContext).x * fraction);
								
								h.progress_bar.setVisibility(View.VISIBLE);
								
								ViewGroup.LayoutParams params = h.progress.getLayoutParams();
								params.width = progress_width;
								h.progress.setLayoutParams(params);
								h.progress.invalidate();
							}
						}
					}

					@Override
					public void onFinish(String file_url) {
						//make sure the position is the same as that of the holder
						//so that we can know it's the same object
						View v = getSoftView(position);
						if(v != null){
							Holder h = (Holder)v.getTag();
							if(position == h.position){
								Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, -1, -1);
								if(bmp != null){
									setImageView(position, h, bmp);
								}
								
								// Hidden with INVISIBLE, which keeps its space, while the
								// cache-hit path uses GONE.
								h.progress_bar.setVisibility(View.INVISIBLE);
							}
						}
					}

					@Override
					public void onFailed(String file_url, String reason) {
						View v = getSoftView(position);
						if(v != null){
							Holder h = (Holder)v.getTag();
							if(position == h.position){
								h.progress_bar.setVisibility(View.INVISIBLE);
							}
						}
					}
					
				});
			}
			h.progress_bar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Decodes the avatar at 40dp square from the cache path if that file exists; otherwise it
	 * starts a download. Does nothing when the row has no stored view.
	 */
	private void loadFace(final int position,  String photo_url){
		String local_url = GlobParams.getCache(photo_url);
		
		File file = new File(local_url);
		
		// Final so that the download callback decodes at the same size.
		final int image_size = (int)(40 * screen_density);
		
		View v = getSoftView(position);
		if(v != null){
			Holder h = (Holder)v.getTag();
			
			if(file.exists()){
				Bitmap bmp = ImageWorker.getLocalBitmap(local_url, mContext, image_size, image_size);
				if(bmp != null){
					h.profile_photo.setImageBitmap(bmp);
					return;
				}
			}
			
			// A null downloader falls through to start one; a running one returns, so the avatar
			// is not fetched twice at once.
			if(h.profile_photo_download == null){
				
			}else if(h.profile_photo_download.isRunning){
				return;
			}
			
			h.profile_photo_download = new DownloaderEx(	photo_url, 
															local_url, 
															1000, 
															new DownloaderEx.Callback(){

				@Override
				public void onProcessing(int loaded, int total) {
					
				}

				@Override
				public void onFinish(String file_url) {
					
					View v = getSoftView(position);
					if(v != null){
						Holder h = (Holder)v.getTag();
						if(position == h.position){
							Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, image_size, image_size);
							if(bmp != null){
								h.profile_photo.setImageBitmap(bmp);
							}
						}
					}
				}

				@Override
				public void onFailed(String file_url, String reason) {
					
				}
				
			});
		}
	}
	
	/**
	 * Runs only when a listener was given. Each clickable child gets the row position as its tag,
	 * so the shared listener can read which row was hit. Refresh gets its own listener, which
	 * reruns loadWallPhoto for the tagged position with this holder.
	 */
	private void setOnClickListener(final Holder h, int position){
		if(mClickListener != null){
			h.image.setTag(position);
			h.like_count.setTag(position);
			h.cmt_count.setTag(position);
			h.heart_btn.setTag(position);
			h.comment_btn.setTag(position);
			h.share_btn.setTag(position);
			h.profile_photo.setTag(position);
			h.play_button.setTag(position);
			h.expand_post.setTag(position);
			h.insert_btn.setTag(position);
			h.refresh.setTag(position);
			h.error_view.setTag(position);
			h.overflow_btn.setTag(position);
			h.tag_label_text.setTag(position);
			
			h.tag_label_text.setOnClickListener(mClickListener);
			h.error_view.setOnClickListener(mClickListener);
			h.image.setOnClickListener(mClickListener);
			h.heart_btn.setOnClickListener(mClickListener);
			h.comment_btn.setOnClickListener(mClickListener);
			h.share_btn.setOnClickListener(mClickListener);
			h.profile_photo.setOnClickListener(mClickListener);
			h.play_button.setOnClickListener(mClickListener);
			h.expand_post.setOnClickListener(mClickListener);
			h.insert_btn.setOnClickListener(mClickListener);
			h.like_count.setOnClickListener(mClickListener);
			h.cmt_count.setOnClickListener(mClickListener);
			h.overflow_btn.setOnClickListener(mClickListener);
			
			h.refresh.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					loadWallPhoto(position, h);
				}
				
			});
		}
	}
	
	/**
	 * Bundle of a row's child views, kept as the view's tag; it also holds the row's two
	 * downloads, so repeated getView calls can see whether one is running.
	 */
	public class Holder{
		public FrameLayout stage;
		public ImageView image;
		public RoundImageView profile_photo;
		public TextView like_count;
		public TextView cmt_count;
		public TextView title;
		public TextView mood_msg;
		public ImageButton comment_btn;
		public ImageButton heart_btn;
		public ImageButton share_btn;
		public TextView insert_btn;
		public ImageButton play_button;
		public LinearLayout progress_bar;
		public View progress;
		public FrameLayout expand_post;
		public LinearLayout error_view;
		public LinearLayout refresh;
		public DownloaderEx profile_photo_download;
		public DownloaderEx funpic_download;
		/**
		 * The position the view was built for; the callbacks compare it with their own position.
		 */
		public int position;
		/**
		 * The picture field of the post the view was built for; getView rebuilds the view when it
		 * differs.
		 */
		public String holder_name = "";
		public ImageButton overflow_btn;
		public TextView unsafe_tag;
		public LinearLayout tag_label;
		public TextView tag_label_text;
	}
}
