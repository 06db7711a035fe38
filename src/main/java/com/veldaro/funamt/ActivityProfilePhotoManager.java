/*
 * Shows a paged list of profile entries for review and sends a review code for an entry when its
 * yes or no control is tapped. load_wall fetches each page on a background thread, keyed by the
 * last loaded item's id or by "0" for the first page. The rows are appended to array_list on the
 * UI thread, and handleUiMessage then builds or refreshes the adapter and sets the loading, error
 * and footer views. The is_loading flag is set by load_wall and cleared by handleUiMessage, so
 * only one fetch runs at a time. Reaching the end of the list, or tapping the footer, calls
 * tap_to_retry to fetch the next page.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.adapters.ProfilePhotoManagerAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ActivityProfilePhotoManager extends Activity {

	private String TAG = "ActivityMyThings";

	public static String KEY_WHAT = "KEY_WHAT";
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MY_THINGS;

	private LinearLayout header, close_button;
	private ImageButton refresh_button; 
	private TextView category_text;

	private FrameLayout loading_view;
	private LinearLayout error_view, retry_button; 
	private View list_view_footer;
	private FrameLayout list_view_footer_load, list_view_footer_failed;
	private LinearLayout list_view_footer_retry;

	private ListView list_view;
	private ProfilePhotoManagerAdpt adapter;
	/**
	 * Rows of the list, each a Map. This same list is handed to the adapter, read by tap_to_retry
	 * for the last row's id, and read by yes_no for the tapped row's u_id. It is replaced by a
	 * fresh list when the first page is reloaded.
	 */
	private ArrayList array_list;
	
	
	/**
	 * True while a fetch is in flight. load_wall only logs calls made while it is set, and every
	 * handleUiMessage outcome clears it.
	 */
	boolean is_loading = false;
	View.OnClickListener click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Refresh and the error view's retry both reload from the first page, which discards
			// the loaded rows.
			if (v == refresh_button){
				load_wall("0");
			}else if (v == retry_button){
				load_wall("0");
			}else if(v == list_view_footer_retry){
				tap_to_retry();
			}else if (v == close_button){
				finish();
			}
		}
	};
	
	//profile photo and review button onclick handler 
	View.OnClickListener list_view_item_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's tag must be an Integer list position; the cast fails for any
			// other tag.
			int list_view_position = (Integer) v.getTag();
			switch(v.getId()){
			case R.id.profile_picture:
				Log.v("", "profile photo");
				break;
			// The no control sends review code "3" and the yes control sends "2"; yes_no checks
			// the position before using it.
			case R.id.no:
				yes_no(list_view_position, v, "3");
				Log.v("", "heart");
				break;
			case R.id.yes:
				yes_no(list_view_position, v, "2");
				break;
			}
		}
	};

	//handle ui message
	Handler handleUiMessage = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// what 0 means rows were appended. A null adapter means a first-page load, since
			// load_wall resets it for id "0", so a new adapter is set on the list. The footer is
			// added only then, and only when that first page holds more than 9 rows: 12 rows add
			// it, 5 do not, and without a footer the scroll listener never asks for more pages.
			if(msg.what == 0){
				if(adapter == null){
					adapter = new ProfilePhotoManagerAdpt(ActivityProfilePhotoManager.this, (ArrayList) msg.obj, list_view_item_click);
					if (adapter.getCount() > 9 && list_view.getFooterViewsCount() == 0){
						list_view.addFooterView(list_view_footer);
					}
					if(list_view == null){
						Log.v(TAG, "listview null");
					}
					if(adapter == null){
						Log.v(TAG, "adapter null");
					}
					list_view.setAdapter(adapter);
				}else{
					// Later pages go into the same array_list the adapter already holds, so a
					// refresh is enough.
					adapter.notifyDataSetChanged();
				}
				error_view.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.VISIBLE);
			}else if(msg.what == 1){
				if(adapter == null || adapter.getCount() <= 0 ){
					list_view_footer_failed.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.VISIBLE);
				}else{
					list_view_footer_failed.setVisibility(View.VISIBLE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.GONE);
				}
			}else if(msg.what == 2){
				error_view.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
			}

			// Runs for every outcome, so the refresh button comes back and load_wall accepts the
			// next request.
			refresh_button.setVisibility(View.VISIBLE);
			loading_view.setVisibility(View.GONE);
			is_loading = false;

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_manager);
		

		header = (LinearLayout) findViewById(R.id.header);
		close_button = (LinearLayout) findViewById(R.id.close_view);
		category_text = (TextView) findViewById(R.id.category_text);
		refresh_button = (ImageButton) findViewById(R.id.refresh);

		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		error_view = (LinearLayout) findViewById(R.id.error_view);
		retry_button= (LinearLayout) findViewById(R.id.tap_to_refresh);


		list_view = (ListView) findViewById(R.id.listview);
		// Inflated once here and attached later by handleUiMessage; its load, failed and retry
		// parts show the paging states.
		list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
		list_view_footer_load = (FrameLayout) list_view_footer.findViewById(R.id.loading_bottom_item);
		list_view_footer_failed = (FrameLayout) list_view_footer.findViewById(R.id.failed_bottom_item);
		list_view_footer_retry = (LinearLayout) list_view_footer.findViewById(R.id.tap_to_retry);



		retry_button.setOnClickListener(click_listener);
		list_view.setOnScrollListener(onscroll_listener);
		close_button.setOnClickListener(click_listener);
		refresh_button.setOnClickListener(click_listener);
		list_view_footer_retry.setOnClickListener(click_listener);
		array_list = new ArrayList();
		load_wall("0");
	}


	/**
	 * Does nothing when p is outside array_list. Otherwise the review call runs on a new thread,
	 * and its outcome comes back through the handler below.
	 */
	private void yes_no(int p, View v, String review_code){
		if(p >= 0 && p <= array_list.size() - 1){
			final Map map = (Map) array_list.get(p);
			final String user_uid = (String) map.get("u_id");

			// Created on the calling UI thread, so handleMessage runs there and may touch the
			// adapter.
			Handler handler = new Handler(){

				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);

					if (msg.what == 0){
						final Button button = (Button) v;
						array_list.set(p, map);
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(ActivityProfilePhotoManager.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
					}
				};

			};


			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = PictureLister.admin_do_profile_picture_review(review_code, user_uid);
					// Only a result for which Poster.getPostResult(result, 0) gives "100" stores
					// the review code in the row; any other result leads to the toast.
					if (Poster.getPostResult(result, 0).equals("100")){
						map.put("review_code", review_code);
						handler.sendMessage(handler.obtainMessage(0, p, p, map));
					}else{
						handler.sendMessage(handler.obtainMessage(1, result));
					}
				} 
			}).start();
		}
	}


	//scroll to bottom to reload
	AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {

		int last_item = 0;
		int first_item = 0;
		boolean is_moved_up = false;

		// When the scroll state changes and the last row is on screen, fetches the next page. This
		// happens only if the footer exists (a first page above 9 rows) and is not in its failed
		// state, so after a failure the next page waits for the retry tap.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(list_view != null){
				if(list_view.getChildCount() >= 1){
					first_item = list_view.getFirstVisiblePosition();
					last_item = list_view.getFirstVisiblePosition();
					if(list_view.getLastVisiblePosition() == list_view.getCount() - 1){
						if(list_view.getFooterViewsCount() > 0){
							if(list_view_footer_failed.getVisibility() != View.VISIBLE){
								tap_to_retry();
							}
						}
					}
				}
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};
	/**
	 * last_item_id "0" asks for the first page and replaces all rows; any other value appends the
	 * page after that id.
	 */
	public void load_wall(final String last_item_id){
		if(is_loading){
			Log.v("", "it is loading");
		}else{
			is_loading = true;
			refresh_button.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			error_view.setVisibility(View.GONE);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A null map reports failure (what 1); an empty map means no more rows (what
					// 2).
					Map<String, String> map = PictureLister.admin_get_profile(last_item_id);
					if (map == null){
						handleUiMessage.sendEmptyMessage(1);
					}else{
						if(map.size() != 0){
							// The rows are added on the UI thread, where the adapter reads the list.
							handleUiMessage.post(new Runnable() {
								@Override
								public void run() {
									// A first-page reload swaps in a new list and drops the
									// adapter, so handleUiMessage builds a new one.
									if (last_item_id.equals("0")){
										array_list = new ArrayList();
										adapter = null;
									}else{
										if(array_list == null){
											array_list = new ArrayList();
										}
									}
									// Reads entries by integer keys from 0 to size-1, in order; a
									// three-entry map appends get(0), get(1) and get(2).
									for(int i = 0; i < map.size(); i++){
										array_list.add(map.get(i));
									}
									// Queued on the same handler, so it is handled after this
									// runnable finishes.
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

	private void tap_to_retry(){
		// With no rows there is no id to page from, so nothing happens.
		if (array_list.size() > 0){
			list_view_footer_failed.setVisibility(View.GONE);
			list_view_footer_load.setVisibility(View.VISIBLE);

			// The next page is keyed by the last row's PictureLister._ID value.
			Map last_item_map = (Map) array_list.get(array_list.size() - 1);

			String _last_number = (String) last_item_map.get(PictureLister._ID);
			load_wall(_last_number);
			Log.v("scroll list", "load more wall last item " + _last_number);
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Every close, the close button included, goes through this exit animation.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
}
