/*
 * Robolectric tests drive the app's notification features end to end through the AppHarness
 * helpers, against the backend that answers its calls. They cover the in-app list of likes and
 * comments with its read colours and paging, and the adapter's wording by action and count. They
 * also cover the GetNotification service, whose status-bar posts depend on settings, login and
 * whether the main screen is alive, plus the boot receiver that starts it and the upload
 * notifier's progress, success and failure states. Login state and GlobParams settings persist
 * across calls inside a test, so each test sets up its own users and values before it checks
 * anything.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.adapters.NotificationListAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.http.RequestParams;
import com.veldaro.moody.services.BootCompleted;
import com.veldaro.moody.services.GetNotification;
import com.veldaro.notification.UploadNotifier;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** J26 in-app notifications and J29 status-bar notifications (service, boot, uploads). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppHarness {

    /**
     * Set before every test by setUp; all helpers read resources and system services through it.
     */
    private App app;

    @Before
    public void setUp() {
        app = App.getApplication();
    }

    /**
     * Shadow of the real NotificationManager, so tests can look up posted notifications by id or
     * list all of them.
     */
    private ShadowNotificationManager notes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The text a custom notification layout shows in its R.id.text. */
    private String text(Notification n) {
        // contentView is a RemoteViews, so it must be inflated into real views before its text can
        // be read; the FrameLayout only serves as the parent for layout parameters.
        View v = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.text)).getText().toString();
    }

    private static File png() throws Exception {
        File f = File.createTempFile("pic", ".png");
        // Writes a 40x30 RGB PNG that is left all black; the backend only needs a valid image, not
        // any particular content.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Uploads a picture for the logged-in user and returns its picture key. */
    private String upload() throws Exception {
        // Every picture uploaded this way gets the same title, so tests tell pictures apart by the
        // returned key only.
        return upload("my funny picture", png());
    }

    /**
     * Asks the adapter for a fresh row with no convertView, so the text is what the adapter binds
     * for position i, whether or not that row is on screen.
     */
    private static String rowText(ListView lv, int i) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.title)).getText().toString();
    }

    private static int rowColor(ListView lv, int i) {
        // Read state is shown only through the background colour of R.id.holder, so the drawable
        // is cast to ColorDrawable to compare colours.
        return ((ColorDrawable) lv.getAdapter().getView(i, null, lv).findViewById(R.id.holder).getBackground()).getColor();
    }

    @Test
    public void likeAndCommentShowDotListAndOpenComments() throws Exception {
        // Olga owns the picture, Bob likes it and then comments on it, and Olga logs back in so
        // the notifications that are fetched are hers; "100" in result field 0 is the success
        // reply.
        String owner = loginNewUser("Olga");
        String ownerUid = ActMgr.getUid(app);
        String pic = upload();
        loginNewUser("Bob");
        // The like is sent before the comment, so the comment is the newer event and is expected
        // as row 0.
        assertEquals("100", Poster.getPostResult(PictureLister.likeSomething(pic, app), 0));
        assertEquals("100", Poster.getPostResult(PictureLister.sendComment(pic, "so funny", "-1", "", "", ownerUid), 0));
        login(owner, "secret1");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View dot = main.findViewById(R.id.notification_indicator);
        // The dot becomes visible only after ActivityMain has fetched the unread state in the
        // background, hence the wait rather than a direct check.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.notification).performClick();
        // The bell tap only starts ActivityNotificationList; the captured intent is then used to
        // build that screen so it sees the same extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityNotificationList.class.getName(), open.getComponent().getClassName());

        ActivityNotificationList screen = Robolectric.buildActivity(ActivityNotificationList.class, open).setup().get();
        ListView lv = screen.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter() != null);
        // One like plus one comment on one picture give exactly two rows, newest first.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Bob commented on your post", rowText(lv, 0));
        assertEquals("Bob likes your post", rowText(lv, 1));
        // The resource is read as a colour; unread rows use it, so row 0 must carry it before it
        // is tapped.
        int unread = app.getResources().getColor(R.drawable.donna_thin_grey);
        assertEquals(unread, rowColor(lv, 0));

        // Tapping the comment row opens the picture's comments with the list header requested
        // ("Y"), and the row turns white at once without a reload.
        shadowOf(lv).performItemClick(0);
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals(pic, comments.getStringExtra(ActivityComments.KEY_DISPLAY_PICTURE));
        assertEquals("Y", comments.getStringExtra(ActivityComments.KEY_NEED_LIST_HEADER));
        assertEquals(app.getResources().getColor(R.drawable.white), rowColor(lv, 0));
        // The server counts only the like as unread now.
        waitFor(() -> PictureLister.get_notification().startsWith("100;1;"));
    }

    @Test
    public void footerTapAndTheNextPage() throws Exception {
        // Six pictures, each liked and commented on by Bob, give Olga twelve notifications, more
        // than the ten the first page is expected to show.
        String owner = loginNewUser("Olga");
        String ownerUid = ActMgr.getUid(app);
        List<String> pics = new ArrayList<String>();
        for (int n = 0; n < 6; n++) pics.add(upload());
        loginNewUser("Bob");
        for (String pic : pics) {
            assertEquals("100", Poster.getPostResult(PictureLister.likeSomething(pic, app), 0));
            assertEquals("100", Poster.getPostResult(PictureLister.sendComment(pic, "so funny", "-1", "", "", ownerUid), 0));
        }
        login(owner, "secret1");
        ActivityNotificationList screen = Robolectric.buildActivity(ActivityNotificationList.class).setup().get();
        ListView lv = screen.findViewById(R.id.listview);
        // The load-more footer appears once the first page is bound, which is the sign the first
        // fetch has finished.
        waitFor(() -> lv.getFooterViewsCount() == 1);

        // a tap on the load-more footer, away from its retry area, opens nothing
        lv.setSelection(lv.getCount() - 2);
        // Each check idles the main looper for 20 ms so the scroll can settle, until the last
        // visible position is the footer (count - 1, since getCount includes the footer).
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return lv.getLastVisiblePosition() == lv.getCount() - 1;
        });
        // getChildAt takes an index among on-screen children, so the footer's adapter position is
        // offset by the first visible position.
        View footer = lv.getChildAt(lv.getLastVisiblePosition() - lv.getFirstVisiblePosition());
        assertNotNull(footer.findViewById(R.id.loading_bottom_item));
        // A down and an up at the footer's centre, 50 ms apart, form a plain tap away from the
        // retry view; it must neither start an activity nor load a page.
        long t = SystemClock.uptimeMillis();
        float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of looper time lets any click handling run before the check that nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // the next page's rows change the list on the UI thread only
        assertEquals(10, lv.getAdapter().getCount() - 1);
        // The retry view starts the next page. Right after waitForHandOver returns for the
        // screen's handleUiMessage, the count must still be ten, which shows the background load
        // has not changed the adapter itself; the two remaining rows arrive later, 12 rows in all.
        screen.findViewById(R.id.tap_to_retry).performClick();
        waitForHandOver(screen.handleUiMessage);
        assertEquals(10, lv.getAdapter().getCount() - 1);
        waitFor(() -> lv.getAdapter().getCount() - 1 == 12);
    }

    @Test
    public void notificationTextsByActionAndCount() {
        // Each row is {action, last actor name, total}. The expected texts show action 1 as a
        // like, 2 as a comment and 3 as a reply; a total above 1 switches to the "and other people
        // ... (n in all)" wording.
        String[][] rows = {
                {"1", "Ann", "1"}, {"1", "Ann", "3"}, {"2", "Ann", "1"}, {"2", "Ann", "4"}, {"3", "Ann", "2"}, {"1", "", "1"}};
        ArrayList<Map> list = new ArrayList<Map>();
        for (String[] r : rows) {
            Map<String, String> m = new HashMap<String, String>();
            m.put(PictureLister.NOTIFY_ACTION, r[0]);
            m.put(PictureLister.NOTIFY_LAST_ACT_NAME, r[1]);
            // The same uid for every row; with an empty name (last row) the text shows
            // "1b2c3****", the five characters after the uid's first one followed by four
            // asterisks.
            m.put(PictureLister.NOTIFY_LAST_ACT_UID, "a1b2c3d4e5");
            m.put(PictureLister.NOTIFY_TOTAL_NUM, r[2]);
            // Read status and image URL are filled in because the adapter reads them, but they do
            // not change the text being checked.
            m.put(PictureLister.NOTIFY_READ_STATUS, "2");
            m.put(PictureLister.NOTIFY_IMAGE_URL, "");
            list.add(m);
        }
        // The adapter is bound to a bare ListView, so wording is checked without any backend or
        // screen.
        ListView lv = new ListView(app);
        lv.setAdapter(new NotificationListAdpt(app, list));
        assertEquals("Ann likes your post", rowText(lv, 0));
        assertEquals("Ann and other people like your post (3 in all)", rowText(lv, 1));
        assertEquals("Ann commented on your post", rowText(lv, 2));
        assertEquals("Ann and other people commented on your post (4 in all)", rowText(lv, 3));
        assertEquals("Ann replied to your comment", rowText(lv, 4));
        assertEquals("1b2c3**** likes your post", rowText(lv, 5));
    }

    @Test
    public void serviceStartedByMainPostsNewPicturesAndSocialCount() throws Exception {
        // One like from Bob gives Pia exactly one social notification for the service to report.
        String owner = loginNewUser("Pia");
        String pic = upload();
        loginNewUser("Bob");
        PictureLister.likeSomething(pic, app);
        login(owner, "secret1");

        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Setting up ActivityMain turns the social notification flag on and starts
        // GetNotification; the wait is on the flag, then the start intent is taken.
        waitFor(() -> GlobParams.getStringData(GlobParams.NOTIFICATION_OF_SOCIAL).equals("Y"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GetNotification.class.getName(), start.getComponent().getClassName());
        // Main is paused before the service runs; the next test shows the service posts nothing
        // while ActivityMain.IS_ALIVE is true.
        main.pause();

        // The captured start intent is replayed with flags 0 and start id 1, which runs the
        // service as the app started it.
        Robolectric.buildService(GetNotification.class, start).create().startCommand(0, 1);
        // Two posts are expected: the new-pictures one under its fixed id and the social one.
        waitFor(() -> notes().size() == 2);
        Notification sys = notes().getNotification(GlobParams.NOTIFICATION_PREFIX_SYS_NOTIFY);
        assertEquals("New pictures are waiting for you", text(sys));
        assertEquals(ActivityMain.class.getName(), shadowOf(sys.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the pass the stored notification id is "1"; servicePass resets it to "0" so each
        // pass starts from the same value.
        assertEquals("1", GlobParams.getStringData(GlobParams.KEY_GET_NOTIFICATION_ID));
        Notification social = notes().getNotification(GlobParams.NOTIFICATION_ID_SOCIAL_NOTIFY);
        // The count in the text is Bob's single like; the notification auto-cancels, so a tap both
        // opens ActivityMain and removes it.
        assertEquals("You have got 1 notifications", text(social));
        assertEquals(ActivityMain.class.getName(), shadowOf(social.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((social.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    /** Runs the service's first timer pass (2 s after start) and returns the ids it posted. */
    private List<Integer> servicePass() throws Exception {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Earlier posts are cancelled and the stored id reset, so a notification left from a
        // previous pass cannot be counted again.
        GlobParams.setData(GlobParams.KEY_GET_NOTIFICATION_ID, "0");
        // Only create() is run: the timer it starts fires its first pass about 2 s later, with no
        // start command needed.
        Robolectric.buildService(GetNotification.class).create();
        // The timer runs on real time, so the test sleeps past the 2 s mark. waitFor with an
        // always-true condition is used only to give the main looper a turn, and the second sleep
        // and turn allow for a post that lands late.
        Thread.sleep(2600);
        waitFor(() -> true);
        Thread.sleep(400);
        waitFor(() -> true);
        List<Integer> ids = new ArrayList<Integer>();
        // Only the two known ids are checked, in this order, so the result lists sys before social
        // when both are present.
        for (int id : new int[]{GlobParams.NOTIFICATION_PREFIX_SYS_NOTIFY, GlobParams.NOTIFICATION_ID_SOCIAL_NOTIFY}) {
            if (notes().getNotification(id) != null) ids.add(id);
        }
        return ids;
    }

    @Test
    public void serviceFollowsSettingsLoginAndMainScreen() throws Exception {
        // One like makes a social notification possible. Both categories are switched on, then one
        // condition at a time is changed and put back before the next pass.
        String owner = loginNewUser("Rea");
        String pic = upload();
        loginNewUser("Bob");
        PictureLister.likeSomething(pic, app);
        login(owner, "secret1");
        int sys = GlobParams.NOTIFICATION_PREFIX_SYS_NOTIFY, social = GlobParams.NOTIFICATION_ID_SOCIAL_NOTIFY;
        GlobParams.setData(GlobParams.NOTIFICATION_OF_NEW_PICTURES, "Y");
        GlobParams.setData(GlobParams.NOTIFICATION_OF_SOCIAL, "Y");

        // With the master switch OFF, nothing is posted even though both categories are on.
        GlobParams.setData(GlobParams.KEY_NOTIFICATION_ON_OFF, "OFF");
        assertEquals(Collections.emptyList(), servicePass());
        GlobParams.setData(GlobParams.KEY_NOTIFICATION_ON_OFF, "ON");
        // While the main screen reports itself alive, the service stays silent.
        ActivityMain.IS_ALIVE = true;
        assertEquals(Collections.emptyList(), servicePass());
        ActivityMain.IS_ALIVE = false;

        // Turning off new-picture notices leaves only the social one.
        GlobParams.setData(GlobParams.NOTIFICATION_OF_NEW_PICTURES, "N");
        assertEquals(Collections.singletonList(social), servicePass());
        GlobParams.setData(GlobParams.NOTIFICATION_OF_NEW_PICTURES, "Y");
        // Turning off social notices leaves only the new-pictures one.
        GlobParams.setData(GlobParams.NOTIFICATION_OF_SOCIAL, "N");
        assertEquals(Collections.singletonList(sys), servicePass());
        GlobParams.setData(GlobParams.NOTIFICATION_OF_SOCIAL, "Y");
        // Once logged out, the social notice is dropped even though it is enabled, while the
        // new-pictures notice is still posted.
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
        assertEquals(Collections.singletonList(sys), servicePass());
    }

    @Test
    public void bootBroadcastStartsTheService() {
        // The manifest must register exactly one receiver for BOOT_COMPLETED, and it must be
        // BootCompleted.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        assertEquals(BootCompleted.class.getName(), receivers.get(0).activityInfo.name);
        // Sending the broadcast must start GetNotification with ACTION_START; the always-true
        // waitFor only lets the receiver run first.
        app.sendBroadcast(boot);
        waitFor(() -> true);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(GetNotification.class.getName(), start.getComponent().getClassName());
        assertEquals(GetNotification.ACTION_START, start.getAction());
    }

    @Test
    public void uploadNotificationShowsProgressThenSuccessOrFailure() throws Exception {
        // Tapping refresh sends the upload: one notification appears at once and is ongoing while
        // the upload runs.
        loginNewUser("Uma");
        File picture = png();
        Intent in = new Intent(app, ActivityUploadPhoto.class).putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, picture.getPath());
        ActivityUploadPhoto screen = Robolectric.buildActivity(ActivityUploadPhoto.class, in).setup().get();
        ((EditText) screen.findViewById(R.id.text)).setText("my cat on the sofa");
        screen.findViewById(R.id.refresh).performClick();
        assertEquals(1, notes().size());
        Notification n = notes().getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The test polls the flags of the same Notification object it captured, until auto-cancel
        // is set on it, then expects the success text.
        waitFor(() -> (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Successfully uploaded", text(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMyThings.class.getName(), tap.getComponent().getClassName());
        // Tapping the success notice opens ActivityMyThings on the uploads tab.
        assertEquals(ActivityMyThings.VALUE_UPLOADS, tap.getStringExtra(ActivityMyThings.KEY_WHAT));

        // The backend refuses an upload from an account it does not know.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // This case goes round the screen and hands the notifier a request by hand, with U_ID
        // "nobody" so the backend refuses it.
        RequestParams params = App.getHttpClient().get_params();
        params.put("file", picture);
        params.put("TITLE", "lost upload text");
        params.put("U_ID", "nobody");
        // The failure notice keeps what is needed to retry: its tap intent reopens
        // ActivityUploadPhoto with the title and the picture's absolute path.
        UploadNotifier.uploadHandler(app, params);
        Notification f = notes().getAllNotifications().get(0);
        waitFor(() -> (f.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Upload failed", text(f));
        Intent retry = shadowOf(f.contentIntent).getSavedIntent();
        assertEquals(ActivityUploadPhoto.class.getName(), retry.getComponent().getClassName());
        assertEquals("lost upload text", retry.getStringExtra(ActivityUploadPhoto.KEY_INPUT_TEXT));
        assertEquals(picture.getAbsolutePath(), retry.getStringExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL));
    }
}
