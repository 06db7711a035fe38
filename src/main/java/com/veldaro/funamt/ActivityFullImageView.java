/*
 * Shows a list of images passed in by the launching screen, either as swipeable pages or, for an
 * image with two or more pictures, as a refreshable list loaded on a background thread. Selecting
 * a page through page_change stops any running GIF decode, animation, download and ad timer, then
 * fills the title, like count, comment count and heart icon from the selected item. For GIF items,
 * page_change either decodes a cached file or downloads it first, and a download may schedule an
 * interstitial ad. The heart, comment, share, save, history and close buttons all go through one
 * click listener. finish() returns the current page index to the caller.
 */
package com.veldaro.funamt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.adapters.ImagePageViewAdpt;
import com.veldaro.moody.adapters.ImagePageViewAdpt.Holder;
import com.veldaro.moody.adapters.ImagePageViewAdpt.OnImageLoaded;
import com.veldaro.moody.adapters.MultipleImageViewAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.GifView;
import com.veldaro.moody.facilities.BrowseHistory;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.MD5;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityFullImageView extends Activity{

	public static int ACTIVITY_CODE=GlobParams.ACTIVITY_CODE_FULL_IMAGE_VIEWER;
	public static String IN_LIVE_WALL_LIST="IN_LIVE_WALL_LIST";
	public static String IN_CATEGORY_CODE="IN_CATEGORY_CODE";
	private String TAG="ActivityFullImageView";
	
	Timer ad_refresh_timer;
	InterstitialAd advertise;
	
	ViewPager pager;
	ListView multiple_list_view;
	LinearLayout comment,heart,save,error_view,close,gif_container;
	ImageButton share;
	TextView number_of_comments,number_of_hearts;
	LinearLayout progress_indicator;
	FrameLayout bottom_action_bar;
	ImageView icon_of_hearts;
	TextView image_title;
	
	SwipeRefreshLayout refresh_view;
	ArrayList<SerializedImageData> array_list;
	
	String category_code="";
	ImageView history;
	
	/**
	 * The selected item, shared by every listener; page_change and onCreate set it and the buttons
	 * act on it.
	 */
	SerializedImageData current_image=null;
	/**
	 * The view that plays the current GIF; page_change detaches and drops it, and decode_gif makes
	 * a new one for each finished decode.
	 */
	GifView gif_view;
	/**
	 * Decoder for the current GIF; setting stop tells a running decode or animation to end, and
	 * finish() nulls it so late callbacks start no new decode.
	 */
	GifDecoder gif_decoder;
	
	AdRequest adRequest = new AdRequest.Builder().build();
	/**
	 * Set once an interstitial has been shown, after which popup_interstitial_ad schedules no more
	 * timers.
	 */
	boolean ad_shown=false;
	
	
	/**
	 * The running GIF download, cancelled whenever another page is selected and in finish().
	 */
	DownloaderEx downloader;
	MultipleImageViewAdpt multiple_image_adapt;
	
	private OnImageLoaded image_loaded=new OnImageLoaded() {
		@Override
		public void image_loaded(Holder holder) {
		}
	};
	
	
	/**
	 * Created on the UI thread when the activity is built, so messages from load_multiple_image
	 * are handled there. Only what 0 carries a list and builds the adapter; every message stops
	 * the refresh spinner.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handleUiMessage=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what==0){
				// The list holds one map per picture, in the order load_multiple_image read them.
				ArrayList<Map> arraylist=(ArrayList<Map>)msg.obj;
				multiple_image_adapt=new MultipleImageViewAdpt(ActivityFullImageView.this,arraylist);
				multiple_list_view.setAdapter(multiple_image_adapt);
			}
			refresh_view.setRefreshing(false);
		}
	};
	
	
	
	/**
	 * A tap on any row of the multiple-picture list toggles the close button and bottom bar
	 * together, so they are always shown or hidden as a pair.
	 */
	OnItemClickListener list_click=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(close.getVisibility()==View.VISIBLE){
				close.setVisibility(View.GONE);
				bottom_action_bar.setVisibility(View.GONE);
			}else{
				close.setVisibility(View.VISIBLE);
				bottom_action_bar.setVisibility(View.VISIBLE);
			}
		}
	}; 
	
	
	OnClickListener pager_click=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(current_image!=null){
				
				// The tap-to-refresh view runs page selection again for the current page, which
				// retries the cached decode or download.
				if(v.getId()==R.id.tap_to_refresh){
					page_change.onPageSelected(pager.getCurrentItem());
				}else if(current_image.get_is_sponsored() && current_image.get_sponsored_url()!=null && current_image.get_sponsored_url().length()>10){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(current_image.get_sponsored_url().trim()));
					startActivity(i);
				}else{
					if(close.getVisibility()==View.VISIBLE){
						close.setVisibility(View.GONE);
						bottom_action_bar.setVisibility(View.GONE);
					}else{
						close.setVisibility(View.VISIBLE);
						bottom_action_bar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	
	ViewPager.OnPageChangeListener page_change=new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageSelected(int position) {
			// The order matters: the ad timer, decoder, GIF view and download of the previous page
			// are all stopped before current_image changes, so none of them acts on the new page.
			if(ad_refresh_timer!=null){
				ad_refresh_timer.cancel();
				ad_refresh_timer.purge();
				ad_refresh_timer=null;
			}
			
			
			if(gif_decoder!=null){
				gif_decoder.stop=true; // stop current image
			}
			
			if(gif_view!=null){
				gif_view.setStop();
				// The view is removed from its parent because each decode_gif creates a fresh
				// GifView rather than reusing this one.
				if(gif_view.getParent()!=null){
					LinearLayout view=(LinearLayout)gif_view.getParent();
					view.removeView(gif_view);
				}				
				gif_view=null;
			}
			
			if(downloader!=null){
				downloader.cancel(); // stop current downloading
				downloader=null;
			}
			
			
			current_image=array_list.get(position);
			number_of_hearts.setText(current_image.get_likes());
			number_of_comments.setText(current_image.get_cmts());
			// Line breaks in the title are flattened to spaces, so "a\r\nb" shows as "a b" on one
			// line.
			String t=current_image.get_title().trim();
			t=t.replace("\r\n", " ");
			t=t.replace("\r", " ");
			t=t.replace("\n", " ");			
			image_title.setText(t);
			
			
			// A like status of "2" selects the active heart icon; any other value shows the plain
			// one.
			if(current_image.get_like_status().equals("2")){
				icon_of_hearts.setImageResource(R.drawable.feed_button_like_active);
			}else{
				icon_of_hearts.setImageResource(R.drawable.feed_button_like);
			}
			
			if(current_image.get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
				// The adapter may not have built the view for this page yet; then nothing is
				// loaded, and the tap-to-refresh path can call this again later.
				View v=((ImagePageViewAdpt)pager.getAdapter()).getSoftView(position);
				if(v!=null){
					Holder holder=(Holder)v.getTag();
					// The cache file name is the MD5 of the full URL inside the cache directory;
					// if it exists the GIF is decoded straight away, otherwise it is downloaded
					// first.
					String local_full_url=GlobParams.cacheDir()+MD5.getMD5(current_image.get_full_url());
					
					holder.gif_holder.setVisibility(View.GONE);
					holder.image.setVisibility(View.VISIBLE);
					File f=new File(local_full_url);
					if(f.exists()){
						decode_gif(holder, local_full_url);
					}else{
						download_image(holder);
					}
				}
			}
		}
	};
	
	
	OnClickListener click=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==close){
				finish();
				overridePendingTransition(R.anim.zoomin_from_background,R.anim.zoomout);
			}else if(v==heart){
				like_something();
			}else if(v==history){
				if(current_image!=null){
					// An id that does not parse as an integer makes the history button do nothing.
					int image_id=0;
					try{
						image_id=Integer.parseInt(current_image.get_id());
					}catch(Exception e){
						return;
					}
					// The history entry stores the id plus one, so an image with id "41" is
					// written as "42".
					image_id+=1;
					
					BrowseHistory.write_history(category_code,
							String.valueOf(image_id),
							current_image.get_thn_url());
					Toast.makeText(ActivityFullImageView.this, getString(R.string.added_to_browse_hitory_successfully), Toast.LENGTH_SHORT).show();
				}
			}else if(v==share){
				// Share and comment use current_image without a null check, unlike history; they
				// rely on onCreate having set it from the first item.
				PublicCalls.share(ActivityFullImageView.this, current_image.get_id(), 
						current_image.get_full_url(), 
						current_image.get_type(),current_image.get_title());
			}else if(v==comment){
				Intent i=new Intent(ActivityFullImageView.this,ActivityComments.class);
				i.putExtra(ActivityComments.KEY_IMAGE_DATA,current_image);
				startActivity(i);
			}else if(v==save){
				// Save copies the cached full-size file, whose path is derived the same way
				// page_change derives it.
				String image_path=GlobParams.cacheDir()+MD5.getMD5(current_image.get_full_url());
				// The target name joins the prefix, the current time in milliseconds and the image
				// type, so repeated saves get distinct names.
				String to_file="funpica_"+System.currentTimeMillis()+current_image.get_type();

				// A failed save shows no message; only success is reported.
				boolean success=PublicCalls.save_image(image_path, to_file);
				if(success){
					Toast.makeText(ActivityFullImageView.this, getString(R.string.successfully_saved_to_gallery), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);

		pager=(ViewPager)findViewById(R.id.pager);
		image_title=(TextView)findViewById(R.id.title);
		heart=(LinearLayout)findViewById(R.id.heart_button);
		comment=(LinearLayout)findViewById(R.id.comment_button);
		share=(ImageButton)findViewById(R.id.share);
		save=(LinearLayout)findViewById(R.id.save_button);
		error_view=(LinearLayout)findViewById(R.id.error_view);
		close=(LinearLayout)findViewById(R.id.close);
		gif_container=(LinearLayout)findViewById(R.id.gif_container);
		progress_indicator=(LinearLayout)findViewById(R.id.progress);
		number_of_comments=(TextView)findViewById(R.id.number_of_comments);
		number_of_hearts=(TextView)findViewById(R.id.number_of_hearts);
		icon_of_hearts=(ImageView)findViewById(R.id.heart_status);
		bottom_action_bar=(FrameLayout)findViewById(R.id.bottom_action_bar);
		history=(ImageView)findViewById(R.id.history);		
		refresh_view=(SwipeRefreshLayout)findViewById(R.id.refresh_view);
		multiple_list_view=(ListView)findViewById(R.id.mutiple_image_list);
		multiple_list_view.setOnItemClickListener(list_click);
		

		gif_view=new GifView(this);
		gif_decoder=new GifDecoder(this);
		
		Bundle extras=getIntent().getExtras();
		// Without the list extra the viewer closes at once; the category code is optional and its
		// absence hides the history button.
		if(!extras.containsKey(IN_LIVE_WALL_LIST)){
			finish();
		}else{
			array_list=(ArrayList<SerializedImageData>)getIntent().getSerializableExtra(IN_LIVE_WALL_LIST);
			if(extras.containsKey(IN_CATEGORY_CODE)){
				category_code=getIntent().getStringExtra(IN_CATEGORY_CODE);
			}
			
			if(array_list==null){
				Log.v("",GlobParams.cacheDir()+"walldata");
				finish();
			}else{
				history.setOnClickListener(click);
				save.setOnClickListener(click);
				close.setOnClickListener(click);
				heart.setOnClickListener(click);
				comment.setOnClickListener(click);
				share.setOnClickListener(click);
				// The gap between pages is 10 density-independent pixels, for example 30 px on a
				// screen with density 3.0.
				pager.setPageMargin((int) (10 * getResources().getDisplayMetrics().density));
				pager.setOnPageChangeListener(page_change);
				
				// The first item fills the overlays before any page is selected, so they are not
				// blank while the pager is set up.
				current_image=array_list.get(0);
				number_of_hearts.setText(current_image.get_likes());
				number_of_comments.setText(current_image.get_cmts());
				image_title.setText(current_image.get_title());
				if(current_image.get_like_status().equals("2")){
					icon_of_hearts.setImageResource(R.drawable.feed_button_like_active);
				}else{
					icon_of_hearts.setImageResource(R.drawable.feed_button_like);
				}
					
				if(category_code.length()==0){
					history.setVisibility(View.GONE);
				}
				
				loadImage();
				
				// The interstitial is preloaded here only when the remote flag is on and an ad
				// unit id is set. popup_interstitial_ad later does nothing if advertise is still
				// null.
				String show_ad=GlobParams.getStringData(GlobParams.GIF_LOAD_INTERSTITIAL_AD);
				if(show_ad.equals(GlobParams.YES_VALUE)){
					String ad_unit=GlobParams.getStringData(GlobParams.ADMOB_FULL_SCREEN_AD_UNIT_ID);
					if(ad_unit!=null && ad_unit.length()>0){
						advertise=new InterstitialAd(this);
						advertise.setAdUnitId(ad_unit);
						advertise.loadAd(adRequest);
					}
				}
			}
		}
	}

	/**
	 * Chooses the layout from the picture count of current_image: with "1" or "0" the pager shows
	 * every item, with "3" the pager is hidden and the pictures are listed instead.
	 */
	private void loadImage(){

		int num_of_pics=Integer.parseInt(current_image.get_num_of_pics());

		if(num_of_pics<2){
			ImagePageViewAdpt adp=new ImagePageViewAdpt(this,pager_click,image_loaded);
			adp.change(array_list);
			pager.setAdapter(adp);
			pager.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			// Posted so the first page is selected after the pager has laid out and created its
			// views; page_change needs the page view from getSoftView to start a GIF.
			pager.post(new Runnable() {
				@Override
				public void run() {
					page_change.onPageSelected(0);
				}
			});
		}else{
			// A swipe to refresh repeats the same background load.
			refresh_view.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					load_multiple_image();
				}
			});
			
			load_multiple_image();
		}
	}
	
	
	/**
	 * Hides the pager, shows the refreshable list and fetches the picture map off the UI thread;
	 * the result reaches the UI only through handleUiMessage.
	 */
	private void load_multiple_image(){
		pager.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
		
		Thread thread= new Thread(new Runnable() {
			@Override
			public void run() {
				Map map=PictureLister.getMultiPics(current_image.get_picture());
				// A null map sends what 1 and an empty map what 2; neither builds an adapter, so
				// the list stays as it was and only the spinner stops.
				if(map==null){
					handleUiMessage.sendEmptyMessage(1);
				}else{
					if(map.size()==0) handleUiMessage.sendEmptyMessage(2);
					else{
						ArrayList arraylist=new ArrayList();
						// Entries are read by the integer keys 0 to size minus 1, which keeps the
						// list in key order.
						for(int i=0;i<map.size();i++){
							arraylist.add(map.get(i));
						}
						Message msg=new Message();
						msg.what=0;
						msg.obj=arraylist;
						handleUiMessage.sendMessage(msg);
					}
				}	
			}
		});
		
		
		thread.start();
		
	}
	
	
	/**
	 * Runs only if the holder still belongs to the page on screen; a holder reused for another
	 * page would otherwise show this download's progress.
	 */
	private void download_image(final Holder holder){
		if(pager.getCurrentItem()==holder.position){
			holder.progress_bar.setVisibility(View.VISIBLE);
			holder.error_view.setVisibility(View.GONE);
			holder.gif_holder.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			
			final SerializedImageData this_image=array_list.get(holder.position);
			
			String url=this_image.get_full_url();
			// The download path comes from GlobParams.getCache rather than the MD5 name
			// page_change checks, and the finished path is what decode_gif receives.
			String local_full_url=GlobParams.getCache(url);
			final int p=holder.position;
	
			// Called before the download starts, so an ad timer counts from the start of the
			// download.
			popup_interstitial_ad();
			
			downloader=new DownloaderEx(url,local_full_url , 100L, new DownloaderEx.Callback() {
				@Override
				public void onProcessing(int current, int size) {
					// Progress is drawn only for GIF items; the page view is looked up again on
					// each callback because the adapter may have recycled it.
					if(this_image.get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
						ImagePageViewAdpt adp=(ImagePageViewAdpt)pager.getAdapter();
						if(adp.getSoftView(p)!=null){
							Holder h=(Holder)adp.getSoftView(p).getTag();
							if(p==h.position){
								// The bar width is the screen width times the fraction done: 250
								// of 1000 bytes on a 1080 px wide screen gives a 270 px bar.
								double delta=((double)current/(double)size);
								int new_length = (int)(ImageWorker.getScreenSize(ActivityFullImageView.this).x * delta);
								h.progress_bar.setVisibility(View.VISIBLE);
								ViewGroup.LayoutParams lp = h.progress.getLayoutParams();
								lp.width = new_length;
								h.progress.setLayoutParams(lp);
								h.progress.invalidate(); 
							}
						}
					}
				}
				@Override
				public void onFinish(String filepath) {
					// Finishing cancels the pending ad timer, so an ad scheduled for this download
					// shows only if the download took longer than the configured delay.
					if(ad_refresh_timer!=null){
						ad_refresh_timer.cancel();
						ad_refresh_timer.purge();
					}
					ImagePageViewAdpt adp=(ImagePageViewAdpt)pager.getAdapter();
					if(adp.getSoftView(p)!=null){
						Holder h=(Holder)adp.getSoftView(p).getTag();
						if(p==h.position){
							File f=new File(filepath);
							if(f.exists()){
								decode_gif(holder, filepath);
							}
						}
					}
				}
				@Override
				public void onFailed(String filepath, String reason) {
					ImagePageViewAdpt adp=(ImagePageViewAdpt)pager.getAdapter();
					if(adp.getSoftView(p)!=null){
						Holder h=(Holder)adp.getSoftView(p).getTag();
						if(p==h.position){
							// On failure the error view replaces the image, but only if the page
							// is still bound to the same position.
							holder.progress_bar.setVisibility(View.GONE);
							holder.error_view.setVisibility(View.VISIBLE);
							holder.image.setVisibility(View.GONE);
						}
					}
				}
			});			
		}
	}
	
	
	private void decode_gif(final Holder holder,final String gif_file){
		// The old decoder is told to stop and a fresh one replaces it. This keeps a previous
		// decode thread from feeding frames into the GifView created below. A download that
		// finishes after finish() has nulled the decoder starts nothing.
		if(gif_decoder==null) return;
		gif_decoder.stop=true;
		final GifDecoder decoder=gif_decoder=new GifDecoder(this);
		
		holder.progress_bar.setVisibility(View.GONE);
		holder.waiting_decoder.setVisibility(View.VISIBLE);
		
		// Decoding runs off the UI thread. Every view change goes back through runOnUiThread. The
		// thread keeps its own decoder, since finish() or the next decode replaces the field.
		Thread decode=new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
		        int waiting_code=-1;        
		        try {
		            in = new FileInputStream(gif_file);
		        } catch (FileNotFoundException e) {
		            // A missing file is deleted defensively and the decode stops, so the next
		            // selection downloads it again.
		            new File(gif_file).delete();
		            return;
		        }
		        if (in != null) {
		        	waiting_code = decoder.read(in);
		            // Format and open errors delete the cached file so it is not decoded again; a
		            // stopped decode attaches nothing.
		            if(waiting_code==GifDecoder.STATUS_FORMAT_ERROR || waiting_code==GifDecoder.STATUS_OPEN_ERROR){
		            	new File(gif_file).delete();
		            }else if(waiting_code!=GifDecoder.STATUS_STOPPED){
		            	Runnable r=new Runnable() {
		            		@Override
		            		public void run() {
		            			// The user may have swiped away or closed the viewer while decoding. The
		            			// animation is attached only if this holder's page is still current and
		            			// its decoder was not stopped.
		            			if(pager.getCurrentItem()==holder.position && !decoder.stop){
		            				holder.image.setVisibility(View.GONE);
		            				holder.gif_holder.setVisibility(View.VISIBLE);
		            				gif_view=new GifView(ActivityFullImageView.this);
		            				gif_view.setGifDecoder(decoder);
		            				gif_view.setDelta(1);
		            				holder.gif_holder.removeAllViews();
		            				holder.gif_holder.addView(gif_view);
		            				gif_view.setStart();
		            			}
		              		}
		            	};
		            	runOnUiThread(r);
		            }
		        }
        		// This step runs for every status read returns: the waiting indicator is hidden on
        		// the UI thread and the stream closed.
        		try{
        			Runnable r=new Runnable() {
		           		@Override
		           		public void run() {
		           			holder.waiting_decoder.setVisibility(View.GONE);		           			
		           		}
		           	};
		            runOnUiThread(r);
        			in.close();
        		}catch(IOException ex){}
			}
		});
		decode.start();
	}
	
	
	/**
	 * Likes the item on the current page: without a login it opens the login screen, otherwise it
	 * posts the like on a worker thread and updates the heart on the UI thread.
	 */
	private void like_something(){
		int p=pager.getCurrentItem();
		if(p<0 || p > array_list.size()-1){ // something is wrong here
			return;
		}
		
		final SerializedImageData item=array_list.get(p);
		final String picture=item.get_picture();
		
		if(ActMgr.checkLogin(ActivityFullImageView.this, false, -1)==false){
			Intent i=new Intent(this,ActivityLogin.class);
			// The caller tag carries the page index, for example "like_something_3" for the fourth
			// page.
			i.putExtra(ActivityLogin.CALLING_FROM_WHO, "like_something_"+ p);
			startActivityForResult(i, ActivityLogin.ACTIVITY_CODE);
		}else{
			// Created on the UI thread, so the view updates in handleMessage run there; what 1 is
			// sent on a failed post and changes nothing.
			final Handler handler =new Handler(){
				@Override
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					if(msg.what==0){
						// Field 1 of the reply is the new like count and field 4 the new like
						// status, read only after field 0 was "100" on the worker thread.
						String number_of_like=Poster.getPostResult((String)msg.obj, 1);
						String heart_status=Poster.getPostResult((String)msg.obj, 4);
						
						number_of_hearts.setText(number_of_like);
						if(heart_status.equals("2")){
							icon_of_hearts.setImageResource(R.drawable.feed_button_like_active);
						}else{
							icon_of_hearts.setImageResource(R.drawable.feed_button_like);
						}
						
						item.set_likes(number_of_like);
						item.set_like_status(heart_status);
						// Writing the item back keeps the list current, so returning to this page
						// later shows the new count and heart.
						array_list.set(p, item);
					}
				}
			};
			
			Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {
					String res=PictureLister.likeSomething(picture,ActivityFullImageView.this);
					if(Poster.getPostResult(res, 0).equals("100")){
						handler.sendMessage(handler.obtainMessage(0, res));
					}else{
						handler.sendMessage(handler.obtainMessage(1, res));
					}
				}
			});
			thread.start();
		}
	}
	
	
	/**
	 * Schedules the interstitial to appear a configured number of milliseconds later, for example
	 * "5000" for five seconds; an empty or non-numeric delay schedules nothing, since the parse
	 * error is caught.
	 */
	private void popup_interstitial_ad(){
		if(ad_shown==false){
			String show_ad=GlobParams.getStringData(GlobParams.GIF_LOAD_INTERSTITIAL_AD);
			if(show_ad.equals(GlobParams.YES_VALUE) && advertise!=null){
				String delta=GlobParams.getStringData(GlobParams.GIF_LOAD_INTERSTITIAL_AD_DELTA);
				if(delta!=null && delta.length()!=0){
					try{
						int d=Integer.parseInt(delta);
						// Any earlier timer is cancelled first, so at most one ad task is pending.
						if(ad_refresh_timer!=null){
							ad_refresh_timer.cancel();
						}
						TimerTask task=new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// When the timer fires, the ad shows only if the current
										// item is still a GIF and the ad has loaded; another ad is
										// requested each time so a later show has one ready.
										if(current_image.get_type().toLowerCase(Locale.ENGLISH).equals(GlobParams.FORMAT_GIF)){
											if (advertise.isLoaded()) {
												advertise.show();												
												ad_shown=true;
											}
											advertise.loadAd(adRequest);
										}
									}
								});
							}
						};
						ad_refresh_timer=new Timer();
						ad_refresh_timer.schedule(task, d);
					}catch(Exception e){}
				}
			}
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause stopped the decoder and animation, and a stopped GifView cannot start again, so
		// the current page is selected again to decode and play its GIF anew.
		if(gif_decoder!=null && gif_decoder.stop && pager.getAdapter()!=null){
			page_change.onPageSelected(pager.getCurrentItem());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	public void onPause() {
		// The timer, decoder and animation are stopped here, while the download keeps running;
		// onResume restarts the GIF and finish() cancels the download.
		if(ad_refresh_timer!=null){
			ad_refresh_timer.cancel();
			ad_refresh_timer.purge();
			ad_refresh_timer=null;
		}
		
		if(gif_decoder!=null){
			gif_decoder.stop=true;
		}
		
		if(gif_view!=null){
			gif_view.setStop();
		}
		
		super.onPause();
	}
	
	
	@Override
	public void finish(){
		if(ad_refresh_timer!=null){
			ad_refresh_timer.cancel();
			ad_refresh_timer.purge();
			ad_refresh_timer=null;
		}
		
		if(gif_decoder!=null){
			gif_decoder.stop=true;
			gif_decoder=null;
		}
		
		if(gif_view!=null){
			gif_view.setStop();
			gif_view=null;
		}
		
		if(downloader!=null){
			downloader.cancel();
			downloader=null;
		}
		
		// The current page index is returned so the calling screen can move to the item the user
		// stopped on.
		if(array_list!=null && pager!=null){
			int p=pager.getCurrentItem();
			getIntent().putExtra(ActivityMain.KEY_FULL_VIEW_ITEM_NUMBER, p);
			setResult(RESULT_OK, getIntent());		
		}
		
		super.finish();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result for the FB login request code logs its source extra and closes the
		// viewer.
		if (requestCode==ActivityFBLoginFragment.ACTIVITY_CODE && resultCode == RESULT_OK){
			Bundle extras=data.getExtras();
			String register_source=extras.getString("source");
			Log.v("source",register_source);
			finish();
		}  
	}
	
}
