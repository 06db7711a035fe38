/*
 * Shows a paged list of meme template pictures fetched from a server and opens a creator screen
 * for the tapped picture, with the mode (meme, caption or GIF) taken from an intent extra.
 * load_wall runs the fetch on a background thread, and the results reach handleUiMessage on the UI
 * thread. The is_loading flag shared by the two blocks overlapping fetches. Page id "0" restarts
 * the list; later pages are requested with the _ID of the last row, by scrolling to the footer or
 * tapping it. A user's own picture goes through a file browser, and onActivityResult forwards the
 * chosen path to the matching creator.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.MemePictureListAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import android.support.v4.widget.SwipeRefreshLayout;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.MD5;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ActivityMemePictureList extends Activity {
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MEME_PICTURE_LIST;
	/**
	 * Extra key read in onCreate; its value should be one of CREATE_MEME, CREATE_CAPTION or
	 * CREATE_GIF.
	 */
	public static String KEY_CREATE_WHAT = "KEY_CREATE_WHAT";
	public static int CREATE_MEME = 1;
	public static int CREATE_CAPTION = 2;
	public static int CREATE_GIF = 3;
	
	/**
	 * Stays CREATE_MEME when the extra is absent; any value other than the three constants leaves
	 * the title unset and falls into the meme branches of upload_dialog and onItemClick.
	 */
	private int CREATE_WHAT = CREATE_MEME;
	
	private ListView list_view;
	private FrameLayout list_view_footer_load,list_view_footer_failed;
	private LinearLayout header,retry_button,error_view,list_view_footer_retry;
	private FrameLayout loading_view;
	private TextView title;
	private ImageButton close_button,refresh_button,add_photo;
	
	private MemePictureListAdpt adapter;
	/**
	 * Holds one Map row per picture in page order; the adapter is built over this same list, so
	 * appending to it and calling notifyDataSetChanged is enough to show a new page.
	 */
	private ArrayList array_list;
	/**
	 * Inflated once and kept; it switches between a loading state and a failed state with a retry
	 * button.
	 */
	private View list_view_footer;

	private String TAG = "ActivityMemePictureList";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meme_picture_list);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null && bundle.containsKey(KEY_CREATE_WHAT)){
			CREATE_WHAT = bundle.getInt(KEY_CREATE_WHAT);
		}
		
		refreshable_view = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
		header = (LinearLayout) findViewById(R.id.header);
		close_button=(ImageButton)findViewById(R.id.close);
		add_photo=(ImageButton)findViewById(R.id.fab);
		refresh_button=(ImageButton)findViewById(R.id.refresh);
		loading_view = (FrameLayout)findViewById(R.id.loading_view);
		title=(TextView)findViewById(R.id.title);
    	error_view=(LinearLayout)findViewById(R.id.error_view);
		retry_button=(LinearLayout)findViewById(R.id.tap_to_refresh);
		list_view=(ListView)findViewById(R.id.listview);
        list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
		list_view_footer_load = (FrameLayout)list_view_footer.findViewById(R.id.loading_bottom_item);
		list_view_footer_failed = (FrameLayout)list_view_footer.findViewById(R.id.failed_bottom_item);
		list_view_footer_retry = (LinearLayout)list_view_footer.findViewById(R.id.tap_to_retry);
    	
		retry_button.setOnClickListener(click_listener);
    	list_view.setOnScrollListener(onscroll_listener);
        close_button.setOnClickListener(click_listener);
        add_photo.setOnClickListener(click_listener);
        refresh_button.setOnClickListener(click_listener);
        list_view_footer_retry.setOnClickListener(click_listener);
    	list_view.setOnItemClickListener(list_click);
    	refreshable_view.setOnRefreshListener(pull_to_refresh);
    	
    	if(CREATE_WHAT == CREATE_MEME){
    		title.setText(getString(R.string.meme_creator));
    	}else if(CREATE_WHAT == CREATE_CAPTION){
    		title.setText(getString(R.string.caption_creator));
    	}else if(CREATE_WHAT == CREATE_GIF){
    		title.setText(getString(R.string.gif_creator));
    	}
    	
    	add_photo.setImageResource(R.drawable.ic_action_camera_holo_dark);
    	
    	// Created before the first load so that tap_to_retry and onItemClick can read its size
    	// before any page arrives.
    	array_list = new ArrayList();
    	refreshable_view.setRefreshing(false);
		load_wall("0");
	}
	
	private void upload_dialog(){
		if(CREATE_WHAT == CREATE_GIF){
			Intent picker = new Intent(this,ActivityFileBrowser.class);
			picker.putExtra(ActivityFileBrowser.KEY_MULTI_SELECT, true);
			startActivityForResult(picker, ActivityFileBrowser.ACTIVITY_CODE);
		}else{
			Intent picker = new Intent(this,ActivityFileBrowser.class);
			picker.putExtra(ActivityFileBrowser.KEY_MULTI_SELECT, false);
			picker.putExtra(ActivityFileBrowser.KEY_NEED_CAM, true);
			startActivityForResult(picker, ActivityFileBrowser.ACTIVITY_CODE);
		}
		
	}
	
	/**
	 * Set in load_wall and cleared only at the end of handleMessage, both on the UI thread, so at
	 * most one fetch runs at a time.
	 */
	boolean is_loading = false;
	/**
	 * last_item_id "0" asks for the first page and replaces all rows; any other value is the _ID
	 * of the last row shown. A call made while a fetch is running is dropped.
	 */
	public void load_wall(final String last_item_id){
		if(is_loading){
			Log.v("","it is loading");
			return;
		}
		is_loading = true;
		refresh_button.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		error_view.setVisibility(View.GONE);
		refreshable_view.setRefreshing(true);
		
		Thread load_thread = new Thread(new Runnable() {
			public void run() {
				Map<String, String> list;
				// GIF mode lists its pictures from a different API endpoint; both modes share the
				// paging scheme.
				if(CREATE_WHAT == CREATE_GIF){
					list = PictureLister.getMemePictureList(Poster.API_MEME_GET_GIF_LIST, last_item_id);
				}else{
					list = PictureLister.getMemePictureList(Poster.API_MEME_GET_LIST, last_item_id);
				}
				// A null result means the request failed (what 1); an empty one means there are no
				// more items (what 2).
				if(list == null){
					handleUiMessage.sendEmptyMessage(1);
				}else{
					if(list.size() == 0){
						handleUiMessage.sendEmptyMessage(2);
					}else{
						// The rows are added on the UI thread, where the adapter and onItemClick
						// read the list.
						handleUiMessage.post(new Runnable() {
							@Override
							public void run() {
								// Dropping both the rows and the adapter on page "0" makes
								// handleMessage build a fresh adapter, which is how refresh
								// replaces the list instead of appending to it.
								if(last_item_id.equals("0")){
									array_list = new ArrayList();
									adapter = null;
								}else{
									if(array_list==null){
										array_list = new ArrayList();
									}
								}
								for(int i=0; i<list.size(); i++){
									array_list.add(list.get(i));
								}
								// Message 0 carries the list itself so that a newly built adapter
								// wraps the same object that later pages are added to.
								Message msg=new Message();
								msg.what=0;
								msg.obj=array_list;
								handleUiMessage.sendMessage(msg);
							}
						});
					}
				}
			}
	    });
		load_thread.start();
	}
	
	// what: 0 = items loaded, 1 = request failed, 2 = no more items
	Handler handleUiMessage = new Handler() {
    	@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if (msg.what == 0) {
    			// A null adapter means first page or reset: build one. Otherwise the rows were
    			// already appended to its list.
    			if(adapter == null){
    				adapter = new MemePictureListAdpt(ActivityMemePictureList.this, (ArrayList) msg.obj);
	    			// The footer is added only when the first page holds more than 9 rows; for
	    			// example 10 rows add it and 9 do not. Without a footer the scroll listener
	    			// never asks for more, and the count check keeps it from being added twice
	    			// after a refresh.
	    			if(adapter.getCount() > 9 && list_view.getFooterViewsCount()==0)
	    				list_view.addFooterView(list_view_footer);
	    			if(list_view==null)Log.v(TAG,"listview null");
	    			if(adapter==null)Log.v(TAG,"adapter null");
	    			// The footer is added before setAdapter because older Android versions do not
	    			// support adding one after the adapter is set.
	    			list_view.setAdapter(adapter);
    			}else{
    				adapter.notifyDataSetChanged();
    			}
    			error_view.setVisibility(View.GONE);
    			list_view_footer_failed.setVisibility(View.GONE);
    			list_view_footer_load.setVisibility(View.VISIBLE);
    		}else if(msg.what==1){
    			// With rows on screen, a failure shows the footer's retry state; with none, it
    			// shows the full-screen error view instead.
    			if(adapter != null && adapter.getCount()>0){
	    			list_view_footer_failed.setVisibility(View.VISIBLE);
	    			list_view_footer_load.setVisibility(View.GONE);
	    			error_view.setVisibility(View.GONE);
    			}else{
    				list_view_footer_failed.setVisibility(View.GONE);
	    			list_view_footer_load.setVisibility(View.GONE);
	    			error_view.setVisibility(View.VISIBLE);
    			}
    		}else if(msg.what==2){
    			// Both footer states are hidden; the failed state stays hidden, so scrolling to
    			// the bottom again still requests the page after the last row.
    			error_view.setVisibility(View.GONE);
    			list_view_footer_load.setVisibility(View.GONE);
    			list_view_footer_failed.setVisibility(View.GONE);
    		}
    		// Every message kind ends here, restoring the controls and clearing is_loading so that
    		// the next load_wall call can run.
    		refresh_button.setVisibility(View.VISIBLE);
    		loading_view.setVisibility(View.GONE);
    		is_loading = false;
    		refreshable_view.setRefreshing(false);
    	};
    };
	
    AdapterView.OnItemClickListener list_click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions map straight onto array_list; the footer is not a data row, so a tap on it
			// is ignored.
			if(position>=array_list.size()) return;
			Map row=(Map)array_list.get(position);
			// The cached copy lives in the cache directory under the MD5 of the image URL; meme
			// and caption modes open only when that file exists.
			String local_url = GlobParams.cacheDir()+MD5.getMD5((String)row.get(PictureLister.MEME_LIST_IMAGE_URL));
			String top_text = (String)row.get(PictureLister.MEME_LIST_TOP_TEXT);
			String bottom_text = (String)row.get(PictureLister.MEME_LIST_BOTTOM_TEXT);
			Intent creator;
			if(CREATE_WHAT == CREATE_CAPTION){
				File file = new File(local_url);
				if(!file.exists()) return;
				creator = new Intent(ActivityMemePictureList.this, ActivityCaptionCreator.class);
			}else if(CREATE_WHAT == CREATE_GIF){
				// GIF mode skips the cache check and also passes the full-size image URL.
				creator = new Intent(ActivityMemePictureList.this, ActivityGifCaptionCreator.class);
				creator.putExtra(ActivityGifCaptionCreator.KEY_INPUT_IMAGE_URL, (String)row.get(PictureLister.MEME_LIST_IMAGE_URL_FULL));
			}else{
				File file = new File(local_url);
				if(!file.exists()) return;
				creator = new Intent(ActivityMemePictureList.this, ActivityMemeCreator.class);
			}
			// Every mode passes the cached path under the ActivityMemeCreator keys; empty texts
			// are left out.
			creator.putExtra(ActivityMemeCreator.KEY_INPUT_IMAGE, local_url);
			if(top_text.length()>0){
				creator.putExtra(ActivityMemeCreator.KEY_TOP_TEXT, top_text);
			}
			if(bottom_text.length()>0){
				creator.putExtra(ActivityMemeCreator.KEY_BOTTOM_TEXT, bottom_text);
			}
			startActivity(creator);
		}
    };
    
    View.OnClickListener click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			// Refresh and full-screen retry restart from page "0", while the footer retry
			// continues after the last row.
			if(view==refresh_button){
	    		load_wall("0");
			}else if(view==add_photo){
				upload_dialog();
			}else if(view==retry_button){
				load_wall("0");
			}else if(view==list_view_footer_retry){
				tap_to_retry();
			}else if(view==close_button){
				finish();
			}
			
		}
    };
	
	AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
		int last_item =0 ;
		int first_item =0 ;
		boolean is_moved_up = false;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(list_view!=null)
			if(list_view.getChildCount()>=1){
				first_item = list_view.getFirstVisiblePosition();
				last_item = list_view.getFirstVisiblePosition();
				
				// reached the bottom: load the next page
				if(list_view.getLastVisiblePosition()==list_view.getCount()-1){
					if(list_view.getFooterViewsCount() > 0){
						// A visible failed state pauses automatic loading until the user taps
						// retry.
						if(list_view_footer_failed.getVisibility()!=View.VISIBLE){
							tap_to_retry();
						}
					}
				}
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}
	};
    
	private void tap_to_retry(){
		// Takes the _ID of the last row as the paging key; with no rows nothing happens, and
		// load_wall drops the call if a fetch is running.
		if(array_list.size()>0){
			list_view_footer_failed.setVisibility(View.GONE);
			list_view_footer_load.setVisibility(View.VISIBLE);
			Map row = (Map) array_list.get(array_list.size()-1);
		    String _last_number = (String) row.get(PictureLister._ID);
		    load_wall(_last_number);
			Log.v("scroll list","load more wall last item "+_last_number);
		}
	}
	
	SwipeRefreshLayout refreshable_view;
    SwipeRefreshLayout.OnRefreshListener pull_to_refresh = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			// A swipe during a fetch starts nothing; the running fetch's handleMessage stops the
			// spinner.
			if(!is_loading){
				load_wall("0");
			}
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// A camera result is read from the fixed temp_shoot.jpg in the cache directory, while
			// a chooser result is resolved from its URI to a file path; an empty or null path ends
			// here.
			if(requestCode == GlobParams.ACTIVITY_CODE_CAMERA_INTENT ||
					requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT){
				Uri store_uri=null;
				String temp_shoot = GlobParams.cacheDir()+"temp_shoot.jpg";
				if(requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT){
					store_uri = data.getData();
					temp_shoot = ImageWorker.getRealPathFromURI(this, store_uri);
				}
				if(temp_shoot==null||temp_shoot.length()==0) return;
				
				Intent intent = new Intent();
				if(CREATE_WHAT == CREATE_MEME){
					intent.setClass(this, ActivityMemeCreator.class);
				}else if(CREATE_WHAT == CREATE_CAPTION){
					intent.setClass(this, ActivityCaptionCreator.class);
				}
				
				intent.putExtra(ActivityMemeCreator.KEY_INPUT_IMAGE, temp_shoot);
				startActivity(intent);
			}else if(requestCode == ActivityFileBrowser.ACTIVITY_CODE){
				
				// A path list comes from multi-select (GIF mode) and goes to the GIF creator; a
				// single path goes to the meme or caption creator.
				if(data.getExtras().containsKey(ActivityFileBrowser.RESULT_SELECTED_ITEM_LIST)){
					String image_url_list[]=data.getStringArrayExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM_LIST);
					Intent intent = new Intent(this, ActivityGifCaptionCreator.class);
					intent.putExtra(ActivityGifCaptionCreator.KEY_INPUT_IMAGE_LIST, image_url_list);
					startActivity(intent);
				}else if(data.getExtras().containsKey(ActivityFileBrowser.RESULT_SELECTED_ITEM)){
					String image_url=data.getStringExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM);
					Intent intent = new Intent();
					if(CREATE_WHAT == CREATE_MEME){
						intent.setClass(ActivityMemePictureList.this, ActivityMemeCreator.class);
					}else if(CREATE_WHAT == CREATE_CAPTION){
						intent.setClass(ActivityMemePictureList.this, ActivityCaptionCreator.class);
					}
					intent.putExtra(ActivityMemeCreator.KEY_INPUT_IMAGE, image_url);
					startActivity(intent);
				}
			}
		}
	}
	

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.normal,R.anim.raise_down);
	}
}
