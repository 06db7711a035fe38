/*
 * Posts one notification with a custom layout that shows a title and an icon; tapping it opens the
 * given intent and dismisses it. Posting again with the same notify_id replaces the earlier
 * notification.
 */
package com.veldaro.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.pompeiicity.funamt.R;

public class PushNotification
{

	public static void push(Context context, String title, Bitmap icon, Intent start_activity, int notify_id)
	{
		int resource_id;
		// API 21 and later (above KITKAT_WATCH) use the white layout; older versions use the plain
		// one.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
			resource_id = R.layout.notification_common_white;
		}else{
			resource_id = R.layout.notification_common;
		}
		Notification notification = new Notification();
		NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews content_view = new RemoteViews(context.getPackageName(), resource_id);
		
		// Sets the flag on the caller's own Intent object, which is needed to start an activity
		// from a context that is not an activity.
		start_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Request code 1 with no flags: if a matching PendingIntent already exists, Android
		// returns it unchanged, so the new intent's extras are not applied.
		PendingIntent pending_intent = PendingIntent.getActivity(context, 1, start_activity, 0);// content intent
		
		notification.icon = R.drawable.ic_launcher;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.contentView = content_view;
		notification.contentIntent = pending_intent;
		
		notification.contentView.setTextViewText(R.id.text, title);
		if(icon != null){
			notification.contentView.setImageViewBitmap(R.id.icon, icon);
		}else{
			// Without a bitmap, the launcher icon fills the icon view.
			notification.contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		}
		
		manager.notify(notify_id, notification);
	}
}
