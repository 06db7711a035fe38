/*
 * Shows another user's public profile for the UID passed in the launching intent, and finishes at
 * once if that UID is missing or empty. onCreate binds the views, then starts a chain of two
 * background requests: the profile result comes back to the UI handler as message 0, which fills
 * the text fields, stores the person id in view tags and then requests the snapshot, which comes
 * back as message 1 and fills up to three upload and three collection thumbnails. Click actions
 * depend on those tags, so they do nothing until a profile result with status 100 has arrived.
 * Images go through loadPhoto, which uses a local cache file and falls back to a download.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityPerson extends Activity{
	/**
	 * Used only as the log tag in onRestoreInstanceState.
	 */
	public static String TAG = "ActivityPerson";
    /**
     * Used both as the intent extra key and as the key in the saved instance state.
     */
    public static String INPUT_UID = "INPUT_UID";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        Bundle extras = getIntent().getExtras();
    	// finish() does not end onCreate, so the nested else blocks are what keep views from being
    	// bound and the request from being sent when the input is missing.
    	if (extras == null){finish();}else{
    		if (!extras.containsKey(INPUT_UID)){finish();}else{
    			
    	        input_uid = extras.getString(INPUT_UID);
    			
    			if (input_uid == null || input_uid.length() == 0){
    				finish();
    				
    			}else{
    				
            		back 			= (ImageButton) 	findViewById(R.id.close);
            		title 			= (TextView)		findViewById(R.id.title);    
            		refresh 		= (ImageButton) 	findViewById(R.id.refresh);
            		
            		uploads 		= (LinearLayout) 	findViewById(R.id.uploads);
            		collects 		= (LinearLayout) 	findViewById(R.id.collects);
            		
            		user_name 		= (TextView)		findViewById(R.id.user_name);
            		nick_name 		= (TextView)		findViewById(R.id.nick_name); 
            		gender 			= (TextView) 		findViewById(R.id.gender);
            		birthday 		= (TextView) 		findViewById(R.id.birthday);
            		mood_msg 		= (TextView) 		findViewById(R.id.mood_message);
            		profile_picture = (ImageView) 		findViewById(R.id.profile_picture);
            		report_abuse 	= (TextView) 		findViewById(R.id.report_abuse);
            		
            		upload1 		= (ImageView) 		findViewById(R.id.upload1);
            		upload2 		= (ImageView) 		findViewById(R.id.upload2);
            		upload3 		= (ImageView) 		findViewById(R.id.upload3);
            		collect1 		= (ImageView) 		findViewById(R.id.collect1);
            		collect2 		= (ImageView) 		findViewById(R.id.collect2);
            		collect3 		= (ImageView) 		findViewById(R.id.collect3);
            		// The title shows just the profile string until the handler can prefix it with
            		// the user's name.
            		title.setText(getString(R.string.profile));
            		refresh.setVisibility(View.GONE);

            		// All five views share one listener, which dispatches on the view id.
            		back.setOnClickListener(clicks);
            		profile_picture.setOnClickListener(clicks);
            		uploads.setOnClickListener(clicks);
            		collects.setOnClickListener(clicks);
            		report_abuse.setOnClickListener(clicks);

            		// Starts the request chain; the snapshot request is made later, from the
            		// handler, and only if the profile request succeeds.
            		get_public_profile();
    				
    			}//end of if (input_uid == null || input_uid.length() == 0){
    		}//end of if
    	}//end of if (extras == null)
        
    }//end of public void onCreate(Bundle savedInstanceState) {
    
	
	/**
	 * Set once in onCreate and read by both worker threads when they build their request.
	 */
	private String input_uid;
	/**
	 * Stays empty until a profile result with status 100 sets it from field 10; that same step
	 * sets the report_abuse tag, so a report never sends it still empty.
	 */
	private String associated_id = "";
	
	ImageButton 	back;            		
	TextView 		title;                  
	ImageButton     refresh;                	

    LinearLayout 	uploads;                	
    LinearLayout 	collects;               	

    TextView 		user_name;              
    TextView 		nick_name;              
    ImageView 		profile_picture;		
    ImageView 		upload1;                
    ImageView 		upload2;                
    ImageView 		upload3;                
    TextView        mood_msg;               
    TextView        gender;                 
    TextView        birthday;               
    ImageView       collect1;               
    ImageView       collect2;               
    ImageView       collect3;        
    TextView        report_abuse;       
	
    
    /**
     * Each branch checks a view tag set by the handler, so a tap before the profile has loaded
     * does nothing.
     */
    View.OnClickListener clicks = new View.OnClickListener() {
		@Override public void onClick(View v) {switch (v.getId()) {
		case (R.id.close):
			finish();
			break;
		case (R.id.profile_picture):
			// The tag holds the remote photo URL; the viewer opens only if the cached copy exists,
			// which means loadPhoto has already saved it.
			if (profile_picture.getTag()!=null){
				String photo_url = profile_picture.getTag().toString();
				photo_url = GlobParams.getCache(photo_url);
				if (new File(photo_url).exists()){
					Intent intent = new Intent(ActivityPerson.this, ActivityImageViewer.class);
					intent.putExtra(ActivityImageViewer.KEY_INPUT_IMAGE_URI, photo_url);
	            	startActivity(intent);
				}
			}
			break;
		case (R.id.uploads):
			if (uploads.getTag()!=null){
				Intent intent_uploads = new Intent(ActivityPerson.this, ActivityMyThings.class);							 		            	
				intent_uploads.putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS);           
				// The uploads and collects tags both hold the person id from field 1 of the
				// profile result.
				intent_uploads.putExtra(ActivityMyThings.KEY_INPUT_UID, uploads.getTag().toString());  
				intent_uploads.putExtra(ActivityMyThings.KEY_USER_NAME, user_name.getText());
				startActivity(intent_uploads);
			}
			break;
		case (R.id.collects):
			if (collects.getTag()!=null){
				Intent intent_collects = new Intent(ActivityPerson.this, ActivityMyThings.class);							 		            	
				intent_collects.putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_LIKES);             
				intent_collects.putExtra(ActivityMyThings.KEY_INPUT_UID, collects.getTag().toString());  
				intent_collects.putExtra(ActivityMyThings.KEY_USER_NAME, user_name.getText());
				startActivity(intent_collects);
			}
			break;
		case (R.id.report_abuse):
			if (report_abuse.getTag()!=null){
				String reported_name = "";
				// The current text of user_name is sent along with the report, or an empty string
				// if there is no text.
				if (user_name.getText() != null){reported_name = user_name.getText().toString();}
				PublicCalls.report_a_person(ActivityPerson.this, GlobParams.REPORT_POST_TYPE_PROFILE, report_abuse.getTag().toString(), associated_id, reported_name);
			}
			break;
		}}
	};//end of View.OnClickListener
    
	
	/**
	 * Runs the network post on a new thread so the UI thread is not blocked, then hands the status
	 * and the raw result to handleUiMessage as message 0.
	 */
	private void get_public_profile(){ 
		Thread thread = new Thread(new Runnable(){
			public void run(){
				List<NameValuePair> request_params = new ArrayList<NameValuePair>();
				request_params.add(	new BasicNameValuePair("UID", input_uid) 	);
				
		    	Poster poster = new Poster();
				String result = poster.post(Poster.API_GET_PUBLIC_PROFILE, request_params); 
				
				// Defaults to 999 so that a null result or a non-numeric field 0 still yields a
				// status; for example, field "100" gives arg1 100, and "x" leaves 999, which the
				// handler ignores.
				int arg1 = 999;
				try {
					arg1 = Integer.parseInt(Poster.getPostResult(result, 0));
				} catch (Exception e) {/*do nothing*/}
				
				// Sends the result to the UI, and exit.  
				Message msg = Message.obtain(handleUiMessage, 0, arg1, 0, result);  
				handleUiMessage.sendMessage(msg);
				
			}});
		thread.start();  
	}//end of private void get_public_profile(){
	
	
	/**
	 * Same pattern as get_public_profile, but posts to the snapshot API and replies as message 1;
	 * it is called only from the handler after a profile status of 100.
	 */
	private void get_public_snap(){ 
		Thread thread = new Thread(new Runnable(){
			public void run(){
				List<NameValuePair> request_params = new ArrayList<NameValuePair>();
				request_params.add(	new BasicNameValuePair("UID", input_uid) 	);
				
		    	Poster poster = new Poster();
				String result = poster.post(Poster.API_GET_PUBLIC_SNAP, request_params);  
				
				int arg1 = 999;
				try {
					arg1 = Integer.parseInt(Poster.getPostResult(result, 0));
				} catch (Exception e) {/*do nothing*/}
				
				// Sends the result to the UI, and exit.  
				Message msg = Message.obtain(handleUiMessage, 1, arg1, 0, result);  
				handleUiMessage.sendMessage(msg); 
			}});
		thread.start();  
	}//end of private void get_public_snap(){
	
	
	/**
	 * Built during field initialization on the main thread, so handleMessage runs on that thread
	 * and can update views directly.
	 */
	Handler handleUiMessage = new Handler(){
		@Override public void handleMessage(Message msg) {  
			super.handleMessage(msg);  
			if (msg.what == 0){
				// handle API_GET_PUBLIC_PROFILE
				if (msg.arg1 == 100){
					// Only status 100 is acted on; any other value, including the 999 default,
					// leaves the screen as it is.
					ActMgr.setLoginStatus(GlobParams.YES_VALUE);
	    			String result = (String) msg.obj; 						
	    			final String str_person_id = Poster.getPostResult(result, 1);
	    			final String str_name = Poster.getPostResult(result, 2);
	    			String str_email = Poster.getPostResult(result, 3);
	    			String str_rc_user = Poster.getPostResult(result, 4);
	    			String str_mod_user = Poster.getPostResult(result, 5);
	    			final String str_gender = Poster.getPostResult(result, 6);
	    			final String str_birthday = Poster.getPostResult(result, 7);
	    			String str_mood_msg = Poster.getPostResult(result, 8);
	    			final String str_profile_pic_url = Poster.getPostResult(result, 9);
	    			associated_id = Poster.getPostResult(result, 10);
	    			
	    			// Both the user name and the nick name fields show the same value, field 2.
	    			String user_name_show = str_name;
	    			String nick_name_show = str_name;
	    			
	    			if (user_name_show == null){user_name_show = "";}
	        		if (nick_name_show == null){nick_name_show = "";}
	        		if (str_mood_msg == null){str_mood_msg = "";}
	        		
	        		// Storing the person id in these tags is what turns on the click actions for
	        		// uploads, collections and reporting.
	        		uploads.setTag(str_person_id);
	        		collects.setTag(str_person_id);
	        		report_abuse.setTag(str_person_id);
	        		uploads.setClickable(true);
	        		collects.setClickable(true);
	        		
	        		user_name.setText(user_name_show);
	        		nick_name.setText(nick_name_show);
	        		birthday.setText(str_birthday);
	        		mood_msg.setText(str_mood_msg);
	        		profile_picture.setTag(str_profile_pic_url);
	        		
	        		if (user_name_show.length() > 0){
	        			// For example, the name "Ann" gives the title "Ann" followed by the
	        			// someone_s and profile strings; an empty name keeps the plain title.
	        			title.setText(user_name_show + getString(R.string.someone_s) + getString(R.string.profile));
	        		}
	        		// Field "1" shows male with tag "0", "2" shows female with tag "1", and any
	        		// other value shows not specified with tag "-1".
	        		if (str_gender.equals("1")){
	        			gender.setText(getString(R.string.male));
	        			gender.setTag("0");
	        		}else if(str_gender.equals("2")){
	        			gender.setText(getString(R.string.female));
	        			gender.setTag("1");
	        		}else{
	        			gender.setText(getString(R.string.not_specified));
	        			gender.setTag("-1");
	        		}
	        		
	        		// true makes loadPhoto download a fresh copy even when a cached file already
	        		// exists.
	        		loadPhoto(profile_picture, str_profile_pic_url, true);
	        		// The snapshot request is chained here, so it always follows a successful
	        		// profile load.
	        		get_public_snap();
	    			
				}//end of if (msg.arg1 == 100)
				
				
				
			}else if (msg.what == 1){
				if (msg.arg1 == 100){
	    			String result = (String) msg.obj;  
	    			
	    			String uploads_str = Poster.getPostResult(result, 1);
	    			String collects_str = Poster.getPostResult(result, 2);
	    			
	    			
	    			// Each field is a comma-separated list of URLs; "a,b,c,d" gives four entries,
	    			// and only the first three are shown. An empty field splits to one empty
	    			// string, which loadPhoto skips.
	    			String[] uploads = uploads_str.split(",");
	    			String[] collects = collects_str.split(",");
	    			
	    			for (int i=0; i<uploads.length; i++){
	    				if (i == 0){loadPhoto(upload1, uploads[i], false);}
	    				if (i == 1){loadPhoto(upload2, uploads[i], false);}
	    				if (i == 2){loadPhoto(upload3, uploads[i], false);}
	    			}//end of for
	    			
	    			for (int i=0; i<collects.length; i++){
	    				if (i == 0){loadPhoto(collect1, collects[i], false);}
	    				if (i == 1){loadPhoto(collect2, collects[i], false);}
	    				if (i == 2){loadPhoto(collect3, collects[i], false);}
	    			}//end of for
	    			
				}//end of if (msg.arg1 == 100)
			}//end of if (msg.what == 0)
			
    	}//end of public void handleMessage(Message msg) 
	};//end of Handler handleUiMessage
	
	
	/**
	 * Maps the URL to a cache path. If that file exists and decodes at 240 by 240, it is shown at
	 * once; thumbnails (reload_profile_photo false) stop there. The profile photo instead has its
	 * cached file deleted and is downloaded again. A cached file that does not decode is deleted
	 * and downloaded again. A null or empty URL does nothing.
	 */
	private void loadPhoto(final ImageView image_view, final String photo_url, final boolean reload_profile_photo){
		if (photo_url != null && photo_url.length() != 0){
			// Grey background stays visible until a bitmap is set, and remains if the decode or
			// download fails.
			image_view.setBackgroundColor(getResources().getColor( R.drawable.donna_grey));	
			final String local_photo_url = GlobParams.getCache(photo_url);
			// With an empty cache path the local check is skipped and the download still starts.
			if (local_photo_url.length() > 0){
				if (new File(local_photo_url).exists()){
					//-- Directly show pic
					Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, ActivityPerson.this, 240, 240);
					if (bmp!=null){
						image_view.setImageBitmap(bmp);
						if (!reload_profile_photo){return;}
						new File(local_photo_url).delete();
					}else{
						new File(local_photo_url).delete();
					}
				}//end of if (new File(local_photo_url).exists())
			}	
			// When the download finishes, the callback decodes the saved file the same way;
			// onFailed and onProcessing do nothing, so a failed download leaves the view
			// unchanged.
			new DownloaderEx(photo_url, local_photo_url, 1000L , new DownloaderEx.Callback(){
				@Override public void onFinish(final String file_url) {
					Bitmap bmp = ImageWorker.getLocalBitmap(file_url, ActivityPerson.this, 240, 240);
					if (bmp!=null){
						image_view.setImageBitmap(bmp);
					}
				}
				@Override public void onFailed(final String file_url, String msg) {}
				@Override public void onProcessing(int loaded, int total) {}
			});	
			
		}//end of if
	}//end of private void loadPhoto(ImageView image_view, String photo_url, boolean reload_profile_photo){
	
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Logs the UID saved by onSaveInstanceState before the framework restores view state.
    	Log.v(TAG, savedInstanceState.getString(INPUT_UID));
    	super.onRestoreInstanceState(savedInstanceState);
    }//end of protected void onRestoreInstanceState(Bundle savedInstanceState) {

	@Override protected void onSaveInstanceState(Bundle outState) {
    	// Saves the UID under the same key used for the intent extra.
    	outState.putString(INPUT_UID, input_uid);
    	super.onSaveInstanceState(outState);
    }//end of protected void onSaveInstanceState(Bundle outState) {

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override protected void onPause() {
    	super.onPause();
    }//end of protected void onPause() {

	@Override protected void onResume() {
    	super.onResume();
    }//end of protected void onResume() { 
	
	@Override protected void onStart() {
    	super.onStart();
    }

    @Override protected void onRestart() {
    	super.onRestart();
    }

}//end of public class ActivityPerson extends Activity{
