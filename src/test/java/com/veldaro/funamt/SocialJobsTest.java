/*
 * Robolectric tests that drive the app's social features end to end: liking, commenting, replying,
 * voting, sharing, saving, reporting and profile pages. Each test first sets up backend data
 * through the harness and PictureLister, usually with loginNewUser and then publicPicture. It then
 * builds the activities under test, taps their views and waits for the asynchronous results with
 * waitFor. The logged-in user held by ActMgr is state that every step shares, so the order of
 * login, logout and loginNewUser calls decides who each like, comment or report belongs to. Child
 * screens are not launched on their own: a test rebuilds each one from the intent the parent
 * started and hands its result back with receiveResult.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.adapters.CommentsAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends AppHarness {

    /** A PNG file with real pixels. */
    static File png() throws Exception {
        // A 60 by 40 RGB image with one red pixel, so the PNG written is a real, non-empty image
        // file; createTempFile gives each call its own name, so repeated uploads in one test never
        // overwrite each other.
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        File f = File.createTempFile("picture", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Uploads a picture as the logged-in user (email) and has the admin approve it into the public feed. */
    static String publicPicture(String title, String email) throws Exception {
        // The upload runs as whoever is logged in, then the session switches to the admin to
        // approve it; "100" is the success code the review call must return. Logging back in as
        // email restores the owner as the current user, and the password typed here must be the
        // same "secret1" that loginOnScreen types.
        String key = upload(title, png());
        login("admin@example.com", "admin123");
        assertEquals("100", PictureLister.admin_do_picture_review(key, "FUNNY", "0", "0", "0"));
        login(email, "secret1");
        return key;
    }

    static void logout() {
        // Setting NO_VALUE ends the session, so like and comment actions start ActivityLogin
        // afterwards instead of acting; in likeAndVoteRepliesCarryTheCounts such a like returns
        // "-2".
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
    }

    /** The row view at an adapter position (headers counted) once the list shows it. */
    static View row(ListView list, int position) {
        // A one-element array lets the lambda pass the found view out, because a captured local
        // variable must be effectively final.
        View[] child = new View[1];
        waitFor(() -> {
            // Each poll advances the main looper by 20 ms, so posted adapter updates and layout
            // passes run before the list is inspected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (list.getAdapter() == null || list.getAdapter().getCount() <= position) return false;
            // getChildAt counts only the visible children, so the adapter position is shifted by
            // the first visible one; for example, position 1 with first visible position 0 reads
            // child 1.
            child[0] = list.getChildAt(position - list.getFirstVisiblePosition());
            return child[0] != null && child[0].getTag() != null;   // laid out: the adapters tag their rows
        });
        return child[0];
    }

    /** The feed's first row: ActivityMain adds its one header together with the first page. */
    static View firstFeedRow(ListView feed) {
        return row(feed, 1);
    }

    /** Logs in on the login screen the caller started, and returns the screen's result. */
    static Intent loginOnScreen(Intent login, String email) {
        // setup runs the create, start and resume steps; building from the caller's intent keeps
        // extras such as CALLING_FROM_WHO, and the returned result intent is what callers pass to
        // receiveResult.
        ActivityLogin l = Robolectric.buildActivity(ActivityLogin.class, login).setup().get();
        ((EditText) l.findViewById(R.id.login_email)).setText(email);
        ((EditText) l.findViewById(R.id.login_password)).setText("secret1");
        l.findViewById(R.id.login).performClick();
        // The login tap completes asynchronously, so the result code is read only after the screen
        // reports it is finishing.
        waitFor(l::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        return shadowOf(l).getResultIntent();
    }

    static String text(View v, int id) {
        // Casting to TextView means the id must name a text view in v, or the call fails.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The drawable resource an ImageView shows, once the main looper has settled. */
    static int icon(View v, int id) {
        // Idling 100 ms lets a pending image change land before reading; getCreatedFromResId gives
        // the resource id the drawable was built from, which tests compare with R.drawable
        // constants.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeFromFeedLogsInFirstAndThenLikes() throws Exception {
        String owner = loginNewUser("Olga");
        publicPicture("cat", owner);
        String liker = loginNewUser("Liam");
        // Logging out before the feed opens makes the heart tap start the login screen instead of
        // liking at once.
        logout();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        View r = firstFeedRow(list);
        r.findViewById(R.id.heart_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("like_something_0", login.intent.getStringExtra(ActivityLogin.CALLING_FROM_WHO));
        // Returning RESULT_OK with the login screen's own result lets the feed finish the pending
        // like without a second tap; the count then reads "1 collects" and the heart turns active.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, loginOnScreen(login.intent, liker));
        waitFor(() -> text(r, R.id.number_of_hearts).equals("1 collects"));
        assertEquals(R.drawable.ic_action_favorite_active, icon(r, R.id.heart_button));
    }

    /** Opens the viewer on a public picture as the feed does, and waits until its full image is cached. */
    static ActivityFullImageView viewer(String key) {
        // The viewer gets a list of one SerializedImageData under IN_LIVE_WALL_LIST, made from the
        // backend record of the public picture.
        ArrayList<SerializedImageData> l = new ArrayList<>();
        l.add(SerializedImageData.getImageData(PictureLister.getSinglePicture(key)));
        Intent i = new Intent(App.getApplication(), ActivityFullImageView.class).putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST, l);
        ActivityFullImageView v = Robolectric.buildActivity(ActivityFullImageView.class, i).setup().get();
        // The save and share tests below check for non-empty files, so the viewer is returned only
        // once the cached full image has bytes.
        waitFor(() -> new File(GlobParams.getCache(l.get(0).get_full_url())).length() > 0);
        return v;
    }

    @Test
    public void likeFromViewerAfterLogin() throws Exception {
        String owner = loginNewUser("Olga");
        publicPicture("dog", owner);
        String liker = loginNewUser("Liam");
        logout();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        // Tapping the feed image starts the viewer for a result; the test builds the viewer from
        // that same intent.
        firstFeedRow(list).findViewById(R.id.image).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityFullImageView v = Robolectric.buildActivity(ActivityFullImageView.class, open).setup().get();
        // This first tap, made while logged out, only starts the login screen; after the login
        // result comes back, the second tap below does the like, and the viewer shows the bare
        // count "1".
        v.findViewById(R.id.heart_button).performClick();
        Intent login = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        shadowOf(v).receiveResult(login, Activity.RESULT_OK, loginOnScreen(login, liker));
        v.findViewById(R.id.heart_button).performClick();
        waitFor(() -> text(v, R.id.number_of_hearts).equals("1"));
        assertEquals(R.drawable.feed_button_like_active, icon(v.getWindow().getDecorView(), R.id.heart_status));
    }

    @Test
    public void saveFromViewer() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("owl", owner);
        ActivityFullImageView v = viewer(key);
        v.findViewById(R.id.save_button).performClick();
        assertEquals("Successfully saved to gallery", ShadowToast.getTextOfLatestToast());
        // Saved pictures go to a "Funpica" folder on external storage; exactly one file is
        // expected, named funpica_ followed by digits and .png.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Funpica").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("funpica_\\d+\\.png"));
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void shareFromViewer() throws Exception {
        String owner = loginNewUser("Olga");
        // The title contains an ampersand and a hash sign, so the share links below show whether
        // the text survives URL encoding.
        String key = publicPicture("fox & hound #1", owner);
        ActivityFullImageView v = viewer(key);
        String id = PictureLister.getSinglePicture(key).get(PictureLister._ID).toString();
        v.findViewById(R.id.share).performClick();
        // The share dialog offers five targets; the test taps items 0, 1, 3 and 4 in turn, and
        // item 4 sends the image file with ACTION_SEND.
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent web = shadowOf(v).getNextStartedActivity();
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=http://funpics.example/viewer_m.php?picture=" + id, web.getStringExtra(ActivityWebView.LINK));
        ActivityWebView w = Robolectric.buildActivity(ActivityWebView.class, web).setup().get();
        WebView page = w.findViewById(R.id.web_view);
        assertEquals(web.getStringExtra(ActivityWebView.LINK), shadowOf(page).getLastLoadedUrl());
        // Reporting a finished page at the given story URL makes the web screen show the success
        // toast and close itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://m.facebook.com/story.php?story_fbid=7");
        assertEquals("Successfully shared to Facebook", ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());
        // Each share target is reached by reopening the dialog, because each item tap dismisses
        // it.
        v.findViewById(R.id.share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Uri tweet = Uri.parse(shadowOf(v).getNextStartedActivity().getStringExtra(ActivityWebView.LINK));
        // getQueryParameter decodes the value, so this checks that the title arrives unchanged,
        // followed by a space, newline and space, then the viewer link with the picture id.
        assertEquals("fox & hound #1 \n http://funpics.example/viewer_m.php?picture=" + id, tweet.getQueryParameter("text"));
        v.findViewById(R.id.share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Uri pin = Uri.parse(shadowOf(v).getNextStartedActivity().getStringExtra(ActivityWebView.LINK));
        assertEquals("fox & hound #1", pin.getQueryParameter("description"));
        v.findViewById(R.id.share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent send = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The EXTRA_STREAM URI must point at a file on disk with content, not only name one.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** Writes text in the editor the caller started and taps send; returns the editor. */
    static ActivitySimpleEditor edit(Intent editor, String words) {
        // R.id.refresh is the send button here; the editor finishes only when the text passes its
        // length check, which callers test with isFinishing.
        ActivitySimpleEditor e = Robolectric.buildActivity(ActivitySimpleEditor.class, editor).setup().get();
        ((EditText) e.findViewById(R.id.text)).setText(words);
        e.findViewById(R.id.refresh).performClick();
        return e;
    }

    /** Sends the editor's text back to the comments screen. */
    static void send(ActivityComments c, Intent editor, String words) {
        ActivitySimpleEditor e = edit(editor, words);
        assertTrue(e.isFinishing());
        // The editor's result intent is delivered to the comments screen as if the editor had
        // returned normally.
        shadowOf(c).receiveResult(editor, Activity.RESULT_OK, shadowOf(e).getResultIntent());
    }

    @Test
    public void commentReplyAndFaces() throws Exception {
        String owner = loginNewUser("Olga");
        publicPicture("bee", owner);
        loginNewUser("Liam");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView feed = main.findViewById(R.id.listview);
        firstFeedRow(feed).findViewById(R.id.comment_button).performClick();
        // The face buttons are tapped later in this test, so it waits for the face list file to
        // exist before building the comments screen.
        waitFor(() -> new File(GlobParams.FACE_LIST_FILE_PATH).exists());
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = c.findViewById(R.id.listview);

        c.findViewById(R.id.add_comment).performClick();
        Intent editor = shadowOf(c).getNextStartedActivityForResult().intent;
        // " too short " is 11 characters with its spaces, yet it is rejected against a minimum of
        // 10, so the length check does not count the outer spaces ("too short" is 9).
        assertFalse(edit(editor, " too short ").isFinishing());
        assertEquals("Please enter at least 10 letters", ShadowToast.getTextOfLatestToast());
        send(c, editor, "what a nice bee");
        View first = row(list, 0);
        assertEquals("what a nice bee", text(first, R.id.text));

        first.findViewById(R.id.reply).performClick();
        editor = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals("Reply to @Liam", editor.getStringExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT));
        // "ten chars!" is exactly 10 characters, and a reply needs at least 11, so it is rejected
        // even though a top-level comment of that length would pass.
        assertFalse(edit(editor, "ten chars!").isFinishing());
        assertEquals("Please enter at least 11 letters", ShadowToast.getTextOfLatestToast());
        send(c, editor, "yes, it is.");
        // New comments go to the top: after the reply the count is 2, and item 0 is the reply, its
        // message prefixed with "@Liam " and its target uid the current user, who wrote the
        // comment being answered.
        waitFor(() -> list.getAdapter().getCount() == 2);
        Map reply = (Map) list.getAdapter().getItem(0);
        assertEquals("@Liam yes, it is.", reply.get(PictureLister.CMT_MESSAGE));
        assertEquals(ActMgr.getUid(c), reply.get(PictureLister.CMT_TO_UID));

        // Each face tap posts one comment, raising the count to 3 and then 4; the newest, at
        // position 0, is the sad face, whose row shows the face icon and hides the text.
        c.findViewById(R.id.laughing_face).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        c.findViewById(R.id.sad_face).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
        View face = row(list, 0);
        assertEquals("[Crying Obama]", ((Map) list.getAdapter().getItem(0)).get(PictureLister.CMT_MESSAGE));
        assertEquals(View.VISIBLE, face.findViewById(R.id.face_icon).getVisibility());
        assertEquals(View.GONE, face.findViewById(R.id.text).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.face_icon).getVisibility());
    }

    @Test
    public void commentLogsInFirst() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("ant", owner);
        logout();
        Intent open = new Intent(App.getApplication(), ActivityComments.class).putExtra(ActivityComments.KEY_DISPLAY_PICTURE, key);
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, open).setup().get();
        c.findViewById(R.id.add_comment).performClick();
        Intent login = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals("add_comment", login.getStringExtra(ActivityLogin.CALLING_FROM_WHO));
        shadowOf(c).receiveResult(login, Activity.RESULT_OK, loginOnScreen(login, owner));
        send(c, shadowOf(c).getNextStartedActivityForResult().intent, "an ant, at last");
        ListView list = c.findViewById(R.id.listview);
        assertEquals("an ant, at last", text(row(list, 0), R.id.text));
    }

    @Test
    public void commentsPageByPageAndVote() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("elk", owner);
        // Twelve comments are posted straight to the backend; getPostResult with index 0 reads the
        // first field of the reply, which must be the success code "100".
        for (int n = 1; n <= 12; n++) assertEquals("100", Poster.getPostResult(PictureLister.sendComment(key, "comment number " + n, "-1", "", "", ActMgr.getUid(App.getApplication())), 0));
        Intent open = new Intent(App.getApplication(), ActivityComments.class).putExtra(ActivityComments.KEY_DISPLAY_PICTURE, key);
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, open).setup().get();
        ListView list = c.findViewById(R.id.listview);
        View newest = row(list, 0);
        // The first page holds 10 comments, not counting the footer; tapping tap_to_retry loads
        // the last 2, and item 11, the oldest, is "comment number 1".
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Upvoting and then downvoting the same comment moves its points from "1 points" to "-1
        // points", while total_points reads "1".
        newest.findViewById(R.id.upvote).performClick();
        waitFor(() -> text(newest, R.id.points).equals("1 points"));
        newest.findViewById(R.id.downvote_icon).performClick();
        waitFor(() -> text(newest, R.id.points).equals("-1 points"));
        assertEquals("1", text(newest, R.id.total_points));
        c.findViewById(R.id.tap_to_retry).performClick();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        assertEquals("comment number 1", ((Map) list.getAdapter().getItem(11)).get(PictureLister.CMT_MESSAGE));
    }

    @Test
    public void peopleAndUploadsAddTheNextPageOnTheUiThread() throws Exception {
        String owner = loginNewUser("Olga");
        String uid = ActMgr.getUid(App.getApplication());
        String key = publicPicture("elk", owner);
        // Eleven separate users like the picture, and together with "elk" the ten uploads below
        // give the owner 11 uploads, so both lists have more than one page for the harness check.
        for (int n = 0; n < 11; n++) {
            loginNewUser("Fan" + n);
            PictureLister.likeSomething(key, App.getApplication());
        }
        // Uploads belong to whoever is logged in, so the owner logs back in before uploading.
        login(owner, "secret1");
        for (int n = 0; n < 10; n++) upload("upload " + n, png());
        Intent who = new Intent(App.getApplication(), ActivityPeople.class).putExtra(ActivityPeople.KEY_INPUT_PICTURE, key);
        ActivityPeople people = Robolectric.buildActivity(ActivityPeople.class, who).setup().get();
        // Each screen's list and its handleUiMessage handler are given to the harness check that
        // the next page is added on the UI thread.
        nextPageOnUiThread(people.findViewById(R.id.listview), people.handleUiMessage);
        Intent mine = new Intent(App.getApplication(), ActivityMyThings.class).putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS)
                .putExtra(ActivityMyThings.KEY_INPUT_UID, uid);
        ActivityMyThings things = Robolectric.buildActivity(ActivityMyThings.class, mine).setup().get();
        nextPageOnUiThread(things.findViewById(R.id.listview), things.handleUiMessage);
    }

    /** A comment whose sender name entry is missing shows the generic user label. */
    @Test
    public void commentWithoutSenderName() {
        // A plain Activity is enough as the adapter's context; the map has no sender-name entry,
        // which is the case under test.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> m = new HashMap<String, String>();
        m.put(PictureLister.CMT_ID, "7");
        m.put(PictureLister.CMT_MESSAGE, "who wrote this?");
        m.put(PictureLister.CMT_LIKE_STATUS, "0");
        m.put(PictureLister.PROFILE_PHOTO, "");
        ArrayList<Map> comments = new ArrayList<Map>();
        comments.add(m);
        View v = new CommentsAdpt(a, comments, null).getView(0, null, null);
        assertEquals(a.getString(R.string.funpica_user), text(v, R.id.nick_name));
    }

    /** Opens the comments of a picture with its picture header, as the notification list does; returns the screen. */
    static ActivityComments commentsWithHeader(String key) {
        // KEY_NEED_LIST_HEADER set to "Y" makes the comments screen add a picture header; waiting
        // for exactly one header lets callers treat position 0 as that header.
        Intent open = new Intent(App.getApplication(), ActivityComments.class).putExtra(ActivityComments.KEY_DISPLAY_PICTURE, key)
                .putExtra(ActivityComments.KEY_NEED_LIST_HEADER, "Y");
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, open).setup().get();
        ListView list = c.findViewById(R.id.listview);
        waitFor(() -> list.getHeaderViewsCount() == 1);
        return c;
    }

    @Test
    public void likeFromCommentHeaderAndSeeWhoLiked() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("yak", owner);
        String liker = loginNewUser("Liam");
        ActivityComments c = commentsWithHeader(key);
        ListView list = c.findViewById(R.id.listview);
        // Position 0 is the picture header, which row() also waits for until it is laid out and
        // tagged.
        View header = row(list, 0);
        header.findViewById(R.id.heart_button).performClick();
        waitFor(() -> text(header, R.id.number_of_hearts).equals("1 collects"));
        assertEquals(R.drawable.ic_action_favorite_active, icon(header, R.id.heart_button));
        // Tapping the like count opens the list of people who liked the picture; the only entry is
        // Liam, and tapping it opens ActivityPerson with Liam's uid, the logged-in user.
        header.findViewById(R.id.number_of_hearts).performClick();
        ActivityPeople people = Robolectric.buildActivity(ActivityPeople.class, shadowOf(c).getNextStartedActivity()).setup().get();
        ListView who = people.findViewById(R.id.listview);
        View r = row(who, 0);
        assertEquals("Liam", text(r, R.id.title));
        r.findViewById(R.id.holder).performClick();
        Intent person = shadowOf(people).getNextStartedActivity();
        assertEquals(ActivityPerson.class.getName(), person.getComponent().getClassName());
        assertEquals(ActMgr.getUid(people), person.getStringExtra(ActivityPerson.INPUT_UID));
    }

    @Test
    public void eachCommentHeaderActsOnItsOwnPicture() throws Exception {
        String owner = loginNewUser("Olga");
        String first = publicPicture("elm", owner);
        ActivityComments c = commentsWithHeader(first);
        // A second comments screen for another picture is opened, so the first screen's header
        // must still act on its own picture key.
        commentsWithHeader(publicPicture("oak", owner));
        row((ListView) c.findViewById(R.id.listview), 0).findViewById(R.id.number_of_hearts).performClick();
        assertEquals(first, shadowOf(c).getNextStartedActivity().getStringExtra(ActivityPeople.KEY_INPUT_PICTURE));
    }

    /** Taps report in the overflow menu the button opened and picks a reason in the dialog. */
    static void report(View overflow, int reason) {
        overflow.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the overflow menu is report; the listener is called directly with that item,
        // then the dialog item at index reason is tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason);
        waitFor(() -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast keeps the next report's wait from matching this report's message.
        ShadowToast.reset();
    }

    /** The reporter's own open reports, newest first, as "type/reason/picture/comment". */
    static String reports() {
        // The reports come back in a Map keyed by position, so m.get(n) with the boxed int n finds
        // entries 0 up to size minus one.
        Map m = PictureLister.get_abuse_reports("NEW", "0");
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < m.size(); n++) {
            Map r = (Map) m.get(n);
            b.append(r.get("type")).append('/').append(r.get("reason")).append('/').append(r.get("picture_id")).append('/').append(r.get("comment_id")).append(' ');
        }
        // trim drops the trailing space; with no reports the result is an empty string.
        return b.toString().trim();
    }

    @Test
    public void reportPostAndCommentWithEachReason() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("rat", owner);
        // getPostResult with index 1 takes the second field of the post reply, the new comment's
        // id, which the report check below expects.
        String cmt = Poster.getPostResult(PictureLister.sendComment(key, "a rude comment", "-1", "", "", ActMgr.getUid(App.getApplication())), 1);
        loginNewUser("Rita");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView feed = main.findViewById(R.id.listview);
        View r = firstFeedRow(feed);
        // Three post reports with dialog indexes 0, 1 and 2 are stored as type 1 with reasons 1, 2
        // and 3, and the list shows them newest first; the comment report at index 1 is stored as
        // type 2, reason 2, with the comment id.
        for (int reason = 0; reason < 3; reason++) report(r.findViewById(R.id.overflow_button), reason);
        r.findViewById(R.id.comment_button).performClick();
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, shadowOf(main).getNextStartedActivity()).setup().get();
        report(row((ListView) c.findViewById(R.id.listview), 0).findViewById(R.id.overflow_button), 1);
        assertEquals("2/2/" + key + "/" + cmt + " 1/3/" + key + "/ 1/2/" + key + "/ 1/1/" + key + "/", reports());
    }

    @Test
    public void personProfileUploadsLikesAndReport() throws Exception {
        String owner = loginNewUser("Olga");
        // Gender "2" is shown as "Female" on the profile, and the photo status "1" comes with the
        // path of a real PNG, so the profile picture loads as a BitmapDrawable.
        ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_GENDER, "2", null);
        ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_BIRTHDAY, "1990-04-05", null);
        ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_MOOD_MESSAGE, "sunny", null);
        ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_PROFILE_PHOTO_STATUS, "1", png().getPath());
        String uid = ActMgr.getUid(App.getApplication());
        String mine = publicPicture("hen", owner);
        String liked = publicPicture("pig", owner);
        // The owner likes only "pig", so the first liked-picture slot fills and collect2 stays
        // empty, while the two uploads fill upload2.
        PictureLister.likeSomething(liked, App.getApplication());
        loginNewUser("Rita");
        Intent open = new Intent(App.getApplication(), ActivityPerson.class).putExtra(ActivityPerson.INPUT_UID, uid);
        ActivityPerson p = Robolectric.buildActivity(ActivityPerson.class, open).setup().get();
        waitFor(() -> text(p, R.id.user_name).equals("Olga"));
        assertEquals("Olga's Profile", text(p, R.id.title));
        assertEquals("Female", text(p, R.id.gender));
        assertEquals("1990-04-05", text(p, R.id.birthday));
        assertEquals("sunny", text(p, R.id.mood_message));
        waitFor(() -> ((ImageView) p.findViewById(R.id.profile_picture)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) p.findViewById(R.id.upload2)).getDrawable() != null
                && ((ImageView) p.findViewById(R.id.collect1)).getDrawable() != null);
        assertEquals(null, ((ImageView) p.findViewById(R.id.collect2)).getDrawable());

        p.findViewById(R.id.uploads).performClick();
        Intent uploads = shadowOf(p).getNextStartedActivity();
        ActivityMyThings things = Robolectric.buildActivity(ActivityMyThings.class, uploads).setup().get();
        assertEquals("Olga's Uploads", text(things, R.id.title));
        ListView list = things.findViewById(R.id.listview);
        // Waits until position 1 is laid out before reading its adapter item, which must be the
        // "hen" upload.
        row(list, 1);
        assertEquals(mine, ((Map) list.getAdapter().getItem(1)).get(PictureLister.PICTURE));
        p.findViewById(R.id.collects).performClick();
        Intent likes = shadowOf(p).getNextStartedActivity();
        assertEquals(ActivityMyThings.VALUE_LIKES, likes.getStringExtra(ActivityMyThings.KEY_WHAT));
        assertEquals(uid, likes.getStringExtra(ActivityMyThings.KEY_INPUT_UID));

        p.findViewById(R.id.report_abuse).performClick();
        // Dialog index 2 on a profile report is stored as type 3 with reason 6, and the user's uid
        // takes the picture field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3/6/" + uid + "/", reports());
    }

    @Test
    public void likeFromUserList() throws Exception {
        String owner = loginNewUser("Olga");
        publicPicture("cow", owner);
        String uid = ActMgr.getUid(App.getApplication());
        loginNewUser("Liam");
        Intent open = new Intent(App.getApplication(), ActivityMyThings.class).putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS)
                .putExtra(ActivityMyThings.KEY_INPUT_UID, uid).putExtra(ActivityMyThings.KEY_USER_NAME, "Olga");
        ActivityMyThings things = Robolectric.buildActivity(ActivityMyThings.class, open).setup().get();
        View r = row((ListView) things.findViewById(R.id.listview), 0);
        r.findViewById(R.id.heart_button).performClick();
        waitFor(() -> text(r, R.id.number_of_hearts).equals("1"));
        assertEquals(R.drawable.feed_button_like_active, icon(r, R.id.heart_status));
    }

    @Test
    public void likeAndVoteRepliesCarryTheCounts() throws Exception {
        String owner = loginNewUser("Olga");
        String key = publicPicture("gnu", owner);
        String cmt = Poster.getPostResult(PictureLister.sendComment(key, "first comment", "-1", "", "", ActMgr.getUid(App.getApplication())), 1);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Like replies are semicolon-separated with "100" first; the owner's like gives a count of
        // 1, Liam's gives 2, and Liam's second call returns a count of 1 and a last field of 1
        // instead of 2, so the like is taken back.
        assertEquals("100;1;1;0;2", PictureLister.likeSomething(key, main));
        assertEquals("100;1;0", PictureLister.cmt_like(key, cmt, "LIKE"));
        loginNewUser("Liam");
        assertEquals("100;2;1;0;2", PictureLister.likeSomething(key, main));
        assertEquals("100;1;1;0;1", PictureLister.likeSomething(key, main));
        // A comment vote returns two counts after the code: Olga's LIKE gives "1;0", and Liam's
        // DISLIKE then gives "1;1".
        assertEquals("100;1;1", PictureLister.cmt_like(key, cmt, "DISLIKE"));
        // An unknown picture returns "-1"; with no login the call returns "-2" and also starts
        // ActivityLogin from the given activity.
        assertEquals("-1", PictureLister.likeSomething("missing.png", main));
        logout();
        assertEquals("-2", PictureLister.likeSomething(key, main));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedCommentPostShowsTheError() throws Exception {
        String owner = loginNewUser("Olga");
        SerializedImageData gone =
                SerializedImageData.getImageData(PictureLister.getSinglePicture(publicPicture("emu", owner)));
        // The data keeps the real picture's other fields but points at a key the backend lacks,
        // and the direct post shows the backend answers "-1;POST COMMENT ERROR", so the screen
        // must show its error toast.
        gone.set_picture("gone.png");
        assertEquals("-1;POST COMMENT ERROR", PictureLister.sendComment("gone.png", "a comment here", "-1", "", "", ""));
        Intent open = new Intent(App.getApplication(), ActivityComments.class).putExtra(ActivityComments.KEY_IMAGE_DATA, gone);
        ActivityComments c = Robolectric.buildActivity(ActivityComments.class, open).setup().get();
        c.findViewById(R.id.add_comment).performClick();
        send(c, shadowOf(c).getNextStartedActivityForResult().intent, "nobody will see this");
        waitFor(() -> "We cannot process your request at the moment".equals(ShadowToast.getTextOfLatestToast()));

        // opened by a picture id the backend does not know: a face tapped has no picture to go to
        ShadowToast.reset();
        Intent byId = new Intent(App.getApplication(), ActivityComments.class).putExtra(ActivityComments.KEY_DISPLAY_PICTURE, "gone.png");
        ActivityComments unknown = Robolectric.buildActivity(ActivityComments.class, byId).setup().get();
        waitFor(() -> unknown.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        unknown.findViewById(R.id.laughing_face).performClick();
        waitFor(() -> "We cannot process your request at the moment".equals(ShadowToast.getTextOfLatestToast()));
        // After the face tap fails, no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
