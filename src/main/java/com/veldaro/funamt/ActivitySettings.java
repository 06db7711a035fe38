/*
 * Shows the settings screen: the app version, on/off labels for notifications and unsafe mode,
 * links for contact and sharing, and a developer photo. onCreate binds the views, sends every tap
 * to the single clicks listener, and fills the labels from GlobParams. Toggles go through
 * setOnOff, which stores "ON" or "OFF" under the given key and then re-reads both labels. The
 * unsafe-mode toggle is gated first by login and then by age. The refresh button is visible only
 * to admins and opens the admin screen, and the photo comes from the local cache when it can,
 * otherwise by download.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import com.pompeiicity.funamt.R;

import java.io.File;

public class ActivitySettings extends Activity {
	public static String TAG = "ActivitySettings";

	LinearLayout header, developer, notification, unsafe_mode;
	ImageButton back, refresh;
	TextView title, abuse_report, report_problem, tell_friends, app_version_name, notification_switch, unsafe_mode_switch;
	ImageView developer_photo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		back = (ImageButton) findViewById(R.id.close);
		title = (TextView) findViewById(R.id.title);
		refresh = (ImageButton) findViewById(R.id.refresh);

		developer = (LinearLayout) findViewById(R.id.developer);
		developer_photo = (ImageView) findViewById(R.id.developer_photo);

		abuse_report = (TextView) findViewById(R.id.abuse_reports);
		report_problem = (TextView) findViewById(R.id.report_problem);
		tell_friends = (TextView) findViewById(R.id.tell_friends);
		app_version_name = (TextView) findViewById(R.id.app_version_name);
		notification = (LinearLayout) findViewById(R.id.notification);
		unsafe_mode = (LinearLayout) findViewById(R.id.unsafe_mode);
		notification_switch = (TextView) findViewById(R.id.notification_switch);
		unsafe_mode_switch = (TextView) findViewById(R.id.unsafe_mode_switch);

		title.setText(getString(R.string.settings));
		// Shown only when App.isAdmin() is true; in clicks it opens ActivityAdmin rather than
		// reloading anything.
		refresh.setVisibility(App.isAdmin() ? View.VISIBLE : View.GONE);


		back.setOnClickListener(clicks);
		refresh.setOnClickListener(clicks);
		developer.setOnClickListener(clicks);
		abuse_report.setOnClickListener(clicks);
		report_problem.setOnClickListener(clicks);
		tell_friends.setOnClickListener(clicks);
		notification.setOnClickListener(clicks);
		unsafe_mode.setOnClickListener(clicks);


		app_version_name.setText(getAppVersionName());


		// Fills both labels from the stored settings before any toggle is made.
		refreshSwitcherStatus();
		// Passing false keeps a cached copy when one decodes, so no download starts in that case.
		loadPhoto(developer_photo, "http://social.example/developer/picture?type=large", false);

	}



	/**
	 * Checked in order. A logged-out user gets a prompt whose log-in button hands off to
	 * ActMgr.checkLogin. A logged-in user whose age from the stored birthday is below 22 only sees
	 * a notice (21 fails, 22 passes). Everyone else gets the on/off choice.
	 */
	private void setUnsafeMode(){
		if(!ActMgr.getLoginStatus()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.you_must_login_to_enable_the_unsafe_mode)
			.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ActMgr.checkLogin(ActivitySettings.this, true, 200, "setting_unsafe_mode");
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if(PublicCalls.getAgeByBirthday(GlobParams.getStringData(ActMgr.KEY_ACC_BIRTHDAY)) < 22){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.your_age_must_above_22_to_enable_the_unsafe_mode)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else{
			setOnOff(GlobParams.KEY_UNSAFE_MODE_ON_OFF, R.string.unsafe_mode);
		}


	}

	private void refreshSwitcherStatus(){
		if(GlobParams.getIfNotificationOn()){
			notification_switch.setText(getString(R.string.on));
		}else{
			notification_switch.setText(getString(R.string.off));
		}
		if(GlobParams.getIfUnsafeModeOn()){ 
			unsafe_mode_switch.setText(getString(R.string.on));
		}else{	
			unsafe_mode_switch.setText(getString(R.string.off));
		}
	}

	/**
	 * Returns the version name, two spaces, then the version code in parentheses: name "x" and
	 * code 5 give "x  (5)". Any exception leaves the empty string.
	 */
	private String getAppVersionName(){
		String name = "";

		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
			int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
			name = versionName + "  (" + versionCode + ")";
		} catch (Exception e) {
		}

		return name;
	}
	/***
	 * Loads a photo into the view, from the local cache or by download.
	 * @param image_view - target view
	 * @param photo_url - remote photo url
	 */

	private void loadPhoto(final ImageView image_view, String photo_url, boolean reload_profile_photo){
		// A null or empty url leaves the view untouched.
		if (photo_url != null && photo_url.length() != 0){
			image_view.setBackgroundColor(getResources().getColor(R.drawable.donna_grey));
			String local_photo_url = GlobParams.getCache(photo_url);

			// The cached file is used only if its path is non-empty and the file exists; it is
			// decoded at 240 by 240.
			if(local_photo_url.length() > 0 && new File(local_photo_url).exists()){

				Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, this, 240, 240);
				if(bmp != null){
					image_view.setImageBitmap(bmp);

					// When reload_profile_photo is false, a decoded cache hit ends here. When it
					// is true, the cached bitmap stays on screen while its file is deleted and
					// fetched again.
					if(!reload_profile_photo){
						return;
					}else{
						//remove the cached photo so it is downloaded again
						new File(local_photo_url).delete();

					}
				}else{
					// A cached file that will not decode is deleted, so the download below
					// replaces it.
					new File(local_photo_url).delete();
				}
			}
			// Reached on a cache miss, a reload or an undecodable file. The finished file is shown
			// only if it decodes, and onFailed does nothing, so on failure the view keeps its grey
			// background or its earlier bitmap.
			new DownloaderEx(photo_url, local_photo_url, 1000, new DownloaderEx.Callback() {

						@Override
						public void onProcessing(int proc, int total) {}

						@Override
						public void onFinish(String file_url) {
							Bitmap bmp = ImageWorker.getLocalBitmap(file_url, ActivitySettings.this, 240, 240);
							if(bmp != null){
								image_view.setImageBitmap(bmp);
							}
						}

						@Override
						public void onFailed(String file_url, String error) {
						}
					});

		}

	}


	View.OnClickListener clicks = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each bound view's id picks its action; any other id does nothing.
			switch(v.getId()){
			case R.id.close:
				finish();
				break;
			case R.id.refresh:
				startActivity(new Intent(ActivitySettings.this, ActivityAdmin.class));
				break;
			case R.id.notification:
				setOnOff(GlobParams.KEY_NOTIFICATION_ON_OFF, R.string.notification);
				break;
			case R.id.unsafe_mode:
				setUnsafeMode();
				break;
			case R.id.developer:
				Uri uri = Uri.parse("https://social.example/developer");
				Intent openFB = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(openFB);
				break;
			case R.id.abuse_reports:
				Intent admin_abuse_items = new Intent(ActivitySettings.this, ActivityAbuseReports.class);
				// Opens the abuse report list with KEY_WHAT set to VALUE_UNREVIEWED.
				admin_abuse_items.putExtra(ActivityAbuseReports.KEY_WHAT,  ActivityAbuseReports.VALUE_UNREVIEWED);
				startActivity(admin_abuse_items);
				break;
			case R.id.report_problem:
				// Builds a send intent with one recipient, a fixed subject and an empty body, and
				// lets the user pick the app through a chooser.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				emailIntent.setType("text/html"); 
				String subject = "Funpica problem";
				String body = "";
				String to = "support@mail.example";
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to}); 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body); 
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
				break;
			case R.id.tell_friends:

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "This app is amazingly funny LOL. http://app.example/get");
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			default:break;
			}
		}

	};

	/**
	 * Item 0 stores "ON" and item 1 stores "OFF" under set_what, and either choice refreshes both
	 * labels. Cancelling the dialog stores nothing.
	 */
	public void setOnOff(final String set_what, int title){
		String[] text = new String[2];
		text[0] = getString(R.string.on);
		text[1] = getString(R.string.off);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setItems(text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				if(position == 0){
					GlobParams.setData(set_what, "ON");
				}else{
					GlobParams.setData(set_what, "OFF");
				}
				refreshSwitcherStatus();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * These state and lifecycle overrides add nothing beyond what Activity already does.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
	protected void onStart() {
		super.onStart();
	}
	protected void onRestart() {
		super.onRestart();
	}
}
