/*
 * Static helpers for an Android photo app: Java-serialized objects saved to and loaded from
 * private app storage or arbitrary paths, copies of assets, files and streams, and images exported
 * to a public folder and announced to the media scanner. The share, upload and report methods
 * build AlertDialogs or a PopupMenu whose click index selects the action. That action is opening a
 * web page, sending a file, launching a creation screen or submitting a report on a background
 * thread. The methods share no mutable state. Each failure is reported through a false or null
 * return, or swallowed, instead of an exception.
 */
package com.veldaro.moody.calls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.veldaro.funamt.ActivityFileBrowser;
import com.veldaro.funamt.ActivityMemePictureList;
import com.veldaro.funamt.ActivityWebView;
import com.veldaro.funamt.App;
import com.veldaro.moody.adapters.SimpleIconTextAdpt;
import com.veldaro.moody.facilities.MD5;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and one static tag string, so callers use it without an instance.
 */
public class PublicCalls {
    public static String TAG = "PublicCalls";

    @SuppressLint("NewApi")
    public static boolean setBackground(View v, Bitmap image) {
        boolean res = false;
        if (image == null)
            res = false;

        else {
            Drawable drawable = new BitmapDrawable(v.getContext().getResources(), image);

            // setBackground exists only from API 16, the level just above ICE_CREAM_SANDWICH_MR1;
            // older devices fall back to the deprecated setter.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                v.setBackground(drawable);

            } else {
                v.setBackgroundDrawable(drawable);

            }
            res = true;

        }
        return res;
    }

    /**
     * Serializes object into the app's private internal storage under the plain name file,
     * replacing any previous content; readObjectFromFile reads it back. Any exception, such as a
     * non-Serializable object, yields false.
     */
    public static boolean writeObjectToFile(String file, Object object) {
        boolean res = false;

        try (FileOutputStream fos = App.getApplication().openFileOutput(file,
                Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            // Closing the object stream also closes fos; the later try-with-resources close of fos
            // has no further effect.
            os.close();
            res = true;
        } catch (Exception e) {
        }
        return res;

    }

    /**
     * Writes obj with Java serialization to the full path to, as opposed to the private-storage
     * name used by writeObjectToFile; read_object is the matching reader. It returns true only
     * after the stream is written and closed. Each earlier failure closes whatever was opened and
     * returns false.
     */
    public static boolean write_object(Context context, Object obj, String to) {
        boolean res = false;

        File f = new File(to);

        // create file if does not exist, delete if exists.
        if (f.exists()) {
            // The old file is deleted here; the FileOutputStream below creates it again empty.
            f.delete();
        } else {
            try {
                // A missing parent directory or no permission makes creation fail, which ends the
                // write with false.
                if (!f.createNewFile())
                    return res;
            } catch (IOException e) {
                return res;
            }
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            return res;
        }
        ObjectOutputStream os;
        try {
            // The ObjectOutputStream constructor already writes the serialization header, so it
            // can fail with an IOException before any object is written.
            os = new ObjectOutputStream(fos);
        } catch (IOException e) {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            return res;
        }
        try {
            os.writeObject(obj);
        } catch (IOException e) {
            if (os != null)
                try {
                    os.close();
                } catch (Exception ex) {
                }
            return res;
        }
        try {
            os.close();
            res = true;
        } catch (IOException e) {
        }

        return res;
    }

    /**
     * Returns the object stored at the path object_to_read, or null when the file is absent, the
     * header or class cannot be read, or the final close fails. A null result therefore cannot
     * tell a missing file from a damaged one.
     */
    public static Object read_object(Context context, String object_to_read) {
        File f = new File(object_to_read);

        // if does not exist return null
        if (!f.exists())
            return null;
        Object o = null;

        FileInputStream fis;
        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException e1) {
            return o;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
        } catch (Exception e1) {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            return null;
        }
        try {
            // readObject can throw ClassNotFoundException when the stored class is not available,
            // so every exception type is caught and maps to null.
            o = is.readObject();
        } catch (Exception e) {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            if (is != null)
                try {
                    is.close();
                } catch (Exception ex) {
                }
            return null;
        }
        try {
            is.close();
        } catch (IOException e) {
            o = null;
        }
        return o;
    }

    /**
     * Counterpart of writeObjectToFile: it opens the name inside private app storage, and any
     * failure, including a missing file, gives null.
     */
    public static Object readObjectFromFile(String file) {
        Object o;
        try (FileInputStream fis = App.getApplication().openFileInput(file)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            o = is.readObject();
            is.close();
        } catch (Exception e) {
            o = null;
        }
        return o;

    }

    /**
     * Copies an asset bundled with the app to the absolute path toFile. It returns true only after
     * the whole stream is written, flushed and both streams are closed.
     */
    public static boolean CopyAssets(String assetName, String toFile) {
        boolean res = false;
        InputStream input;
        try {
            input = App.getApplication().getAssets().open(assetName);

        } catch (IOException e) {
            return res;
        }

        OutputStream output;
        try {
            output = new FileOutputStream(toFile);

        } catch (FileNotFoundException e) {
            try {
                input.close();
            } catch (IOException ex) {
            }
            return res;
        }

        // The copy runs in 1024-byte chunks and stops when read returns zero or less; end of
        // stream is reported as -1.
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
            res = true;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Overwrites dtFile with the bytes of srFile in 4096-byte chunks. A missing source or an IO
     * error is swallowed, so callers get no signal of failure.
     */
    public static void copyFile(String srFile, String dtFile) {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);
        try (InputStream in = new FileInputStream(f1);
                // For Overwrite the file.
                OutputStream out = new FileOutputStream(f2)) {

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException ex) {
        } catch (IOException e) {
        }
    }

    /**
     * Copies the file at from into the Funpica folder of external storage under to_name. It then
     * asks the media scanner to index it so galleries list the picture.
     */
    static public boolean save_image(String from, String to_name) {
        boolean res = false;

        String to_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Funpica/";

        File file = new File(to_file);

        // The folder must exist or be created, and then be writable; otherwise nothing is copied
        // and false is returned.
        if (file.exists() || file.mkdirs()) {
            if (file.canWrite()) {

                // copyFile gives no result, so true below means only that the folder was usable.
                PublicCalls.copyFile(from, to_file + to_name);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(to_file + to_name));
                mediaScanIntent.setData(contentUri);
                App.getApplication().sendBroadcast(mediaScanIntent);
                res = true;
            }
        }
        return res;

    }

    /**
     * Encodes bitmap as JPEG at quality 100 into the Funpica folder, so to_name should carry a
     * matching extension. It returns false if opening, compressing or closing the file throws.
     */
    static public boolean save_image(Bitmap bitmap, String to_name) {
        boolean res = false;

        String to_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Funpica/";

        File file = new File(to_file);

        if (file.exists() || file.mkdirs()) {
            if (file.canWrite()) {
                FileOutputStream out;
                try {
                    out = new FileOutputStream(new File(to_file + to_name));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                    return res;
                }

                // The scan broadcast is sent only after the file is fully written and closed, so
                // the scanner sees the complete image.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(to_file + to_name));
                mediaScanIntent.setData(contentUri);
                App.getApplication().sendBroadcast(mediaScanIntent);
                res = true;
            }
        }

        return res;

    }

    /**
     * Builds a chooser limited to the apps that handle intent, minus the package exclude. The
     * first remaining target becomes the chooser's main intent and the rest are passed as initial
     * intents. Example: handlers A, B and C with B excluded give targets A and C; A seeds the
     * chooser and C goes into EXTRA_INITIAL_INTENTS. At least one handler must remain, because
     * remove(0) is called on the list.
     */
    public static Intent query_intent_list(Context context, Intent intent, String title, String exclude) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

        for (int i = 0; i < resInfo.size(); i++) {
            // Copy the intent for each handling package except the excluded one
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            if (packageName.equals(exclude))
                continue;

            // Each copy carries only the action, the MIME type and the extras of the original, and
            // is pinned to one package with setPackage.
            Intent target = new Intent(intent.getAction());
            target.setType(intent.getType());
            if (intent.getExtras() != null)
                target.putExtras(intent.getExtras());

            target.setPackage(packageName);

            targetedShareIntents.add(target);

        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        return chooserIntent;
    }

    /**
     * Same chooser construction as the single-package overload, but every package listed in
     * exclude is skipped.
     */
    public static Intent query_intent_list(Context context, Intent intent, String title, String[] exclude) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

        for (int i = 0; i < resInfo.size(); i++) {
            // Copy the intent for each handling package except the excluded ones
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            // The array is wrapped as a list on each iteration only to use contains, which
            // compares names with equals.
            if (Arrays.asList(exclude).contains(packageName))
                continue;

            Intent target = new Intent(intent.getAction());
            target.setType(intent.getType());
            if (intent.getExtras() != null)
                target.putExtras(intent.getExtras());

            target.setPackage(packageName);

            targetedShareIntents.add(target);

        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        return chooserIntent;
    }

    /**
     * Copies until read returns -1 and leaves both streams open for the caller to close. An
     * exception ends the copy silently, possibly after only part of the data was written.
     */
    public static void copyStream(InputStream is, OutputStream os) {

        try {
            final int buffer_size = 1024;

            byte[] bytes = new byte[buffer_size];

            while (true) {

                int count = is.read(bytes, 0, buffer_size);

                if (count == -1)

                    break;

                os.write(bytes, 0, count);

            }
        } catch (Exception ex) {
        }

    }

    /**
     * Shows a share dialog for one picture with web options for four networks, plus an "other"
     * option. That fifth option appears only when the cached image can be copied to a temp file
     * for a local send intent. A click opens ActivityWebView with the matching share link, or
     * fires ACTION_SEND with the file.
     */
    public static void share(final Context context, String image_id, final String image_url, String file_type, String photo_description) {
        // An empty or null description is replaced with default text, so the tweet and Pinterest
        // texts are never blank.
        if (photo_description == null || photo_description.length() == 0)
            photo_description = "too funny!";

        final String web_url = "http://funpics.example/viewer_m.php?picture=" + image_id;
        final String fb_url = "https://www.facebook.com/sharer/sharer.php?u=" + web_url;
        final String gp_url = "https://plus.google.com/share?url=" + web_url;
        // The tweet text and the description are encoded, so spaces, ampersands or hash marks in
        // photo_description stay part of their parameter.
        final String tw_url = "https://twitter.com/intent/tweet?text=" + Uri.encode(photo_description + " \n " + web_url);
        final String pi_url = "https://pinterest.com/pin/create/button/?url=" + web_url +
                "&media=" + image_url +
                "&description=" + Uri.encode(photo_description);

        // If the image is in the cache, copy it to a temp file so it can also be shared through other apps;
        // otherwise only the web sharing options are offered.
        final String from_file = GlobParams.cacheDir() + MD5.getMD5(image_url);

        // file_type is appended as-is, for example ".jpg", giving a temp name the receiving app
        // can recognise.
        final String to_file = GlobParams.cacheDir() + "temp_image" + file_type;
        final File copied_file = new File(to_file);
        // Deleting first makes the exists check after copyFile show whether this copy succeeded,
        // rather than finding an older temp file.
        copied_file.delete();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The order of the titles and icons must match the switch cases in the click listener: 0
        // Facebook, 1 Twitter, 2 Google+, 3 Pinterest, 4 other.
        String titles_more[] =
                {
                        context.getString(R.string.facebook),
                        context.getString(R.string.twitter),
                        context.getString(R.string.google_plus),
                        context.getString(R.string.pinterest),
                        context.getString(R.string.other)};

        int icons_more[] =
                {
                        R.drawable.ic_fb_64,
                        R.drawable.ic_twitter_64,
                        R.drawable.ic_gplus_64,
                        R.drawable.ic_pinterest_64,
                        R.drawable.ic_more_black_128,};

        String titles_no_more[] =
                {
                        context.getString(R.string.facebook),
                        context.getString(R.string.twitter),
                        context.getString(R.string.google_plus),
                        context.getString(R.string.pinterest)};

        int icons_no_more[] =
                {
                        R.drawable.ic_fb_64,
                        R.drawable.ic_twitter_64,
                        R.drawable.ic_gplus_64,
                        R.drawable.ic_pinterest_64};

        HashMap<String, Object> data = new HashMap<String, Object>();

        // With no cached source, or when the copy produces no file, only the four web entries are
        // listed, so index 4 can never be clicked.
        if (!new File(from_file).exists()) {
            data.put(SimpleIconTextAdpt.KEY_TEXT, titles_no_more);
            data.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, icons_no_more);
        } else {

            copyFile(from_file, to_file);

            if (copied_file.exists()) {

                data.put(SimpleIconTextAdpt.KEY_TEXT, titles_more);
                data.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, icons_more);

            } else {
                data.put(SimpleIconTextAdpt.KEY_TEXT, titles_no_more);
                data.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, icons_no_more);

            }
        }

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(context, ActivityWebView.class);

                // Indices 0 to 3 keep the ActivityWebView intent and only add the link extra;
                // index 4 replaces it with a send intent.
                switch (which) {
                    case 0:

                        intent.putExtra(ActivityWebView.LINK, fb_url);

                        break;
                    case 1:

                        intent.putExtra(ActivityWebView.LINK, tw_url);

                        break;
                    case 2:
                        intent.putExtra(ActivityWebView.LINK, gp_url);

                        break;
                    case 3:

                        intent.putExtra(ActivityWebView.LINK, pi_url);

                        break;
                    case 4:
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/*");
                        // The stream Uri points at the copied temp file, not at the cache entry.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copied_file));
                        intent.putExtra(Intent.EXTRA_TEXT, "http://short.example/app");
                        intent.putExtra(Intent.EXTRA_TITLE, "http://short.example/app");
                        break;
                }

                context.startActivity(intent);

            }
        };
        SimpleIconTextAdpt adpt = new SimpleIconTextAdpt(context, data, 0,
                R.layout.item_icon_text_selection_large);

        // The adapter is given a selected index of -1 before it is handed to the builder.
        adpt.mSelected_index = -1;

        builder.setTitle(context.getString(R.string.share_to));
        builder.setAdapter(adpt, click);

        builder.create().show();

    }

    /**
     * Offers four ways to add a picture: pick an existing one, or open the creation list for a
     * GIF, a meme or a caption.
     */
    public static void upload_dialog(final Context context, final String temp_shoot_for_capture) {

        final String text[] = {context.getString(R.string.choose_existing),
                context.getString(R.string.create_a_gif), context.getString(R.string.meme_creator),
                context.getString(R.string.caption_creator)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.upload).setItems(text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {

                // Position 0 starts the file browser for a result with single selection and camera
                // enabled, so context must be an Activity for the cast.
                if (position == 0) {
                    Intent intent = new Intent(context, ActivityFileBrowser.class);
                    intent.putExtra(ActivityFileBrowser.KEY_MULTI_SELECT, false);
                    intent.putExtra(ActivityFileBrowser.KEY_NEED_CAM, true);
                    ((Activity) context).startActivityForResult(intent, ActivityFileBrowser.ACTIVITY_CODE);
                } else {


                    Intent intent = new Intent(context, ActivityMemePictureList.class);
                    // Positions 1, 2 and 3 map to GIF, meme and caption, in the same order as the
                    // text array.
                    intent.putExtra(ActivityMemePictureList.KEY_CREATE_WHAT, position == 1 ? ActivityMemePictureList.CREATE_GIF
                            : position == 2 ? ActivityMemePictureList.CREATE_MEME : ActivityMemePictureList.CREATE_CAPTION);
                    context.startActivity(intent);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Attaches the overflow menu to button and forwards its arguments to report_post when the item
     * with order 1 is chosen.
     */
    public static void item_overflow(final Context context, View button, final String type, final String picture_id, final String cmt_id, final String text) {
        PopupMenu popup = new PopupMenu(context, button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.item_overflow_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getOrder() == 1)
                    report_post(context, type, picture_id, cmt_id, text);
                // Every click returns true, marking it handled, although only order 1 triggers an
                // action.
                return true;
            }
        });

        popup.show();

    }

    /**
     * Lets the user choose a reason to report a post or comment and submits it on a new thread. A
     * short confirmation toast is shown only when the first field of the reply equals "100".
     */
    public static void report_post(final Context context, final String type, final String picture_id, final String cmt_id, final String text) {
        String[] text_array = {
                context.getString(R.string.copyright_violation),
                context.getString(R.string.spam),
                context.getString(R.string.offensive_material)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.report_as_inappropriate)
                .setItems(text_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {

                        final String rs = position == 0 ? GlobParams.REPORT_POST_REASON_COPYRIGHT : (position == 1 ? GlobParams.REPORT_POST_REASON_SPAM
                                : GlobParams.REPORT_POST_REASON_OFFENSIVE);

                        // The submission runs off the UI thread; only the toast is posted back
                        // with runOnUiThread, which requires context to be an Activity.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                String res = PictureLister.report_post(type, rs, picture_id, cmt_id, text);

                                // Any result other than "100" shows nothing, so failures are
                                // invisible to the user.
                                if (Poster.getPostResult(res, 0).equals("100")) {
                                    ((Activity) context).runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            showToast(context, context.getString(R.string.report_submitted), Toast.LENGTH_LONG);

                                        }
                                    });

                                }
                            }
                        }).start();

                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    /**
     * Reports a person with profile, content or comment reasons, using the same submission call
     * and success check as report_post.
     */
    public static void report_a_person(final Context context, final String type, final String picture_id, final String cmt_id, final String text) {
        String[] text_array = {
                context.getString(R.string.inappropriate_profile_info),
                context.getString(R.string.post_inappropriate_contents),
                context.getString(R.string.post_inappropriate_comments)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.report_abuse)
                .setItems(text_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {

                        // Positions 0, 1 and 2 map to bad profile info, inappropriate content and
                        // inappropriate comments, following text_array.
                        final String rs = position == 0 ? GlobParams.REPORT_ABUSE_REASON_BAD_PROFILE_INFO
                                : (position == 1 ? GlobParams.REPORT_ABUSE_REASON_POST_INAPPROPRIATE_CONTENT
                                : GlobParams.REPORT_ABUSE_REASON_POST_INAPPROPRIATE_COMMENT);

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                String res = PictureLister.report_post(type, rs, picture_id, cmt_id, text);

                                if (Poster.getPostResult(res, 0).equals("100")) {
                                    ((Activity) context).runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            showToast(context, context.getString(R.string.report_submitted), Toast.LENGTH_LONG);

                                        }
                                    });

                                }
                            }
                        }).start();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    static private void showToast(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    /**
     * Returns the age in whole years for a "year-month-day" string with a one-based month. It
     * gives 0 for text that does not parse, fewer than three parts, a year below 1800, a zero
     * month or day, or a birth date in the future.
     */
    public static int getAgeByBirthday(String date_of_birth) {
        int a = 0;

        int _year;
        int _month;
        int _day;

        try {
            _year = Integer.parseInt(date_of_birth.split("-")[0]);
            _month = Integer.parseInt(date_of_birth.split("-")[1]);
            _day = Integer.parseInt(date_of_birth.split("-")[2]);

            // A zero month or day is treated as an unknown date, not a real value.
            if (_year < 1800 || _month == 0 || _day == 0) {
                return 0;
            }
        } catch (Exception ex) {
            return a;
        }

        // The current year, month and day are read before the same calendar is reset to the birth
        // date, so one object serves both roles.
        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d;
        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, the parsed month is one-based
        cal.set(_year, _month - 1, _day);
        // The year difference is reduced by one when today's month and day come before the
        // birthday. Example: born in month 9, day 20, and now month 3 of the year 30 years later
        // gives 30, then 29.
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal
                .get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }

        // A birth date after today makes the difference negative, which is clamped to 0.
        if (a < 0) {
            a = 0;
        }

        return a;
    }

}
