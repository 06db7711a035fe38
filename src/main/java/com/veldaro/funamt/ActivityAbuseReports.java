/*
 * Shows a scrolling list of abuse reports in one of two categories, unreviewed or reviewed, picked
 * by the KEY_WHAT extra and switchable from the overflow popup. load_wall fetches one page on a
 * background thread through PictureLister. It reports back through the handleUiMessage handler,
 * which builds or refreshes the adapter and switches the loading, error and footer views. The
 * is_loading flag is set by load_wall and cleared at the end of each handler message, and while it
 * is set no second fetch starts. Reaching the list bottom, or tapping the footer retry, asks for
 * the next page keyed by the _ID of the last loaded row.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.AbuseReportsAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityAbuseReports extends Activity {
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MY_THINGS;
	
	private String TAG = "ActivityAbuseReports";
	
	public static String KEY_WHAT = "KEY_WHAT";
	public static String VALUE_UNREVIEWED = "UNREVIEWED";
	public static String VALUE_REVIEWED = "REVIEWED";
	/**
	 * Current category. It starts as unreviewed and is overwritten by the launch extra and by each
	 * load_wall call, which also retitles the screen to match.
	 */
	private String what_thing = VALUE_UNREVIEWED;
	
	private ListView list_view;
	/**
	 * The footer is inflated apart from the list and attached only once a first page has ten or
	 * more rows. Its two frames show either a bottom spinner or a failed state with a retry
	 * control.
	 */
	private View list_view_footer;
	private FrameLayout list_view_footer_load;
	private FrameLayout list_view_footer_failed;
	private LinearLayout list_view_footer_retry;
	private TextView title;
	
	
	private ImageButton close_button;
	private LinearLayout retry_button;
	private ImageButton refresh_button;
	private FrameLayout loading_view;
	private LinearLayout error_view;
	
	/**
	 * Set by load_wall and cleared only when the handler finishes a result message; while true,
	 * load_wall returns without fetching.
	 */
	boolean is_loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abuse_reports);
		close_button = (ImageButton) findViewById(R.id.close);
		title = (TextView) findViewById(R.id.title);
		refresh_button = (ImageButton) findViewById(R.id.refresh);
		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		error_view = (LinearLayout) findViewById(R.id.error_view);
		retry_button = (LinearLayout) findViewById(R.id.tap_to_refresh);
		list_view = (ListView) findViewById(R.id.listview);
		list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
		list_view_footer_load = (FrameLayout) list_view_footer.findViewById(R.id.loading_bottom_item);
		list_view_footer_failed = (FrameLayout) list_view_footer.findViewById(R.id.failed_bottom_item);
		list_view_footer_retry = (LinearLayout) list_view_footer.findViewById(R.id.tap_to_retry);

		// set image
		refresh_button.setImageResource(R.drawable.ic_action_overflow_holo_dark);
		
		
		//set listener
		retry_button.setOnClickListener(click_listener);
		list_view.setOnScrollListener(onscroll_listener);
		close_button.setOnClickListener(click_listener);
		refresh_button.setOnClickListener(click_listener);
		list_view_footer_retry.setOnClickListener(click_listener);

		Bundle bundle = getIntent().getExtras();
		// Without any extras the screen closes at once. Extras that lack KEY_WHAT keep the
		// unreviewed default.
		if (bundle == null) {
			finish();
		} else {
			if (bundle.containsKey(KEY_WHAT)) {
				what_thing = bundle.getString(KEY_WHAT);
			}
			if (what_thing.equals(VALUE_UNREVIEWED)) {
				title.setText(R.string.un_reviewed_reports);
			} else {
				title.setText(R.string.reviewed_reports);
			}
			array_list = new ArrayList();
			// A last_item_id of "0" marks a first-page load, which load_wall's success path treats
			// as a replace rather than an append.
			load_wall("0", what_thing);
		}
	}
	
	private void item_overflow(Context context,View v) {
		PopupMenu popup = new PopupMenu(context, v);
		// The menu inflated is the one named for the opposite category: the reviewed-named menu
		// while unreviewed reports are shown, and the reverse.
		if (what_thing.equals(VALUE_UNREVIEWED)) {
			popup.getMenuInflater().inflate(R.menu.abuse_report_overflow_menu_reviewed,
	                popup.getMenu());
		} else {
			popup.getMenuInflater().inflate(R.menu.abuse_report_overflow_menu_unreviewed,
	                popup.getMenu());
		}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the menu entry with order 1 switches category, and not while a load runs,
				// since load_wall would refuse it. The list is emptied and the adapter dropped
				// first, so the next success message builds a new adapter instead of appending to
				// the old rows.
				if (item.getOrder() == 1 && !is_loading) {
					array_list = new ArrayList();
					adapter = null;
					Message msg = new Message();
					msg.what = 0;
					msg.obj = array_list;
					handleUiMessage.sendMessage(msg);
					if (what_thing.equals(VALUE_UNREVIEWED)) {
						load_wall("0", VALUE_REVIEWED);
					} else {
						load_wall("0", VALUE_UNREVIEWED);
					}
				};
				return true;
            }
		});
		popup.show();	
	}
	
	View.OnClickListener click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The overflow button opens the category popup, and the full-screen retry reloads the
			// first page. The footer retry asks for the next page, and close finishes the screen.
			if (v == refresh_button) {
				item_overflow(ActivityAbuseReports.this, v);
			} else if (v == retry_button) {
				load_wall("0", what_thing);
			} else if (v == list_view_footer_retry) {
				tap_to_retry();
			} else if (v == close_button) {
				finish();
			}
		}
	};
	
	View.OnClickListener list_view_item_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag must be an Integer row position into array_list; that row's
			// map supplies the report type and the target id.
			int position = (Integer) v.getTag();
			Map map = (Map) array_list.get(position);
			String type = (String) map.get(PictureLister.ABUSE_REPORT_TYPE);
			String picture_id = (String) map.get(PictureLister.ABUSE_REPORT_PICTURE_ID);
			switch (v.getId()) {
				case R.id.object_container:
					Intent intent;
					// Report types "1" and "2" open the comments screen for the picture id with a
					// list header. Any other type passes the same id as a user id to the person
					// screen.
					if (type.equals("1") || type.equals("2")) {
						intent = new Intent(ActivityAbuseReports.this, ActivityComments.class);
						intent.putExtra(ActivityComments.KEY_DISPLAY_PICTURE, picture_id);
						intent.putExtra(ActivityComments.KEY_NEED_LIST_HEADER, "Y");
					} else {
						intent = new Intent(ActivityAbuseReports.this, ActivityPerson.class);  
						intent.putExtra(ActivityPerson.INPUT_UID, picture_id);
					}
					startActivity(intent);
					break;
			}
		}
    };
    
	/**
	 * Collects up to ten rows from position on into SerializedImageData for the full-screen
	 * viewer, skipping negative indexes. It stops at the list end, or right after the first entry
	 * whose type is ".gif". For example, position 5 in a 12-row list with no gif passes rows 5 to
	 * 11.
	 */
	private void popup_image(int position) {
		if (adapter == null) {
			Log.v("","list view adapter is null");
		}
		Intent intent = new Intent(ActivityAbuseReports.this, ActivityFullImageView.class);
		ArrayList<SerializedImageData> list = new ArrayList<SerializedImageData>();
		for (int i = position; i < position + 10; i++) {
			if (i >= 0) {
				if (i <= array_list.size() - 1) {
					HashMap<String, String> map = (HashMap<String, String>) array_list.get(i);
					SerializedImageData image_data = SerializedImageData.getImageData(map);
					list.add(image_data);
					if (image_data.get_type().equals(".gif")) {
						break;
					}
				} else {
					break;
				}
			}
		}
		intent.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, list);
		startActivityForResult(intent, ActivityFullImageView.ACTIVITY_CODE);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread. Messages and
	 * runnables posted from the fetch thread therefore run where views and array_list can be
	 * touched.
	 */
	Handler handleUiMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 - success
			// 1 - failed 
			// 2 - nothing to report
			if (msg.what == 0) {
				// A null adapter means a fresh first page, so a new adapter is bound to the list.
				// Otherwise the rows went into the existing array_list and the current adapter is
				// only told to refresh.
				if (adapter == null) {
					adapter = new AbuseReportsAdpt(ActivityAbuseReports.this, (ArrayList) msg.obj, list_view_item_click);
					// The paging footer is added only when the new adapter has more than nine rows
					// and no footer is attached yet. Shorter first pages never load more, because
					// the scroll listener needs a footer to ask for another page.
					if (adapter.getCount() > 9 && list_view.getFooterViewsCount() == 0) {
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
					adapter.notifyDataSetChanged();
				}
				// hide error views
				error_view.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.VISIBLE);
			} else if (msg.what == 1) {
				// A failure with rows already shown turns only the footer to its failed state and
				// keeps the list visible. With no rows, the full-screen error view is shown
				// instead.
				if (adapter != null && adapter.getCount() > 0) {
					list_view_footer_failed.setVisibility(View.VISIBLE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.GONE);
				} else {
					list_view_footer_failed.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 2) {
				// An empty page hides the footer spinner, but the footer stays attached, so a
				// later scroll to the bottom can still ask again.
				error_view.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
			} 
			// Every message ends the load: the overflow button comes back, the spinner hides and
			// load_wall accepts calls again.
			refresh_button.setVisibility(View.VISIBLE);
			loading_view.setVisibility(View.GONE);
			is_loading = false;
		}
	};
	
	private ArrayList array_list;
	private AbuseReportsAdpt adapter;
	/**
	 * Starts one fetch of the page after last_item_id in category, or does nothing while another
	 * is running. what_thing and the title change before the fetch, so the category switches even
	 * if the fetch then fails.
	 */
	public void load_wall(final String last_item_id, final String category) {
		if (is_loading) {
			Log.v("","it is loading");
			return;
		} else {
			what_thing = category;
			if (what_thing.equals(VALUE_UNREVIEWED)) {
				title.setText(R.string.un_reviewed_reports);
			} else {
				title.setText(R.string.reviewed_reports);
			}
			is_loading = true;
			refresh_button.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			error_view.setVisibility(View.GONE);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread. A null result counts as a failure, and an empty map
					// means there are no more reports.
					Map<String,String> map = PictureLister.get_abuse_reports(category, last_item_id);
					if (map == null) {
						handleUiMessage.sendEmptyMessage(1);
					} else {
						if (map.size() == 0) {
							handleUiMessage.sendEmptyMessage(2);
						} else {
							int size = map.size();
							// The rows are added on the UI thread, where the adapter reads the list.
							handleUiMessage.post(new Runnable() {
								@Override
								public void run() {
									// A first-page load replaces the list and drops the adapter.
									if (last_item_id.equals("0")) {
										// new
										array_list = new ArrayList();
										adapter = null;
									} else {
										// edit
										if (array_list == null) {
											array_list = new ArrayList();
										}
									}
									for (int a = 0; a < size; a++) {
										array_list.add(map.get(a));
									}
									// The success message goes out only after the whole page is in
									// array_list, so the handler always sees the complete page.
									Message msg = new Message();
									msg.what = 0;
									msg.obj = array_list;
									handleUiMessage.sendMessage(msg);
								}
							});
						}
					}
				}
			});
			thread.start();
		}
	}
	
    AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
    	int last_item = 0;
        int first_item = 0;
        boolean is_moved_up = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	// getCount includes the footer, so the bottom test passes when the footer row itself
        	// is the last visible position.
        	if (list_view != null && list_view.getChildCount() >= 1) {
        		first_item = list_view.getFirstVisiblePosition();
            	last_item = list_view.getFirstVisiblePosition();
            	// bottom
            	if (list_view.getLastVisiblePosition() ==  list_view.getCount() - 1) {
            		if (list_view.getFooterViewsCount() > 0) {
            			// While the footer shows its failed state, scrolling does not reload; only
            			// tapping its retry control does.
            			if (list_view_footer_failed.getVisibility() != View.VISIBLE) {
            				tap_to_retry();
            			}
            		}
            	}
        	}
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	
        	
        }
    };
    
    /**
     * Resets the footer to its spinner and asks for the page after the last loaded row, using that
     * row's _ID as last_item_id. With no rows it does nothing, so a first page is reloaded only
     * from the full-screen retry.
     */
    private void tap_to_retry() {
		if (array_list.size() > 0) {
			list_view_footer_failed.setVisibility(View.GONE);
			list_view_footer_load.setVisibility(View.VISIBLE);
			Map map = (Map) array_list.get( array_list.size() - 1);
			String _last_number = (String) map.get(PictureLister._ID);
			load_wall(_last_number, what_thing);
			Log.v("scroll list","load more wall last item " + _last_number);
		}
    }
    
	/**
	 * Builds a move from (start_x, start_y) to (end_x, end_y) over time milliseconds; setFillAfter
	 * keeps the view drawn at the end point once the move finishes.
	 */
	private TranslateAnimation move_view(float start_x, float end_x, float start_y, float end_y, int time) {
        TranslateAnimation animation = new TranslateAnimation(start_x, end_x, start_y, end_y);
        animation.setDuration(time);
        animation.setFillAfter(true);
        return animation;
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.normal, R.anim.raise_down);
    }
}
