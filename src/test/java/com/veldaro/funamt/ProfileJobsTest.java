/*
 * Robolectric tests, with native graphics so bitmaps can be drawn and decoded, cover the user's
 * own profile screen. Each edit goes through the screen and is then checked against the backend's
 * public profile reply: mood and nickname through ActivitySimpleEditor, gender through a popup
 * list, and birthday through a date dialog. Other tests cover saving after the session id has
 * lapsed, the photo path from the picker through cropping to the picture shown, and logging out,
 * which must clear the account and any Facebook session. The @Before method clears the Facebook
 * session and the Poster session id so no session carries over between tests.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.Session;
import com.pompeiicity.funamt.R;
import com.soundcloud.android.crop.CropImageActivity;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.Poster;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J17 own profile, J18 profile photo, J19 log out, and the re-login on a lapsed session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppHarness {

    @Before
    public void freshSession() {
        // Both session holders are static, so without this reset a test could reuse the previous
        // test's login.
        Session.setActiveSession(null);
        Poster.PHPSESSID = "";
    }

    /**
     * Returns only after the screen shows the given name and the gender view has a tag, so later
     * taps act on a fully loaded profile.
     */
    private static Activity openProfile(String name) {
        Activity p = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        waitFor(() -> name.equals(LoginJobsTest.text(p, R.id.my_name)) && p.findViewById(R.id.gender).getTag() != null);
        return p;
    }

    /** Public profile fields on the backend: 2 name, 6 gender, 7 birthday, 8 mood. */
    private static String backend(int field) {
        // Posts the logged-in user's UID to the public profile call and returns the chosen result
        // field, for example 8 for the mood.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UID", ActMgr.getUid(App.getApplication())));
        return Poster.getPostResult(new Poster().post(Poster.API_GET_PUBLIC_PROFILE, params), field);
    }

    /** Taps a field, types in the editor it opens and hands the editor's answer back. */
    private static void edit(Activity profile, int field, String text) {
        // The field's tap starts ActivitySimpleEditor for a result; it is built separately, filled
        // in and saved with its refresh button.
        profile.findViewById(field).performClick();
        Intent in = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySimpleEditor.class.getName(), in.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(ActivitySimpleEditor.class, in).setup().get();
        ((EditText) editor.findViewById(R.id.text)).setText(text);
        editor.findViewById(R.id.refresh).performClick();
        assertTrue(editor.isFinishing());
        // Robolectric does not pass results between separately built activities, so the editor's
        // result is fed back to the profile by hand.
        shadowOf(profile).receiveResult(in, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void profileLoadsAndSavesMoodAndNickname() {
        String email = loginNewUser("Erin");
        Activity p = openProfile("Erin");
        assertEquals(email, LoginJobsTest.text(p, R.id.my_email));
        assertEquals(p.getString(R.string.not_specified), LoginJobsTest.text(p, R.id.gender));

        // The input "feeling\nfine " is shown and stored as "feeling fine": the newline becomes a
        // space and the trailing space is removed.
        edit(p, R.id.mood_message_tag, "feeling\nfine ");
        waitFor(() -> "feeling fine".equals(LoginJobsTest.text(p, R.id.mood_message_tag)));
        edit(p, R.id.nick_name_btn, "Erin2");
        waitFor(() -> "Erin2".equals(LoginJobsTest.text(p, R.id.nick_name)));
        assertEquals("feeling fine", backend(8));
        assertEquals("Erin2", backend(2));
    }

    @Test
    public void profileSavesGenderAndBirthdayFromTheirDialogs() {
        loginNewUser("Fran");
        // This screen is only created, not resumed, so its profile reply has not arrived; the
        // gender sheet must still open when tapped this early.
        Activity early = Robolectric.buildActivity(ActivityProfile.class).create().get();
        early.findViewById(R.id.gender_btn).performClick();                       // before the profile reply
        assertTrue(shadowOf(App.getApplication()).getLatestPopupWindow().isShowing());
        Activity p = openProfile("Fran");

        p.findViewById(R.id.gender_btn).performClick();
        PopupWindow sheet = shadowOf(App.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) sheet.getContentView().findViewById(R.id.listview);
        // Row 1 of the gender sheet is female, which the backend stores as "2".
        rows.performItemClick(null, 1, 1);
        waitFor(() -> p.getString(R.string.female).equals(LoginJobsTest.text(p, R.id.gender)));
        assertEquals("2", backend(6));

        p.findViewById(R.id.birthday_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no birthday stored, the picker opens at 1980.
        assertEquals(1980, picker.getDatePicker().getYear());
        // DatePicker months start at 0, so 6 is July; the result is stored and shown as
        // "1991-7-15", without zero padding.
        picker.updateDate(1991, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1991-7-15".equals(LoginJobsTest.text(p, R.id.bithday)));
        assertEquals("1991-7-15", backend(7));
    }

    @Test
    public void lapsedSessionLogsInAgainAndSaves() {
        loginNewUser("Gale");
        Activity p = openProfile("Gale");
        // A made-up session id is rejected by the backend; the save must still succeed after
        // logging in again.
        Poster.PHPSESSID = "lapsed" + System.nanoTime();
        edit(p, R.id.mood_message_tag, "still here");
        waitFor(() -> "still here".equals(LoginJobsTest.text(p, R.id.mood_message_tag)));
        assertEquals("still here", backend(8));

        // when logging in again fails, nothing is saved
        Poster.PHPSESSID = "lapsed" + System.nanoTime();
        // With the stored password changed, logging in again fails, so updateProfile returns false
        // and the backend keeps "still here".
        ActMgr.setPassword(p, "changed");
        assertFalse(ActMgr.updateProfile(p, ActMgr.FIELD_MOOD_MESSAGE, "lost", null));
        assertEquals("still here", backend(8));
    }

    /** Stands in for the device's media store: one picture. */
    public static class Media extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void changePhotoPicksCropsUploadsAndShows() throws Exception {
        loginNewUser("Hale");
        File picture = new File(App.getApplication().getCacheDir(), "pick.png");
        // A 400x300 all-red picture: not square, so the crop can be seen to square it, and red, so
        // it can be told from the default picture.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = picture.getPath();
        Robolectric.buildContentProvider(Media.class).create("media");
        Activity p = openProfile("Hale");

        // pick the picture (tile 1; tile 0 is the camera)
        p.findViewById(R.id.change_photo).performClick();
        Intent in = shadowOf(p).getNextStartedActivityForResult().intent;
        Activity browser = Robolectric.buildActivity(ActivityFileBrowser.class, in).setup().get();
        GridView grid = (GridView) browser.findViewById(R.id.gallery_view);
        // Tile 0 is the camera, so tile 1 is the first picture, the one row the Media provider
        // returns.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.click_view).performClick();
        assertTrue(browser.isFinishing());
        shadowOf(p).receiveResult(in, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        // crop it square in the crop library's own screen
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen shows a wait dialog while it loads the image; Done is only tapped once
        // that dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // its "please wait" while it sets up
        cropper.findViewById(R.id.btn_done).performClick();
        waitFor(() -> cropper.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(p).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The cropped copy is written beside the source with ".crop.jpg" appended, and it must be
        // square.
        Bitmap cropped = BitmapFactory.decodeFile(picture.getPath() + ".crop.jpg");
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // the upload is downloaded again and shown in place of the default picture
        ImageView shown = (ImageView) p.findViewById(R.id.profile_picture);
        // The profile image counts as replaced only when its centre pixel is red, which is what
        // isRed checks.
        waitFor(() -> isRed(shown));
        Bitmap photo = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(photo.getWidth(), photo.getHeight());
    }

    private static boolean isRed(ImageView v) {
        // Returns false while the view holds anything but a bitmap, so the wait simply continues.
        if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Thresholds allow for the JPEG crop and the re-download slightly changing the pure red.
        return Color.red(px) > 200 && Color.green(px) < 50 && Color.blue(px) < 50;
    }

    @Test
    public void logOutClearsTheAccountAndLoginIsAskedAgain() {
        // The admin account is used so the check can also show that logging out drops admin
        // rights.
        login("admin@example.com", "admin123");
        assertTrue(App.isAdmin());
        Activity p = openProfile("admin");
        p.findViewById(R.id.logout).performClick();

        // After logging out, the screen closes, a toast confirms it, and the login status, UID,
        // session id and admin flag are all cleared.
        assertTrue(p.isFinishing());
        assertEquals(p.getString(R.string.successfully_logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(ActMgr.getLoginStatus());
        assertEquals("", ActMgr.getUid(p));
        assertEquals("", Poster.PHPSESSID);
        assertFalse(App.isAdmin());

        // Opening the profile while logged out finishes the screen at once and sends the user to
        // ActivityLogin.
        Activity again = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(ActivityLogin.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // a Facebook user's log-out also closes the Facebook session
        Session s = new Session();
        Session.setActiveSession(s);
        s.open();
        ActMgr.setSource(p, ActMgr.SOURCE_FACEBOOK);
        ActMgr.setLoginStatus(GlobParams.YES_VALUE);
        Activity fb = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        fb.findViewById(R.id.logout).performClick();
        assertTrue(s.isClosed());
        assertFalse(ActMgr.checkLogin(fb, false, -1));
    }
}
