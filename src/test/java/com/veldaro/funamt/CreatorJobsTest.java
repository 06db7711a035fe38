/*
 * Drives the app's three picture creators (GIF captions, memes and captions) end to end under
 * Robolectric with native graphics, against the backend the harness starts. Most tests first make
 * a file into a template through a real upload and admin approval, then reach the creator from the
 * main screen's upload dialog and the template list. They type captions, tap done and pick from
 * the drop-down to save, share or hand the result to the upload screen. Results are checked by
 * decoding the written GIF or the shared picture and counting light or dark pixels, not by
 * comparing exact images.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.GIFEncoder;
import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22 to J25: templates from the picture list, and the GIF, meme and caption creators. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatorJobsTest extends AppHarness {

    /**
     * A flat colour fills every pixel, so the pixel counts later in this class can tell drawn text
     * from the picture under it.
     */
    static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** A GIF of the given colours, one frame each, every frame delay ms. */
    static File gif(String name, int delay, int... colors) throws Exception {
        // Kept in the app's files directory so that upload can read it; FileOutputStream
        // overwrites an earlier file of the same name.
        File f = new File(App.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        GIFEncoder e = new GIFEncoder();
        // One delay for the whole encoder, so every frame carries it; gifCaptionFromATemplateGif
        // reads 300 back from frame 0 of the creator's output.
        e.setDelay(delay);
        e.start(out);
        for (int c : colors) e.addFrame(solid(c, 40, 30));
        // finish runs while the stream is still open, so whatever the encoder writes last reaches
        // the file before close.
        e.finish();
        out.close();
        return f;
    }

    static GifDecoder readGif(String path) throws Exception {
        GifDecoder d = new GifDecoder(App.getApplication());
        FileInputStream in = new FileInputStream(path);
        // Fails the test at once if decoding does not return STATUS_OK; the stream is then closed,
        // and callers read frames and delays from the returned decoder.
        assertEquals(GifDecoder.STATUS_OK, d.read(in));
        in.close();
        return d;
    }

    /**
     * Makes file a template: a user uploads it, then the admin approves it and adds it as a meme
     * with PictureLister's admin calls. Leaves the admin logged in.
     */
    static void template(File file, String top, String bottom) {
        // A fresh account for each template, so calling template eleven times in one test
        // registers eleven distinct e-mails.
        loginNewUser("maker");
        String key = upload("a template picture", file);
        login("admin@example.com", "admin123");
        // Approval with category FUNNY must succeed before the picture is added as a meme. The
        // last argument to admin_do_add_meme is the key from its first dot, so a key such as
        // "abc.gif" passes ".gif".
        assertEquals("100", PictureLister.admin_do_picture_review(key, "FUNNY", "0", "0", "0"));
        assertEquals("100", PictureLister.admin_do_add_meme(key, "1", "Template", top, bottom, "", "", key.substring(key.indexOf('.'))));
    }

    /** Opens the upload dialog from the main screen and picks item; returns the activity it starts. */
    static Intent fromUploadDialog(int item) {
        // setup runs the activity through create, start and resume, so the upload button is laid
        // out and takes the click.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.upload).performClick();
        // The item index selects the creator: callers pass 1 for the GIF creator, 2 for memes and
        // 3 for captions.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Only the intent is returned; the caller still has to build the activity it names.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the first row of the template list once it has loaded; returns the creator it starts. */
    static Intent firstTemplate(Intent listIntent, final String title) {
        final ActivityMemePictureList list = Robolectric.buildActivity(ActivityMemePictureList.class, listIntent).setup().get();
        // The title confirms which creator the list was opened for, and the wait below compares
        // against the same string.
        assertEquals(title, ((TextView) list.findViewById(R.id.title)).getText().toString());
        final ListView rows = list.findViewById(R.id.listview);
        // a meme or caption row opens only once its picture has been cached, as the user sees it
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0 && (title.equals(list.getString(R.string.gif_creator))
                || BitmapFactory.decodeFile(GlobParams.cacheDir() + MD5.getMD5((String) ((Map) rows.getAdapter().getItem(0)).get(PictureLister.MEME_LIST_IMAGE_URL))) != null));
        // A freshly made view for row 0 goes through the list's item-click listener, as a tap
        // would.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    /** Picks an entry of the creator's drop-down that done opened. */
    static void pick(int position) {
        // The popup is the application's latest, so it must be the one the last done tap opened.
        // Positions used here: 0 shares to the app, 1 saves to the gallery, 2 is "more".
        PopupWindow popup = shadowOf(App.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = popup.getContentView().findViewById(R.id.listview);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void gifCaptionFromATemplateGif() throws Exception {
        // 44 frames whose green channel runs 0, 5, 10 … 215, so each frame differs and there are
        // two more than the creator writes.
        int[] colors = new int[44];
        for (int i = 0; i < colors.length; i++) colors[i] = Color.rgb(255, i * 5, 0);
        // Only a top caption is stored with the template; the bottom one is typed in the creator.
        template(gif("dance.gif", 300, colors), "when it works", "");
        Intent open = fromUploadDialog(1);                                          // create_a_gif
        Intent made = firstTemplate(open, App.getApplication().getString(R.string.gif_creator));
        assertEquals(ActivityGifCaptionCreator.class.getName(), made.getComponent().getClassName());

        final ActivityGifCaptionCreator creator = Robolectric.buildActivity(ActivityGifCaptionCreator.class, made).setup().get();
        // The creator's done button has the id refresh; it turns visible only once the GIF is
        // downloaded and decoded.
        final android.view.View done = creator.findViewById(R.id.refresh);
        waitFor(() -> done.getVisibility() == android.view.View.VISIBLE);          // downloaded and decoded
        // The stored caption is shown upper-cased.
        assertEquals("WHEN IT WORKS", ((TextView) creator.findViewById(R.id.display_top_text)).getText().toString());
        ((EditText) creator.findViewById(R.id.input_bottom_text)).setText("every time");
        assertEquals("EVERY TIME", ((TextView) creator.findViewById(R.id.display_bottom_text)).getText().toString());
        // A showing drop-down is taken as the sign that the GIF has been written to the cache file
        // read below.
        done.performClick();
        final String written = GlobParams.cacheDir() + "temp_gif_creation.gif";
        waitFor(() -> shadowOf(App.getApplication()).getLatestPopupWindow() != null
                && shadowOf(App.getApplication()).getLatestPopupWindow().isShowing());
        GifDecoder back = readGif(written);
        // 44 frames went in, 42 come out.
        assertEquals(42, back.getFrameCount());                                     // at most 42 frames are written
        assertEquals(300, back.getDelay(0));
        // textLines counts runs of rows with dark pixels; the frames are red-orange with red at
        // 255, so none is dark, and two runs mean two captions.
        assertEquals(2, textLines(back.getFrame(0)));                               // both captions, under the picture

        pick(1);                                                                    // save to gallery
        assertEquals(creator.getString(R.string.successfully_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        // Saving puts the GIF in the Funpica folder of external storage; exactly one file is
        // expected there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Funpica").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".gif"));
        // Done is tapped again before each pick, so each choice is made from a newly opened
        // drop-down.
        done.performClick();
        pick(2);                                                                    // more: system share
        Intent chooser = shadowOf(creator).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        done.performClick();
        pick(0);                                                                    // share to the app
        Intent upload = shadowOf(creator).getNextStartedActivity();
        assertEquals(ActivityUploadPhoto.class.getName(), upload.getComponent().getClassName());
        assertEquals(written, upload.getStringExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL));
        // After handing the GIF to the upload screen the creator finishes.
        assertTrue(creator.isFinishing());
    }

    /** Pixels of the picture with every colour channel above (light) or below (dark) 128. */
    static int count(Bitmap b, int top, int bottom, boolean light) {
        // Rows run from top inclusive to bottom exclusive. A channel of exactly 128 counts neither
        // way, so grey (128, 128, 128) is neither light nor dark.
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                boolean l = Color.red(c) > 128 && Color.green(c) > 128 && Color.blue(c) > 128;
                boolean d = Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128;
                if (light ? l : d) n++;
            }
        return n;
    }

    /** Runs of rows holding dark (text) pixels. */
    static int textLines(Bitmap b) {
        // A new line starts each time a row with dark pixels follows one without; dark rows 0, 1,
        // 1, 0, 1 give 2 lines.
        int lines = 0;
        boolean inText = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean dark = count(b, y, y + 1, false) > 0;
            if (dark && !inText) lines++;
            inText = dark;
        }
        return lines;
    }

    @Test
    public void gifCreatorClosedWithoutInputOrWhileDecoding() throws Exception {
        // Started with no extras, the creator finishes itself at once.
        assertTrue(Robolectric.buildActivity(ActivityGifCaptionCreator.class).setup().get().isFinishing());

        // destroyed (as by a rotation) while its GIF is decoded: the decoding dialog goes with it
        String url = "http://127.0.0.1:1/spin.gif";
        // The GIF is put in the cache under the MD5 of the URL, where the creator looks for that
        // URL's file.
        java.nio.file.Files.copy(gif("spin.gif", 100, Color.RED, Color.GREEN).toPath(),
                new File(GlobParams.cacheDir() + MD5.getMD5(url)).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Only create is run, so the activity is still decoding when it is destroyed below.
        ActivityController<ActivityGifCaptionCreator> rotated = Robolectric.buildActivity(ActivityGifCaptionCreator.class,
                new Intent().putExtra(ActivityGifCaptionCreator.KEY_INPUT_IMAGE_URL, url)).create();
        // The latest dialog is taken to be the decoding dialog the creator opened.
        Dialog decoding = ShadowDialog.getLatestDialog();
        assertTrue(decoding.isShowing());
        rotated.destroy();
        // Destroying the activity must dismiss that dialog as well.
        assertTrue(!decoding.isShowing());
    }

    @Test
    public void memeFromATemplatePicture() throws Exception {
        // The first device picture is a 300 by 200 pure blue image.
        File picture = new File(UploadJobsTest.devicePictures(300, 200, Color.BLUE)[0]);
        template(picture, "one does not simply", "");
        Intent open = fromUploadDialog(2);                                          // meme_creator
        Intent made = firstTemplate(open, App.getApplication().getString(R.string.meme_creator));
        assertEquals(ActivityMemeCreator.class.getName(), made.getComponent().getClassName());

        // Memes show the template's top text at once; the bottom text comes from the edit box.
        ActivityMemeCreator creator = Robolectric.buildActivity(ActivityMemeCreator.class, made).setup().get();
        assertEquals("ONE DOES NOT SIMPLY", ((TextView) creator.findViewById(R.id.display_top_text)).getText().toString());
        ((EditText) creator.findViewById(R.id.input_bottom_text)).setText("make a meme");
        assertEquals("MAKE A MEME", ((TextView) creator.findViewById(R.id.display_bottom_text)).getText().toString());
        Bitmap drawn = drawnForShare(creator);                                      // more: system share
        int h = drawn.getHeight();
        // Pure blue has red and green at 0, so it is never light: light pixels can come only from
        // the drawn words, expected in the top and bottom quarters and nearly absent from the
        // middle half.
        assertTrue(count(drawn, 0, h / 4, true) > 50);                             // white words on the blue picture
        assertTrue(count(drawn, h * 3 / 4, h, true) > 50);
        assertTrue(count(drawn, h / 4, h * 3 / 4, true) < 5);

        savedThenSharedToTheApp(creator);
    }

    @Test
    public void captionFromATemplateOrADevicePicture() throws Exception {
        String picture = UploadJobsTest.devicePictures(300, 200, Color.BLUE)[0];
        // A template with no stored text, since captions are typed in the creator.
        template(new File(picture), "", "");
        Intent open = fromUploadDialog(3);                                          // caption_creator
        Intent fromList = firstTemplate(open, App.getApplication().getString(R.string.caption_creator));
        assertEquals(ActivityCaptionCreator.class.getName(), fromList.getComponent().getClassName());

        // The same list intent is opened again to take the other path: a picture picked from the
        // device.
        ActivityMemePictureList list = Robolectric.buildActivity(ActivityMemePictureList.class, open).setup().get();
        // The floating button opens the file browser for a result; pickInFileBrowser builds the
        // result it returns.
        list.findViewById(R.id.fab).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult browse = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(browse.intent, Activity.RESULT_OK, UploadJobsTest.pickInFileBrowser(browse.intent));
        Intent made = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityCaptionCreator.class.getName(), made.getComponent().getClassName());
        // The caption creator gets the path under ActivityMemeCreator's key.
        assertEquals(picture, made.getStringExtra(ActivityMemeCreator.KEY_INPUT_IMAGE));

        ActivityCaptionCreator creator = Robolectric.buildActivity(ActivityCaptionCreator.class, made).setup().get();
        ((EditText) creator.findViewById(R.id.input_top_text)).setText("me on monday");
        ((EditText) creator.findViewById(R.id.input_bottom_text)).setText("me on friday");
        assertEquals("ME ON MONDAY", ((TextView) creator.findViewById(R.id.display_top_text)).getText().toString());
        Bitmap drawn = drawnForShare(creator);                                      // more: system share
        // Pure blue has blue at 255, so it is not dark either; two dark runs mean captions above
        // and below the picture.
        assertEquals(2, textLines(drawn));                                          // above and below the picture
        savedThenSharedToTheApp(creator);
    }

    @Test
    public void gifFromPickedPictures() throws Exception {
        loginNewUser("animator");
        // Three 60 by 40 device pictures (red, green, blue) for the file browser to list.
        UploadJobsTest.devicePictures(60, 40, Color.RED, Color.GREEN, Color.BLUE);
        Intent open = fromUploadDialog(1);                                          // create_a_gif
        ActivityMemePictureList list = Robolectric.buildActivity(ActivityMemePictureList.class, open).setup().get();
        list.findViewById(R.id.fab).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult browse = shadowOf(list).getNextStartedActivityForResult();
        ActivityFileBrowser browser = Robolectric.buildActivity(ActivityFileBrowser.class, browse.intent).setup().get();
        android.widget.GridView grid = browser.findViewById(R.id.gallery_view);
        assertEquals(3, grid.getAdapter().getCount());                              // no camera tile
        // The first two tiles are selected through their click views.
        for (int i = 0; i < 2; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.click_view).performClick();
        // The browser's refresh button is its done action.
        browser.findViewById(R.id.refresh).performClick();                          // done
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(list).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        Intent made = shadowOf(list).getNextStartedActivity();
        // Both selected paths reach the GIF creator.
        assertEquals(2, made.getStringArrayExtra(ActivityGifCaptionCreator.KEY_INPUT_IMAGE_LIST).length);

        ActivityGifCaptionCreator creator = Robolectric.buildActivity(ActivityGifCaptionCreator.class, made).setup().get();
        ((EditText) creator.findViewById(R.id.input_top_text)).setText("red");
        ((EditText) creator.findViewById(R.id.input_bottom_text)).setText("then green");
        creator.findViewById(R.id.refresh).performClick();
        waitFor(() -> shadowOf(App.getApplication()).getLatestPopupWindow() != null
                && shadowOf(App.getApplication()).getLatestPopupWindow().isShowing());
        GifDecoder back = readGif(GlobParams.cacheDir() + "temp_gif_creation.gif");
        assertEquals(2, back.getFrameCount());
        // Each picked picture becomes one frame of 1200 ms.
        assertEquals(1200, back.getDelay(0));                                       // a picture's frame time
    }

    @Test
    public void templateListAddsTheNextPageOnTheUiThreadAndItsFooterOpensNothing() throws Exception {
        File png = SocialJobsTest.png();
        // Eleven templates give the list more than ten rows, which nextPageOnUiThread waits for
        // before asking for the next page.
        for (int i = 0; i < 11; i++) template(png, "", "");
        ActivityMemePictureList list = Robolectric.buildActivity(ActivityMemePictureList.class).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // handleUiMessage is the handler the list's load posts its page to.
        nextPageOnUiThread(rows, list.handleUiMessage);
        // After the next page the last row is the footer; tapping it must start no creator.
        int footer = rows.getAdapter().getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(footer, null, rows), footer, footer);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    /** Done, then save to gallery; done, then share to the app: the upload screen gets the drawn tmp.jpg, the creator closes. */
    static void savedThenSharedToTheApp(Activity creator) {
        // Saving comes first because sharing to the app finishes the creator.
        creator.findViewById(R.id.refresh).performClick();
        pick(1);                                                                    // save to gallery
        assertEquals(creator.getString(R.string.successfully_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        creator.findViewById(R.id.refresh).performClick();
        pick(0);                                                                    // share to the app
        Intent upload = shadowOf(creator).getNextStartedActivity();
        assertEquals(ActivityUploadPhoto.class.getName(), upload.getComponent().getClassName());
        // Memes and captions hand the upload screen the tmp.jpg they drew in the cache directory.
        assertEquals(GlobParams.cacheDir() + "tmp.jpg", upload.getStringExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL));
        assertTrue(creator.isFinishing());
    }

    /** Done, then "more": the picture the creator drew for the system share. */
    static Bitmap drawnForShare(Activity creator) {
        creator.findViewById(R.id.refresh).performClick();
        pick(2);
        // The chooser wraps the send intent; the drawn file's path is taken from its EXTRA_STREAM
        // URI.
        Intent send = shadowOf(creator).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return BitmapFactory.decodeFile(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void anEmptyCaptionAsEachCreatorHandlesIt() throws Exception {
        String picture = UploadJobsTest.devicePictures(300, 200, Color.BLUE)[0];
        // One intent with a 300 by 200 blue device picture serves the meme and caption creators.
        Intent in = new Intent().putExtra(ActivityMemeCreator.KEY_INPUT_IMAGE, picture);

        // meme, logged out: sharing to the app asks for a login and the placeholders show again
        ActivityMemeCreator out = Robolectric.buildActivity(ActivityMemeCreator.class, in).setup().get();
        // No account has logged in yet in this test, so sharing to the app leads to the login
        // screen.
        out.findViewById(R.id.refresh).performClick();
        pick(0);
        assertEquals(ActivityLogin.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertEquals(android.view.View.VISIBLE, out.findViewById(R.id.display_top_text).getVisibility());
        // Logged in from here on, so the drawings below reach the share step.
        loginNewUser("blank");

        // meme: the placeholders show while editing but are left out of the picture
        ActivityMemeCreator meme = Robolectric.buildActivity(ActivityMemeCreator.class, in).setup().get();
        EditText top = meme.findViewById(R.id.input_top_text);
        // Setting text and then clearing it runs the edit box's change handling down to empty,
        // which brings the placeholder back.
        top.setText("gone");
        top.setText("");
        TextView shown = meme.findViewById(R.id.display_top_text);
        assertEquals("TOP TEXT", shown.getText().toString());
        Bitmap drawn = drawnForShare(meme);
        // No light pixel at all: the placeholders are not drawn, and the blue picture has none.
        assertEquals(0, count(drawn, 0, drawn.getHeight(), true));
        assertEquals(android.view.View.VISIBLE, shown.getVisibility());

        // caption: the placeholders are drawn into the picture, dark on white above and below it
        ActivityCaptionCreator caption = Robolectric.buildActivity(ActivityCaptionCreator.class, in).setup().get();
        assertEquals("TITLE TEXT", ((TextView) caption.findViewById(R.id.display_top_text)).getText().toString());
        drawn = drawnForShare(caption);
        // Dark pixels in the top and bottom fifths come from the placeholders drawn on white, as
        // blue is never dark.
        assertTrue(count(drawn, 0, drawn.getHeight() / 5, false) > 50);
        assertTrue(count(drawn, drawn.getHeight() * 4 / 5, drawn.getHeight(), false) > 50);

        // GIF: likewise, the placeholders are drawn into every frame
        Intent frames = new Intent().putExtra(ActivityGifCaptionCreator.KEY_INPUT_IMAGE_LIST, new String[]{picture});
        ActivityGifCaptionCreator gif = Robolectric.buildActivity(ActivityGifCaptionCreator.class, frames).setup().get();
        // The GIF creator's bottom placeholder is SUBTITLE.
        assertEquals("SUBTITLE", ((TextView) gif.findViewById(R.id.display_bottom_text)).getText().toString());
        gif.findViewById(R.id.refresh).performClick();
        // The written GIF is read once the drop-down shows.
        waitFor(() -> shadowOf(App.getApplication()).getLatestPopupWindow().isShowing());
        drawn = readGif(GlobParams.cacheDir() + "temp_gif_creation.gif").getFrame(0);
        // Its first frame has dark placeholder text in its bottom third.
        assertTrue(count(drawn, drawn.getHeight() * 2 / 3, drawn.getHeight(), false) > 50);
    }
}
