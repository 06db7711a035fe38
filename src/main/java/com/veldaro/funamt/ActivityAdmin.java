/*
 * Admin menu screen: a fixed three-row list built through SimpleIconTextAdpt from a label array,
 * where each row opens one admin console, plus a close control. The row position is the only link
 * between a label and the screen it starts, so the label order and the position checks must change
 * together.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldaro.moody.adapters.SimpleIconTextAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.pompeiicity.funamt.R;

import java.util.HashMap;

public class ActivityAdmin extends Activity {

	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MY_THINGS;

	private String TAG = "ActivityMyThings";

	public static String KEY_WHAT = "KEY_WHAT";

	private ListView list_view;

	private LinearLayout close_button;

	boolean is_loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin);
		close_button = (LinearLayout) findViewById(R.id.close_view);

		list_view = (ListView) findViewById(R.id.listview);

		close_button.setOnClickListener(click_listener);

		
		// Position 0 is the first label, and list_view_click maps positions 0, 1 and 2 to the
		// profile photo, image review and meme admin screens.
		String[] strings = new String[] { 
				"Profile photo review",
				"Image review",
				"Meme admin"};

		HashMap<String, Object> data_to_pass = new HashMap<String, Object>();
		// Both icon entries are null and the text entry holds the labels; the final -1 is passed
		// to the adapter as is.
		data_to_pass.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, null);
		data_to_pass.put(SimpleIconTextAdpt.KEY_ICON_URL, null);
		data_to_pass.put(SimpleIconTextAdpt.KEY_TEXT, strings);
		SimpleIconTextAdpt adpt = new SimpleIconTextAdpt(ActivityAdmin.this,
				data_to_pass, -1);

		list_view.setAdapter(adpt);
		list_view.setOnItemClickListener(list_view_click);

	}

    AdapterView.OnItemClickListener list_view_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions above 2 do nothing.
			if (position == 0) {
				Intent intent = new Intent(ActivityAdmin.this,
						ActivityProfilePhotoManager.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent(ActivityAdmin.this,
						ActivityPhotoReviewConsole.class);
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent(ActivityAdmin.this,
						ActivityMemeAdmin.class);
				startActivity(intent);
			} 

		}
	};

	View.OnClickListener click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == close_button) {
				finish();

			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
}
