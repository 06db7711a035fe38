/*
 * Runs the main picture feed: a paged list of posts fetched on worker threads and shown through
 * LivewallAdpt, under a header with category, notification, history, upload, settings and profile
 * controls. load_wall marks the screen busy and fetches one page for a category and last item id.
 * It hands the result to handleUiMessage, which builds or refreshes the adapter and clears the
 * busy state. Scrolling to the footer or tapping retry asks for the page after the last row.
 * array_list, adpt, category_code and is_loading are shared by these paths, and onActivityResult
 * turns the answers of other screens into a new category load, an upload, a jump within the list
 * or a retry of an action that needed a login. A worker thread that restarts itself keeps the
 * notification indicator up to date.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldaro.moody.adapters.LivewallAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.RoundImageView;
import android.support.v4.widget.SwipeRefreshLayout;
import com.veldaro.moody.facilities.BrowseHistory;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.MD5;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.veldaro.moody.services.GetNotification;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityMain extends Activity{

    /**
     * Holds the profile photo download; loadProfilePhoto replaces it only when it is null or its
     * isRunning flag is false, so a running download is not replaced.
     */
    private DownloaderEx downloadEx;
    private String TAG = "ActivityMain";
    /**
     * File name under GlobParams.mainDir() where load_necessary_data writes the fetched category
     * map and where the category picker reads it back.
     */
    private String category_obj = "category.obj";
    /**
     * Result extra from ActivityFullImageView holding how many items the viewer moved forward;
     * onActivityResult adds it to the opened row's index to scroll the list.
     */
    public static String KEY_FULL_VIEW_ITEM_NUMBER = "KEY_FULL_VIEW_ITEM_NUMBER";
    /**
     * True when another app started this screen for a result (getCallingPackage is non-null). It
     * is passed to LivewallAdpt when the adapter is built, and insert_image sends a picture back
     * to that caller.
     */
    private boolean if_insert = false;
    /**
     * Static flag set in onCreate and onResume and cleared in onPause, finish and onDestroy, so it
     * reads true only while this screen is active.
     */
    public static boolean IS_ALIVE = false;

    LinearLayout header;
    RoundImageView profile_picture;
    LinearLayout ad_view;
    LinearLayout error_view;
    LinearLayout tap_to_refresh;
    LinearLayout tap_to_retry;
    SwipeRefreshLayout refreshable_view;
    FrameLayout loading_view;

    //header part
    LinearLayout category_label;
    TextView category_label_text;
    ImageView category_label_clean;
    FrameLayout notification;
    ImageView notification_indicator;
    ImageButton history;
    LinearLayout list_view_header;

    PopupWindow image_popup;

    //all the lists and list adapters
    ListView list_view;
    View list_view_footer;
    FrameLayout list_view_footer_load;
    FrameLayout list_view_footer_failed;
    /**
     * Guards load_wall: it is set when a page request starts and cleared only by handleUiMessage
     * after result 0, 1 or 2, so any load request made in between is dropped.
     */
    boolean is_loading = false;
    private LivewallAdpt adpt;
    /**
     * Feed rows as key-value maps using PictureLister keys; row i here sits at list position i
     * plus the header count. A first-page load replaces the list, and later pages are appended to
     * it.
     */
    private ArrayList<Map<String, String>> array_list;

    //top menu part
    ImageButton refresh;
    ImageButton upload;
    boolean menu_view_is_showing = false;
    /**
     * Cache path for camera shots, set in onCreate; it goes to the upload dialog and is used as
     * the image path when the camera result returns.
     */
    private String temp_shoot = "";
    /**
     * Category of the rows in array_list. Apart from the direct set when a category is picked,
     * load_wall changes it only once rows for the new category arrive, so a failed or empty load
     * leaves the old value.
     */
    private String category_code = PictureLister.CATEGORY_NEWEST;

    /**
     * Set in onResume and cleared in onPause and onDestroy; the notification loop checks it after
     * each sleep to decide whether to run another pass.
     */
    private boolean can_get_notification = true;

    /**
     * True while a notification loop thread is alive; onResume starts a new loop only when this is
     * false.
     */
    private boolean loading_notification = false;

    /**
     * load_necessary_data runs this on the UI thread after the app settings are stored, since the
     * full-screen ad switch it reads comes from those settings. It then reloads the profile photo
     * with loadProfilePhoto(true), which drops the cached copy.
     */
    Runnable app_setting_loaded = new Runnable() {
        @Override
        public void run() {
            AdSet.adSet(ActivityMain.this, ad_view, AdSet.BANNER_AD);
            if (GlobParams.getStringData(GlobParams.ADMOB_FULL_SCREEN_AD_MAIN_OPEN).equals("Y")) {
                AdSet.adSet(ActivityMain.this, null, AdSet.FULL_SCREEN_AD);
            }
            loadProfilePhoto(true);
        }
    };

    /**
     * Pull-to-refresh reloads the first page ("0") of the current category; during a running load
     * the gesture is ignored and handleUiMessage stops the spinner when that load ends.
     */
    SwipeRefreshLayout.OnRefreshListener pull_to_refresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (is_loading == false)
                load_wall("0", category_code);
        }
    };

    View.OnClickListener list_view_item_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view's tag is used directly as an index into array_list, not as a list
            // position, which would also count the header.
            int list_view_position = (int) v.getTag();

            final Map<String, String> submap = array_list.get(list_view_position);
            final SerializedImageData image_data = SerializedImageData.getImageData(submap);
            switch (v.getId()) {
                case R.id.image:
                case R.id.expand_post_view:
                case R.id.error_view:
                case R.id.play:
                    // Remembers the opened row so onActivityResult can add the viewer's forward
                    // count to it.
                    list_view.setTag(list_view_position);
                    popup_image(list_view_position);
                    break;
                case R.id.share_button:
                    share_something(list_view_position);
                    break;
                case R.id.insert:
                    insert_image(list_view_position);
                    break;
                case R.id.number_of_comments:
                case R.id.comment_button:
                    Intent comment = new Intent(ActivityMain.this, ActivityComments.class);
                    comment.putExtra(ActivityComments.KEY_IMAGE_DATA, image_data);
                    startActivity(comment);
                    break;
                case R.id.number_of_hearts:
                    Intent people = new Intent(ActivityMain.this, ActivityPeople.class);
                    people.putExtra(ActivityPeople.KEY_INPUT_PICTURE, image_data.get_picture());
                    startActivity(people);
                    break;
                case R.id.heart_button:
                    like_something(list_view_position, v.getRootView());
                    break;
                case R.id.profile_picture:
                    Intent intent_acc = new Intent(ActivityMain.this, ActivityPerson.class);
                    intent_acc.putExtra(ActivityPerson.INPUT_UID, image_data.get_uid());
                    startActivity(intent_acc);
                    break;
                case R.id.tag_label_text:
                    // Tapping a post's tag switches the feed to that post's category, starting
                    // from its first page.
                    load_wall("0", image_data.get_category_code());
                    break;
                case R.id.overflow_button:
                    PublicCalls.item_overflow(ActivityMain.this, v, GlobParams.REPORT_POST_TYPE_PICTURE, image_data.get_picture(), "", image_data.get_title());
                    break;
            }
        }
    };

    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tap_to_refresh:
                    load_wall("0", category_code);
                    break;
                case R.id.category_label_clean:
                    load_wall("0", PictureLister.CATEGORY_NEWEST);
                    break;
                case R.id.category_label:
                    // The categories saved from API_GET_CATEGORIES; the choice comes back as ACTIVITY_CODE.
                    Map categories = (Map) PublicCalls.read_object(ActivityMain.this, GlobParams.mainDir() + category_obj);
                    // Nothing happens while no category file can be read, for example before
                    // load_necessary_data has saved one.
                    if (categories == null)
                        break;
                    // The cached map is read by row index 0 to size-1, each value a map holding a
                    // name and a code, so names[i] and codes[i] describe the same category and the
                    // picker returns the chosen code.
                    String[] names = new String[categories.size()], codes = new String[categories.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = (String) ((Map) categories.get(i)).get(PictureLister.CATEGORY_NAME);
                        codes[i] = (String) ((Map) categories.get(i)).get(PictureLister.CATEGORY_CODE);
                    }
                    Intent list_intent = new Intent(ActivityMain.this, ActivitySimpleListView.class);
                    list_intent.putExtra(ActivitySimpleListView.TEXT, names);
                    list_intent.putExtra(ActivitySimpleListView.SELECTION_CODE, codes);
                    startActivityForResult(list_intent, ActivitySimpleListView.ACTIVITY_CODE);
                    break;
                case R.id.notification:
                    popup_notify();
                    break;
                case R.id.history:
                    startHistoryActivity();
                    break;
                case R.id.tap_to_retry:
                    tap_to_retry();
                    break;
                // The button held in refresh opens the settings screen; its visibility also shows
                // the idle state, since load_wall hides it and handleUiMessage shows it again.
                case R.id.refresh:
                    Intent settings_intent = new Intent(ActivityMain.this, ActivitySettings.class);
                    startActivity(settings_intent);
                    break;
                case R.id.upload:
                    PublicCalls.upload_dialog(ActivityMain.this, temp_shoot);
                    break;
                case R.id.profile_picture:
                    // Logged-in users go to their profile and others to login; both start with
                    // ActivityProfile.ACTIVITY_CODE, whose result branch reloads or resets the
                    // photo.
                    Intent profileintent = new Intent(ActivityMain.this, ActMgr.getLoginStatus() ? ActivityProfile.class : ActivityLogin.class);
                    startActivityForResult(profileintent, ActivityProfile.ACTIVITY_CODE);
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread and turns load results into view state: what 0 means rows were added,
     * 1 a failed request, 2 an empty page, and 10 sets the notification indicator (arg1 0 shows
     * it, 1 or 2 hides it). Codes 0 to 2 also end the loading state that load_wall set.
     */
    Handler handleUiMessage = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (adpt == null) {
                    // On a first page a new adapter wraps the list passed in msg.obj. The paging
                    // footer is attached only when that page has more than 9 rows, and the count
                    // checks keep header and footer from being added twice when the adapter is
                    // rebuilt.
                    adpt = new LivewallAdpt(ActivityMain.this, (ArrayList) msg.obj, list_view_item_click, if_insert);
                    if (adpt.getCount() > 9 && list_view.getFooterViewsCount() == 0)
                        list_view.addFooterView(list_view_footer);
                    if (list_view.getHeaderViewsCount() == 0)
                        list_view.addHeaderView(list_view_header);
                    list_view.setAdapter(adpt);
                } else {
                    // For later pages the existing adapter only needs to redraw.
                    adpt.notifyDataSetChanged();
                }
                error_view.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.GONE);
                // The footer goes back to its spinner so that reaching the end again asks for the
                // next page.
                list_view_footer_load.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {
                // A failure with no rows on screen shows the full error view; with rows already
                // shown, only the footer switches to its failed state, which tap_to_retry handles.
                if (adpt == null || adpt.getCount() <= 0) {
                    list_view_footer_failed.setVisibility(View.GONE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.VISIBLE);
                } else {
                    list_view_footer_failed.setVisibility(View.VISIBLE);
                    list_view_footer_load.setVisibility(View.GONE);
                    error_view.setVisibility(View.GONE);
                }
            } else if (msg.what == 2) {
                // An empty page keeps the existing rows and shows the footer's failed state, which
                // also stops the scroll listener from asking again.
                error_view.setVisibility(View.GONE);
                list_view_footer_load.setVisibility(View.GONE);
                list_view_footer_failed.setVisibility(View.VISIBLE);
            } else if (msg.what == 10) {
                if (msg.arg1 == 0)
                    notification_indicator.setVisibility(View.VISIBLE);
                else if (msg.arg1 == 2)
                    notification_indicator.setVisibility(View.GONE);
                else
                    notification_indicator.setVisibility(View.GONE);
            }
            // For results 0, 1 and 2 the header is sized again from category_code: 6dp for the
            // newest feed and 64dp with the category label otherwise. At density 2.0 that is 12 px
            // or 128 px. After a failed switch category_code still holds the previous category, so
            // this restores its label.
            if (Arrays.asList(new Integer[]{0, 1, 2}).contains(msg.what)) {
                if (adpt == null) {
                    category_label.setVisibility(View.GONE);
                }
                int header_height;
                if (category_code.equals(PictureLister.CATEGORY_NEWEST)) {
                    header_height = (int) (6.0 * getResources().getDisplayMetrics().density);
                    category_label.setVisibility(View.GONE);
                } else {
                    header_height = (int) (64.0 * getResources().getDisplayMetrics().density);
                    category_label.setVisibility(View.VISIBLE);
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, header_height);
                list_view_header.setLayoutParams(params);

                // Spaces are removed before the '#', so a code of "cute cats" shows as
                // "#cutecats".
                category_label_text.setText("#" + category_code.replace(" ", "").trim());

                refresh.setVisibility(View.VISIBLE);
                loading_view.setVisibility(View.GONE);
                // is_loading is cleared only here, together with the pull-to-refresh spinner.
                is_loading = false;
                refreshable_view.setRefreshing(false);
            }
        }
    };

    /**
     * Paging and browse history react only to scroll state changes; onScroll is empty, so nothing
     * happens on the individual scroll steps.
     */
    AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
        int last_item = 0;
        int first_item = 0;
        boolean is_moved_up = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int last_vis_position = list_view.getLastVisiblePosition();
            if (list_view != null && list_view.getChildCount() >= 1) {
                first_item = list_view.getFirstVisiblePosition();
                // the index in array_list of the row at the top: list positions count the header
                final int top_index = list_view.getFirstVisiblePosition() - list_view.getHeaderViewsCount();
                // reached the footer: load the next page unless the last load failed
                if (list_view.getLastVisiblePosition() == list_view.getCount() - 1 && list_view.getFooterViewsCount() > 0) {
                    // A visible failed footer means the last request failed or came back empty;
                    // paging then waits for a tap on retry rather than firing again on every
                    // scroll.
                    if (list_view_footer_failed.getVisibility() != View.VISIBLE) {
                        tap_to_retry();
                    }
                }
                try {
                    // Only when the list comes to rest is the row at the first visible position
                    // recorded as browse history. The header and out-of-range indexes are skipped,
                    // and a non-numeric _ID is dropped by the catch.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && top_index >= 0 && top_index <= array_list.size() - 1) {
                        Map<String, String> submap = array_list.get(top_index);
                        // The stored id is the row's _ID plus one, so a row with _ID "120" is
                        // saved as "121"; onActivityResult later passes the history's
                        // KEY_LAST_ITEM_ID to load_wall as the last item id.
                        final int image_id_for_history = Integer.parseInt(submap.get(PictureLister._ID)) + 1;
                        final String image_thn_url = submap.get(PictureLister.DIRECT_LINK_THN);
                        BrowseHistory.auto_history(category_code, image_id_for_history + "", image_thn_url);
                    }
                } catch (Exception e) {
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
        setContentView(R.layout.activity_main);
        IS_ALIVE = true;

        header = (LinearLayout) findViewById(R.id.header);
        profile_picture = (RoundImageView) findViewById(R.id.profile_picture);
        notification = (FrameLayout) findViewById(R.id.notification);
        notification_indicator = (ImageView) findViewById(R.id.notification_indicator);
        history = (ImageButton) findViewById(R.id.history);
        refreshable_view = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
        upload = (ImageButton) findViewById(R.id.upload);
        refresh = (ImageButton) findViewById(R.id.refresh);
        loading_view = (FrameLayout) findViewById(R.id.loading_view);
        error_view = (LinearLayout) findViewById(R.id.error_view);
        tap_to_refresh = (LinearLayout) findViewById(R.id.tap_to_refresh);
        list_view = (ListView) findViewById(R.id.listview);
        category_label = (LinearLayout) findViewById(R.id.category_label);
        category_label_text = (TextView) findViewById(R.id.category_label_text);
        category_label_clean = (ImageView) findViewById(R.id.category_label_clean);
        ad_view = (LinearLayout) findViewById(R.id.ad_view);

        // The list header is a plain clickable strip, 6dp tall at first, that load_wall and
        // handleUiMessage resize to 64dp whenever a category other than the newest is shown.
        list_view_header = new LinearLayout(ActivityMain.this);
        list_view_header.setBackgroundColor(getResources().getColor(R.drawable.donna_thin_grey));
        list_view_header.setClickable(true);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (6.0 * getResources().getDisplayMetrics().density));
        list_view_header.setLayoutParams(params);

        // The footer is inflated once and kept; handleUiMessage attaches it after a first page of
        // more than 9 rows, and the scroll listener and retry tap work through it.
        list_view_footer = LayoutInflater.from(ActivityMain.this).inflate(R.layout.refresh_bottom_item, null);
        list_view_footer_load = (FrameLayout) list_view_footer.findViewById(R.id.loading_bottom_item);
        list_view_footer_failed = (FrameLayout) list_view_footer.findViewById(R.id.failed_bottom_item);
        tap_to_retry = (LinearLayout) list_view_footer.findViewById(R.id.tap_to_retry);
        list_view_footer_failed.setVisibility(View.GONE);
        // The list is created before the first load so scroll and retry code can read its size
        // while the first page is still on its way.
        array_list = new ArrayList<Map<String, String>>();

        temp_shoot = GlobParams.cacheDir() + "temp_shoot.jpg";

        list_view.setOnScrollListener(onscroll_listener);

        refreshable_view.setOnRefreshListener(pull_to_refresh);
        refresh.setOnClickListener(click_listener);
        upload.setOnClickListener(click_listener);
        notification.setOnClickListener(click_listener);
        tap_to_refresh.setOnClickListener(click_listener);
        tap_to_retry.setOnClickListener(click_listener);
        history.setOnClickListener(click_listener);
        category_label_clean.setOnClickListener(click_listener);
        category_label.setOnClickListener(click_listener);
        profile_picture.setOnClickListener(click_listener);
        // getCallingPackage is non-null only when this activity was started with
        // startActivityForResult, so if_insert marks that a caller is waiting for a picture.
        if_insert = getCallingPackage() != null;

        // The notification service is started on each create; an exception from startService is
        // swallowed so the feed still loads.
        try {
            Intent service = new Intent(this, GetNotification.class);
            startService(service);
        } catch (Exception e) {
        }

        // Settings and categories are fetched in the background while the first page of the
        // default category loads and the notification loop starts; the three run independently.
        load_necessary_data();
        load_wall("0", category_code);
        get_notification();
    }

    /**
     * Shows the logged-in user's 48dp profile photo from the cache file for the photo URL and
     * downloads it again when needed. With remove_profile_photo false, a decodable cached copy is
     * shown and the method returns. With true, the copy is shown, then deleted and fetched again.
     * A missing or undecodable cache file also leads to a download into the same path, and
     * onFinish decodes and shows it. Nothing happens when no user is logged in.
     */
    private void loadProfilePhoto(boolean remove_profile_photo) {
        if (ActMgr.getLoginStatus()) {
            final int image_size = (int) (48.0 * getResources().getDisplayMetrics().density);
            final String photo_url = GlobParams.getStringData(ActMgr.KEY_ACC_PHOTO);
            String local_photo_url = GlobParams.getCache(photo_url);
            if (local_photo_url.length() > 0 && new File(local_photo_url).exists()) {
                Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, this, image_size, image_size);
                if (bmp != null) {
                    profile_picture.setImageBitmap(bmp);
                    if (remove_profile_photo == true) {
                        new File(local_photo_url).delete();
                    } else {
                        return;
                    }
                } else {
                    new File(local_photo_url).delete();
                }
            }
            // A new downloader is created only when there is none or the previous one has stopped
            // running.
            if (downloadEx == null || !downloadEx.isRunning)
                this.downloadEx = new DownloaderEx(photo_url, local_photo_url, 1000L, new DownloaderEx.Callback() {

                    @Override
                    public void onProcessing(int loaded, int total) {
                    }

                    @Override
                    public void onFinish(String file_url) {
                        Bitmap bmp = ImageWorker.getLocalBitmap(file_url, ActivityMain.this, image_size, image_size);
                        if (bmp != null) {
                            profile_picture.setImageBitmap(bmp);
                        }
                    }

                    @Override
                    public void onFailed(String file_url, String message) {
                    }
                });
        }
    }

    /**
     * Fetches categories, the comment face list and the app settings on one worker thread, in that
     * order. Categories and faces are written to files only when non-empty, so a failed fetch
     * keeps any earlier file. Each settings row is a map of a param name and its value, stored
     * into GlobParams. When the settings fetch returns null the thread stops and
     * app_setting_loaded does not run.
     */
    private void load_necessary_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map map = PictureLister.getCategories();
                if (map != null && map.size() > 0) {
                    PublicCalls.write_object(ActivityMain.this, map, GlobParams.mainDir() + category_obj);
                }
                map = PictureLister.getCommentFaceList();
                if (map != null && map.size() > 0) {
                    PublicCalls.write_object(ActivityMain.this, map, GlobParams.FACE_LIST_FILE_PATH);
                }
                map = PictureLister.getAppSetting();
                if (map == null)
                    return;
                for (int i = 0; i < map.size(); i++) {
                    Map<String, String> submap = (Map<String, String>) map.get(i);
                    GlobParams.setUserData(ActivityMain.this, "String", submap.get(GlobParams.KEY_APP_SETTING_PARAMS), submap.get(GlobParams.KEY_APP_SETTING_VALUE));
                }
                runOnUiThread(app_setting_loaded);
            }
        }).start();
    }

    /**
     * Hands the opened picture back to the app that started this screen for a result. The full
     * image, cached under a name made from the MD5 of its full link, is copied to "temp_image"
     * plus its file type. The copy is returned as data and EXTRA_STREAM, then the activity
     * finishes.
     */
    private void insert_image(int p_in_array) {
        Map<String, String> submap = array_list.get(p_in_array);
        String from_file = GlobParams.cacheDir() + MD5.getMD5(submap.get(PictureLister.DIRECT_LINK_FULL));
        String dest_filename = "temp_image" + submap.get(PictureLister.FILE_TYPE);
        String to_file = GlobParams.cacheDir() + dest_filename;
        File new_file = new File(to_file);
        // The old copy is deleted first so the exists check below reflects only this copy.
        new_file.delete();
        PublicCalls.copyFile(from_file, to_file);
        if (new_file.exists() == false) {
            Log.v(TAG, "copied file " + to_file + " not existing.");
        } else {
            // The launching intent is reused as the result intent.
            Intent intent = getIntent();
            intent.setData(Uri.fromFile(new_file));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new_file));
            intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app");
            intent.putExtra(Intent.EXTRA_SUBJECT, "http://share.example/app");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void share_something(int p_in_array) {
        Map<String, String> submap = array_list.get(p_in_array);
        PublicCalls.share(ActivityMain.this, submap.get(PictureLister._ID), submap.get(PictureLister.DIRECT_LINK_FULL), submap.get(PictureLister.FILE_TYPE), submap.get(PictureLister.TITLE));
    }

    /**
     * Likes the row at position. Without a login it keeps the row view and opens login tagged
     * "like_something_<position>" so onActivityResult can retry. Otherwise the like is posted on a
     * worker thread. When result field 0 is "100", fields 1 and 4 set the row's count and heart
     * icon and are stored into the row map. Any other code leaves the row unchanged.
     */
    private void like_something(final int position, final View v) {
        // An index outside array_list is ignored.
        if (position < 0 || position > array_list.size() - 1)
            return;
        final Map<String, String> submap = array_list.get(position);
        final String picture = submap.get(PictureLister.PICTURE);

        list_view_last_like_view = v;
        if (ActMgr.checkLogin(this, false, -1) == false) {
            Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
            intent.putExtra(ActivityLogin.CALLING_FROM_WHO, "like_something_" + position);
            startActivityForResult(intent, ActivityLogin.ACTIVITY_CODE);
        } else {
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        TextView number = (TextView) v.findViewById(R.id.number_of_hearts);
                        ImageView heart_button = (ImageView) v.findViewById(R.id.heart_button);
                        final String number_of_like = Poster.getPostResult((String) msg.obj, 1);
                        final String heart_status = Poster.getPostResult((String) msg.obj, 4);
                        number.setText(number_of_like + " " + getResources().getString(R.string.collects).toLowerCase(Locale.ENGLISH));
                        // Field 4 equal to "2" shows the active heart; any other value shows the
                        // inactive one.
                        if (heart_status.equals("2")) {
                            heart_button.setImageResource(R.drawable.feed_button_like_active);
                        } else {
                            heart_button.setImageResource(R.drawable.feed_button_like);
                        }
                        submap.put(PictureLister.LIKE_COUNT, number_of_like);
                        submap.put(PictureLister.WHO_LIKES_STATUS, heart_status);
                        array_list.set(position, submap);
                        if (adpt != null)
                            adpt.notifyDataSetChanged();
                    }
                }
            };
            Thread like_thread = new Thread(new Runnable() {
                public void run() {
                    String result = PictureLister.likeSomething(picture, ActivityMain.this);
                    if (Poster.getPostResult(result, 0).equals("100")) {
                        handler.sendMessage(handler.obtainMessage(0, result));
                    } else {
                        handler.sendMessage(handler.obtainMessage(1, result));
                    }
                }
            });
            like_thread.start();
        }
    }

    /**
     * Root view of the row whose heart was last tapped, kept so that a like retried after login
     * can update that row's count and icon.
     */
    private View list_view_last_like_view;

    /**
     * Opens the full-screen viewer with a run of rows starting at position. With 6 rows and
     * position 4, single-picture rows 4 and 5 give [4, 5]; if row 5 had 3 pictures the run stops
     * before it, giving [4]; if row 4 has 3 pictures only [4] is sent. The result comes back under
     * ActivityFullImageView.ACTIVITY_CODE.
     */
    private void popup_image(final int position) {
        if (adpt == null)
            Log.v("", "list view adapter is null");
        Intent intent = new Intent(ActivityMain.this, ActivityFullImageView.class);
        ArrayList<SerializedImageData> item_list = new ArrayList<SerializedImageData>();
        // up to 30 items; a multi-picture post is only shown on its own
        for (int a = position; a < position + 30; a++) {
            if (a < 0) {
                continue;
            }
            if (a > array_list.size() - 1)
                break;
            Map<String, String> submap = array_list.get(a);
            SerializedImageData image_data = SerializedImageData.getImageData(submap);
            int number_of_pics = Integer.parseInt(image_data.get_num_of_pics());
            if (a > position && number_of_pics > 1)
                break;
            else {
                item_list.add(image_data);
            }
            if (number_of_pics > 1)
                break;
        }
        intent.putExtra(ActivityFullImageView.IN_CATEGORY_CODE, category_code);
        intent.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, item_list);
        startActivityForResult(intent, ActivityFullImageView.ACTIVITY_CODE);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * The notification list opens only when ActMgr.checkLogin, called with true, reports a login.
     */
    private void popup_notify() {
        if (ActMgr.checkLogin(this, true, -1)) {
            Intent intent_to_notify = new Intent(ActivityMain.this, ActivityNotificationList.class);
            startActivity(intent_to_notify);
        }
    }

    private void startHistoryActivity() {
        Intent intent = new Intent(ActivityMain.this, ActivityBrowseHistory.class);
        startActivityForResult(intent, ActivityBrowseHistory.ACTIVITY_CODE);
    }

    /**
     * Loads one page of category after last_item_id ("0" for the first page) in ORDER_ZA order;
     * during a running load the call is logged and dropped. Busy views, header size and label
     * switch at once, but category_code and array_list change only when rows arrive. getList
     * returning null posts 1 and an empty map posts 2. Rows are posted to the UI thread, where a
     * "0" load replaces the list and drops the adapter so handleUiMessage builds a new one, while
     * any other id appends to the list.
     */
    public void load_wall(final String last_item_id, final String category) {
        if (is_loading == true) {
            Log.v("", "it is loading");
            return;
        } else {
            refreshable_view.setRefreshing(true);
            is_loading = true;
            refresh.setVisibility(View.GONE);
            loading_view.setVisibility(View.VISIBLE);
            error_view.setVisibility(View.GONE);

            int header_height;
            if (category.equals(PictureLister.CATEGORY_NEWEST)) {
                header_height = (int) (6.0 * getResources().getDisplayMetrics().density);
                category_label.setVisibility(View.GONE);
            } else {
                header_height = (int) (64.0 * getResources().getDisplayMetrics().density);
                category_label.setVisibility(View.VISIBLE);
            }
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, header_height);
            list_view_header.setLayoutParams(params);

            category_label_text.setText("#" + category.replace(" ", "").trim());

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Map<String, String>> map = PictureLister.getList(category, last_item_id, PictureLister.ORDER_ZA);
                    if (map == null) {
                        handleUiMessage.sendEmptyMessage(1);
                    } else if (map.size() == 0) {
                        handleUiMessage.sendEmptyMessage(2);
                    } else {
                        // The rows are added on the UI thread, where the adapter reads the list.
                        handleUiMessage.post(new Runnable() {
                            @Override
                            public void run() {
                                category_code = category;
                                if (last_item_id.equals("0")) {
                                    array_list = new ArrayList<Map<String, String>>();
                                    adpt = null;
                                } else if (array_list == null)
                                    array_list = new ArrayList<Map<String, String>>();

                                for (int a = 0; a < map.size(); a++) {
                                    array_list.add(map.get(a));
                                }

                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = array_list;
                                handleUiMessage.sendMessage(msg);
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Requests the page after the last row, using that row's _ID as the last item id, and puts the
     * footer back to its spinner. With no rows it does nothing, so an empty first load is retried
     * through tap_to_refresh.
     */
    private void tap_to_retry() {
        if (array_list.size() > 0) {
            list_view_footer_failed.setVisibility(View.GONE);
            list_view_footer_load.setVisibility(View.VISIBLE);
            Map<String, String> submap = array_list.get(array_list.size() - 1);
            String _last_number = submap.get(PictureLister._ID);
            load_wall(_last_number, category_code);
        }
    }

    /**
     * Builds a translate animation of the given length that leaves the view at its end position,
     * because setFillAfter is set.
     */
    private TranslateAnimation move_view(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int durationMillis) {
        TranslateAnimation mover = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        mover.setDuration(durationMillis);
        mover.setFillAfter(true);
        return mover;
    }

    // polls the notification count every 20 seconds while the activity is in the foreground
    private void get_notification() {

        // Each pass runs on a new thread and, after its sleep, calls get_notification again to
        // start the next pass while can_get_notification holds. Once it stops,
        // loading_notification is cleared so that onResume can start a fresh loop.
        final Thread notification_thread = new Thread(new Runnable() {
            public void run() {
                loading_notification = true;
                // When logged out, the indicator is hidden (arg1 2) and the stored count is
                // cleared.
                if (!ActMgr.checkLogin(ActivityMain.this, false, -1)) {
                    handleUiMessage.sendMessage(Message.obtain(handleUiMessage, 10, 2, 0));
                    GlobParams.setUserData(ActivityMain.this, "String", GlobParams.KEY_NOTIFY_NUMBER, "");
                } else {
                    String notification = PictureLister.get_notification();
                    if (Poster.getPostResult(notification, 0).equals("100")) {
                        GlobParams.setUserData(ActivityMain.this, "String", GlobParams.KEY_NOTIFY_NUMBER, notification);
                        try {
                            // Result fields 1 and 2 are read as counts: if either is at least 1
                            // the indicator shows (arg1 0), so counts 0 and 3 show it while 0 and
                            // 0 hide it. A field that is not a number throws, and the catch leaves
                            // the indicator as it was.
                            if (Integer.parseInt(Poster.getPostResult(notification, 1)) >= 1 || Integer.parseInt(Poster.getPostResult(notification, 2)) >= 1) {
                                handleUiMessage.sendMessage(Message.obtain(handleUiMessage, 10, 0, 0));
                            } else {
                                handleUiMessage.sendMessage(Message.obtain(handleUiMessage, 10, 1, 0));
                            }
                        } catch (Exception e) {
                        }
                    } else if (notification.equals("102")) {
                        // A raw reply of "102" hides the indicator; any other reply only clears
                        // the stored count.
                        handleUiMessage.sendMessage(Message.obtain(handleUiMessage, 10, 2, 0));
                    } else {
                        GlobParams.setUserData(ActivityMain.this, "String", GlobParams.KEY_NOTIFY_NUMBER, "");
                    }
                }
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (can_get_notification)
                    get_notification();
                else
                    loading_notification = false;
            }
        });
        notification_thread.start();
    }

    @Override
    public void onBackPressed() {
        // With review prompts on and the user not opted out, back shows a three-choice rating
        // dialog instead of leaving. The first choice opens the store page and opts out, the
        // second just closes, and the third opts out. Each choice then finishes the activity,
        // while cancelling the dialog keeps the user on this screen.
        if (GlobParams.getStringData(GlobParams.ASK_FOR_REVIEW_WHEN_CLOSE).equals(GlobParams.YES_VALUE)) {
            if (!GlobParams.getStringData(GlobParams.KEY_IF_ASK_FOR_START).equals(GlobParams.NO_VALUE)) {
                String[] choices = new String[3];
                choices[0] = getString(R.string.yes_of_course);
                choices[1] = getString(R.string.next_time);
                choices[2] = getString(R.string.dont_ask_me_again);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.give_it_5_star_if_you_like_this_app_I_need_your_support)
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        GlobParams.setUserData(ActivityMain.this, "String", GlobParams.KEY_IF_ASK_FOR_START, GlobParams.NO_VALUE);
                                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                        Log.v(TAG, uri.toString());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // When no app can open the store link, the exception is
                                        // caught and the dialog is dismissed before the activity
                                        // finishes.
                                        try {
                                            ActivityMain.this.startActivity(intent);
                                        } catch (Exception e) {
                                            dialog.dismiss();
                                        }
                                        break;
                                    case 1:
                                        dialog.dismiss();
                                        break;
                                    case 2:
                                        GlobParams.setUserData(ActivityMain.this, "String", GlobParams.KEY_IF_ASK_FOR_START, GlobParams.NO_VALUE);
                                        dialog.dismiss();
                                        break;
                                }
                                ActivityMain.this.finish();
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // IS_ALIVE is cleared as soon as finishing starts, before onPause runs.
        IS_ALIVE = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification loop stops after its current sleep; when the close setting is "Y" a
        // full-screen ad is also requested.
        can_get_notification = false;
        IS_ALIVE = false;
        if (GlobParams.getStringData(GlobParams.ADMOB_FULL_SCREEN_AD_MAIN_CLOSE).equals("Y")) {
            AdSet.adSet(this, null, AdSet.FULL_SCREEN_AD);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        can_get_notification = false;
        IS_ALIVE = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        can_get_notification = true;
        IS_ALIVE = true;
        // Polling is re-enabled. A new loop starts only if the previous one has ended; otherwise
        // the sleeping loop goes on because can_get_notification is set again.
        if (loading_notification == false)
            get_notification();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and each request code below is checked on its own.
        if (resultCode == RESULT_OK) {
            if (requestCode == ActivitySimpleListView.ACTIVITY_CODE) {
                if (data != null) {
                    Bundle b = data.getExtras();
                    // The picker result must carry a selection code, otherwise nothing changes.
                    if (b.containsKey(ActivitySimpleListView.RESULT_SELECTION_CODE) == false)
                        return;
                } else {
                    return;
                }
                Log.v("request data", "Selected position: " + data.getIntExtra(ActivitySimpleListView.RESULT_POSITION, 0));
                Log.v("request data", "Selected string: " + data.getStringExtra(ActivitySimpleListView.RESULT_TEXT));
                Log.v("request data", "Selected code: " + data.getStringExtra(ActivitySimpleListView.RESULT_SELECTION_CODE));
                // Setting category_code before loading makes the header drawn after the load show
                // the picked category even if the load fails.
                category_code = data.getStringExtra(ActivitySimpleListView.RESULT_SELECTION_CODE);
                load_wall("0", category_code);
            }
            if (requestCode == GlobParams.ACTIVITY_CODE_CAMERA_INTENT || requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT) {
                String realPathFromURI;
                // Gallery picks return a content Uri that is turned into a file path, while camera
                // shots were written to temp_shoot through EXTRA_OUTPUT. A null or empty path
                // stops the upload.
                if (requestCode == GlobParams.ACTIVITY_CODE_CHOOSER_INTENT) {
                    realPathFromURI = ImageWorker.getRealPathFromURI(this, data.getData());
                } else {
                    realPathFromURI = temp_shoot;
                }
                if (realPathFromURI == null || realPathFromURI.length() == 0)
                    return;
                else {
                    Intent intent = new Intent(ActivityMain.this, ActivityUploadPhoto.class);
                    intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, realPathFromURI);
                    startActivityForResult(intent, ActivityUploadPhoto.ACTIVITY_CODE);
                }
            }
            if (requestCode == GlobParams.ACTIVITY_CODE_FILE_BROWSER) {
                Bundle extras = data.getExtras();
                if (extras == null)
                    return;
                String _image_url = data.getStringExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM);
                Intent intent = new Intent(ActivityMain.this, ActivityUploadPhoto.class);
                intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, _image_url);
                startActivityForResult(intent, ActivityUploadPhoto.ACTIVITY_CODE);
            }
            if (requestCode == ActivityBrowseHistory.ACTIVITY_CODE) {
                Bundle extras = data.getExtras();
                if (extras == null)
                    return;
                if (extras.containsKey(BrowseHistory.KEY_CATEGORY_CODE) == false || extras.containsKey(BrowseHistory.KEY_LAST_ITEM_ID) == false)
                    return;
                String code = extras.getString(BrowseHistory.KEY_CATEGORY_CODE);
                String item_id = extras.getString(BrowseHistory.KEY_LAST_ITEM_ID);
                // The list is detached and emptied first because load_wall replaces the list only
                // for id "0". With a history id it appends, so this gives a new list starting at
                // the remembered item with a new adapter.
                list_view.setAdapter(null);
                array_list = new ArrayList<Map<String, String>>();
                adpt = null;
                load_wall(item_id, code);
            }
            if (requestCode == ActivityFullImageView.ACTIVITY_CODE) {
                if (data == null)
                    return;
                else if (data.getExtras().containsKey(KEY_FULL_VIEW_ITEM_NUMBER)) {
                    // delta is how far the viewer moved forward. With row 4 opened, delta 3 and 6
                    // rows, position 7 is clamped to 5, and the list jumps to 5 plus the header
                    // count. Since 5 is the last row, the next page is requested. The landed row
                    // is saved to browse history with _ID plus one.
                    int delta = data.getExtras().getInt(KEY_FULL_VIEW_ITEM_NUMBER);
                    int selected_item;
                    if (list_view.getTag() == null)
                        selected_item = list_view.getFirstVisiblePosition();
                    else
                        selected_item = (int) list_view.getTag();
                    if (delta > 0) {
                        int position = selected_item + delta;
                        if (position > array_list.size() - 1)
                            position = array_list.size() - 1;
                        list_view.setSelection(position + list_view.getHeaderViewsCount());
                        if (position == array_list.size() - 1)
                            tap_to_retry();
                        // The adapter refresh is posted so it runs on a later pass of the UI
                        // thread, after setSelection.
                        list_view.post(new Runnable() {
                            @Override
                            public void run() {
                                adpt.notifyDataSetChanged();
                            }
                        });
                        Map<String, String> submap = array_list.get(position);
                        final String image_id = submap.get(PictureLister._ID);
                        final String image_thn_url = submap.get(PictureLister.DIRECT_LINK_THN);
                        try {
                            int image_id_for_history = Integer.parseInt(image_id) + 1;
                            BrowseHistory.auto_history(category_code, image_id_for_history + "", image_thn_url);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (requestCode == ActivityProfile.ACTIVITY_CODE) {
                // Coming back from profile or login, the photo is reloaded when logged in and
                // reset to the default image otherwise.
                if (ActMgr.getLoginStatus()) {
                    loadProfilePhoto(false);
                } else {
                    profile_picture.setImageResource(R.drawable.profile_default);
                }
            }
            if (requestCode == ActivityLogin.ACTIVITY_CODE) {
                // After a login the photo is reloaded from cache, then the action named in
                // CALLING_FROM_WHO resumes: a camera shot into temp_shoot (old file deleted
                // first), a gallery pick, or a like.
                loadProfilePhoto(false);
                if (data != null) {
                    if (data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO) && data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO).equals("post_from_camera")) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(temp_shoot);
                        if (file.exists()) {
                            file.delete();
                        }
                        Uri outputFileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(intent, GlobParams.ACTIVITY_CODE_CAMERA_INTENT);
                    } else if (data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO) && data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO).equals("post_from_gallery")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GlobParams.ACTIVITY_CODE_CHOOSER_INTENT);
                    } else if (data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO) && data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO).startsWith("like_something")) {
                        String calling_from_who = data.getExtras().getString(ActivityLogin.CALLING_FROM_WHO);
                        // The row index is the third "_"-separated part, so "like_something_7"
                        // gives 7; the like then reuses the row view saved before login.
                        int list_view_position = Integer.parseInt(calling_from_who.split("_")[2]);
                        if (list_view_last_like_view != null)
                            like_something(list_view_position, list_view_last_like_view);
                    }
                }
            }
        }
    }

}
