/*
 * Uploads a file through the shared HTTP client and shows a progress notification that turns into
 * a success or failure notice. uploadHandler posts an ongoing notification, starts a 500 ms timer
 * that only raises a flag, and passes a response handler to the post call. onProgress redraws the
 * bar only when that flag is set, and both final callbacks cancel the timer. On success a tap
 * opens the uploads list; on failure a tap reopens the upload screen filled in with the title and
 * file path.
 */
package com.veldaro.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.veldaro.funamt.ActivityMyThings;
import com.veldaro.funamt.ActivityUploadPhoto;
import com.veldaro.funamt.App;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.http.AsyncHttpResponseHandler;
import com.veldaro.moody.http.RequestParams;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class UploadNotifier
{

	public static void uploadHandler(final Context context, RequestParams params)
	{
		// Scales the 32 dp icon to pixels: at density 2.0 the bitmap is loaded at 64 by 64.
		float density = context.getResources().getDisplayMetrics().density;
		
		final Notification notification = new Notification();
		final NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews content_view = new RemoteViews(context.getPackageName(), R.layout.notification_progress_icon);
		// A missing or null TITLE becomes an empty string, so the failure intent never carries
		// null text.
		String title = (params.has("TITLE") && params.getString("TITLE") != null) ? params.getString("TITLE") : "";
		// One-element array so the anonymous timer task and response handler can share a
		// mutable flag; the timer sets it and onProgress clears it.
		final boolean[] status = new boolean[1];
		
		Intent init_intent = new Intent(context, ActivityUploadPhoto.class);
		final Intent failure_intent = new Intent(context, ActivityUploadPhoto.class);
		final Intent success_intent = new Intent(context, ActivityMyThings.class);
		
		File attachment = null;
		Bitmap icon = null;
		// Without a "file" parameter there is no thumbnail, and the failure intent carries no
		// image path.
		if(params.has("file"))
		{
			attachment = params.getFile("file");
			icon = ImageWorker.getLocalBitmap(attachment.getAbsolutePath(), context, 
				(int)(32 * density), (int)(32 * density));
		}
		success_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		success_intent.putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS);
		
		
		failure_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		failure_intent.putExtra(ActivityUploadPhoto.KEY_INPUT_TEXT, title);
		if(attachment != null)
		{
			failure_intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, attachment.getAbsolutePath());
		}
		
		
		// A tap during the upload opens ActivityUploadPhoto without extras; request code 1 with no
		// flags reuses any matching PendingIntent that already exists.
		PendingIntent pending_intent = PendingIntent.getActivity(context, 1, init_intent, 0);// content intent
		
		Random random = new Random();
		// nextInt(10000) gives 0 to 9999, so ids fall between 10010 and 20009; two uploads can
		// draw the same id and then share one notification.
		final int notify_id = random.nextInt(10000) + 10010;
		notification.icon = R.drawable.ic_launcher;
		// The notification stays ongoing until a final callback sets FLAG_AUTO_CANCEL, so it
		// cannot be swiped away during the upload.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notification.contentView = content_view;
		notification.contentIntent = pending_intent;
		
		if(icon != null){
			notification.contentView.setImageViewBitmap(R.id.icon, icon);
		}
		manager.notify(notify_id, notification);
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			public void run() {
				status[0] = true;
				Log.v("upload notification timer", "running");
			}
		};
		// The flag is raised every 500 ms, which limits progress redraws to about two per second
		// however often onProgress fires.
		timer.schedule(task, 500, 500);
		
		AsyncHttpResponseHandler responder = new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody)
			{
				Log.v("upload success", responseBody == null ? "responseBody is null" : new String(responseBody));
				
				// Forces a full bar, since the last throttled update may have shown less than 100
				// percent.
				notification.contentView.setProgressBar(R.id.progress, 100, 100, false);
				notification.contentView.setTextViewText(R.id.text, context.getString(R.string.successfully_uploaded));
				
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new
				// uploads extra instead of keeping old extras.
				notification.contentIntent = PendingIntent.getActivity(context, 1, success_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				manager.notify(notify_id, notification);
				
				// Stops the timer thread, which would otherwise keep running after the upload
				// ends.
				task.cancel();
				timer.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error)
			{
				if(responseBody != null){
					Log.v("upload failed", new String(responseBody));
				}else{
					Log.v("upload failed", "responseBody is null");
				}
				
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView.setTextViewText(R.id.text, context.getString(R.string.upload_failed));
				// The notification id is the request code, so each failed upload keeps its own
				// title and image.
				notification.contentIntent = PendingIntent.getActivity(context, notify_id, failure_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				manager.notify(notify_id, notification);
				
				task.cancel();
				timer.cancel();
			}
			
			@Override
			public void onProgress(int bytesWritten, int totalSize)
			{
				// Ignores non-positive values, such as a total size of 0 or -1 when the length is
				// unknown, which would give a meaningless bar.
				if(bytesWritten <= 0 || totalSize <= 0) 
					return;
				
				if(status[0])
				{
					// Example: 250 of 1000 bytes draws the bar at a quarter and logs 25.0%; the
					// flag then stays cleared until the timer's next tick.
					notification.contentView.setProgressBar(R.id.progress, totalSize, bytesWritten, false);
					manager.notify(notify_id, notification);
					
					status[0] = false;
					Log.v("upload progress", bytesWritten * 1.0 / totalSize * 100 + "%");
				}
			}
			
		};
		// The request starts only after the notification and timer exist, so the earliest
		// callbacks find both ready.
		App.getHttpClient().post(context, Poster.API_UPLOAD_FILE, params, responder);
		
	}

}
