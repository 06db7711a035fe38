/*
 * Loads images asynchronously and caches them in two places: soft references in memory keyed by
 * URL, and a disk file named by the MD5 of the URL under the app cache directory. Each load method
 * checks memory first, then disk, and only then fetches on a background thread. Results come back
 * through a Handler created on the caller's thread, so the caller must be on a thread with a
 * Looper, and callbacks run there. The public is_loading flag is shared by all requests and
 * reflects only the most recently started or finished one.
 */
package com.veldaro.moody.facilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PublicCalls;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {
	
	private String TAG = "IMAGE LOADER";
	/**
	 * Set true when any load starts and false when one completes, so with overlapping loads it can
	 * read false while others are still running.
	 */
	public boolean is_loading = false;
	
	/**
	 * Soft references let the runtime reclaim cached images under memory pressure, so a present
	 * key may still hold a cleared reference.
	 */
	public HashMap<String, SoftReference<Drawable>> imageCache ;
	public HashMap<String, SoftReference<Bitmap>> bitmapCache ;
	
	public ImageLoader() {

		imageCache = new HashMap<String, SoftReference<Drawable>> ();
		bitmapCache = new HashMap<String, SoftReference<Bitmap>> ();

	}
	
	@SuppressLint("HandlerLeak")
	public Drawable loadDrawable(final String url, final ImageCallback callback){
		is_loading =true;
		// A hit calls back synchronously before returning, while a key whose reference was cleared
		// falls through to a fresh load.
		if (imageCache.containsKey(url)) {
			SoftReference<Drawable> softReference = imageCache.get(url);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				callback.imageLoaded(softReference.get(), url);
				is_loading=false;
				return null;
			}
		}
		// A null result is passed to the callback but not cached, so the next call for that URL
		// tries again.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj != null) imageCache.put(url, new SoftReference<Drawable>((Drawable) msg.obj));
				callback.imageLoaded((Drawable) msg.obj, url);
				is_loading=false;
			}
		};
		new Thread(){
			@Override
			public void run() {
				try{
					Drawable drawable = loadImageFromUrl(url);
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}catch(Exception e){
					Message message = handler.obtainMessage(0, null);
					handler.sendMessage(message);
				}
			}
		}.start();
		// The method returns null on every path, and the drawable arrives only through the
		// callback.
		return null;
	}
	
	protected Drawable loadImageFromUrl(String url) {
		
		String path = GlobParams.cacheDir() + MD5.getMD5(url);
		Drawable d = null;
		
		// A disk hit deserializes the stored object; otherwise the image is streamed from the URL
		// and written to the same path for later calls.
		if( new File(path).exists() &&  PublicCalls.readObjectFromFile(path) != null ){
			d = (Drawable) PublicCalls.readObjectFromFile(path);
		} else {
			URL m;
			InputStream i;
			try { 
				m = new URL(url); 
			    i = m.openStream();
			    d = Drawable.createFromStream(i, "src");
			    i.close();
			    PublicCalls.writeObjectToFile(path, d);
			}catch (Exception e) {
				// Wrapping the failure as unchecked lets the worker thread in loadDrawable catch
				// it and send a null result to the callback.
				throw new RuntimeException(e);
			} 
			
		}
		return d;
	}

	public interface ImageCallback
	{
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	public interface BitmapCallback
	{
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
		public void imageFailed(String reason, String imageUrl);
		public void imageOnload(int file_size, int size, String imageUrl);
	}
	
	public void loadBitmap(Context context, boolean override_old_version, String url, int scale, BitmapCallback callback){
		
		is_loading=true;
		
		// Deleting both the memory entry and the disk file forces the delegated call to download
		// the image again.
		if( override_old_version ){
			if( bitmapCache.containsKey(url) ) {
				bitmapCache.remove(url);
			}
			
			String path = GlobParams.cacheDir() + MD5.getMD5(url);
			File file = new File(path);
			file.delete();
		}
		
		loadBitmap(context, url, scale, callback);
	}
	
	
	public void loadBitmap(final Context context, final String url, final int size, final BitmapCallback callback){
		is_loading =true;
		
		// Both checks are needed, because a failed decode stores a soft reference to null, and
		// that must count as a miss.
		if ( bitmapCache.containsKey(url) && bitmapCache.get(url).get() != null) {
			
			callback.imageLoaded(bitmapCache.get(url).get(), url);
			is_loading=false;
		
		} else {

			final String cache = GlobParams.cacheDir() + MD5.getMD5(url);
			File cache_file = new File(cache);
			
			// A disk hit decodes synchronously on the calling thread, and the result is cached
			// even if decoding yields null.
			if( cache_file.exists() ) {
				Bitmap mBitmap = ImageWorker.getLocalBitmap( cache, context, -1, size);
				bitmapCache.put(url, new SoftReference<Bitmap>(mBitmap));
				callback.imageLoaded(mBitmap, url);	
				is_loading=false;
			}else{
				final Handler handler = new Handler(){
					// Kept inside this Handler so that later progress messages can be paired with
					// the size announced earlier.
					int total_size = 0;
					@Override
					public void handleMessage(Message msg) {
						if( msg.what == Downloader.WHAT_DOWNLOAD_FINISH ){
						    Bitmap mBitmap = ImageWorker.getLocalBitmap( cache, context, -1, size);
							bitmapCache.put(url, new SoftReference<Bitmap>(mBitmap));
							
							callback.imageLoaded(mBitmap, url);
							// Deleting an undecodable file makes the next call download it again
							// instead of reusing the bad copy.
							if( mBitmap == null ) {
								File cache_file = new File(cache);
								cache_file.delete();
							}
							is_loading=false;
						}
						if( msg.what == Downloader.WHAT_KNOWN_SIZE ){
							total_size = msg.arg1;
						}
						// Progress is reported only after a positive total size has arrived; for
						// example, a total of 200000 and arg1 of 50000 gives imageOnload(200000,
						// 50000, url).
						if( msg.what == Downloader.WHAT_UPDATE_PROGRESS && total_size > 0){
							int loaded_size = msg.arg1;
							callback.imageOnload(total_size, loaded_size, url);
						}
						
						if( msg.what == Downloader.WHAT_DOWNLOAD_FAILED){
							callback.imageFailed("failed", url);
							is_loading=false;
						}
						
					}
				};
				
				new Thread(){
					@Override
					public void run() {
						Downloader downloader = new Downloader();
						downloader.download_file(url, cache, handler, 100);
					}
				}.start();
			}
		}
	}
	
	/**
	 * Decodes a file path on a background thread, with no caching and without touching is_loading;
	 * a missing file is reported synchronously as a null bitmap.
	 */
	public void loadLocalImage(final Context context, final String image_url, final int size, final BitmapCallback callback){

		if( !new File(image_url).exists() ){
			callback.imageLoaded(null, image_url);
			Log.v(TAG, "file not exists");
		} else {
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// A what of 0 carries the decoded bitmap and a what of 1 signals a null
					// decode, and both end in imageLoaded.
					if( msg.what == 0){
						Bitmap bmp = (Bitmap) msg.obj;
						callback.imageLoaded(bmp, image_url);
					} else {
						callback.imageLoaded(null, image_url);
					}
				}

			};
			
			new Thread(new Runnable(){

				@Override
				public void run() {
					Bitmap bmp = ImageWorker.getLocalBitmap(image_url, context, -1,size);
					if( bmp == null ) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendMessage(Message.obtain(handler, 0, bmp));
					}
				}
				
			}).start();
		}
	}
}
