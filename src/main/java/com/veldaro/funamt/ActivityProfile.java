/*
 * Shows and edits the signed-in user's profile. onCreate checks login, wires every control to one
 * click listener and starts refresh_profile, which posts the UID on a background thread and hands
 * the reply to the handler field. That handler stores the returned fields as user data and calls
 * update_view, which fills the labels from that stored data and loads the photo through
 * getProfilePhoto. Edits come from a text editor activity, a gender dialog, a date picker, or a
 * file browser followed by a crop step, and all of them end in update_profile. There, a worker
 * thread sends the change and a per-call handler updates only the label that changed, while the
 * gender label's tag and the cropped_file field carry state between these steps.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.customized.view.DialogMoveUp;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.Poster;
import com.soundcloud.android.crop.Crop;
import com.facebook.Session;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityProfile extends Activity {
	public static String TAG = "ActivityProfile";
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_PROFILE ;

	ImageButton back,refresh;
	LinearLayout header,change_photo;
	TextView title,my_name,my_email,nick_name,gender,birthday,mood_msg;
	LinearLayout nick_name_btn;
	LinearLayout gender_btn;
	LinearLayout birthday_btn;
	Button logout,my_upload,my_collection;
	ImageView profile_picture;
	ProgressDialog dialog;
	/**
	 * Captured in onCreate only when the login source is Facebook, so it stays null for other
	 * sources; logout checks for null before closing it.
	 */
	Session fb_session;
	/**
	 * set_gender is built on the first tap of the gender row and reused on later taps.
	 */
	DialogMoveUp set_profile_photo,set_gender;
	
	/**
	 * Path of the crop output, set when the file browser returns and read when the crop activity
	 * returns, so it must keep its value between those two results.
	 */
	String cropped_file="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When not logged in the activity closes at once, and the finish override still reports
		// RESULT_OK to the caller.
		if(!ActMgr.checkLogin(this,true,-1)){
			finish();
		} else {
			setContentView(R.layout.activity_my_profile);
			header = (LinearLayout)findViewById(R.id.header);
			title = (TextView)findViewById(R.id.title);
			refresh = (ImageButton)findViewById(R.id.refresh);
			change_photo = (LinearLayout)findViewById(R.id.change_photo);
			my_name = (TextView)findViewById(R.id.my_name);
			my_email = (TextView)findViewById(R.id.my_email);
			nick_name_btn = (LinearLayout)findViewById(R.id.nick_name_btn);
			gender_btn = (LinearLayout)findViewById(R.id.gender_btn);
			birthday_btn = (LinearLayout)findViewById(R.id.birthday_btn);
			nick_name = (TextView)findViewById(R.id.nick_name);
			gender = (TextView)findViewById(R.id.gender);
			gender.setTag("-1"); // no row preselected until the profile reply arrives
			birthday = (TextView)findViewById(R.id.bithday);
			mood_msg = (TextView)findViewById(R.id.mood_message_tag);
			profile_picture = (ImageView)findViewById(R.id.profile_picture);
			logout = (Button)findViewById(R.id.logout);
			back = (ImageButton)findViewById(R.id.close);
			my_upload = (Button)findViewById(R.id.my_upload);
			my_collection = (Button)findViewById(R.id.my_collection_btn);
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.updating) + "...");
			title.setText(getString(R.string.my_profile));
			refresh.setVisibility(View.GONE);
			my_upload.setOnClickListener(click);
			my_collection.setOnClickListener(click);
			change_photo.setOnClickListener(click);
			logout.setOnClickListener(click);
			back.setOnClickListener(click);
			mood_msg.setOnClickListener(click);
			nick_name_btn.setOnClickListener(click);
			gender_btn.setOnClickListener(click);
			birthday_btn.setOnClickListener(click);
			profile_picture.setOnClickListener(click);
			
			if(ActMgr.getSource(this).equals(ActMgr.SOURCE_FACEBOOK)){
				fb_session = Session.getActiveSession();
			}
			
			// Views keep their layout text until the background reply reaches handler and
			// update_view runs.
			refresh_profile();
		}
	}
	View.OnClickListener click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Logout closes the Facebook session first, then clears the admin flag (App takes it
			// only while logged in), login status, uid, notification count, mode flag and PHP
			// session id. The toast is made after finish but still shows, because it uses the
			// activity as its context.
			if(v==logout){
				if(ActMgr.getSource(ActivityProfile.this).equals(ActMgr.SOURCE_FACEBOOK)){
					if(fb_session!=null && !fb_session.isClosed()){
						fb_session.closeAndClearTokenInformation();
					}
				}
				App.setAdmin(false);
				ActMgr.setLoginStatus(GlobParams.NO_VALUE);
				ActMgr.setUid(ActivityProfile.this, "");
				GlobParams.setUserData(ActivityProfile.this, "String", GlobParams.KEY_NOTIFY_NUMBER, "");
				GlobParams.setData(GlobParams.KEY_UNSAFE_MODE_ON_OFF, "OFF");
				Poster.PHPSESSID = "";
				finish();
				Toast.makeText(ActivityProfile.this, ActivityProfile.this.getString(R.string.successfully_logged_out), Toast.LENGTH_LONG).show();
			} else if(v==back){
				finish();
			} else if(v==mood_msg){
				Intent intent = new Intent(ActivityProfile.this,ActivitySimpleEditor.class);
				intent.putExtra(ActivitySimpleEditor.KEY_INPUT_TEXT, ActMgr.getMoodMsg(ActivityProfile.this));
				intent.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT, ActivityProfile.this.getString(R.string.enter_your_status_here));
				intent.putExtra(ActivitySimpleEditor.KEY_TITLE_TEXT, ActivityProfile.this.getString(R.string.mood_message));
				intent.putExtra(ActivitySimpleEditor.KEY_ACTION, ActMgr.FIELD_MOOD_MESSAGE);
				startActivityForResult(intent, ActivitySimpleEditor.ACTIVITY_CODE);
			} else if(v==nick_name_btn){
				Intent intent = new Intent(ActivityProfile.this,ActivitySimpleEditor.class);
				intent.putExtra(ActivitySimpleEditor.KEY_INPUT_TEXT, ActMgr.getName(ActivityProfile.this));
				intent.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT, ActivityProfile.this.getString(R.string.nick_name));
				intent.putExtra(ActivitySimpleEditor.KEY_TITLE_TEXT, ActivityProfile.this.getString(R.string.nick_name));
				intent.putExtra(ActivitySimpleEditor.KEY_ACTION, ActMgr.FIELD_NICK_NAME);
				startActivityForResult(intent, ActivitySimpleEditor.ACTIVITY_CODE);
			} else if(v == gender_btn){
				if(set_gender!=null){
					// The tag is the preselected row index ("0", "1" or "-1") written by
					// onCreate, update_view or the update handler.
					set_gender.show(header.getRootView(),Integer.parseInt((String) gender.getTag()));
				} else {
					String[] text = {getString(R.string.male),getString(R.string.female)};
					// Row 0 sends gender "1" and row 1 sends "2", the codes that update_view and
					// the update handler map back to rows; for example, tapping Female sends "2"
					// and later sets the tag to "1".
					AdapterView.OnItemClickListener click=new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							update_profile(ActMgr.FIELD_GENDER, String.valueOf(position+1));
						}
					};
					if(set_gender==null) set_gender = new DialogMoveUp(ActivityProfile.this, text, 0, click);
					set_gender.show(header.getRootView(),Integer.parseInt((String) gender.getTag()));
				}
			} else if(v==birthday_btn){
				// The label holds year-month-day text; for example, "1990-05-17" splits into three
				// parts and opens the picker on 1990, month index 4, day 17.
				String[] date_array = birthday.getText().toString().split("-");
				DatePickerDialog.OnDateSetListener mDateSetListener =
						new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, so choosing 7 May 1990 sends
						// "1990-5-7" without zero padding.
						update_profile(ActMgr.FIELD_BIRTHDAY, year + "-" + (monthOfYear+1) + "-" + dayOfMonth);
					}
				};
				// Any count of parts other than three, or a year of "0000", opens the picker on 1
				// January 1980.
				if(date_array==null || date_array.length != 3 || date_array[0].equals("0000")){
					new DatePickerDialog(ActivityProfile.this, mDateSetListener, 1980, 0, 1).show();
				} else {
					try{
						new DatePickerDialog(ActivityProfile.this, mDateSetListener
								, Integer.parseInt(date_array[0]), Integer.parseInt(date_array[1])-1
								, Integer.parseInt(date_array[2].equals("0001")?"1980":date_array[2])
							).show();
					} catch(Exception e){
						// A part that is not a number throws NumberFormatException and falls back
						// to the same default date.
						new DatePickerDialog(ActivityProfile.this, mDateSetListener, 1980, 0, 1).show();
					}
				}
			} else if(v==change_photo){
				popup_upload_photo();
			} else if(v==profile_picture){
				// show the cached photo if present, otherwise let the user pick one
				String photo_url = GlobParams.getStringData(ActMgr.KEY_ACC_PHOTO);
				photo_url = GlobParams.getCache(photo_url);
				// The result of getCache is used as a local file path, so the viewer opens only a
				// file already on disk.
				if(new File(photo_url).exists()){
					Intent intent = new Intent(ActivityProfile.this,ActivityImageViewer.class);
					intent.putExtra(ActivityImageViewer.KEY_INPUT_IMAGE_URI, photo_url);
					startActivity(intent);
				} else {
					popup_upload_photo();
				}
			} else if(v==my_upload){
				Intent intent = new Intent(ActivityProfile.this,ActivityMyThings.class);
				intent.putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_UPLOADS);
				startActivity(intent);
			} else if(v==my_collection){
				Intent intent = new Intent(ActivityProfile.this,ActivityMyThings.class);
				intent.putExtra(ActivityMyThings.KEY_WHAT, ActivityMyThings.VALUE_LIKES);
				startActivity(intent);
			}
		}
	};
	@Override
	public void finish(){
		// Every exit, including logout, the back button and the failed login check, returns
		// RESULT_OK with the intent that started this activity.
		setResult(RESULT_OK,getIntent());
		super.finish();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK skip all handling here but still reach the Facebook session
		// below.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == ActivitySimpleEditor.ACTIVITY_CODE){
				// The editor returns the field key it was given, so this one path serves both the
				// mood message and the nick name.
				Bundle bundle = data.getExtras();
				String key=bundle.getString(ActivitySimpleEditor.KEY_ACTION);
				String value=bundle.getString(ActivitySimpleEditor.KEY_OUT_TEXT);
				update_profile(key,value);
			}
			if(requestCode == GlobParams.ACTIVITY_CODE_FILE_BROWSER){
				Bundle extras = data.getExtras();
	            if (extras == null) {
	                return;
	            }
	            String image_url = data.getStringExtra(ActivityFileBrowser.RESULT_SELECTED_ITEM);
	            // Appends a suffix to the picked path, so "/sdcard/a.jpg" gives
	            // "/sdcard/a.jpg.crop.jpg"; any older crop at that path is deleted first, so the
	            // crop activity writes a fresh file.
	            cropped_file = image_url + ".crop.jpg";
	            File crop_file = new File(cropped_file);
            	if(crop_file.exists()) crop_file.delete();
	            new Crop(Uri.fromFile(new File(image_url))).output(Uri.fromFile(crop_file)).asSquare().start(this);
			}
			// result of the crop activity
			if(requestCode==Crop.REQUEST_CROP){
				// Sends photo status "1" together with the cropped file; on success the update
				// handler reloads the view and forces a fresh photo download.
				update_profile(ActMgr.FIELD_PROFILE_PHOTO_STATUS,"1",cropped_file);
			}
			if(requestCode == GlobParams.ACTIVITY_CODE_CAMERA_CROP_INTENT){
				Log.v("cop uri",data.getData().toString());
			}
			if(requestCode==ActivityLogin.ACTIVITY_CODE){
				refresh_profile();
			}
			if(requestCode == ActivityFBLoginFragment.ACTIVITY_CODE){
				refresh_profile();
			}
		}
		// Runs for every request and result code so that the Facebook session can process results
		// meant for it.
		String source = ActMgr.getSource(this);
		if(source.equals(ActMgr.SOURCE_FACEBOOK)){
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// what 0 comes from refresh_profile, and arg1 is the status parsed from field 0 of the
			// reply; only 100 counts as success.
			if(msg.what == 0 && msg.arg1==100){
				ActMgr.setLoginStatus(GlobParams.YES_VALUE);
				String result = (String) msg.obj;
				// Fields 2 to 9 of the reply hold the name, the first, middle and last names,
				// gender, birthday, mood message and photo URL, and they are stored before
				// update_view reads them back.
				ActMgr.setName(ActivityProfile.this, Poster.getPostResult(result,2));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_FIRST_NAME, Poster.getPostResult(result,3));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_MIDDLE_NAME, Poster.getPostResult(result,4));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_LAST_NAME, Poster.getPostResult(result,5));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_GENDER, Poster.getPostResult(result,6));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_BIRTHDAY, Poster.getPostResult(result,7));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_MOOD_MESSAGE, Poster.getPostResult(result,8));
				GlobParams.setUserData(ActivityProfile.this, "String", ActMgr.KEY_ACC_PHOTO, Poster.getPostResult(result,9));
				// false keeps a cached photo that decodes instead of downloading it again.
				update_view(false);
			}
		}
	};
	/**
	 * Overload for text fields, which send no file.
	 */
	private void update_profile(String key,String value){
		update_profile(key, value, null);
	}
	/**
	 * Shows the progress dialog, then sends the change on a worker thread, and the local handler
	 * built here, not the handler field, receives the outcome on the thread that called this
	 * method, the UI thread for every caller here.
	 */
	private void update_profile(String key,final String value,final String file){
		dialog.show();
		final String action=key;
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				dialog.cancel();
				// what selects the label to update: 0 mood, 1 nick name, 2 gender, 3 photo, 4
				// birthday; a failure sends -1, which matches no case, so only the dialog closes.
				switch(msg.what){
				case 0:
					mood_msg.setText((String)msg.obj);
					ActMgr.setMoodMsg(ActivityProfile.this, value);
					break;
				case 1:
					nick_name.setText((String)msg.obj);
					ActMgr.setName(ActivityProfile.this, value);
					break;
				case 2:
					// Maps the gender code to its text and to the row index used as the dialog's
					// preselection: "1" to row 0, "2" to row 1, anything else to -1.
					if(value.equals("1")){
						gender.setText(getString(R.string.male));
						gender.setTag("0");
					} else if(value.equals("2")){
						gender.setText(getString(R.string.female));
						gender.setTag("1");
					} else {
						gender.setText(getString(R.string.not_specified));
						gender.setTag("-1");
					}
					break;
				case 3:
					// true deletes the cached photo and downloads it again, so the new upload
					// replaces the old copy.
					update_view(true);
					break;
				case 4:
					birthday.setText(value);
					GlobParams.setData(ActMgr.KEY_ACC_BIRTHDAY, value);
					break;
				}
			}
		};
		Thread t = new Thread(new Runnable(){
			public void run(){
				// Key and value are trimmed only for the request; file is null for text fields.
				boolean result = ActMgr.updateProfile(ActivityProfile.this,action.trim(),value.trim(),file);
				if(result){
					// The message code is chosen from the field key and matches the cases of the
					// handler above.
					if(action.equals(ActMgr.FIELD_MOOD_MESSAGE)){
						handler.sendMessage(handler.obtainMessage(0,value));
					} else if(action.equals(ActMgr.FIELD_NICK_NAME)){
						handler.sendMessage(handler.obtainMessage(1,value));
					} else if(action.equals(ActMgr.FIELD_GENDER)){
						handler.sendMessage(handler.obtainMessage(2,value));
					} else if(action.equals(ActMgr.FIELD_PROFILE_PHOTO_STATUS)){
						handler.sendMessage(handler.obtainMessage(3,value));
					} else if(action.equals(ActMgr.FIELD_BIRTHDAY)){
						handler.sendMessage(handler.obtainMessage(4,value));
					}
				} else {
					handler.sendEmptyMessage(-1);
				}
			}
		});
		t.start();
	}
	private void popup_upload_photo(){
		// Asks for a single file with the camera option; the chosen path comes back through
		// onActivityResult and goes on to the crop step.
		Intent intent = new Intent(ActivityProfile.this,ActivityFileBrowser.class);
		intent.putExtra(ActivityFileBrowser.KEY_MULTI_SELECT, false);
		intent.putExtra(ActivityFileBrowser.KEY_NEED_CAM, true);
		startActivityForResult(intent, ActivityFileBrowser.ACTIVITY_CODE);
	}
	private void update_view(boolean reload_profile_photo){
		// Reads only values stored earlier by the profile reply or by edits, so it needs no
		// network access.
		String photo_url=GlobParams.getUserData(this, "String", ActMgr.KEY_ACC_PHOTO);
		String txt_gender=GlobParams.getUserData(this, "String", ActMgr.KEY_ACC_GENDER);
		String txt_birthday=GlobParams.getUserData(this, "String", ActMgr.KEY_ACC_BIRTHDAY);
		String txt_mood_msg=GlobParams.getUserData(this, "String", ActMgr.KEY_ACC_MOOD_MESSAGE);
		String txt_name = ActMgr.getName(this);
		String txt_email = ActMgr.getEmail(this);
		if(txt_gender.equals("1")){
			gender.setText(getString(R.string.male));
			gender.setTag("0");
		} else if(txt_gender.equals("2")){
			gender.setText(getString(R.string.female));
			gender.setTag("1");
		} else {
			gender.setText(getString(R.string.not_specified));
			gender.setTag("-1");
		}
		
		my_name.setText(txt_name);
		my_email.setText(txt_email);
		// Empty stored values leave the label's current text in place.
		if(txt_birthday.length()>0) birthday.setText(txt_birthday);
		if(txt_mood_msg.length()>0) mood_msg.setText(txt_mood_msg);
		if(txt_name.length()>0) nick_name.setText(txt_name);
		getProfilePhoto(photo_url,reload_profile_photo);
	}
	/**
	 * Uses the cached copy when it decodes; a reload request, or a cache file that fails to
	 * decode, deletes the file and goes on to a download.
	 */
	private void getProfilePhoto(String photo_url, boolean reload_profile_photo){
		String local_photo_url = GlobParams.getCache(photo_url);
		if(local_photo_url.length()>0 && new File(local_photo_url).exists()){
			Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, this, 240, 240);
			if(bmp!=null){
				profile_picture.setImageBitmap(bmp);
				// Without a reload request the cached bitmap is enough and no download starts.
				if(!reload_profile_photo) return;
				new File(local_photo_url).delete();
			} else {
				new File(local_photo_url).delete();
			}
		}
		// Downloads from photo_url into the cache path and shows the file when finished; progress
		// and failure are ignored, so a failed download leaves the previous image shown.
		new DownloaderEx(photo_url, local_photo_url, 1000L, new DownloaderEx.Callback() {
			@Override
			public void onProcessing(int loaded, int total) {}
			@Override
			public void onFinish(String file_url) {
				Bitmap bmp = ImageWorker.getLocalBitmap(file_url, ActivityProfile.this, 240, 240);
				if(bmp!=null){
					profile_picture.setImageBitmap(bmp);
				}
			}
			@Override
			public void onFailed(String file_url, String reason) {}
		});
	}
	private void refresh_profile(){
		// The worker only performs the network post, and the reply is parsed and stored on the UI
		// thread through handler.
		Thread thread=new Thread(new Runnable(){
			public void run(){
				String uid = ActMgr.getUid(ActivityProfile.this);
				// A uid shorter than 16 characters, such as the empty one that logout stores, is
				// not sent; message 1 matches nothing in handler, so the view stays as laid out.
				if(uid.length()<16){
					handler.sendEmptyMessage(1);
				} else {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("UID",uid));
					Poster poster = new Poster();
					String result = poster.post(
							Poster.API_GET_PUBLIC_PROFILE, params);
					// Stays 999 when field 0 is missing or not a number, and handler treats any
					// value other than 100 as failure.
					int arg1 = 999;
					try {
						arg1 = Integer.parseInt(Poster.getPostResult(result,0));
					} catch (Exception e) {
					}
					Message msg = Message.obtain(handler,0,arg1,0,result);
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
}
