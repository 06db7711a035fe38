/*
 * Shows a paged list of people returned by PictureLister.getPictureLikePeople for the picture id
 * passed in KEY_INPUT_PICTURE, and opens a person's screen when a row view is tapped. load_wall
 * fetches one numbered page on a background thread. The rows are appended to array_list on the UI
 * thread, page_number advances to that page, and a message to handleUiMessage builds or refreshes
 * the adapter and sets the loading, error and footer views. is_loading blocks overlapping fetches
 * until the handler has run. Scroll paging needs the footer, which is added only when page 1 holds
 * ten or more rows.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.PeopleAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ActivityPeople extends Activity {
    public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MY_THINGS;
    public static String KEY_INPUT_PICTURE = "KEY_INPUT_PICTURE";
    private String TAG = "ActivityPeople";
    /**
     * Picture id read from the intent extras and sent with every page request.
     */
    private String input_picture = "";
    private LinearLayout header;
    private ImageButton close_button;
    private TextView title;
    private LinearLayout error_view, retry_button;
    private ArrayList array_list;
    private PeopleAdpt adapter;
    private ListView list_view;
    private View list_view_footer;
    private FrameLayout list_view_footer_load, list_view_footer_failed;
    private LinearLayout list_view_footer_retry;
    private FrameLayout loading_view;
    private ImageButton refresh_button;
    boolean is_loading = false;
    /**
     * Last page that was loaded and appended, 0 before any; each request asks for page_number+1.
     */
    int page_number = 0;
    /**
     * Refresh and the full-screen retry do not restart at page 1; like the footer retry, both ask
     * for the page after the last one loaded.
     */
    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == refresh_button){//load the next page
                load_wall(page_number+1);
            } else if (v == retry_button) {
                load_wall(page_number+1);
            } else if (v == list_view_footer_retry) {
                tap_to_retry();
            } else if (v == close_button) {
                finish();
            }
        }
    };
    /**
     * Given to the adapter for the row views; the row's position in array_list is read from the
     * view's tag, so each tapped view must carry its position as an Integer tag.
     */
    View.OnClickListener list_view_item_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int list_view_position = (Integer)(v.getTag());
            Map row = (Map)array_list.get(list_view_position);
            String u_id = (String)row.get(PictureLister.USER_UID);
            Intent intent = new Intent(ActivityPeople.this, ActivityPerson.class);
            intent.putExtra(ActivityPerson.INPUT_UID, u_id);
            startActivity(intent);
        }
    };
    /**
     * Receives what 0 once a page has been appended, 1 when the fetch returned null, and 2 when it
     * returned an empty map; each kind ends by restoring the refresh button, hiding the overlay
     * and clearing is_loading.
     */
    Handler handleUiMessage = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if (msg.what == 0) {//we have array list
                // A null adapter means page 1 has just been loaded, since load_wall sets it to
                // null for that page; msg.obj is array_list itself.
                if (adapter == null) {
                    adapter = new PeopleAdpt(ActivityPeople.this, (ArrayList)msg.obj, list_view_item_click);
                    if (adapter.getCount() > 9) {//start to add footer
                        if (list_view.getFooterViewsCount() == 0) {
                            // Added with the default selectable setting; row taps are not handled
                            // through the list, only through list_view_item_click on the row
                            // views.
                            list_view.addFooterView(list_view_footer);
                        }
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
                error_view.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {//there is error
                if (adapter != null && adapter.getCount() > 0) {//show the error sign at the bottom
                    list_view_footer_failed.setVisibility(View.VISIBLE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.GONE);
                } else {//let people load again
                    list_view_footer_failed.setVisibility(View.GONE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 2) {//no more item to load
                error_view.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
            }
            refresh_button.setVisibility(View.VISIBLE);
            loading_view.setVisibility(View.GONE);
            is_loading = false;
        }
    };
    /**
     * When the scroll state changes while the footer, which getCount includes, is the last visible
     * position and no failure sign is showing, the next page is requested.
     */
    AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
        int last_item = 0;
        int first_item = 0;
        boolean is_moved_up = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (list_view != null) {
                if (list_view.getChildCount() >= 1) {
                    first_item = list_view.getFirstVisiblePosition();
                    last_item = list_view.getFirstVisiblePosition();
                    //load more when the footer is reached and no failure is shown
                    if (list_view.getLastVisiblePosition() == list_view.getCount() - 1 && list_view.getFooterViewsCount() > 0) {
                        if (list_view_footer_failed.getVisibility() == View.VISIBLE) {
                        } else {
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
     * Without the KEY_INPUT_PICTURE extra the screen closes, array_list is not created and no
     * fetch is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);
        header = (LinearLayout)findViewById(R.id.header);
        close_button = (ImageButton)findViewById(R.id.close);
        title = (TextView)findViewById(R.id.title);
        refresh_button = (ImageButton)findViewById(R.id.refresh);
        loading_view = (FrameLayout)findViewById(R.id.loading_view);
        error_view = (LinearLayout)findViewById(R.id.error_view);
        retry_button = (LinearLayout)findViewById(R.id.tap_to_refresh);
        list_view = (ListView)findViewById(R.id.listview);
        list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
        list_view_footer_load = (FrameLayout)list_view_footer.findViewById(R.id.loading_bottom_item);
        list_view_footer_failed = (FrameLayout)list_view_footer.findViewById(R.id.failed_bottom_item);
        list_view_footer_retry = (LinearLayout)list_view_footer.findViewById(R.id.tap_to_retry);
        retry_button.setOnClickListener(click_listener);
        //set the on scroll listener for the list view
        list_view.setOnScrollListener(onscroll_listener);
        close_button.setOnClickListener(click_listener);
        refresh_button.setOnClickListener(click_listener);
        list_view_footer_retry.setOnClickListener(click_listener);
        title.setText(getString(R.string.people_collected_this));
        Bundle extras = getIntent().getExtras();
        if (null == extras) {//close this activity
            finish();
        } else if (!extras.containsKey(KEY_INPUT_PICTURE)){//close this activity
            finish();
        } else {
            input_picture = extras.getString(KEY_INPUT_PICTURE);
            array_list = new ArrayList();
            load_wall(page_number+1);
        }
    }
    /**
     * Fetches the given page, with 1 as the first, for input_picture.
     */
    public void load_wall(final int page) {
        if (is_loading) {//if we are loading, just return
            Log.v("", "it is loading");
        } else {//start loading people list
            is_loading = true;
            refresh_button.setVisibility(View.GONE);
            loading_view.setVisibility(View.VISIBLE);
            error_view.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null result sends message 1 and an empty map sends message 2; page_number
                    // is left unchanged in both cases, so the next request asks for the same page
                    // again.
                    Map this_map = PictureLister.getPictureLikePeople(input_picture, page);
                    if (this_map == null) {
                        handleUiMessage.sendEmptyMessage(1);
                    } else {
                        if (this_map.size() != 0) {
                            // The rows are added on the UI thread, where the adapter reads the list.
                            handleUiMessage.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Page 1 replaces the list and drops the adapter so that the
                                    // handler builds a new one; later pages are appended.
                                    if (page == 1) {//init the arraylist
                                        array_list = new ArrayList();
                                        adapter = null;
                                    } else if (array_list == null) {
                                        array_list = new ArrayList();
                                    }
                                    // The map's entries are read with integer keys 0 to size-1, in
                                    // that order.
                                    for (int i=0; i<this_map.size(); i++) {
                                        array_list.add(this_map.get(i));
                                    }
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = array_list;
                                    handleUiMessage.sendMessage(msg);
                                    //remember the last loaded page
                                    page_number = page;
                                }
                            });
                        } else {
                            handleUiMessage.sendEmptyMessage(2);
                        }
                    }
                }
            });
            thread.start();
        }
    }
    /**
     * Asks for the page after page_number; for example, after pages 1 and 2 load it requests page
     * 3, and if that fails page_number stays 2, so the next tap asks for page 3 again. Nothing
     * happens while array_list is empty.
     */
    private void tap_to_retry() {
        if (array_list.size() > 0) {
            list_view_footer_failed.setVisibility(View.GONE);
            list_view_footer_load.setVisibility(View.VISIBLE);
            load_wall(page_number+1);
        }
    }
    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        super.onActivityResult(request_code, result_code, intent);
    }
    /**
     * Applies the R.anim.normal and R.anim.raise_down transition to every exit that goes through
     * finish, including the early exits in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.normal, R.anim.raise_down);
    }
}
