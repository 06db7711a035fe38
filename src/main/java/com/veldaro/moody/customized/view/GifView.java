/*
 * Plays an animated GIF by drawing frames from a GifDecoder scaled to the screen width, while a
 * background thread triggers redraws at the decoder's frame delays. The source is a raw resource
 * decoded at once, a file path decoded on a separate thread, or a decoder handed in. setStart and
 * setStop toggle isStop, which run polls. Each onDraw pulls the next frame, keeps it in bmp as a
 * fallback, reports the frame count and index to an optional CallBack, and stops the timer for
 * images with fewer than two frames. A decoder must be set before the view is measured or drawn,
 * since both read gHelper.
 */
package com.veldaro.moody.customized.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends View implements Runnable{
	public Bitmap bmp;
	GifDecoder gHelper;
	Thread updateTimer;
	String title;
	/**
	 * Starts true, so no timer runs until setStart; written on the caller's thread and read by the
	 * timer thread in run.
	 */
	public boolean isStop = true;
	/**
	 * Divisor for each positive frame delay in run: a 100 ms delay with delta 2 sleeps 50 ms, so a
	 * larger value plays faster.
	 */
	int delta;
	Context mContext;
	Rect image_rect;
	int screen_width, screen_height;
	CallBack callback;
	
	public interface CallBack{
		
		/**
		 * Called from onDraw after each decoded frame is drawn, with the decoder's frame count and
		 * current frame index.
		 */
		void callback(int total, int index);
	}
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		image_rect = new Rect();
		screen_height = ImageWorker.getScreenSize(mContext).y;
		screen_width = ImageWorker.getScreenSize(mContext).x;
	}
	
	public GifView(Context context){
		this(context, null);
	}
	
	public GifView(Context context, AttributeSet attrs, CallBack callback){
		this(context, null);
		this.callback = callback;
	}
	
	public CallBack getCallback(){
		return callback;
	}
	
	public void setCallback(CallBack cb){
		callback = cb;
	}
	public void setStopReadContent(){
		// Only the decoder's stop flag is set; the playback thread keeps running until setStop.
		if(gHelper != null) gHelper.stop = true;
		
	}
	public void setStop(){
		isStop = true;
		// Interrupting wakes the thread from Thread.sleep, so the loop sees isStop at once instead
		// of after the current delay.
		if(updateTimer != null) updateTimer.interrupt();
	}
	/**
	 * A Thread can only be started once, so a new one is started unless the last one is still
	 * running, which then just carries on.
	 */
	public void setStart(){
		isStop = false;
		if(updateTimer == null || !updateTimer.isAlive()){
			updateTimer = new Thread(this);
			updateTimer.start();
		}
	}
	
	public void setSrc(int id){
		gHelper = new GifDecoder(mContext);
		// Decodes synchronously on the calling thread, then takes the decoder's current image as
		// the fallback bitmap.
		gHelper.read(getResources().openRawResource(id));
		bmp = gHelper.getImage();
	}
	
	public void setSrc(final String address){
		gHelper = new GifDecoder(mContext);
		// A placeholder bitmap stands in while the file is decoded in the background.
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nothing);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream input;
				try {
					input = new FileInputStream(address);
					if(input == null) return;
				} catch (FileNotFoundException e) {
					// A path that cannot be opened is deleted and decoding is skipped.
					new File(address).delete();
					Log.v("read gif", "file errors, deleted");
					return;
				}
				// read blocks only this background thread; draws in the meantime use the same
				// gHelper.
				int status = gHelper.read(input);
				// decoder reported a read error, drop the broken file
				if(status == GifDecoder.STATUS_FORMAT_ERROR || status == GifDecoder.STATUS_OPEN_ERROR){
					new File(address).delete();
					Log.v("read gif", "file error, deleted");
				}
				try {
					input.close();
				} catch (IOException e) {}
			}
		}).start();
	}

	public void setGifDecoder(GifDecoder decoder){
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nothing);
		gHelper = decoder;
	}
	
	public void setDelta(int value){
		delta = value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double w = gHelper.getWidth();
		double h = gHelper.getHeight();
		
		// Both sides scale by one factor so the width fills the screen: a 200x100 GIF on a 1080 px
		// screen gives p = 5.4 and a 1080x540 view.
		double p = screen_width / w;
		w *= p;
		h *= p;

		setMeasuredDimension((int) w, (int) h);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Every draw advances the decoder one frame, so any redraw, not just the timer's, steps
		// the animation.
		Bitmap image = gHelper.nextBitmap();
		double w = gHelper.getWidth();
		double h = gHelper.getHeight();
		
		double p = screen_width / w;
		w *= p;
		h *= p;

		image_rect.left = 0;
		image_rect.top = 0;
		image_rect.right = (int) w;
		image_rect.bottom = (int) h;
	
		// With no new frame, the last drawn bitmap or the placeholder is drawn again if it has not
		// been recycled.
		if (image == null) {
			Log.v("there", "there is nothing");
			if(bmp != null && !bmp.isRecycled()){
				canvas.drawBitmap(bmp, null, image_rect, null);
			}
		}// 如果传入的bitmap为空，则绘制在 上一次绘制完毕的位置上
		else {
			bmp = image;
			canvas.drawBitmap(image, null, image_rect, null);// 如果传入的bitmap不为空，则将这个bitmap
			if(callback != null) callback.callback(gHelper.getFrameCount(), gHelper.getFrameIndex());
			// A single-frame image needs no timer, so playback stops once that frame is drawn.
			if(gHelper.getFrameCount() < 2) setStop();
		}
	}

	public void run() {
		while (!isStop) {
			try {
				int delay = gHelper.nextDelay();
				// A delay of -1 or 0 is redrawn after a fixed 80 ms pause instead of being divided
				// by delta.
				if (delay == -1 || delay == 0){
					postInvalidate();
					Thread.sleep(80);
					continue;
				}
				postInvalidate();// 更新View
				Thread.sleep(delay / delta);// 传入的sleep数值越小，动画效果越快
			} catch (Exception ex) {
			}
		}
	}

}
