package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.MyThingsAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMyThings extends Activity {
	public static int ACTIVITY_CODE =  GlobParams.ACTIVITY_CODE_MY_THINGS;
	public static String	KEY_WHAT = "KEY_WHAT";
	public static String	KEY_INPUT_UID = "KEY_INPUT_UID";
	public static String	KEY_USER_NAME = "KEY_USER_NAME";
	
	public static String    VALUE_UPLOADS = "UPLOADS";
    public static String    VALUE_LIKES = "LIKES";
    
	
	private MyThingsAdpt	adapter;
	private LinearLayout    error_view, retry_button,header;
	private FrameLayout     loading_view, list_view_footer_load, list_view_footer_failed;
	private ListView 		list_view;
	private ImageButton		close_button,add_photo,refresh_button;
	private TextView		title;
	private View list_view_footer;
	private LinearLayout list_view_footer_retry;

	private ArrayList array_list;

	private String TAG = "ActivityMyThings";
	private String input_uid = "", input_name = "", what_thing="NEWEST";
	boolean is_loading = false;
	

	
	private String temp_shoot = GlobParams.cacheDir() + "temp_shoot.jpg";
	
	//click listener for other usual buttons 
	View.OnClickListener click_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			if(v == refresh_button){
				load_wall("0",what_thing);
				
			}else if(v == add_photo){
				
				PublicCalls.upload_dialog(ActivityMyThings.this,temp_shoot);
				
			}else if(v == retry_button){
				//it is in error view, the retry button
				load_wall("0",what_thing);
				
			}else if(v == list_view_footer_retry){
				//it is for the list view, retry button
				tap_to_retry();
				
			}else if (v == close_button){
				 finish();
				
			}
		}
	};
	
	//onclick for buttons in list view items, clicking the list view items will bring out the image popup view
	View.OnClickListener list_view_item_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			// The adapter sets the row position as the view tag. It must be an Integer, or this
			// cast fails.
			int list_view_position = (Integer) v.getTag();
			HashMap<String, String> map = (HashMap<String, String>) array_list.get(list_view_position);
			SerializedImageData image_data = SerializedImageData.getImageData(map);

			switch (v.getId())
			{

				//--------------------------------------------------------- when you clicked to enlarge the image
				case R.id.image:
				case R.id.holder: 
				case R.id.play: 
					
					//switching to fullimageview
                	popup_image(list_view_position);
					break;

				//--------------------------------------------------------- when you clicked the like button
				case R.id.heart_button:
					like_something(list_view_position,v);
	                break;

				//--------------------------------------------------------- when you clicked the comment button
				case R.id.comment_button:
					Intent comment = new Intent(ActivityMyThings.this, ActivityComments.class);
					comment.putExtra(ActivityComments.KEY_IMAGE_DATA, image_data);
					startActivity(comment);
                	break;

				//--------------------------------------------------------- when share button clicked
				case R.id.share_button: 
					share_something(list_view_position);
	                	break;
	                
				//--------------------------------------------------------- when the overflow button clicked
				case R.id.overflow_button:
					PublicCalls.item_overflow(ActivityMyThings.this,v, GlobParams.REPORT_POST_TYPE_PICTURE, image_data.get_picture(), "",image_data.get_title());
					break;
			}
		}
	};
	
	//handle the ui created from a async task
	Handler handleUiMessage = new Handler(){		
		// Messages come from load_wall. 0 means items arrived, 1 means the request
		// failed (null map), and 2 means the server returned nothing more. Every branch falls
		// through to reset the refresh button and loading view and clear is_loading.
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);	
			if (msg.what == 0) {
				//success, with new array list received				
				if (adapter == null) {
					//adapter is not established yet
					adapter = new MyThingsAdpt(ActivityMyThings.this,(ArrayList) msg.obj,list_view_item_click);
					
					// The footer is added only when the first page has more than 9 items, since a
					// shorter page suggests there is nothing more to page in. The footer count
					// check keeps the footer from being added twice after a refresh rebuilds the
					// adapter.
					if (adapter.getCount() > 9 && list_view.getFooterViewsCount() == 0)
					{
						//only add the footer once there are enough items to load more
						list_view.addFooterView(list_view_footer);
					}
					
					if (list_view == null) {
						Log.v(TAG, "listview null");
					}
					
					if (adapter == null) {
						Log.v(TAG, "adapter null");
					}
					
					list_view.setAdapter(adapter);
					
				} else {
					// the wall is already loaded and this is just a refresh to add in more list
	
					adapter.notifyDataSetChanged();
				}
				error_view.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.VISIBLE);
				
			} else if (msg.what == 1) {
				
						
				// If the list already has items, the failure shows only in the footer so the
				// loaded items stay visible. With an empty or missing adapter, the full-screen
				// error view is shown instead.
				if (adapter != null && adapter.getCount() > 0) {
					//the list is already there and still adding something new
					//only just for mark to remind the user the net done wrong
					list_view_footer_failed.setVisibility(View.VISIBLE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.GONE);
				} else {
					//well, nothing at all, full screen error view
					list_view_footer_failed.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.VISIBLE);
				}
				
			} else if (msg.what == 2){
				//the case when no more to load
				error_view.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
			}
			
			refresh_button.setVisibility(View.VISIBLE);
			loading_view.setVisibility(View.GONE);			
			is_loading = false;
		}
	};	
	
	//on scroll touch listener, for checking if the scroll reach bottom and load more of the wall
	AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {

		int last_item = 0, first_item = 0;
		boolean is_moved_up = false;

		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			
			// This paging check runs on scroll-state changes, not in onScroll. So loading more
			// starts when the user stops or starts a fling at the bottom, not on every scroll
			// frame.
			if(list_view != null && list_view.getChildCount() >= 1){
				first_item = list_view.getFirstVisiblePosition();
				last_item = list_view.getFirstVisiblePosition();
				
				//check whether it is already popup the failed to load view in footer. If yes, means it is not below threshold
				if (list_view.getLastVisiblePosition() == list_view.getCount() - 1 && list_view.getFooterViewsCount() > 0) {

					// When the footer is already showing the failure, no automatic retry is made.
					// The user has to tap the footer, which avoids a retry loop on every scroll.
					if(list_view_footer_failed.getVisibility() != View.VISIBLE){
						//reach the bottom of the list
						tap_to_retry();
						
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_things);
		
		
		//find the views
		header = (LinearLayout) findViewById(R.id.header);
		close_button = (ImageButton) findViewById(R.id.close);
		title = (TextView) findViewById(R.id.title);
		add_photo = (ImageButton) findViewById(R.id.upload);
		refresh_button = (ImageButton) findViewById(R.id.refresh);
		
		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		error_view = (LinearLayout) findViewById(R.id.error_view);
		retry_button = (LinearLayout) findViewById(R.id.tap_to_refresh);
		list_view = (ListView) findViewById(R.id.listview);
		
		list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
		list_view_footer_load = (FrameLayout) list_view_footer.findViewById(R.id.loading_bottom_item);
		list_view_footer_failed = (FrameLayout) list_view_footer.findViewById(R.id.failed_bottom_item);
		list_view_footer_retry = (LinearLayout) list_view_footer.findViewById(R.id.tap_to_retry);
		
		retry_button.setOnClickListener(click_listener);
		list_view.setOnScrollListener(onscroll_listener);
		
		//add the click listener for buttons
		close_button.setOnClickListener(click_listener);
		add_photo.setOnClickListener(click_listener);
		refresh_button.setOnClickListener(click_listener);
		list_view_footer_retry.setOnClickListener(click_listener);
		
		
		//get the intent data
		Bundle extras = getIntent().getExtras();
		
		// The intent extras are required, so without them the activity closes before anything
		// loads.
		if (extras == null) {
			//nothing to show without the intent data
			finish();

		} else {
			// With no uid given, the signed-in user's own things are shown.
			if(! extras.containsKey(KEY_INPUT_UID)){
				input_uid = ActMgr.getUid(this);
			}else{
				input_uid = extras.getString(KEY_INPUT_UID);
			}
			
			if(extras.containsKey(KEY_WHAT)){
				what_thing = extras.getString(KEY_WHAT);				
			}
			
			if(extras.containsKey(KEY_USER_NAME)){
				input_name = extras.getString(KEY_USER_NAME);
			}
			
			// Uploading is offered only when the wall belongs to the signed-in user.
			if(input_uid.equals(ActMgr.getUid(ActivityMyThings.this))){
				add_photo.setVisibility(View.VISIBLE);
			}else{
				add_photo.setVisibility(View.GONE);
			}
			

			array_list = new ArrayList();
			//finally load the latest wall
			load_wall("0",what_thing);
		}
		
			
	}
	
	
	/**
	 * share_something
	 *
	 * @param position position of the item in the list
	 */
	private void share_something(int position){
		
		Map map = (Map) array_list.get(position);			
		PublicCalls.share(this,
				(String) map.get(PictureLister._ID),
				(String) map.get(PictureLister.DIRECT_LINK_FULL),
				(String) map.get(PictureLister.FILE_TYPE),
				(String) map.get(PictureLister.TITLE));
	}
	

	/**
	 * like_something
	 *
	 * @param position position of the item in the list
	 * @param v the clicked like button
	 */
	private void like_something(final int position, final View v){
		
		// Guards against a stale position after the list was replaced by a fresh load.
		if(position < 0 ||
				position > array_list.size() - 1){
			
			return;
		}
		
		
		final Map map = (Map) array_list.get(position);			
		final String picture = (String) map.get(PictureLister.PICTURE);
		
		if(! ActMgr.checkLogin(this, false , -1)){
			Intent intent = new Intent(this, ActivityLogin.class);
			// The position is carried through the login screen as "like_something_<n>".
			// onActivityResult acts only on the "post_from_camera" and "post_from_gallery" values,
			// so this like is not resumed after login.
			intent.putExtra(ActivityLogin.CALLING_FROM_WHO, "like_something" + "_" + position);
			startActivityForResult(intent, ActivityLogin.ACTIVITY_CODE);
			
		} else {
			
			//posting
			
			final Handler handler = new Handler(){
				
				public void handleMessage(Message msg) {			
					super.handleMessage(msg);	
					// Only a 0 message is handled. Failure messages (1) are sent but change
					// nothing on screen.
					if(msg.what == 0){
						//success
						
						TextView number = (TextView) v.findViewById(R.id.number_of_hearts);
						ImageView heart = (ImageView) v.findViewById(R.id.heart_status);
						
						// Fields are read by index from the post result: 0 is the status code
						// ("100" means success), 1 is the new like count, and 4 is the heart
						// status, where "2" means liked.
						String number_of_like = Poster.getPostResult((String) msg.obj, 1);
						String heart_status = Poster.getPostResult((String) msg.obj, 4);
						
						number.setText(number_of_like);
						if(heart_status.equals("2")){
							//liked
							heart.setImageResource(R.drawable.feed_button_like_active);
						}else{
							//unlike
							heart.setImageResource(R.drawable.feed_button_like);
						}
						
						//update the existing item in the map list
						map.put(PictureLister.LIKE_COUNT, number_of_like);
						map.put(PictureLister.WHO_LIKES_STATUS, heart_status);
						// This keeps the row's stored data in step with the button, so the updated
						// like state survives when the row view is recycled and rebound.
						array_list.set(position,map);
						
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
						
					}
					
				}			
			};
			
			
			Thread process = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String result = PictureLister.likeSomething(picture,ActivityMyThings.this);
					if( Poster.getPostResult(result, 0).equals("100") ){
						handler.sendMessage(handler.obtainMessage(0, result));
					}else{					
						handler.sendMessage(handler.obtainMessage(1, result));
					}
				}
				
			});
			
			process.start();
			

		}
		
		
	}
	
	/**
	 * popup_image
	 *
	 * @param position position of the first item to show
	 */
	private void popup_image(int position){
		
		if(adapter == null){
			Log.v("","list view adapter is null");
		}
		
		
		Intent intent = new Intent(ActivityMyThings.this, ActivityFullImageView.class);						
		
		ArrayList<SerializedImageData> list = new ArrayList<SerializedImageData>();
		
		// At most 10 items are passed to the full image view, starting at the clicked one and
		// stopping at the end of the list. For example, position 95 in a list of 100 sends 95 to
		// 99.
		for(int i = position; i < position +  10; i ++){
			if(i < 0){
				continue;
			}
			
			if(i > array_list.size() - 1){
				break;
			}
			
			HashMap<String, String> map = (HashMap<String, String>) array_list.get(i);
			SerializedImageData image_data = SerializedImageData.getImageData(map);
			list.add(image_data);
			// A gif ends the batch, even when it is the first item, so the viewer gets nothing
			// after a gif.
			if(image_data.get_type().equals(".gif")){
				//no further loading if it is gif
				break;
			}
		}
		
		intent.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, list);

    	startActivityForResult(intent, ActivityFullImageView.ACTIVITY_CODE);
    	overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		
	}
	
	
	/**
	 * function to load the wall / contents from server
	 * 
	 * 
	 * @param last_item_id id of the last item of the array list, "0" to load from the start
	 * @param category what kind of things to load
	 */
	public void load_wall(final String last_item_id, String category){
		
		
		//for preventing the multiple simultaneous loading threads
		if(is_loading){
			Log.v("", "it is loading");
			return;
			
		}else{
			// The category is stored so that refreshes and page loads reuse it. Only VALUE_UPLOADS
			// selects the uploads title, and every other value shows the collects title.
			what_thing = category;
			
			if(what_thing.equals(VALUE_UPLOADS)){
				title.setText(R.string.uploads);
			}else{
				title.setText(R.string.collects);
			}
			
			// For another user, the title is prefixed with their name, for example name +
			// someone_s + uploads.
			if(input_name.length() > 0){
				title.setText(input_name + getString(R.string.someone_s) + title.getText());
			}
			
			is_loading = true;
			refresh_button.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			error_view.setVisibility(View.GONE);
			
			Thread thread = new Thread(new Runnable(){

				@Override
				public void run(){
					
					Map<String, String> map = PictureLister.getPersonalThings(category, input_uid, last_item_id, PictureLister.ORDER_ZA);

					if(map == null){
						
						handleUiMessage.sendEmptyMessage(1);
						
					}else{
						
						if(map.size() != 0){
							// The rows are added on the UI thread, where the adapter reads the list.
							handleUiMessage.post(new Runnable() {
								@Override
								public void run() {
							
									// "0" means a fresh load, so the list is replaced and the adapter
									// cleared instead of appended to. Any other id is the _ID of the last
									// item already shown, and the new page is added after it.
									if (last_item_id.equals("0")) {
										//this is the new loading, with all empty
										array_list = new ArrayList();
								
										// With the adapter set to null, the UI handler builds a new
										// adapter and calls setAdapter when the message arrives. Without
										// it, the old adapter would only be notified about a list object
										// it no longer holds.
										adapter = null; //just to reset the adapter, or will be prone problem for large amount change data
									} else {
										//just to append more items
								
										if (array_list == null) {
											array_list = new ArrayList();
										}
									}
							
									// The map is keyed by position here, so map.get(i) for i from 0 to
									// size-1 copies the page in order. A missing key would add null to the
									// list.
									for (int i = 0; i < map.size(); i ++) {
										array_list.add(map.get(i));

									}

									// This sends the list object itself. While the adapter exists, later
									// appends change the same list in place, and notifyDataSetChanged is
									// enough to show them.
									Message msg = new Message();
									msg.what = 0;
									msg.obj = array_list;
									handleUiMessage.sendMessage(msg);
	
								}
							});
						}else{
							handleUiMessage.sendEmptyMessage(2);
						}
					}
				}
			});
			
			thread.start();
		}
		
	
		
	}
	
	
	/**
	 * Creates a TranslateAnimation that keeps its end position
	 * 
	 * @param fromXDelta start X
	 * @param toXDelta end X
	 * @param fromYDelta start Y
	 * @param toYDelta end Y
	 * @param duration
	 * @return the animation
	 */
	private TranslateAnimation move_view(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int duration){
		final TranslateAnimation move = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);		
		move.setDuration(duration);
		// With fill-after on, the view stays where the animation ends instead of jumping back.
		move.setFillAfter(true);
		return move;
	}
	
	
	/**
	 * tap_to_retry
	 *
	 * loads more of the wall, starting after the last item in the list
	 */
	private void tap_to_retry(){
		// The next page is keyed by the _ID of the last item. With an empty list there is no key,
		// so nothing is loaded.
		if (array_list.size() > 0) {
			
			//only use the footer for tap to retry
			list_view_footer_failed.setVisibility(View.GONE);
			list_view_footer_load.setVisibility(View.VISIBLE);

			Map<String, String> map = (Map) array_list.get(array_list.size() - 1);
			String _last_number = map.get(PictureLister._ID);
			load_wall(_last_number, what_thing);
			
			Log.v("scroll list", "load more wall last item " + _last_number);
						
		}	
		
	}

	
	/**
	 * function to capture / close the shooting / uploading view for new photo for wall
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK){					
			 
			if(requestCode == GlobParams.ACTIVITY_CODE_CAMERA_INTENT || requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT){
				
				String url;
				if(requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT){
					//picked from the gallery
					url = ImageWorker.getRealPathFromURI(this, data.getData());
				}else{
					//shot with the camera
					url = temp_shoot;
				}
				
				// A gallery path that cannot be resolved stops here, and no upload screen opens.
				if(url == null || url.length() == 0){
					return;
				}
				
				Intent intent = new Intent(this, ActivityUploadPhoto.class);
				intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, url);
				startActivityForResult(intent, ActivityUploadPhoto.ACTIVITY_CODE);
			}
			if(requestCode == GlobParams.ACTIVITY_CODE_FILE_BROWSER && data != null){
				Intent intent = new Intent(this, ActivityUploadPhoto.class);
				intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, data.getStringExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM));
				startActivityForResult(intent, ActivityUploadPhoto.ACTIVITY_CODE);
			}
			
			// After login, the action the user asked for is resumed, using the value passed to
			// ActivityLogin.
			if(requestCode == ActivityLogin.ACTIVITY_CODE && data != null){
				//continue what was asked before logging in
				if(data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO)
						&& data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO).equals("post_from_camera")){
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = new File(temp_shoot);
					// Any old capture is deleted first, so the file found after the camera returns
					// is the new shot.
					if(file.exists()){
						file.delete();
					}
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, GlobParams.ACTIVITY_CODE_CAMERA_INTENT);
					
				}else if(data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO)
						&& data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO).equals("post_from_gallery")){
					
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, GlobParams.ACTIVITY_CODE_CHOOSER_INTENT);
				}
			}
		}
	}

	@Override
	public void finish(){		
		// use the closing animation
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}

}
