/*
 * Exercises the main feed and the screens opened from it against the shared backend: paging, pull
 * to refresh, failing loads, the category filter, the full-screen pager and GIF playback, browse
 * history, the rate prompt on back, ads switched on by settings and insert mode for a calling app.
 * seed fills the feed with known pictures and keeps their keys in static fields, and seeds again
 * only when the seeded GIF is no longer the newest picture. Most steps wait on the activity's
 * is_loading flag, and touch is simulated by dispatched motion events with timed idling of the
 * main looper.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.adapters.ImagePageViewAdpt;
import com.veldaro.moody.adapters.LivewallAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.customized.view.GifView;
import com.veldaro.moody.facilities.BrowseHistory;
import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed jobs: browsing, categories, the full-screen viewer, browse history, rate prompt, insert mode. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest extends AppHarness {

    /**
     * Tests put this in Poster.API_GET_PICTURES to make feed loads fail, and restore the real
     * value in a finally block.
     */
    static final String CLOSED = "http://127.0.0.1:1/get_pictures.php";  // nothing listens there
    static List<String> funny;  // keys of the seeded FUNNY pictures, oldest first
    static String gif;          // key of the seeded GIF, the newest picture

    /**
     * Puts 12 FUNNY pictures and then a GIF (GIFS) on top of the public feed, uploaded by a user with an avatar and
     * approved by the admin; again only when other pictures have come on top of them.
     */
    static void seed() throws Exception {
        // On the first call gif is null and seeding runs; afterwards it is skipped while the first
        // item of the newest list ("NEWEST", page "0", "ZA") still has the seeded GIF's key.
        if (gif != null && gif.equals(((Map) PictureLister.getList("NEWEST", "0", "ZA").get(0)).get(PictureLister.PICTURE)))
            return;
        App app = App.getApplication();
        loginNewUser("Poster Pat");
        // The avatar is set before any upload, so every seeded row shows it; browseTheFeed waits
        // for it to replace the default picture.
        assertTrue(ActMgr.updateProfile(app, ActMgr.FIELD_PROFILE_PHOTO_STATUS, "1", image("png", 0x3366cc).getPath()));
        List<String> keys = new ArrayList<String>();
        // Thirteen uploads, the last one a GIF; the PNG colour is 0x102030 times i, so i = 2 gives
        // 0x204060 and every picture differs.
        for (int i = 1; i <= 13; i++)
            keys.add(upload(i == 13 ? "a moving gif" : "funny picture " + i, i == 13 ? image("gif", 0xff0000) : image("png", 0x102030 * i)));
        login("admin@example.com", "admin123");
        // The admin approves all thirteen: index 12, the GIF, as GIFS and the rest as FUNNY.
        for (int i = 0; i < keys.size(); i++)
            assertEquals("100", PictureLister.admin_do_picture_review(keys.get(i), i == 12 ? "GIFS" : "FUNNY", "0", "0", "0"));
        // Removing index 12 leaves the twelve FUNNY keys in upload order, so funny.get(11) is
        // "funny picture 12".
        gif = keys.remove(12);
        funny = keys;
    }

    static File image(String format, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // The column is added to the colour, so 0x3366cc becomes 0x3366f3 at x = 39.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, rgb + x);
        // The temporary file ends in the format's extension, matching what ImageIO writes into it.
        File f = File.createTempFile("seed", "." + format);
        ImageIO.write(img, format, f);
        return f;
    }

    /** The row the list shows for index i of the feed (the list's first item is its header). */
    static View row(ListView list, int i) {
        // The list's item 0 is its header, hence the offset of one.
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** The row data the list holds for index i of the feed. */
    static Map<String, String> item(ListView list, int i) {
        return (Map<String, String>) list.getAdapter().getItem(i + 1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A finger drag across a view by (dx, dy) pixels, in small steps. */
    static void drag(View v, float dx, float dy) {
        // Ten moves 20 ms apart, each a tenth further, then the lift at 220 ms; a drag of -300 is
        // at -150 after five steps.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A finger held on the list's first row past the long-press time, then lifted. */
    static void longPress(ListView list) {
        long t = SystemClock.uptimeMillis();
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper's clock passes the long-press timeout by 200 ms before the finger lifts, so
        // the long-press fires.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    static ActivityMain feed() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Returns only after the first page has loaded.
        waitFor(() -> !main.is_loading);
        return main;
    }

    static void idle(long ms) {
        // idleFor advances the looper's clock, so posts delayed within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void browseTheFeed() throws Exception {
        seed();
        ActivityMain main = feed();
        ListView list = main.findViewById(R.id.listview);
        // 12 rows: the header, 10 feed pictures and the footer.
        assertEquals(12, list.getCount());  // header, the first 10 pictures, footer
        // The GIF is newest, so feed index 0 is it and index 1 is funny picture 12.
        View gifRow = row(list, 0), row = row(list, 1);
        assertEquals("a moving gif", text(gifRow, R.id.title));
        assertEquals("#GIFS", text(gifRow, R.id.tag_label_text));
        assertEquals(View.VISIBLE, gifRow.findViewById(R.id.play).getVisibility());
        assertEquals("funny picture 12", text(row, R.id.title));
        assertEquals("#FUNNY", text(row, R.id.tag_label_text));
        assertEquals("0 collects", text(row, R.id.number_of_hearts));
        assertEquals("0 comments", text(row, R.id.number_of_comments));
        ImageView avatar = row.findViewById(R.id.profile_picture);
        // Waits until the avatar's bitmap no longer comes from the default profile drawable.
        waitFor(() -> shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.profile_default);

        // the end of the list loads the next page after the last row
        list.setSelection(list.getCount() - 1);
        // Jumps to the last row, then an upward drag reaches the end of the list and loads the
        // next page.
        idle(100);
        drag(list, 0, -200);
        waitFor(() -> !main.is_loading);
        assertTrue(list.getCount() > 12);
        // Index k of the first page shows funny picture 13 - k after the GIF at 0, so index 9 is
        // picture 4 and index 10, the first of page two, is picture 3.
        assertEquals("funny picture 3", text(row(list, 10), R.id.title));

        // pull to refresh: the first page again, with a like given meanwhile
        loginNewUser("Fan");
        // funny.get(11) is picture 12, shown at feed index 1, so its heart count should read 1
        // after the refresh.
        assertEquals("100", Poster.getPostResult(PictureLister.likeSomething(funny.get(11), main), 0));
        list.setSelection(0);
        idle(100);
        // A downward drag on the refresh view at the top of the list starts pull to refresh.
        drag(main.findViewById(R.id.refresh_view), 0, 700);
        waitFor(() -> !main.is_loading);
        assertEquals(12, list.getCount());
        assertEquals("1 collects", text(row(list, 1), R.id.number_of_hearts));
    }

    @Test
    public void feedWhenTheBackendDoesNotAnswer() throws Exception {
        seed();
        String api = Poster.API_GET_PICTURES;
        Poster.API_GET_PICTURES = CLOSED;
        ActivityMain main;
        try {
            main = feed();
        } finally {
            // Restored before any assertion, so a failure here does not leave the closed URL for
            // later tests.
            Poster.API_GET_PICTURES = api;
        }
        ListView list = main.findViewById(R.id.listview);
        // The failed first load shows the error view; its tap-to-refresh reloads with the real
        // URL.
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_view).getVisibility());
        main.findViewById(R.id.tap_to_refresh).performClick();
        waitFor(() -> !main.is_loading);
        assertEquals(View.GONE, main.findViewById(R.id.error_view).getVisibility());
        assertEquals(12, list.getCount());

        // a failed next page shows the footer's retry; a tap on it loads the page
        Poster.API_GET_PICTURES = CLOSED;
        try {
            list.setSelection(list.getCount() - 1);
            idle(100);
            drag(list, 0, -200);
            waitFor(() -> !main.is_loading);
        } finally {
            Poster.API_GET_PICTURES = api;
        }
        View footer = main.list_view_footer;
        // The failed page leaves the count at 12 and shows the footer's retry.
        assertEquals(View.VISIBLE, footer.findViewById(R.id.failed_bottom_item).getVisibility());
        assertEquals(12, list.getCount());
        footer.findViewById(R.id.tap_to_retry).performClick();
        waitFor(() -> !main.is_loading);
        assertTrue(list.getCount() > 12);
    }

    @Test
    public void filterByCategory() throws Exception {
        seed();
        ActivityMain main = feed();
        ListView list = main.findViewById(R.id.listview);
        View label = main.findViewById(R.id.category_label);
        assertEquals(View.GONE, label.getVisibility());
        // Tapping the #FUNNY tag of feed index 1 filters the feed by that category.
        row(list, 1).findViewById(R.id.tag_label_text).performClick();
        waitFor(() -> !main.is_loading);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("#FUNNY", text(main.getWindow().getDecorView(), R.id.category_label_text));
        // Every row between the header and the footer must carry #FUNNY.
        for (int i = 0; i < list.getCount() - 2; i++)
            assertEquals("#FUNNY", text(row(list, i), R.id.tag_label_text));

        // the label opens the category list; the choice reloads the feed
        label.performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySimpleListView chooser = Robolectric.buildActivity(ActivitySimpleListView.class, open).setup().get();
        ListView categories = chooser.findViewById(R.id.listview);
        // Four categories, GIFs the fourth.
        assertEquals(4, categories.getCount());
        assertEquals("GIFs", text(categories.getAdapter().getView(3, null, categories), R.id.text));
        categories.performItemClick(null, 3, 3);
        assertTrue(chooser.isFinishing());
        // The chooser's result is passed back to the main screen as the framework would.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        waitFor(() -> !main.is_loading);
        assertEquals("#GIFS", text(main.getWindow().getDecorView(), R.id.category_label_text));
        assertEquals("a moving gif", text(row(list, 0), R.id.title));

        // Clearing the label drops the filter and reloads the full first page.
        main.findViewById(R.id.category_label_clean).performClick();
        waitFor(() -> !main.is_loading);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(12, list.getCount());
    }

    @Test
    public void viewFullScreen() throws Exception {
        seed();
        ActivityMain main = feed();
        ListView list = main.findViewById(R.id.listview);
        // Tapping funny picture 12's image opens the viewer for a result.
        row(list, 1).findViewById(R.id.image).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityFullImageView viewer = Robolectric.buildActivity(ActivityFullImageView.class, open).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        idle(100);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals("funny picture 12", text(viewer.getWindow().getDecorView(), R.id.title));

        // a tap on the picture hides the close button and the bottom bar, a second shows them
        View close = viewer.findViewById(R.id.close), bar = viewer.findViewById(R.id.bottom_action_bar);
        // Page 0 is the picture that was tapped.
        View page = ((ImagePageViewAdpt) pager.getAdapter()).getSoftView(0);
        page.findViewById(R.id.image).performClick();
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // A second tap brings the bottom bar back.
        page.findViewById(R.id.image).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Each swipe left is followed by a second of idling so the pager settles; two swipes go
        // from picture 12 to picture 10 at item 2.
        drag(pager, -300, 0);
        idle(1000);
        drag(pager, -300, 0);
        idle(1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("funny picture 10", text(viewer.getWindow().getDecorView(), R.id.title));

        close.performClick();
        assertTrue(viewer.isFinishing());
        // The viewer's result returns to the main screen, which scrolls the feed to the picture
        // last shown.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        idle(100);
        // Subtracting the header count turns the first visible list position into a feed index.
        int top = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        assertEquals("funny picture 10", item(list, top).get(PictureLister.TITLE));
    }

    @Test
    public void gifAndMultiPicturePagesFullScreen() throws Exception {
        seed();
        ActivityMain main = feed();
        ListView list = main.findViewById(R.id.listview);
        // The play button on the GIF row opens the viewer at that GIF.
        row(list, 0).findViewById(R.id.play).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ActivityFullImageView> shown = Robolectric.buildActivity(ActivityFullImageView.class, open).setup();
        ActivityFullImageView viewer = shown.get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        idle(100);
        ViewGroup gifHolder = ((ImagePageViewAdpt) pager.getAdapter()).getSoftView(0).findViewById(R.id.gif_container);
        // The GIF container gets one child once the GIF is decoded.
        waitFor(() -> gifHolder.getChildCount() == 1);
        assertEquals(View.VISIBLE, gifHolder.getVisibility());
        assertTrue(gifHolder.getChildAt(0) instanceof GifView);
        GifView playing = (GifView) gifHolder.getChildAt(0);
        playing.setStop();
        // Start after stop must play again: isStop is false.
        playing.setStart();                                         // plays again after a stop
        assertFalse(playing.isStop);

        // back from the comments or a share, the GIF is decoded and played again
        View stopped = gifHolder.getChildAt(0);
        // Pausing and resuming, as when coming back from comments or a share, decodes the GIF
        // again into a new GifView.
        shown.pause().resume();
        waitFor(() -> gifHolder.getChildCount() == 1 && gifHolder.getChildAt(0) != stopped);
        assertTrue(!viewer.gif_decoder.stop);

        // closed while the GIF is decoded again: nothing is attached to the closed viewer
        shown.pause().resume();
        // The decoder is taken after the resume, so it is the one decoding again.
        GifDecoder decoding = viewer.gif_decoder;
        // Sleeping without running the looper lets the decoder finish while whatever it posts to
        // the main thread stays queued until the viewer has been finished.
        for (long end = System.currentTimeMillis() + 15000; decoding.getFrameCount() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(10);                                                       // the looper is not run meanwhile
        // The seeded GIF has a single frame.
        assertEquals(1, decoding.getFrameCount());
        viewer.finish();
        View page = ((ImagePageViewAdpt) pager.getAdapter()).getSoftView(0);
        // With the viewer finished, the waiting indicator goes away and no GifView is attached.
        waitFor(() -> page.findViewById(R.id.waiting_decoder).getVisibility() == View.GONE);
        assertEquals(0, gifHolder.getChildCount());

        // a post of several pictures opens their list (the backend makes none: this post is given by hand)
        Map<String, String> post = new HashMap<String, String>(item(list, 1));
        post.remove(LivewallAdpt.KEY_VIEW);
        // NUM_OF_PICS of 2 marks the post as several pictures, which the viewer shows as a list in
        // place of the pager.
        post.put(PictureLister.NUM_OF_PICS, "2");
        ArrayList<SerializedImageData> one = new ArrayList<SerializedImageData>();
        one.add(SerializedImageData.getImageData(post));
        Intent multi = new Intent().putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, one);
        ActivityFullImageView multiViewer = Robolectric.buildActivity(ActivityFullImageView.class, multi).setup().get();
        ListView pictures = multiViewer.findViewById(R.id.mutiple_image_list);
        waitFor(() -> pictures.getAdapter() != null);
        assertEquals(View.GONE, multiViewer.findViewById(R.id.pager).getVisibility());
        assertEquals(1, pictures.getAdapter().getCount());
    }

    @Test
    public void browseHistory() throws Exception {
        seed();
        // Deleting the history file makes the first screen start empty.
        new File(BrowseHistory.CACHE_FILE).delete();
        ActivityBrowseHistory empty = Robolectric.buildActivity(ActivityBrowseHistory.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.error_view).getVisibility());
        assertTrue(shadowOf((View) empty.findViewById(R.id.error_view)).innerText().contains(empty.getString(R.string.no_browse_history)));

        ActivityMain main = feed();
        waitFor(() -> new File(GlobParams.mainDir() + "category.obj").exists());
        ListView list = main.findViewById(R.id.listview);
        // The _ID of feed index 1, funny picture 12.
        String id = item(list, 1).get(PictureLister._ID);
        row(list, 1).findViewById(R.id.image).performClick();
        ActivityFullImageView viewer = Robolectric.buildActivity(ActivityFullImageView.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The viewer's history button adds a record and confirms with a toast.
        viewer.findViewById(R.id.history).performClick();
        assertEquals(viewer.getString(R.string.added_to_browse_hitory_successfully), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.history).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityBrowseHistory history = Robolectric.buildActivity(ActivityBrowseHistory.class, open).setup().get();
        ListView entries = history.findViewById(R.id.listview);
        assertEquals(1, entries.getCount());
        // The entry's record is the ID plus one; an ID of "41" would show "Newest @ 42".
        String record = (Integer.parseInt(id) + 1) + "";
        assertEquals("Newest @ " + record, text(entries.getAdapter().getView(0, null, entries), R.id.title));
        // Tapping the entry finishes history and its result reloads the feed, whose first row is
        // then funny picture 12, not the GIF above it.
        entries.performItemClick(null, 0, 0);
        assertTrue(history.isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        waitFor(() -> !main.is_loading);
        assertEquals("funny picture 12", text(row(list, 0), R.id.title));

        // a long press marks the entry and the trash button deletes it
        ActivityBrowseHistory again = Robolectric.buildActivity(ActivityBrowseHistory.class).setup().get();
        ListView marked = again.findViewById(R.id.listview);
        idle(100);
        // A long press marks the entry without opening it, so the screen stays open.
        longPress(marked);
        assertTrue(!again.isFinishing());
        // The refresh button serves as trash once an entry is marked.
        View trash = again.findViewById(R.id.refresh);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.error_view).getVisibility());
        // Deleting the only entry leaves the stored history empty and shows the error view.
        assertEquals(0, BrowseHistory.get_history().size());

        // a feed that comes to rest records the row at its top, and that entry opens the feed at the same row
        ActivityMain resting = feed();
        ListView rows = resting.findViewById(R.id.listview);
        idle(100);
        // Scrolls well down, then idles three seconds so the list comes to rest and the feed
        // records its top row.
        drag(rows, 0, -900);
        idle(3000);
        String top = ((Map<String, String>) rows.getItemAtPosition(rows.getFirstVisiblePosition())).get(PictureLister.TITLE);
        resting.findViewById(R.id.history).performClick();
        Intent reopen = shadowOf(resting).getNextStartedActivityForResult().intent;
        ActivityBrowseHistory auto = Robolectric.buildActivity(ActivityBrowseHistory.class, reopen).setup().get();
        ((ListView) auto.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        shadowOf(resting).receiveResult(reopen, Activity.RESULT_OK, shadowOf(auto).getResultIntent());
        waitFor(() -> !resting.is_loading);
        // Opening that entry reloads the feed with the recorded row first.
        assertEquals(top, text(row(rows, 0), R.id.title));
    }

    @Test
    public void ratePromptOnBack() throws Exception {
        ActivityMain main = feed();
        // Waits for the app's settings load to store "N", so the "Y" set next is not overwritten.
        waitFor(() -> GlobParams.getStringData(GlobParams.ASK_FOR_REVIEW_WHEN_CLOSE).equals("N"));
        GlobParams.setUserData(main, "String", GlobParams.ASK_FOR_REVIEW_WHEN_CLOSE, "Y");
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.give_it_5_star_if_you_like_this_app_I_need_your_support), shadowOf(prompt).getTitle());
        // The third item is "don't ask me again".
        assertEquals(main.getString(R.string.dont_ask_me_again), shadowOf(prompt).getItems()[2]);
        assertTrue(!main.isFinishing());
        shadowOf(prompt).clickOnItem(2);
        assertTrue(main.isFinishing());
        // Picking it lets the activity finish and stores NO_VALUE under KEY_IF_ASK_FOR_START.
        assertEquals(GlobParams.NO_VALUE, GlobParams.getStringData(GlobParams.KEY_IF_ASK_FOR_START));
    }

    @Test
    public void adsWhenTheSettingsTurnThemOnLoadNone() throws Exception {
        ActivityMain main = feed();
        // Waits for the app's settings to be stored before switching all four ad flags on.
        waitFor(() -> GlobParams.getStringData(GlobParams.ADMOB_AD_ENABLED).equals("N"));
        for (String key : new String[] {GlobParams.ADMOB_AD_ENABLED, GlobParams.ADMOB_BANNER_AD_ENABLED,
                GlobParams.ADMOB_FULL_SCREEN_AD_ENABLED, GlobParams.ADMOB_FULL_SCREEN_AD_MAIN_OPEN}) {
            GlobParams.setUserData(main, "String", key, "Y");
        }
        // Running app_setting_loaded by hand applies the changed flags; idling the looper then
        // runs what it posts.
        main.app_setting_loaded.run();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup ads = main.findViewById(R.id.ad_view);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // With the flags on, the test expects one banner in ad_view and no activity started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void insertAPictureForAnotherApp() throws Exception {
        seed();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class);
        // The calling package is set before setup, so the activity sees it while being created.
        shadowOf(controller.get()).setCallingPackage("com.example.chat");
        ActivityMain main = controller.setup().get();
        waitFor(() -> !main.is_loading);
        View row = row(main.findViewById(R.id.listview), 1);
        // In insert mode a row hides its share button.
        assertEquals(View.GONE, row.findViewById(R.id.share_button).getVisibility());
        String full = item(main.findViewById(R.id.listview), 1).get(PictureLister.DIRECT_LINK_FULL);
        // Waits until the full-size picture is cached with some content before tapping insert.
        waitFor(() -> new File(GlobParams.getCache(full)).length() > 0);
        row.findViewById(R.id.insert).performClick();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        // The result carries the picture copied to temp_image.png in the cache, as both the data
        // URI and EXTRA_STREAM.
        assertEquals(GlobParams.cacheDir() + "temp_image.png", result.getData().getPath());
        assertEquals(result.getData(), result.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
