/*
 * Android screen where an admin pages through a server list of pictures, edits each one's meme
 * title, top text and bottom text, and marks it with yes ("1") or no ("2"). load_wall fetches a
 * page on a worker thread, appends the rows to array_list on the UI thread, then sends a code to
 * handleUiMessage, which builds or refreshes the adapter and switches the loading, error and
 * footer views. Text taps open ActivitySimpleEditor with an action tag naming the field and row,
 * and onActivityResult parses that tag to write the edited text back into the row's map. Yes/no
 * taps go through do_review, which posts the decision and stores it in the row's IS_MEME on
 * success. is_loading keeps loads from overlapping, and reaching the bottom of the list requests
 * the next page keyed on the last row's _ID.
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.adapters.AdminMemePictureManagerAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMemeAdmin extends Activity {
    private String TAG = "ActivityPhotoReviewConsole";
    LinearLayout close_view, tap_to_refresh, tap_to_retry;
    LinearLayout header, error_view;
    FrameLayout loading_view, list_view_footer_load, list_view_footer_failed;
    TextView category_text;
    ImageButton refresh;
    ListView list_view;
    View list_view_footer, list_view_last_like_view;
    PopupWindow image_popup;
    /**
     * Set by load_wall and cleared at the end of every handleUiMessage message, so each load path
     * (failure, empty page, rows) releases it.
     */
    boolean is_loading = false;
    private AdminMemePictureManagerAdpt adpt;
    /**
     * One Map per picture row, read by position. The adapter is built on this same object, and a
     * first-page load replaces it with a new list.
     */
    private ArrayList array_list;

    /**
     * Expects each clickable row view's tag to be its row position as an Integer, because that
     * number is used to index array_list and to build the editor action tag.
     */
    View.OnClickListener list_view_item_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int p = (Integer) v.getTag();
            final Map map = (Map) array_list.get(p);
            Intent i;
            switch (v.getId()) {
                case R.id.image:
                    popup_image(p);
                    break;
                case R.id.play:
                    popup_image(p);
                    break;
                case R.id.meme_title:
                    i = new Intent(ActivityMemeAdmin.this, ActivitySimpleEditor.class);
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT, "");
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_TEXT, ((TextView) v).getText());
                    // The action tag packs the field and the row into one string that
                    // onActivityResult splits on "_". Editing the title of row 3 sends "title_3".
                    i.putExtra(ActivitySimpleEditor.KEY_ACTION, "title_" + p);
                    startActivityForResult(i, ActivitySimpleEditor.ACTIVITY_CODE);
                    break;
                case R.id.top_text:
                    i = new Intent(ActivityMemeAdmin.this, ActivitySimpleEditor.class);
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT, "");
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_TEXT, ((TextView) v).getText());
                    i.putExtra(ActivitySimpleEditor.KEY_ACTION, "toptext_" + p);
                    startActivityForResult(i, ActivitySimpleEditor.ACTIVITY_CODE);
                    break;
                case R.id.bottom_text:
                    i = new Intent(ActivityMemeAdmin.this, ActivitySimpleEditor.class);
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT, "");
                    i.putExtra(ActivitySimpleEditor.KEY_INPUT_TEXT, ((TextView) v).getText());
                    i.putExtra(ActivitySimpleEditor.KEY_ACTION, "bottomtext_" + p);
                    startActivityForResult(i, ActivitySimpleEditor.ACTIVITY_CODE);
                    break;
                // The same string is sent to the server and, on success, stored in the row's
                // IS_MEME.
                case R.id.yes:
                    do_review(p, "1");
                    break;
                case R.id.no:
                    do_review(p, "2");
                    break;
            }
        }
    };

    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The header refresh button and the empty-state refresh both reload from the first
            // page.
            if (v == tap_to_refresh || v == refresh)
                load_wall("0");
            else if (v == tap_to_retry)
                tap_to_retry();
            else if (v == close_view)
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_manager);

        close_view = (LinearLayout) findViewById(R.id.close_view);
        header = (LinearLayout) findViewById(R.id.header);
        category_text = (TextView) findViewById(R.id.category_text);

        refresh = (ImageButton) findViewById(R.id.refresh);
        loading_view = (FrameLayout) findViewById(R.id.loading_view);
        error_view = (LinearLayout) findViewById(R.id.error_view);
        tap_to_refresh = (LinearLayout) findViewById(R.id.tap_to_refresh);

        list_view = (ListView) findViewById(R.id.listview);
        // Inflated here, but attached to the list only once a first page of 10 or more rows
        // arrives.
        list_view_footer = LayoutInflater.from(this).inflate(R.layout.refresh_bottom_item, null);
        list_view_footer_load = (FrameLayout) list_view_footer.findViewById(R.id.loading_bottom_item);
        list_view_footer_failed = (FrameLayout) list_view_footer.findViewById(R.id.failed_bottom_item);
        tap_to_retry = (LinearLayout) list_view_footer.findViewById(R.id.tap_to_retry);
        // The retry footer starts hidden. While it is visible, scrolling to the bottom does not
        // load more rows.
        list_view_footer_failed.setVisibility(View.GONE);
        array_list = new ArrayList();

        // Bottom-of-list detection in this listener drives paging.
        list_view.setOnScrollListener(onscroll_listener);

        close_view.setOnClickListener(click_listener);
        refresh.setOnClickListener(click_listener);

        tap_to_refresh.setOnClickListener(click_listener);
        tap_to_retry.setOnClickListener(click_listener);

        // "0" as the last item id means a first load: the page replaces the list and drops the
        // adapter rather than appending.
        load_wall("0");
    }

    /**
     * Rejects out-of-range positions silently, which covers taps on rows that a refresh has since
     * removed.
     */
    private void do_review(final int p, final String action) {
        if (p >= 0 && p <= array_list.size() - 1) {
        } else {
            return;
        }

        final Map map = (Map) array_list.get(p);

        final String picture = (String) map.get(PictureLister.PICTURE);

        final String picture_title = (String) map.get(PictureLister.TITLE);
        final String meme_title = (String) map.get(PictureLister.MEME_LIST_MEME_TITLE);
        final String top_text = (String) map.get(PictureLister.MEME_LIST_TOP_TEXT);
        final String bottom_text = (String) map.get(PictureLister.MEME_LIST_BOTTOM_TEXT);

        final String distributer_uid = (String) map.get(PictureLister.DISTRIBUTER_UID);
        final String distributer_name = (String) map.get(PictureLister.DISTRIBUTER_NAME);
        final String file_type = (String) map.get(PictureLister.FILE_TYPE);

        // Only a "1" decision needs a title, and either the meme title or the picture title is
        // enough. A "2" decision skips this check. When ActMgr.checkLogin returns false, nothing
        // is sent.
        if (action.equals("1") && meme_title.length() == 0 && picture_title.length() == 0) {
            Toast.makeText(this, "Please enter meme title.", Toast.LENGTH_LONG).show();
            return;
        } else if (!ActMgr.checkLogin(this, false, -1)) {
            Toast.makeText(this, "please login.", Toast.LENGTH_LONG).show();
            return;
        }

        // Only a server result of "100" (message 0) updates the row. A failure leaves the row
        // unchanged and tells the admin.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 0) {
                    map.put(PictureLister.IS_MEME, action);
                    array_list.set(p, map);
                    if (adpt != null)
                        adpt.notifyDataSetChanged();
                } else {
                    Toast.makeText(ActivityMemeAdmin.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
                }
            }
        };

        // The network call runs off the UI thread, and only the handler touches the row. The meme
        // title is sent when it is non-empty, otherwise the picture title: with meme title "" and
        // picture title "Cat", "Cat" is sent.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String recv_str = PictureLister.admin_do_add_meme(picture, action, meme_title.length() > 0 ? meme_title : picture_title, top_text, bottom_text, distributer_uid, distributer_name, file_type);
                // The result code read from the response decides the message: "100" becomes
                // message 0 and anything else becomes message 1.
                String result = Poster.getPostResult(recv_str, 0);
                if (result.equals("100")) {
                    handler.sendMessage(handler.obtainMessage(0, recv_str));
                } else {
                    handler.sendMessage(handler.obtainMessage(1, recv_str));
                }
            }
        });
        thread.start();
    }

    /**
     * Codes come from load_wall: 0 means rows were added, 1 means the request failed (null map),
     * and 2 means the server returned an empty page. Every code restores the refresh button, hides
     * the spinner and clears is_loading.
     */
    Handler handleUiMessage = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                if (adpt == null) {
                    // The adapter takes the same list object later pages are appended to, so they
                    // show up through notifyDataSetChanged alone.
                    adpt = new AdminMemePictureManagerAdpt(ActivityMemeAdmin.this, (ArrayList) msg.obj, list_view_item_click);
                    // A first page of 9 or fewer rows gets no footer, and the scroll listener
                    // needs a footer, so such a list never pages further.
                    if (adpt.getCount() > 9 && list_view.getFooterViewsCount() == 0) {
                        list_view.addFooterView(list_view_footer);
                    }
                    list_view.setAdapter(adpt);
                } else {
                    adpt.notifyDataSetChanged();
                }

                error_view.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {
                // When rows are already shown, the failure appears as a retry footer under them.
                // Otherwise it replaces the whole list with the error view.
                if (adpt != null && adpt.getCount() > 0) {
                    list_view_footer_failed.setVisibility(View.VISIBLE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.GONE);
                } else {
                    list_view_footer_failed.setVisibility(View.GONE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.VISIBLE);


                }
            } else if (msg.what == 2) {
                // An empty page shows the retry footer, so scrolling stops requesting more rows
                // until the admin taps retry.
                error_view.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.VISIBLE);
            }

            refresh.setVisibility(View.VISIBLE);
            loading_view.setVisibility(View.GONE);
            is_loading = false;
        }
    };


    /**
     * Collects up to 10 rows starting at p for the full-image viewer and stops after the first
     * ".gif" row, which is included. With p=5 and 8 rows, rows 5, 6 and 7 go; if row 6 is a gif,
     * only rows 5 and 6 go.
     */
    private void popup_image(int p) {
        if (adpt == null) {
            Log.v("", "list view adapter is null");
        }
        Intent i = new Intent(ActivityMemeAdmin.this, ActivityFullImageView.class);

        ArrayList<SerializedImageData> list = new ArrayList<SerializedImageData>();

        for (int x = p; x < p + 10; x++) {
            if (x < 0) continue;
            else if (x > array_list.size() - 1) break;

            HashMap<String, String> map = (HashMap<String, String>) array_list.get(x);

            SerializedImageData image_data = SerializedImageData.getImageData(map);
            list.add(image_data);

            if (image_data.get_type().equals(".gif")) break;

        }

        i.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, list);
        startActivityForResult(i, ActivityFullImageView.ACTIVITY_CODE);
        // Swaps the default transition for the zoom animations on the viewer that was just
        // started.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * last_item_id "0" asks for the first page. Any other value is the _ID of the last row shown
     * and asks for the rows after it.
     */
    public void load_wall(final String last_item_id) {
        // A call while a load is in flight is dropped rather than queued.
        if (is_loading) {
            Log.v("", "it is loading");
            return;
        }

        is_loading = true;

        refresh.setVisibility(View.GONE);
        loading_view.setVisibility(View.VISIBLE);

        error_view.setVisibility(View.GONE);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The returned map holds the rows under keys 0 to size-1, so the loop below reads
                // them in order with map.get(x). A null map means failure, and an empty one means
                // there are no more rows.
                Map map = PictureLister.admin_get_pictures_for_meme_admin(last_item_id);
                if (map == null) {
                    handleUiMessage.sendEmptyMessage(1);
                    return;
                }
                if (map.size() == 0) {
                    handleUiMessage.sendEmptyMessage(2);
                    return;
                }

                // The rows are added on the UI thread, where the adapter reads the list. On a
                // refresh, the nulled adapter makes handleUiMessage build a new one for the new
                // list.
                handleUiMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (last_item_id.equals("0")) {
                            array_list = new ArrayList();
                            adpt = null;
                        } else {
                            if (array_list == null) {
                                array_list = new ArrayList();
                            }
                        }

                        // Rows are appended in key order, so new rows follow the ones already
                        // shown.
                        for (int x = 0; x < map.size(); x++) {
                            array_list.add(map.get(x));
                        }

                        // msg.obj is read only when handleUiMessage must build a new adapter.
                        // Otherwise the appended rows show through notifyDataSetChanged.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = array_list;
                        handleUiMessage.sendMessage(msg);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Serves both the footer's retry button and automatic paging. It asks for the rows after the
     * last row's _ID and does nothing when the list is empty, because there is no _ID to continue
     * from.
     */
    private void tap_to_retry() {
        if (array_list.size() > 0) {
            // Shows the loading footer before the request, so a repeat tap finds is_loading set
            // and is ignored.
            list_view_footer_failed.setVisibility(View.GONE);
            list_view_footer_load.setVisibility(View.VISIBLE);

            Map map = (Map) array_list.get(array_list.size() - 1);
            String _last_number = (String) map.get(PictureLister._ID);
            load_wall(_last_number);

            Log.v("scroll list", "load more wall last item " + _last_number);
        }

    }

    /**
     * Only scroll-state changes are handled, so the bottom check runs when a scroll starts or
     * stops rather than on every frame.
     */
    AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
        int last_item = 0;
        int first_item = 0;
        boolean is_moved_up = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // With no child views laid out, the position reads below mean nothing, so the check is
            // skipped.
            if (list_view == null || list_view.getChildCount() < 1) return;

            first_item = list_view.getFirstVisiblePosition();
            last_item = list_view.getFirstVisiblePosition();

            // getCount includes the footer, so this holds only when the footer row itself is
            // visible.
            if (list_view.getLastVisiblePosition() == list_view.getCount() - 1 && list_view.getFooterViewsCount() > 0) {     // user scrolled to bottom
                // While the failed footer shows, automatic loading is skipped, so a failing or
                // exhausted list does not request again on every scroll. A tap on retry is then
                // needed.
                if (list_view_footer_failed.getVisibility() == View.VISIBLE) {
                } else {
                    tap_to_retry();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Only results from the text editor are handled; results from the full-image viewer are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivitySimpleEditor.ACTIVITY_CODE) {
                String action = i.getExtras().getString(ActivitySimpleEditor.KEY_ACTION);
                String out_text = i.getExtras().getString(ActivitySimpleEditor.KEY_OUT_TEXT);
                // The tag built in list_view_item_click is split back into field and row:
                // "bottomtext_12" gives "bottomtext" and 12.
                String what = action.split("_")[0];
                int p = Integer.parseInt(action.split("_")[1]);
                // A refresh that lands while the editor is open can leave fewer rows; an edit of a
                // row no longer in the list is dropped.
                if (p > array_list.size() - 1) return;

                Map map = (Map) array_list.get(p);
                // The edited text changes only the local row. It reaches the server when the row
                // is next sent through do_review.
                if (what.equals("title")) {
                    map.put(PictureLister.MEME_LIST_MEME_TITLE, out_text);
                } else if (what.equals("toptext")) {
                    map.put(PictureLister.MEME_LIST_TOP_TEXT, out_text);
                } else if (what.equals("bottomtext")) {
                    map.put(PictureLister.MEME_LIST_BOTTOM_TEXT, out_text);
                }
                array_list.set(p, map);
                adpt.notifyDataSetChanged();

            }
        }
    }
}
