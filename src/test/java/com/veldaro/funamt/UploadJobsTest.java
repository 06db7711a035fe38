package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.soundcloud.android.crop.CropImageActivity;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.http.RequestParams;
import com.veldaro.notification.UploadNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J20 upload, J21 view/crop: from the upload dialog to the user's uploads list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest extends AppHarness {

    /** The device's pictures as the media store lists them (test-side fake provider). */
    public static class FakeMedia extends ContentProvider {
        /**
         * Static and shared across tests; devicePictures clears it before adding new paths.
         */
        static final List<String> PATHS = new ArrayList<String>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order: every query returns all paths, in
         * insertion order, in the one DATA column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : PATHS) c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Writes real picture files of one colour each; they are then the device's pictures. */
    static String[] devicePictures(int w, int h, int... colors) throws Exception {
        // Registering under the media store authority sends the app's media queries to this
        // provider.
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        // Clearing first keeps pictures from an earlier test out of the listing and restarts file
        // names at picture0.png.
        FakeMedia.PATHS.clear();
        for (int color : colors) {
            // Names follow the list size, so the colours give picture0.png, picture1.png and so
            // on; earlier files of the same name are overwritten.
            File f = new File(App.getApplication().getFilesDir(), "picture" + FakeMedia.PATHS.size() + ".png");
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            FakeMedia.PATHS.add(f.getAbsolutePath());
        }
        return FakeMedia.PATHS.toArray(new String[0]);
    }

    /** Picks the first device picture in a single-select file browser, as a tap on its tile. */
    static Intent pickInFileBrowser(Intent browserIntent) {
        ActivityFileBrowser browser = Robolectric.buildActivity(ActivityFileBrowser.class, browserIntent).setup().get();
        GridView grid = browser.findViewById(R.id.gallery_view);
        // Taps the last tile; with one device picture this is always that picture.
        int tile = grid.getAdapter().getCount() - 1;     // the camera tile, when wanted, comes first
        grid.getAdapter().getView(tile, null, grid).findViewById(R.id.click_view).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        return shadowOf(browser).getResultIntent();
    }

    /** Opens the upload dialog on a screen with an upload button and takes "choose existing". */
    static IntentForResult chooseExisting(Activity screen) {
        screen.findViewById(R.id.upload).performClick();
        // Item 0 of the upload dialog is "choose existing".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult browse = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityFileBrowser.class.getName(), browse.intent.getComponent().getClassName());
        return browse;
    }

    @Test
    public void uploadFromTheDialogReachesTheUploadsList() throws Exception {
        loginNewUser("uploader");
        String picture = devicePictures(64, 48, Color.RED)[0];
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        IntentForResult browse = chooseExisting(main);
        Intent picked = pickInFileBrowser(browse.intent);
        assertEquals(picture, picked.getStringExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM));
        shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, picked);

        Intent up = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityUploadPhoto upload = Robolectric.buildActivity(ActivityUploadPhoto.class, up).setup().get();
        EditText text = upload.findViewById(R.id.text);
        // The toast asks for at least 10 letters, so 9 is one too few.
        text.setText("too short");                                                  // 9 characters
        upload.findViewById(R.id.refresh).performClick();
        assertEquals(String.format(upload.getString(R.string.please_enter_atlease_x_letters_for_image_descrition), "10"),
                ShadowToast.getTextOfLatestToast());
        // The screen stays open after a too short title, so it can be corrected.
        assertTrue(!upload.isFinishing());
        text.setText("A red holiday picture");
        upload.findViewById(R.id.refresh).performClick();
        assertTrue(upload.isFinishing());

        final ShadowNotificationManager notes = shadowOf((NotificationManager) upload.getSystemService(Context.NOTIFICATION_SERVICE));
        // Right after the tap the single notification is still the ongoing one, before the upload
        // has finished.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notes.getAllNotifications().get(0).flags);   // while it uploads
        // The flags switch to exactly FLAG_AUTO_CANCEL only once the upload has finished.
        waitFor(() -> notes.getAllNotifications().get(0).flags == Notification.FLAG_AUTO_CANCEL);
        Notification done = notes.getAllNotifications().get(0);
        // contentView is a RemoteViews; inflating it is the way to read its text and progress bar.
        android.view.View shown = done.contentView.apply(upload, null);
        assertEquals(upload.getString(R.string.successfully_uploaded), ((TextView) shown.findViewById(R.id.text)).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) shown.findViewById(R.id.progress)).getProgress());

        // the notification opens the user's uploads, where the picture is listed
        Intent uploads = shadowOf(done.contentIntent).getSavedIntent();
        ActivityMyThings mine = Robolectric.buildActivity(ActivityMyThings.class, uploads).setup().get();
        final ListView list = mine.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Map row = (Map) list.getAdapter().getItem(0);
        assertEquals("A red holiday picture", row.get(PictureLister.TITLE));
        // The list rows hold strings, so the 64-pixel width of the picture appears as "64".
        assertEquals("64", row.get(PictureLister.IMAGE_WIDTH));
    }

    @Test
    public void eachFailedUploadReopensItsOwnTitleAndPicture() throws Exception {
        String[] pictures = devicePictures(64, 48, Color.RED, Color.GREEN);
        for (int n = 0; n < 2; n++) {                       // nobody is logged in, so the backend refuses both
            RequestParams params = App.getHttpClient().get_params();
            params.put("file", new File(pictures[n]));
            params.put("TITLE", "failed upload " + n);
            UploadNotifier.uploadHandler(App.getApplication(), params);
        }
        final ShadowNotificationManager notes = shadowOf((NotificationManager) App.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for two separate notifications, one per upload, both finished.
        waitFor(() -> notes.size() == 2 && notes.getAllNotifications().stream().allMatch(n -> n.flags == Notification.FLAG_AUTO_CANCEL));
        Set<String> titles = new HashSet<String>();
        for (Notification n : notes.getAllNotifications()) {
            Intent retry = shadowOf(n.contentIntent).getSavedIntent();
            String title = retry.getStringExtra(ActivityUploadPhoto.KEY_INPUT_TEXT);
            titles.add(title);
            // The title's last digit is the index n of its picture; this reads only titles ending
            // in 0 to 9.
            assertEquals(pictures[title.charAt(title.length() - 1) - '0'], retry.getStringExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL));
        }
        // The comparison uses a set, so the order of the notifications is not relied on.
        assertEquals(new HashSet<String>(Arrays.asList("failed upload 0", "failed upload 1")), titles);
    }

    @Test
    public void myUploadsListHandsThePickedPictureOn() throws Exception {
        loginNewUser("collector");
        String picture = devicePictures(64, 48, Color.GREEN)[0];
        // Opens the uploads list directly via KEY_WHAT.
        Intent uploads = new Intent().putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS);
        ActivityMyThings mine = Robolectric.buildActivity(ActivityMyThings.class, uploads).setup().get();
        IntentForResult browse = chooseExisting(mine);
        shadowOf(mine).receiveResult(browse.intent, Activity.RESULT_OK, pickInFileBrowser(browse.intent));
        IntentForResult up = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(ActivityUploadPhoto.class.getName(), up.intent.getComponent().getClassName());
        assertEquals(picture, up.intent.getStringExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL));
    }

    @Test
    public void loggedOutTheUploadAsksForLoginFirst() throws Exception {
        devicePictures(64, 48, Color.GREEN);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        IntentForResult browse = chooseExisting(main);
        shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, pickInFileBrowser(browse.intent));
        Intent up = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityUploadPhoto upload = Robolectric.buildActivity(ActivityUploadPhoto.class, up).setup().get();
        // Logged out, the upload screen starts the login screen and finishes with RESULT_CANCELED.
        assertEquals(ActivityLogin.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }

    /** A two-finger pinch that spreads the fingers from 100 px to 400 px apart around the centre. */
    static void pinchOut(android.view.View v) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new android.view.MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new android.view.MotionEvent.PointerCoords();
            pc[i].y = cy;
        }
        for (int step = 0; step <= 10; step++) {
            // half runs from 50 to 200 in steps of 15, so the fingers go from 100 to 400 px apart,
            // a 4 times spread.
            float half = 50 + step * 15;
            pc[0].x = cx - half;
            pc[1].x = cx + half;
            // The second finger goes down as pointer index 1, encoded by shifting the index into
            // the action.
            int action = step == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : android.view.MotionEvent.ACTION_MOVE;
            // The first finger goes down alone: with a pointer count of 1 only pp[0] and pc[0] are
            // used.
            if (step == 0) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
            // The events come 20 ms apart, from 0 to 200 ms.
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Pointer index 1 lifts first; then ACTION_UP lifts the last finger, ending the gesture.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 250, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 260, android.view.MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float scaleOf(android.widget.ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Only the horizontal scale is read; with uniform scaling it is the zoom factor.
        return m[android.graphics.Matrix.MSCALE_X];
    }

    @Test
    public void viewerKeepsAGifItCannotDecode() throws Exception {
        File broken = new File(App.getApplication().getFilesDir(), "broken.gif");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // The bytes are not an image, so decoding is bound to fail.
            out.write("not a picture".getBytes());
        }
        Intent view = new Intent().putExtra(ActivityImageViewer.KEY_INPUT_IMAGE_URI, broken.getPath());
        Robolectric.buildActivity(ActivityImageViewer.class, view).setup();
        // The viewer's dialog closes once decoding has failed; the file must still be there
        // afterwards.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());   // decoding has failed
        assertTrue(broken.exists());
    }

    @Test
    public void viewerZoomsAndTheUploadUsesTheCrop() throws Exception {
        loginNewUser("cropper");
        String picture = devicePictures(200, 100, Color.BLUE)[0];
        Intent up = new Intent().putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, picture);
        ActivityUploadPhoto upload = Robolectric.buildActivity(ActivityUploadPhoto.class, up).setup().get();
        upload.findViewById(R.id.image).performClick();
        IntentForResult view = shadowOf(upload).getNextStartedActivityForResult();
        ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, view.intent).setup().get();

        android.widget.ImageView image = viewer.findViewById(R.id.image);
        float fitted = scaleOf(image);
        pinchOut(image);
        // A single pinch must zoom in by more than 1.5 times the fitted scale.
        assertTrue(scaleOf(image) > fitted * 1.5f);
        pinchOut(image);
        pinchOut(image);
        // Three pinches could spread well past 4 times in all, so this checks the limit rather
        // than one pinch.
        assertEquals(fitted * 4f, scaleOf(image), 0.01f);                           // at most 4 times

        viewer.findViewById(R.id.crop_button).performClick();
        IntentForResult cropping = shadowOf(viewer).getNextStartedActivityForResult();
        final Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        // cropView is a private field of the crop library; it is set once the picture has loaded,
        // which happens in the background.
        waitFor(() -> ReflectionHelpers.getField(crop, "cropView") != null);      // the crop frame is up
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor(() -> crop.isFinishing());
        shadowOf(viewer).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The picture is 200 x 100, so the short side 100 gives 100 * 4/5 = 80.
        assertEquals(80, image.getDrawable().getIntrinsicWidth());                  // the library's default: 4/5 of the short side
        // Finishing the viewer returns RESULT_OK together with the cropped picture.
        viewer.finish();                                                            // leaving the viewer
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(upload).receiveResult(view.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        ((EditText) upload.findViewById(R.id.text)).setText("The cropped middle part");
        upload.findViewById(R.id.refresh).performClick();
        final ShadowNotificationManager notes = shadowOf((NotificationManager) upload.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notes.getAllNotifications().get(0).flags == Notification.FLAG_AUTO_CANCEL);
        // Reads the user's uploads straight from the backend; row 0 is the upload just made.
        Map row = (Map) PictureLister.getPersonalThings(ActivityMyThings.VALUE_UPLOADS, ActMgr.getUid(upload), "0", "").get(0);
        // 80 x 80 shows the upload sent the square crop, not the 200 x 100 original.
        assertEquals("80", row.get(PictureLister.IMAGE_WIDTH));
        assertEquals("80", row.get(PictureLister.IMAGE_HEIGHT));
    }
}
