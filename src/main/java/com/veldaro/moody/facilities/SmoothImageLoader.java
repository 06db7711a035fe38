package com.veldaro.moody.facilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows local picture files as thumbnails in a grid: each file is decoded off the main thread at
 * the size given to the constructor and kept in a memory cache. A grid recycles its views, so a
 * decoded picture is set only if the view's tag still holds its path.
 */
public class SmoothImageLoader {

    private final Context mContext;
    private final int mWidth, mHeight;
    private final LruCache<String, Bitmap> mCache;
    private final ThreadPoolExecutor mExecutor;

    public SmoothImageLoader(Context context, int width, int height) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        // an eighth of the heap, counted in bytes
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        // two decoding threads that end when idle, so a dropped loader leaves no threads behind
        mExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Sets the cached thumbnail of path at once, or decodes it in the background and sets it on
     * the main thread if imageView's tag still equals path by then. Unreadable files leave the
     * view as it is.
     */
    public void DisplayImage(final String path, final Activity activity, final ImageView imageView) {
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = mCache.get(path);
                if (bmp == null) {
                    bmp = ImageWorker.getLocalBitmap(path, mContext, mWidth, mHeight);
                    if (bmp == null) return;
                    mCache.put(path, bmp);
                }
                final Bitmap result = bmp;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
