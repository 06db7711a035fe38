/*
 * Lets a logged-in user preview a local image, type a description and start its upload. The
 * launching intent must carry the image path, and can carry starting text. Tapping the image opens
 * ActivityImageViewer with cropping enabled, and a returned crop replaces the path held in
 * image_url. The done button checks the description, builds the request from the shared HTTP
 * client's params and hands it to UploadNotifier. Every exit runs through the overridden finish().
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.http.RequestParams;
import com.veldaro.notification.UploadNotifier;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileNotFoundException;

public class ActivityUploadPhoto extends Activity {
	/**
	 * Request code that callers pass to startActivityForResult when they open this screen.
	 */
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_UPLOAD_PHOTO;
	public static String KEY_INPUT_IMAGE_URL = "KEY_INPUT_IMAGE_URL";
	public static String KEY_INPUT_TEXT = "KEY_INPUT_TEXT";
	
	private ImageView image;
	private EditText description;
	
	private ImageButton close, done;
	private TextView title_text;
	
	/**
	 * Fixed path in the cache directory, so each crop overwrites the file left by the previous
	 * one.
	 */
	private String cropped_file = GlobParams.cacheDir()+"temp_croped_file.jpg";
	/**
	 * Set in onCreate and reused after a crop to turn the 120x80 dp preview size into pixels; at
	 * density 2.0 the bitmap is asked for at 240x160.
	 */
	private float density;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a login the screen returns RESULT_CANCELED, and the else branches keep the rest
		// of the setup from running after finish().
		if(!ActMgr.checkLogin(this,true,-1)){
			setResult(RESULT_CANCELED);
			finish();
		}else{
			Bundle extras = getIntent().getExtras();
			
			if(extras == null){
				setResult(RESULT_CANCELED);
				finish();
			}else{
				setContentView(R.layout.activity_simple_editor);
				image = (ImageView)findViewById(R.id.image);
				description = (EditText)findViewById(R.id.text);
				title_text = (TextView)findViewById(R.id.title);
				
				close = (ImageButton)findViewById(R.id.close);
				// The layout's refresh button serves as the done button and gets the done icon
				// below.
				done = (ImageButton)findViewById(R.id.refresh);
				
				close.setImageResource(R.drawable.ic_action_cancel_holo_dark);
				done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);
				
				title_text.setText(getString(R.string.upload));
				
				// The layout is already inflated here, but without an image path the screen
				// cancels before any listener is attached.
				if(!extras.containsKey(KEY_INPUT_IMAGE_URL)){
					setResult(RESULT_CANCELED);
					finish();
				}else{
					if(extras.containsKey(KEY_INPUT_TEXT)){
						description.setText(extras.getString(KEY_INPUT_TEXT));
					}
					
					density = getResources().getDisplayMetrics().density;
					
					// post() later wraps this value in a File, so it has to be a local file path
					// rather than a remote URL.
					image_url = extras.getString(KEY_INPUT_IMAGE_URL);
					image.setImageBitmap(ImageWorker.getLocalBitmap(image_url, this, (int)(120*density), (int)(80*density)));
					
					image.setOnClickListener(click);
					close.setOnClickListener(click);
					done.setOnClickListener(click);
				}
			}
		}
	}
	
	private void post(){
		// The length includes spaces, so "a b c d e" has 9 characters and only triggers the toast,
		// with no upload.
		if(description.getText().length() < 10){
			Toast.makeText(this,String.format(getString(R.string.please_enter_atlease_x_letters_for_image_descrition), "10"),Toast.LENGTH_LONG).show();
		}else{
			File image_file = new File(image_url);
			Log.v("f0", image_url);
			RequestParams params = App.getHttpClient().get_params();
			// A missing file is logged and reported, and the screen stays open without an upload.
			try {
				// The file goes in first so that a missing file returns before any other field is
				// added.
				params.put("file",image_file);
			} catch (FileNotFoundException e) {
				Log.v("not found", image_url);
				Toast.makeText(this,getString(R.string.upload_failed),Toast.LENGTH_LONG).show();
				return;
			}
			params.put("CATEGORY","not_featured");
			params.put("TITLE", description.getText().toString());
			params.put("DISTRIBUTER_NAME", ActMgr.getName(this));
			params.put("U_ID", ActMgr.getUid(this));
			params.put("MOOD_MESSAGE", ActMgr.getMoodMsg(this));
			params.put("USER_SOURCE", ActMgr.getSource(this));
			params.put("ASSOCIATED_UID", ActMgr.getAssociatedId(this));
			
			// The upload is passed to UploadNotifier and this screen closes at once without
			// waiting for it.
			UploadNotifier.uploadHandler(this, params);
			finish();		
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views are matched by identity against the fields set in onCreate.
			if(v == close){
				setResult(RESULT_CANCELED);
				finish();
			}else if(v == done){
				post();
			}else if(v == image){
				Intent cropPhoto = new Intent(ActivityUploadPhoto.this,ActivityImageViewer.class);
				cropPhoto.putExtra(ActivityImageViewer.KEY_INPUT_IMAGE_URI,image_url);
				cropPhoto.putExtra(ActivityImageViewer.KEY_INPUT_CAN_CROP,true);
				// The crop result comes back through onActivityResult under
				// ActivityImageViewer.ACTIVITY_CODE.
				startActivityForResult(cropPhoto,ActivityImageViewer.ACTIVITY_CODE);
			}
		}
	};
	
	private String image_url;
	
	@Override
	public void finish(){
		super.finish();
		// Because the override runs on every close path, cancel, upload and failed checks all
		// share the same exit animation.
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == ActivityImageViewer.ACTIVITY_CODE){
				Bundle extras = data.getExtras();
				
				if(extras.containsKey(ActivityImageViewer.KEY_OUTPUT_CROPPED_FILE)){
					String temp_url = extras.getString(ActivityImageViewer.KEY_OUTPUT_CROPPED_FILE);
					
					// The crop is copied to cropped_file first, and image_url and the preview
					// change only if that file exists afterwards; otherwise the previous image
					// stays.
					PublicCalls.copyFile(temp_url, cropped_file);
					
					if(new File(cropped_file).exists()){
						image_url = cropped_file;
						image.setImageBitmap(ImageWorker.getLocalBitmap(image_url, this, (int)(120*density), (int)(80*density)));
					}
				}
			}
		}
	}
}
