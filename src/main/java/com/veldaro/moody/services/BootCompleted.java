/*
 * Starts the GetNotification service whenever this receiver gets a broadcast; the action is not
 * checked, and setClass makes the start intent explicit.
 */
package com.veldaro.moody.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompleted extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(GetNotification.ACTION_START);
    	service.setClass(context, GetNotification.class);
    	context.startService(service);
    	Log.v("funpica service", "started");
	}

}
