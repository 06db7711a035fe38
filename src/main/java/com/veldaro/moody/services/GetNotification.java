/*
 * Runs in the background and checks the server every two hours for system messages and a
 * social-notification count, but only while notifications are on and ActivityMain.IS_ALIVE is
 * false. A Timer task runs each check on its own thread, and each fetch starts a further worker
 * thread. Results reach the handler as Messages, so the notifications are built on the handler's
 * thread. After each batch of system messages, the last message id seen is saved to GlobParams.
 */
package com.veldaro.moody.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.veldaro.funamt.ActivityMain;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.notification.PushNotification;
import com.pompeiicity.funamt.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GetNotification extends Service
{
	private Timer timer;
    private TimerTask task;
    
    public static String ACTION_START  = "com.pompeiicity.funamt.sysnotify.service";
    
    public static int new_pic_notify_id = GlobParams.NOTIFICATION_PREFIX_SYS_NOTIFY;
    public static int social_notify_id = GlobParams.NOTIFICATION_ID_SOCIAL_NOTIFY;
    
    public static String SYS_NOTIFY_ID = "_id";
    public static String SYS_NOTIFY_MESSAGE = "notification_message";
    public static String SYS_NOTIFY_NUM = "notification_num";
    public static String SYS_NOTIFY_TYPE = "notification_type";
    public static String SYS_NOTIFY_COMMENT = "comment";
    
    
    @Override
    public void onCreate() 
    {
        timer = new Timer();
        
        task = new TimerTask() { 

            @Override
            public void run()
            {
            	if(!GlobParams.getIfNotificationOn()) 
            		return;
            	
            	// While ActivityMain.IS_ALIVE is true the whole check is skipped, so neither kind
            	// of notification is posted.
            	if(ActivityMain.IS_ALIVE) return;
            	
            	get_new_pic_notification();
            	get_social_notifications();
            }
        };
        
        // First run comes 2000 ms after creation, then repeats with a fixed delay of 60*60*2*1000
        // = 7,200,000 ms, two hours after each run starts.
        timer.schedule(task, 2000,  60 * 60 * 2 * 1000);
    }
    
    @Override
    public void onDestroy() 
    {
        // onCreate starts a new timer when the service is created again.
        timer.cancel();
        super.onDestroy();
    }
    
    public void get_new_pic_notification(){
    	
		// Only the exact stored value "Y" enables this check; any other value turns it off.
		if(GlobParams.getStringData(GlobParams.NOTIFICATION_OF_NEW_PICTURES).equals("Y"))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					// The result is read as a map keyed by Integer 0 to size-1, with one inner map
					// per message.
					Map map = PictureLister.getSysNotification();
					if(map == null || map.size() == 0) return;
					
					for(int i=0; i<map.size(); i++){
						Map this_map = (Map) map.get(i);
						String _id = (String) this_map.get(SYS_NOTIFY_ID);
						// what 1 marks a system message, and arg1 gives each entry its own id:
						// three entries post new_pic_notify_id, +1 and +2, and the third entry's
						// _id is saved.
						handler.sendMessage(Message.obtain(handler, 1, new_pic_notify_id + i, 0, this_map));
						
						if(i == map.size() - 1){
							GlobParams.setData(GlobParams.KEY_GET_NOTIFICATION_ID, _id);
						}
					}
				}
			}).start();
		}
    }
    /**
     * Created while the service is constructed on the main thread, so it is bound to that thread's
     * Looper; the worker threads post here instead of building notifications themselves.
     */
    Handler handler = new Handler(){
      	public void handleMessage(Message msg){
      		super.handleMessage(msg);
      		// what 0 carries the social count in arg1 and always uses social_notify_id, so a newer
      		// count replaces the earlier notification.
      		if(msg.what == 0){
    			String title = String.format(getString(R.string.you_have_got_x_notifications), msg.arg1 + "");
    			push_notification("1", title, "", social_notify_id);
      		}else if(msg.what == 1){
      			Map this_map = (Map)msg.obj;
      			String type = (String) this_map.get(SYS_NOTIFY_TYPE);
      			String message = (String) this_map.get(SYS_NOTIFY_MESSAGE);
      			String comment = (String) this_map.get(SYS_NOTIFY_COMMENT);
      			
      			push_notification(type, message, comment, msg.arg1);
      		}
      	}
    };
    private void get_social_notifications()
	{
    	if(GlobParams.getStringData(GlobParams.NOTIFICATION_OF_SOCIAL).equals("Y"))
    	{
    		// When ActMgr.checkLogin returns false, no thread is started and no request is made.
    		if(!ActMgr.checkLogin(this, false, -1)){
    			return;
    		}
    		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String result = PictureLister.get_notification();
					// Field 0 of the reply must be "100" and field 1 holds the count: "3" posts
					// one notification built from the formatted string with 3, while "0", a
					// negative or an unparsable value posts nothing.
					if(Poster.getPostResult(result, 0).equals("100"))
					{
						int notify_num = 0;
						try{
							notify_num = Integer.parseInt(Poster.getPostResult(result, 1));
							if(notify_num <= 0) return;
						}catch (Exception e) {
							return;
						}
						handler.sendMessage(Message.obtain(handler, 0, notify_num, 0));
					}
				}
			}).start();
    	}
	}
    /**
     * Type "1" opens ActivityMain, type "2" parses comment as a URI and opens it with ACTION_VIEW,
     * and any other type posts nothing.
     */
    private void push_notification(String type, String message, String comment, int notification_id)
	{
    	Intent intent = null;
    	
    	if(type.equals("1")){
    		intent = new Intent(this, ActivityMain.class);
    	}else if(type.equals("2")){
    		Uri uri = Uri.parse(comment);
    		intent = new Intent(Intent.ACTION_VIEW, uri);
    	}
    	if(intent != null){
    		PushNotification.push(this, message, null, intent, notification_id);
    	}
	}
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, never bound.
		return null;
	}

}
