/*
 * Downloads a URL to a file on the calling thread, reporting through Handler messages whose what
 * codes are the public constants. After connecting it sends the size in arg1, or an unknown-size
 * notice, then reads 1024-byte chunks while a Timer, starting after one second and firing every
 * refresh milliseconds, posts progress and watches for stalls. The loop and the timer share two
 * small arrays and the is_canceled flag; cancel() sets that flag from another thread and the loop
 * stops before its next read. Any existing file at the target path is deleted first, and failed or
 * canceled downloads delete the partial file.
 */
package com.veldaro.moody.facilities;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class Downloader {
	public static int WHAT_KNOWN_SIZE = 10;
	public static int WHAT_UNKNOWN_SIZE = 11;
	public static int WHAT_UPDATE_PROGRESS = 1;
	public static int WHAT_DOWNLOAD_FINISH = 0;
	public static int WHAT_DOWNLOAD_FAILED = 2;
	
	private String TAG = "DOWNLOADER";
	
	URL myURL;
	URLConnection conn;
	InputStream is;
	FileOutputStream fos;
	
	boolean is_canceled = false;
	
	/**
	 * Blocks until the download ends; refresh must be positive because it is the Timer period.
	 * Failure messages carry either an exception or a String in obj, so a handler must not assume
	 * one type.
	 */
	public void download_file(final String url, final String filename, final Handler handler, final long refresh)
	{
		// [0]: reading in progress, [1]: stream still healthy
		final boolean onDownload[] = new boolean[]{false, true};
		// [0]: bytes written, [1]: timer ticks since the last read
		final int downloaded[] = new int[]{0, 0};
		File file = new File(filename);
		// A previous file with this name is removed before anything is fetched, even if the fetch
		// then fails.
		if(file.exists()){
			file.delete();
		}
		try{
			myURL = new URL(url);
		}catch(MalformedURLException e){
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
			handler.sendMessage(msg);
			return;
		}
		
		try{
			conn = myURL.openConnection();
		}catch(IOException e){
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e.toString());
			handler.sendMessage(msg);
			return;
		}
		
		try{
			conn.connect(); 
		}catch(IOException e){
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
			handler.sendMessage(msg);
			return;
		}
		
		try {	
			is = conn.getInputStream();
		} catch (IOException e) {
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
			handler.sendMessage(msg);
			return;
		}
		if (is == null){
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, "there may be a bad stream");
			handler.sendMessage(msg);
			return;
		}
		
		// getContentLength gives -1 when the length is unknown, hence the <= 0 test; the download
		// goes on either way.
		int fileSize = conn.getContentLength();
		if(fileSize <= 0){
			Message msg = Message.obtain(handler, WHAT_UNKNOWN_SIZE, "file size is less then or equal to 0");
			handler.sendMessage(msg);
		}else{
			Message msg = Message.obtain(handler,WHAT_KNOWN_SIZE,fileSize,0,"set file size.");
			handler.sendMessage(msg);
		}
		
		try {
			fos = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			try{
				is.close();
			}catch(IOException ei){
				
			}
			Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
			handler.sendMessage(msg);
			return;
		}
		
		Timer timer = new Timer();
		// The task runs on the Timer's own thread, which is why the counters live in final arrays
		// it can change.
		final TimerTask task = new TimerTask(){
			@Override
			public void run(){
				if(is_canceled){
					// Inside the anonymous TimerTask, cancel() is the task's own method, not the
					// outer class's.
					cancel();
					timer.cancel();
					return;
				}else{
					// downloaded[1] counts ticks since the loop last started a read, as the loop
					// resets it to 0 before each read; progress carries bytes in arg1 and this
					// count in arg2.
					downloaded[1]++;
					if(onDownload[0]){
						Message msg = Message.obtain(handler, WHAT_UPDATE_PROGRESS, downloaded[0],downloaded[1]);
						handler.sendMessage(msg);
					}
					if(onDownload[1]==false){
						cancel();
						timer.cancel();
						try{
							is.close();
						}catch(IOException io){}
						try{
							fos.close();
						}catch(IOException io){}
						if(file.exists()) file.delete();
						Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, "read stream exception.");
						handler.sendMessage(msg);
					}else if(downloaded[1]>100){
						cancel();
						timer.cancel();
						try{
							is.close();
						}catch(IOException io){}
						try{
							fos.close();
						}catch(IOException io){}
						if(file.exists())file.delete();
						Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, "read stream timed out.");
						handler.sendMessage(msg);
					}
				}
			}
		};
		// First tick after 1000 ms, then one every refresh ms.
		timer.schedule(task, 1000, refresh);
		
		byte[] buf = new byte[1024];
		int numread = -1;
		conn.setReadTimeout(35000);
		while(!is_canceled){
			// Marking a read in progress lets the timer post progress while the read blocks.
			onDownload[0] = true;
			downloaded[1] = 0;
			try{
				numread = is.read(buf);
			}catch(Exception e){
				// Clearing both flags stops progress messages and makes the next timer tick cancel
				// the timer and close the streams.
				onDownload[0] = false;
				onDownload[1] = false;
				try{
					is.close();
				}catch(IOException io){}
				try{
					fos.close();
				}catch(IOException io){}
				if(file.exists()) file.delete();
				Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
				handler.sendMessage(msg);
				return;
			}
			// End of stream: arg1 of the finish message is the total bytes written and obj is the
			// file name.
			if(numread == -1){
				onDownload[0] = false;
				task.cancel();
				timer.cancel();
				onDownload[0] = false;
				Message msg = Message.obtain(handler,WHAT_DOWNLOAD_FINISH,downloaded[0],0,filename);
				handler.sendMessage(msg);
				try{
					is.close();
					fos.close();
				}catch(Exception e){
					Message msg1 = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
					handler.sendMessage(msg1);
				}
				return;
			}else{
				try {
					fos.write(buf, 0, numread);
				} catch (Exception e) {
					onDownload[0] = false;
					onDownload[1] = false;
					try{
						is.close();
					}catch(IOException io){}
					try{
						fos.close();
					}catch(IOException io){}
					if(file.exists()) file.delete();
					Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, e);
					handler.sendMessage(msg);
					return;
				}
				downloaded[0] += numread;
			}
		}
		// If it came to here , it was canceled
		Message msg = Message.obtain(handler, WHAT_DOWNLOAD_FAILED, "user canceled");
		// Cancellation is noticed only between reads, so a read already blocked must return before
		// this point is reached.
		handler.sendMessage(msg);
		try{
			if(is!=null) is.close();
			if(fos!=null) fos.close();
		}catch(Exception e){
			Log.v(TAG, "cancelation exception : "+e.toString());
		}
		if(file.exists()) file.delete();
		task.cancel();
		timer.cancel();
	}
	
	/**
	 * Only sets the flag; the read loop and each timer tick check it.
	 */
	public void cancel(){
		is_canceled = true;
	}
}
