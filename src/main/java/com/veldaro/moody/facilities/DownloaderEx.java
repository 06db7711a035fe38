/*
 * Runs one download on a background thread started by the constructor and delivers the outcome
 * through the Callback on the thread whose Looper the Handler field binds to, the thread that
 * constructs the object. The worker and its Timer never call the callback directly; they post
 * PROGRESSING, FINISHED or FAILED to the Handler, which reads the shared byte counters when the
 * message is handled. Each timer tick posts progress, detects cancel, or reports a stall once more
 * than max_tick ticks pass without a read. isRunning marks whether an outcome is still pending,
 * and sendFailureMessage reports only the first failure.
 */
package com.veldaro.moody.facilities;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class DownloaderEx {
	/**
	 * True until a finish or failure has been posted; callers can read it to see whether the
	 * download is still pending.
	 */
	public boolean isRunning = true;
	private URL myURL;
	private URLConnection conn;
	private InputStream is;
	private FileOutputStream fos;
	private final int PROGRESSING = 1;
	private final int FINISHED = 2;
	private final int FAILED = 3;
	private String TAG = "DOWNLOADER";
	
	/**
	 * total_byte holds the content length, -1 when unknown; both counters are read on the
	 * Handler's thread when progress is delivered.
	 */
	private int total_byte = 0;
	private int downloaded_byte = 0;
	
	private boolean is_canceled = false;
	private int tick_count = 0;
	/**
	 * Ticks allowed without a read; the stall is reported on the tick after tick_count exceeds
	 * this.
	 */
	private int max_tick = 100;
	
	private String mFileName = "";
	private String mFileUrl = "";
	private Callback mCallBack;
	
	public interface Callback{
		public void onProcessing(int downloaded, int total);
		public void onFinish(String filename);
		public void onFailed(String filename, String err_msg);
	}
	
	public Callback getCallback(){
		return mCallBack;
	}
	
	/**
	 * save_to is the target path; refresh is the Timer period in ms and must be positive, and
	 * callback must be non-null since the Handler calls it without a check.
	 */
	public DownloaderEx(final String download_url, String save_to, final long refresh, final Callback callback){
		mCallBack=callback;
		mFileName=save_to;
		new Thread(new Runnable(){
			@Override
			public void run() {
				download_file(download_url, refresh);
			}
		}).start();
	}
	
	/**
	 * synchronized makes the isRunning check and clear one step, so two threads cannot both pass
	 * it.
	 */
	private synchronized void sendFailureMessage(String msg){
		// The timer and the read loop can both fail one download; only the first is reported.
		if(!isRunning) return;
		isRunning=false;
		handler.sendMessage(Message.obtain(handler, FAILED, msg));
	}
	
	/**
	 * Clearing isRunning makes any failure reported after success be dropped.
	 */
	private void sendSuccessMessage(){
		isRunning=false;
		handler.sendEmptyMessage(FINISHED);
	}
	
	private void sendProgressingMessage(){
		handler.sendEmptyMessage(PROGRESSING);
	}
	
	/**
	 * Created with the no-argument constructor, so it uses the Looper of the constructing thread,
	 * which must have one; as a field initializer it exists before the worker thread starts.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case PROGRESSING:
				// Counters are read now, not when the message was posted, so the figures may be
				// newer than the tick that sent it.
				mCallBack.onProcessing(downloaded_byte, total_byte);
				break;
			case FINISHED:
				mCallBack.onFinish(mFileName);
				break;
			case FAILED:
				mCallBack.onFailed(mFileName, (String)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	private void download_file(final String url, final long refresh){
		final File file = new File(mFileName);
		if(file.exists()){
			file.delete();
		}
		try{
			myURL = new URL(url);
		}catch(Exception e){
			sendFailureMessage("malformed url");
			return;
		}
		try{
			conn = myURL.openConnection();
		}catch(Exception e){
			sendFailureMessage("openConnect.Exception");
			return ;
		}
		try{
			conn.connect();
		}catch(Exception e){
			sendFailureMessage("connect.Exception");
			return ;
		}
		try {	
			is = conn.getInputStream();
		} catch (Exception e) {
			sendFailureMessage("getInputStream.Exception");
			return ;
		}
		if (is == null){
			sendFailureMessage("bad InputStream");
			return;
		}
		
		// An unknown length gives -1, and that value is passed to onProcessing as total.
		total_byte = conn.getContentLength();
		// One progress message goes out before the timer starts, so the total reaches the callback
		// early.
		sendProgressingMessage();
		
		try {
			fos = new FileOutputStream(mFileName);
		} catch (FileNotFoundException e) {
			try{
				is.close();
			}catch(Exception ei){}
			sendFailureMessage("open fos. destination file can not be written.");
			return;
		}
		
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask(){
			@Override
			public void run(){
				// Cancel is handled here as well as after the loop; onFailed is called once.
				if(is_canceled){
					cancel();
					timer.cancel();
					try{
						is.close();
					}catch(Exception io){}
					try{
						fos.close();
					}catch(Exception io){}
					if(file.exists()) file.delete();
					sendFailureMessage("user canceled");
				}
				else if(tick_count>max_tick){
					cancel();
					timer.cancel();
					try{
						is.close();
					}catch(Exception io){}
					try{
						fos.close();
					}catch(Exception io){}
					if(file.exists()) file.delete();
					// With refresh 200, a read blocked for about 102 ticks, some 20 s, ends here;
					// closing the input stream may make that read throw, and its later report is
					// dropped because isRunning is already false.
					sendFailureMessage("connection timed out");
				}else{
					tick_count++;
					sendProgressingMessage();
				}
			}
		};
		timer.schedule(task, 1000, refresh);
		
		byte[] buf = new byte[1024];
		int numread = -1;
		conn.setReadTimeout(35000);
		while(!is_canceled){
			// Reset before every read, so the timeout measures one blocked read, not the whole
			// download.
			tick_count = 0;
			try{
				numread = is.read(buf);
			}catch(Exception e){
				try{
					is.close();
				}catch(Exception io){}
				try{
					fos.close();
				}catch(Exception io){}
				if(file.exists()) file.delete();
				task.cancel();
				timer.cancel();
				sendFailureMessage("can not read buffer");
				return;
			}
			// Success is posted before the streams close, and close errors are ignored here.
			if(numread == -1){
				task.cancel();
				timer.cancel();
				sendSuccessMessage();
				try{
					is.close();
					fos.close();
				}catch(Exception e){
				}
				return;
			}else{
				try {
					fos.write(buf, 0, numread);
				} catch (Exception e) {
					try{
						is.close();
					}catch(Exception io){}
					try{
						fos.close();
					}catch(Exception io){}
					if(file.exists()) file.delete();
					task.cancel();
					timer.cancel();
					sendFailureMessage("can not write buffer");
					return;
				}
				downloaded_byte += numread;
			}
		}
		// If it came to here , it was canceled
		sendFailureMessage("user canceled");
		try{
			if(is!=null) is.close();
			if(fos!=null) fos.close();
		}catch(Exception e){}
		// The partial file is removed on cancel, as on every failure after the output file was
		// opened.
		if(file.exists()) file.delete();
		task.cancel();
		timer.cancel();
	}
	
	/**
	 * Only sets the flag; the loop checks it before each read and the timer on every tick.
	 */
	public void cancel(){
		is_canceled = true;
	}
}
