/*
 * Shows a paged list of notifications fetched through PictureLister, and opens the comment screen
 * for a notification when it is tapped. load_wall fetches a batch on a background thread, keyed by
 * the id of the last row held; "0" means start over. The rows are appended to array_list on the UI
 * thread, and a message to handleUiMessage then creates or refreshes the adapter and picks which
 * of the loading, error, empty and footer views show. is_loading is set when a fetch starts and is
 * cleared only when the handler takes its message, so overlapping requests from refresh, retry and
 * scrolling are dropped. Paging by scrolling needs the footer, which is added only when the first
 * batch has at least ten rows.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.NotificationListAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ActivityNotificationList extends Activity {
    public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MY_THINGS;
    public static String KEY_WHAT = "KEY_WHAT";
    private String TAG = "ActivityNotificationList";
    private LinearLayout header;
    private ImageButton close_button;
    private LinearLayout error_view, retry_button;
    private TextView title, no_notification;
    /**
     * Holds one Map per notification row, in display order; this list instance is passed to the
     * adapter when it is built, and later batches are appended to it before notifyDataSetChanged
     * is called.
     */
    private ArrayList array_list;
    private NotificationListAdpt adapter;
    private ListView list_view;
    /**
     * Footer inflated once in onCreate and reused across reloads; it holds a loading part and a
     * failure part with its own retry area, and the handler shows at most one of them.
     */
    private View list_view_footer;
    private FrameLayout list_view_footer_load, list_view_footer_failed;
    private LinearLayout list_view_footer_retry;
    private FrameLayout loading_view;
    private ImageButton refresh_button;
    /**
     * True from the start of a fetch until the handler processes its result message; load_wall
     * ignores every call while it is set.
     */
    boolean is_loading = false;
    /**
     * Shared by four buttons: refresh and the full-screen retry both reload from "0", while the
     * footer retry continues after the last row held.
     */
    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == refresh_button){//refresh the wall always the 0
                load_wall("0");
            } else if (v == retry_button) {
                load_wall("0");
            } else if (v == list_view_footer_retry) {
                tap_to_retry();
            } else if (v == close_button) {
                finish();
            }
        }
    };
    /**
     * Runs on the UI thread and receives what 0 after a batch has been appended, 1 when the fetch
     * returned null, and 2 when it returned an empty map.
     */
    Handler handleUiMessage = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if (msg.what == 0) {//we have array list
                // A null adapter means this is the first page or a reload from "0", because the
                // load sets it to null before sending.
                if (adapter == null) {
                    adapter = new NotificationListAdpt(ActivityNotificationList.this, (ArrayList)msg.obj);
                    if (adapter.getCount() > 9) {//start to add footer
                        // Checked because a reload from "0" builds a new adapter for a list that
                        // may still carry the footer added on an earlier load.
                        if (list_view.getFooterViewsCount() == 0) {
                            list_view.addFooterView(list_view_footer, null, false);
                        }
                    }
                    list_view.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                error_view.setVisibility(View.GONE);
                no_notification.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {//there is error
                // A failed later batch keeps the rows on screen, while a failure with nothing
                // shown falls back to error_view and its retry button.
                if (adapter != null && adapter.getCount() > 0) {//show the error sign at the bottom
                    list_view_footer_failed.setVisibility(View.VISIBLE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.GONE);
                    no_notification.setVisibility(View.GONE);
                } else {//let people load again
                    list_view_footer_failed.setVisibility(View.GONE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.VISIBLE);
                    no_notification.setVisibility(View.GONE);
                }
            } else if (msg.what == 2) {
                error_view.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
                // The empty text appears only while no adapter exists, that is when nothing has
                // been shown yet; an empty later batch only hides both footer parts.
                if (adapter == null) {
                    no_notification.setVisibility(View.VISIBLE);
                } else {
                    no_notification.setVisibility(View.GONE);
                }
            }
            // Every message kind ends the load here: the refresh button returns, the loading
            // overlay hides and is_loading is cleared so the next fetch can start.
            refresh_button.setVisibility(View.VISIBLE);
            loading_view.setVisibility(View.GONE);
            is_loading = false;
        }
    };
    /**
     * Opens the comment screen for the tapped row's picture, then marks the row as read locally
     * and, when needed, on the server.
     */
    AdapterView.OnItemClickListener list_click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position maps straight into array_list. This assumes no header views; the
            // footer row is not selectable, so it never reaches this listener.
            Map this_map = (Map)array_list.get(position);
            final String picture = (String)this_map.get(PictureLister.NOTIFY_PICTURE);
            final String notify_id = (String)this_map.get(PictureLister.NOTIFY_ID);
            Intent intent = new Intent(ActivityNotificationList.this, ActivityComments.class);
            intent.putExtra(ActivityComments.KEY_DISPLAY_PICTURE, picture);
            intent.putExtra(ActivityComments.KEY_NEED_LIST_HEADER, "Y");
            startActivity(intent);
            // The server is told only when the stored status is "1"; the call runs on its own
            // thread and is not awaited, so the local change below happens either way.
            if (((String)this_map.get(PictureLister.NOTIFY_READ_STATUS)).equals("1")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PictureLister.set_notification_read_status(picture, notify_id);
                    }
                });
                thread.start();
            }
            this_map.put(PictureLister.NOTIFY_READ_STATUS, "2");//mark as read
            array_list.set(position, this_map);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
        int last_item = 0;
        int first_item = 0;
        boolean is_moved_up = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (list_view != null) {
                // getCount includes the footer, so a last visible position of getCount()-1 means
                // the footer itself is on screen; for example, 20 rows plus the footer give a
                // count of 21 and a last position of 20.
                if (list_view.getChildCount() >= 1) {
                    first_item = list_view.getFirstVisiblePosition();
                    last_item = list_view.getFirstVisiblePosition();
                    //load more when the footer is reached and no failure is shown
                    if (list_view.getLastVisiblePosition() == list_view.getCount() - 1 && list_view.getFooterViewsCount() > 0) {
                        // A visible failure sign stops automatic loading so that the user must tap
                        // retry; otherwise tap_to_retry asks for the rows after the last one.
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
     * Binds the views, builds the footer without a parent, wires the listeners and starts the
     * first fetch; array_list is created before load_wall because tap_to_retry and list_click read
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        header = (LinearLayout)findViewById(R.id.header);
        close_button = (ImageButton)findViewById(R.id.close);
        refresh_button = (ImageButton)findViewById(R.id.refresh);
        loading_view = (FrameLayout)findViewById(R.id.loading_view);
        title = (TextView)findViewById(R.id.title);
        error_view = (LinearLayout)findViewById(R.id.error_view);
        retry_button = (LinearLayout)findViewById(R.id.tap_to_refresh);
        no_notification = (TextView)findViewById(R.id.no_notification);
        list_view = (ListView)findViewById(R.id.listview);
        list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
        list_view_footer_load = (FrameLayout)list_view_footer.findViewById(R.id.loading_bottom_item);
        list_view_footer_failed = (FrameLayout)list_view_footer.findViewById(R.id.failed_bottom_item);
        list_view_footer_retry = (LinearLayout)list_view_footer.findViewById(R.id.tap_to_retry);
        title.setText(getString(R.string.notification));
        retry_button.setOnClickListener(click_listener);
        //set the on scroll listener for the list view
        list_view.setOnScrollListener(onscroll_listener);
        list_view.setOnItemClickListener(list_click);
        close_button.setOnClickListener(click_listener);
        refresh_button.setOnClickListener(click_listener);
        list_view_footer_retry.setOnClickListener(click_listener);
        array_list = new ArrayList();
        load_wall("0");
    }
    /**
     * Fetches the rows after last_item_id, or the first batch for "0"; the string is passed
     * unchanged to PictureLister.getNotificationList.
     */
    public void load_wall(final String last_item_id) {
        if (is_loading) {//if we are loading, just return
            Log.v("", "it is loading");
        } else {//start loading notification list
            is_loading = true;
            refresh_button.setVisibility(View.GONE);
            loading_view.setVisibility(View.VISIBLE);
            error_view.setVisibility(View.GONE);
            no_notification.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread; a null result is treated as failure (message 1) and
                    // an empty map as no rows (message 2).
                    Map this_map = PictureLister.getNotificationList(last_item_id);
                    if (this_map == null) {
                        handleUiMessage.sendEmptyMessage(1);
                    } else {
                        if (this_map.size() != 0) {
                            // The rows are added on the UI thread, where the adapter reads the list.
                            handleUiMessage.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Older rows are dropped only here, after new rows have
                                    // arrived, so a failed or empty refresh leaves the shown list
                                    // in place.
                                    if (last_item_id.equals("0")) {//init the arraylist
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
                                    // Sent from inside the posted runnable, so the handler sees
                                    // message 0 only after the rows have been appended.
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = array_list;
                                    handleUiMessage.sendMessage(msg);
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
     * Continues after the last row held, using its PictureLister._ID value; for example, if the
     * last row's id is "137" it calls load_wall("137"). With no rows it does nothing, so a
     * first-load failure is retried through retry_button instead.
     */
    private void tap_to_retry() {
        if (array_list.size() > 0) {
            list_view_footer_failed.setVisibility(View.GONE);
            list_view_footer_load.setVisibility(View.VISIBLE);
            Map last_item_map = (Map)array_list.get(array_list.size()-1);
            String _last_number = (String)last_item_map.get(PictureLister._ID);
            load_wall(_last_number);
        }
    }
    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        super.onActivityResult(request_code, result_code, intent);
    }
    /**
     * Applies the R.anim.normal and R.anim.raise_down transition to every exit that goes through
     * finish, including the close button.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.normal, R.anim.raise_down);
    }
}
