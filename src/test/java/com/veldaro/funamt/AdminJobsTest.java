/*
 * Drives the admin screens end to end under Robolectric with native graphics. Ordinary accounts
 * first create the data: profile photos through ActMgr.updateProfile and uploads through Poster.
 * The admin account then works the review, paging and meme screens by clicking row views and
 * reading the Map behind each adapter row. Login state is held by the harness, so each test
 * switches accounts with login calls in the order its steps need. Helpers write real PNG files,
 * upload them with the upload screen's fields, find a row by the value of one key, and query the
 * feed to see what a review changed.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The admin screens: the menu from Settings, profile photo review, new upload review, meme admin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminJobsTest extends AppHarness {

    /**
     * The only account these tests expect the settings screen to show the admin button for, and
     * the one the admin endpoints accept.
     */
    private static void loginAdmin() {
        login("admin@example.com", "admin123");
    }

    /** A real PNG picture in the app's cache dir. */
    private static File picture(String name, int color) throws Exception {
        // A single flat colour lets a test tell this picture from a placeholder by reading one
        // pixel of the shown bitmap.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The same name overwrites the earlier file in the cache dir, so callers pass distinct
        // names when they need distinct files.
        File f = new File(App.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG ignores the quality argument and is lossless, so the colour read back later is
            // the exact colour drawn here, even when the name ends in .jpg.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Uploads a picture as the logged-in user with the fields ActivityUploadPhoto sends; returns its key. */
    private static String upload(String title, int color) throws Exception {
        // Every field is read from ActMgr, so the picture belongs to whichever account logged in
        // last; call this only after a login.
        App app = App.getApplication();
        Map<String, String> params = new HashMap<String, String>();
        params.put("CATEGORY", "not_featured");
        params.put("TITLE", title);
        params.put("DISTRIBUTER_NAME", ActMgr.getName(app));
        params.put("U_ID", ActMgr.getUid(app));
        params.put("MOOD_MESSAGE", ActMgr.getMoodMsg(app));
        params.put("USER_SOURCE", ActMgr.getSource(app));
        params.put("ASSOCIATED_UID", ActMgr.getAssociatedId(app));
        Map<String, File> files = new HashMap<String, File>();
        // The nanoTime suffix gives each upload its own file, so two uploads in one test never
        // share bytes on disk.
        files.put("file", picture("up" + System.nanoTime() + ".png", color));
        String reply = Poster.post(Poster.API_UPLOAD_FILE, params, files);
        // Passing the whole reply as the assertion message shows the server's answer when result
        // field 0 is not "100"; field 2 is then used as the picture's key.
        assertEquals(reply, "100", Poster.getPostResult(reply, 0));
        return Poster.getPostResult(reply, 2);
    }

    /** Waits for the screen's list and returns the position of the row whose key has value. */
    private static int row(ListView list, String key, String value) {
        // A one-element array, because the lambda cannot assign a local variable; it stays -1
        // until some row matches.
        int[] found = {-1};
        waitFor(() -> {
            // The adapter stays null until the screen's first load has arrived, so the condition
            // just reports false until then.
            if (list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                // Rows that are not Maps, such as a footer, are skipped; with several matches the
                // last position wins, because the loop keeps overwriting found[0].
                if (o instanceof Map && value.equals(((Map) o).get(key))) found[0] = i;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    private static Map item(ListView list, int p) {
        // The raw Map is the row's data as the adapter holds it, so a test sees a review's result
        // as soon as the screen writes it there, without redrawing.
        return (Map) list.getAdapter().getItem(p);
    }

    private static View rowView(ListView list, int p) {
        // A null convertView makes the adapter build a fresh view on each call, so every call
        // reflects the row's current data but is never the view the ListView is showing.
        return list.getAdapter().getView(p, null, list);
    }

    /** Whether the feed call the main screen makes lists the picture under the category. */
    private static boolean inFeed(String category, String picture) {
        // Asks for page "0" of the category in ORDER_ZA order, the same call the main screen
        // makes, then matches on PictureLister.PICTURE.
        Map map = PictureLister.getList(category, "0", PictureLister.ORDER_ZA);
        // The list is read by integer positions 0 to size-1; a null list counts as "not in the
        // feed" instead of failing.
        for (int i = 0; map != null && i < map.size(); i++) {
            if (picture.equals(((Map) map.get(i)).get(PictureLister.PICTURE))) return true;
        }
        return false;
    }

    @Test
    public void adminOpensTheAdminMenuFromSettings() {
        loginNewUser("plainuser");
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // For an ordinary account the settings header hides the button that opens the admin menu.
        assertEquals(View.GONE, settings.findViewById(R.id.refresh).getVisibility());

        loginAdmin();
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        View admin_button = settings.findViewById(R.id.refresh);
        assertEquals(View.VISIBLE, admin_button.getVisibility());
        admin_button.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAdmin.class.getName(), intent.getComponent().getClassName());

        ActivityAdmin admin = Robolectric.buildActivity(ActivityAdmin.class, intent).setup().get();
        ListView list = admin.findViewById(R.id.listview);
        Class<?>[] consoles = {ActivityProfilePhotoManager.class, ActivityPhotoReviewConsole.class, ActivityMemeAdmin.class};
        // Rows 0, 1 and 2 must open the three consoles in exactly this order, so reordering the
        // menu breaks this loop.
        for (int i = 0; i < consoles.length; i++) {
            list.performItemClick(rowView(list, i), i, i);
            assertEquals(consoles[i].getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
        }
    }
    @Test
    public void adminApprovesAndRejectsNewProfilePhotos() throws Exception {
        loginNewUser("photoowner");
        App app = App.getApplication();
        String owner = ActMgr.getUid(app);
        // Status "1" with a file path sends a new profile photo, which puts the owner in the
        // admin's list of photos to review.
        assertTrue(ActMgr.updateProfile(app, ActMgr.FIELD_PROFILE_PHOTO_STATUS, "1", picture("face.jpg", Color.RED).getPath()));

        loginAdmin();
        ActivityProfilePhotoManager screen = Robolectric.buildActivity(ActivityProfilePhotoManager.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Rows are found by u_id rather than by position, because other tests leave their own
        // pending photos on the server.
        int p = row(list, "u_id", owner);
        View row = SocialJobsTest.row(list, p);   // the row the list shows; a second row view would load the same photo at once
        assertEquals("photoowner", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        // the row shows the user's own (red) photo, not the placeholder
        ImageView photo = row.findViewById(R.id.image);
        // Alpha 255 with strong red and weak green and blue matches only the owner's red picture;
        // the loop repeats until the photo has loaded into the view.
        waitFor(() -> {
            int px = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0);
            return Color.alpha(px) == 255 && Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60;
        });

        row.findViewById(R.id.yes).performClick();
        // Approval shows as review_code "2" in the row's data, and a fresh view of the row then
        // paints the yes button in donna_green.
        waitFor(() -> "2".equals(item(list, p).get("review_code")));
        int green = screen.getResources().getColor(R.drawable.donna_green);
        assertEquals(green, ((ColorDrawable) rowView(list, p).findViewById(R.id.yes).getBackground()).getColor());

        // The server keeps the review: the next load of the list shows it, and a rejection replaces it.
        rowView(list, p).findViewById(R.id.no).performClick();
        // Rejection turns the same row to "3", replacing the approval.
        waitFor(() -> "3".equals(item(list, p).get("review_code")));
        screen.findViewById(R.id.refresh).performClick();
        // After a refresh the list comes from the server again, so the row is looked up afresh by
        // u_id before its code is checked.
        waitFor(() -> list.getAdapter() != null && item(list, row(list, "u_id", owner)).get("review_code").equals("3"));
    }
    @Test
    public void adminReviewsNewUploads() throws Exception {
        loginNewUser("uploader");
        String good = upload("a good funny picture", Color.BLUE);
        String bad = upload("a picture to be turned down", Color.GREEN);
        // Before review a new upload must stay out of the newest feed.
        assertTrue(!inFeed(PictureLister.CATEGORY_NEWEST, good));

        loginAdmin();
        // The main screen stores the categories that the review rows offer.
        Robolectric.buildActivity(ActivityMain.class).setup();
        waitFor(() -> new File(GlobParams.mainDir() + "category.obj").exists());
        ActivityPhotoReviewConsole screen = Robolectric.buildActivity(ActivityPhotoReviewConsole.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        int p = row(list, PictureLister.PICTURE, good);
        // The shown row's spinner first reports "not specified"; the row keeps its own category code.
        SocialJobsTest.row(list, p);
        assertEquals("0", item(list, p).get("category_position"));
        assertEquals("not_featured", item(list, p).get(PictureLister.CATEGORY_CODE));
        View row = rowView(list, p);
        row.findViewById(R.id.yes).performClick();
        // Approving while the row's category is still position 0 is refused with this toast and
        // sends nothing.
        assertEquals("Please select category", ShadowToast.getTextOfLatestToast());

        Spinner category = row.findViewById(R.id.category);
        // Calls the listener directly to choose entry 2, which the feed checks below expect to be
        // FUNNY.
        category.getOnItemSelectedListener().onItemSelected(category, null, 2, 2);
        CheckBox hot = row.findViewById(R.id.hot);
        // Checking hot is what puts the picture in the hot feed; trending stays untouched, as the
        // checks below show.
        hot.performClick();
        row.findViewById(R.id.yes).performClick();
        // VISIBILITY "0" marks an approved picture and "99" a rejected one; only the approved
        // picture reaches the feeds.
        waitFor(() -> "0".equals(item(list, p).get(PictureLister.VISIBILITY)));
        rowView(list, row(list, PictureLister.PICTURE, bad)).findViewById(R.id.no).performClick();
        waitFor(() -> "99".equals(item(list, row(list, PictureLister.PICTURE, bad)).get(PictureLister.VISIBILITY)));

        assertTrue(inFeed(PictureLister.CATEGORY_NEWEST, good));
        assertTrue(inFeed("FUNNY", good));
        assertTrue(inFeed(PictureLister.CATEGORY_HOT, good));
        assertTrue(!inFeed(PictureLister.CATEGORY_TRENDING, good));
        assertTrue(!inFeed(PictureLister.CATEGORY_NEWEST, bad));

        // the header's refresh button reloads the list: a newer upload shows
        String late = upload("a picture sent later", Color.RED);
        screen.findViewById(R.id.refresh).performClick();
        row(list, PictureLister.PICTURE, late);
    }
    @Test
    public void adminListsAddTheNextPageOnTheUiThread() throws Exception {
        // more than a page of new profile photos, new uploads and, once approved, meme candidates
        String[] pictures = new String[11];
        // Eleven users, each with one profile photo and one upload, give each admin list more rows
        // than fit on its first page.
        for (int i = 0; i < pictures.length; i++) {
            loginNewUser("pager" + i);
            assertTrue(ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_PROFILE_PHOTO_STATUS, "1", picture("pager" + i + ".jpg", Color.RED).getPath()));
            pictures[i] = upload("a picture among many " + i, Color.BLUE);
        }
        loginAdmin();
        ActivityProfilePhotoManager photos = Robolectric.buildActivity(ActivityProfilePhotoManager.class).setup().get();
        nextPageOnUiThread(photos.findViewById(R.id.listview), photos.handleUiMessage);
        ActivityPhotoReviewConsole uploads = Robolectric.buildActivity(ActivityPhotoReviewConsole.class).setup().get();
        nextPageOnUiThread(uploads.findViewById(R.id.listview), uploads.handleUiMessage);
        // Approving every upload makes each one a candidate on the meme admin screen.
        for (String picture : pictures) assertEquals("100", PictureLister.admin_do_picture_review(picture, "FUNNY", "0", "0", "0"));
        ActivityMemeAdmin memes = Robolectric.buildActivity(ActivityMemeAdmin.class).setup().get();
        ListView list = memes.findViewById(R.id.listview);
        nextPageOnUiThread(list, memes.handleUiMessage);

        // a title edited on the second page comes back after the header's refresh reloaded the first
        rowView(list, list.getAdapter().getCount() - 2).findViewById(R.id.meme_title).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(memes).getNextStartedActivityForResult();
        memes.findViewById(R.id.refresh).performClick();
        // The refresh loads only the first page again: ten rows and the footer.
        waitFor(() -> list.getAdapter().getCount() == 11);   // ten rows and the footer
        ActivitySimpleEditor editor = Robolectric.buildActivity(ActivitySimpleEditor.class, asked.intent).setup().get();
        ((EditText) editor.findViewById(R.id.text)).setText("Late Title\n");
        editor.findViewById(R.id.refresh).performClick();
        // The edit result arrives after that reload, and none of the ten rows now in the list may
        // take the title meant for a row that is no longer loaded.
        shadowOf(memes).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        for (int i = 0; i < 10; i++) assertTrue(!"Late Title".equals(item(list, i).get(PictureLister.MEME_LIST_MEME_TITLE)));
    }
    @Test
    public void adminMakesAPictureAMeme() throws Exception {
        loginNewUser("memeowner");
        String picture = upload("a picture for memes", Color.YELLOW);
        loginAdmin();
        // Approving the upload directly, as the admin, puts it on the meme admin screen.
        assertEquals("100", PictureLister.admin_do_picture_review(picture, "FUNNY", "0", "0", "0"));

        ActivityMemeAdmin screen = Robolectric.buildActivity(ActivityMemeAdmin.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        int p = row(list, PictureLister.PICTURE, picture);
        int[] fields = {R.id.meme_title, R.id.top_text, R.id.bottom_text};
        String[] texts = {"Cat Meme", "WHEN IT", "WORKS"};
        // Each field opens the editor for a result; the text ends in a newline, and the editor's
        // refresh button returns RESULT_OK with the edited text.
        for (int i = 0; i < fields.length; i++) {
            rowView(list, p).findViewById(fields[i]).performClick();
            ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
            ActivitySimpleEditor editor = Robolectric.buildActivity(ActivitySimpleEditor.class, asked.intent).setup().get();
            ((EditText) editor.findViewById(R.id.text)).setText(texts[i] + "\n");
            editor.findViewById(R.id.refresh).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        }
        View row = rowView(list, p);
        assertEquals("Cat Meme", ((TextView) row.findViewById(R.id.meme_title)).getText().toString());
        row.findViewById(R.id.yes).performClick();
        // Making the row a meme shows as IS_MEME "1" in its data once the call has returned.
        waitFor(() -> "1".equals(item(list, p).get(PictureLister.IS_MEME)));

        // any user's template list shows the picture under the title the admin set
        loginNewUser("memefan");
        ActivityMemePictureList templates = Robolectric.buildActivity(ActivityMemePictureList.class).setup().get();
        ListView rows = templates.findViewById(R.id.listview);
        int t = row(rows, PictureLister.PICTURE, picture);
        assertEquals("Cat Meme", ((TextView) rowView(rows, t).findViewById(R.id.title)).getText().toString());
        assertEquals("WHEN IT", item(rows, t).get(PictureLister.MEME_LIST_TOP_TEXT));
        assertEquals("WORKS", item(rows, t).get(PictureLister.MEME_LIST_BOTTOM_TEXT));
    }
    @Test
    public void adminEndpointsRefuseOtherAccounts() throws Exception {
        App app = App.getApplication();
        loginAdmin();
        // The admin's uid is read first so it can be sent later from the ordinary account.
        String admin = ActMgr.getUid(app);
        loginNewUser("notadmin");
        String user = ActMgr.getUid(app);
        String picture = upload("a picture nobody approved", Color.CYAN);
        assertTrue(ActMgr.updateProfile(app, ActMgr.FIELD_PROFILE_PHOTO_STATUS, "1", picture("me.jpg", Color.BLACK).getPath()));

        ActivityPhotoReviewConsole screen = Robolectric.buildActivity(ActivityPhotoReviewConsole.class).setup().get();
        // The review console shows its error view when its load is refused.
        waitFor(() -> screen.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        // Refused lists come back as null and refused actions as "-1".
        assertNull(PictureLister.admin_get_profile("0"));
        assertNull(PictureLister.admin_get_new_photo("0"));
        assertNull(PictureLister.admin_get_pictures_for_meme_admin("0"));
        assertEquals("-1", PictureLister.admin_do_profile_picture_review("2", user));
        assertEquals("-1", PictureLister.admin_do_add_meme(picture, "1", "t", "", "", user, "notadmin", ".png"));
        assertEquals("-1", PictureLister.admin_do_picture_review(picture, "FUNNY", "0", "1", "1"));
        // Sending the admin's uid from this account's session is refused too.
        ActMgr.setUid(app, admin);
        assertEquals("-1", PictureLister.admin_do_picture_review(picture, "FUNNY", "0", "1", "1"));
        // None of the refused calls may have put the picture into the newest feed.
        assertTrue(!inFeed(PictureLister.CATEGORY_NEWEST, picture));
    }
}
