package com.veldaro.moody.facilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for local images: decoding files at a bounded size, the screen size, and the
 * device's images from the media store.
 */
public class ImageWorker {

    /** Display width (x) and height (y) in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Decodes the local file at path to fit within max_width x max_height pixels, keeping its
     * aspect ratio; -1 leaves that side unbounded, so (-1, -1) gives the full size. The file is
     * sampled down while decoding, then scaled to fit. Returns null when the file is missing or
     * cannot be decoded. Stateless, so any thread may call it.
     */
    public static Bitmap getLocalBitmap(String path, Context context, int max_width, int max_height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;

            float scale = 1f;
            if (max_width > 0) scale = Math.min(scale, (float) max_width / options.outWidth);
            if (max_height > 0) scale = Math.min(scale, (float) max_height / options.outHeight);

            // Largest power of two that still decodes at least the wanted size.
            int sample = 1;
            while (sample * 2 * scale <= 1f) sample *= 2;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
            if (bitmap == null || scale >= 1f) return bitmap;

            int width = Math.max(1, Math.round(options.outWidth * scale));
            int height = Math.max(1, Math.round(options.outHeight * scale));
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) bitmap.recycle();
            return scaled;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** File path (the media store DATA column) of a content URI, or null when it has none. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            if ("file".equals(uri.getScheme())) return uri.getPath();
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The device's images, newest first, as mutable maps holding GalleryAdpt.KEY_IMAGE_URL (the
     * file path) and GalleryAdpt.KEY_CHECKED ("1", unchecked). Null when the media store cannot
     * be read.
     */
    public static ArrayList<Map<String, String>> RetrieveImageUrls(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null) return null;
            int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(column);
                if (path == null) continue;
                Map<String, String> map = new HashMap<String, String>();
                map.put("KEY_IMAGE_URL", path);   // GalleryAdpt.KEY_IMAGE_URL
                map.put("KEY_CHECKED", "1");      // GalleryAdpt.KEY_CHECKED
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
