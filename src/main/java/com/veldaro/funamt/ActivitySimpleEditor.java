/*
 * Lets another screen ask the user for one line of text, optionally shown beside an image, and
 * returns it in the result intent under KEY_OUT_TEXT. The caller passes the title, starting text,
 * hint, minimum length and button icons as KEY_ extras; onCreate applies those present and keeps
 * the defaults for the rest. Done runs do_save, close returns RESULT_CANCELED, and tapping the
 * image opens it in ActivityImageViewer.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

public class ActivitySimpleEditor extends Activity{
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_SIMPLE_EDITOR;
	public static String KEY_INPUT_IMAGE_URL = "KEY_INPUT_IMAGE_URL";	// input
	public static String KEY_INPUT_TEXT = "KEY_INPUT_TEXT";				// input
	public static String KEY_INPUT_HINT_TEXT = "KEY_INPUT_HINT_TEXT";	// input
	public static String KEY_TITLE_TEXT = "KEY_TITLE_TEXT";				// input
	
	public static String KEY_TEXT_MIN_LENGTH = "KEY_MIN_LENGHT";// input
	public static String KEY_LEFT_BUTTON_ICON = "LEFT_BUTTON_ICON";
	public static String KEY_RIGHT_BUTTON_ICON = "RIGHT_BUTTON_ICON";
	public static String KEY_ACTION = "KEY_ACTION";
	public static String KEY_OUT_TEXT = "KEY_OUT_TEXT";					// output
	
	private ImageView image;
	private EditText text;
	private TextView title_text;
	private ImageButton close, done;
	private String image_url;
	private float density;
	private int text_min_length = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen needs a logged-in user with a non-empty uid and an extras bundle; otherwise
		// it returns RESULT_CANCELED before any layout is set.
		if (!ActMgr.getLoginStatus() || ActMgr.getUid(this).length() == 0){
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle == null){
			setResult(RESULT_CANCELED);
			finish();
			return;			
		}
		
		setContentView(R.layout.activity_simple_editor);
		//	Find Ui elements
		image = (ImageView) findViewById(R.id.image);
		text = (EditText) findViewById(R.id.text);
		title_text = (TextView) findViewById(R.id.title);
		close = (ImageButton) findViewById(R.id.close);
		done = (ImageButton) findViewById(R.id.refresh);
		//	Set image to the Ui
		close.setImageResource(R.drawable.ic_action_cancel_holo_dark);
		done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);
		title_text.setText("");
		
		if (!bundle.containsKey(KEY_INPUT_IMAGE_URL)){
			image.setVisibility(ImageView.GONE);
		}
		else{
			density =  getResources().getDisplayMetrics().density;
			image_url = bundle.getString(KEY_INPUT_IMAGE_URL);
			// The bitmap is requested at 120 by 80 dp converted to pixels, so at density 2.0 it is
			// 240 by 160 pixels.
			image.setImageBitmap(ImageWorker.getLocalBitmap(image_url, this, (int)(120.0f * density), (int)(80.0f * density)));
		}

		if (bundle.containsKey(KEY_INPUT_TEXT))
			text.setText(bundle.getString(KEY_INPUT_TEXT));
		if (bundle.containsKey(KEY_INPUT_HINT_TEXT))
			text.setHint(bundle.getString(KEY_INPUT_HINT_TEXT));
		if (bundle.containsKey(KEY_TITLE_TEXT))
			title_text.setText(bundle.getString(KEY_TITLE_TEXT));
		// The default of 0 accepts an empty answer unless the caller sets a minimum.
		if (bundle.containsKey(KEY_TEXT_MIN_LENGTH))
			text_min_length = bundle.getInt(KEY_TEXT_MIN_LENGTH);
		if (bundle.containsKey(KEY_LEFT_BUTTON_ICON))
			close.setImageResource(bundle.getInt(KEY_LEFT_BUTTON_ICON));
		if (bundle.containsKey(KEY_RIGHT_BUTTON_ICON))
			done.setImageResource(bundle.getInt(KEY_RIGHT_BUTTON_ICON));
			
		image.setOnClickListener(click);
		close.setOnClickListener(click);
		done.setOnClickListener(click);
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == close){
				setResult(RESULT_CANCELED);
				finish();
			}
			else if (v == done){
				do_save();
			}
			else if (v == image){
				Intent intent = new Intent(ActivitySimpleEditor.this, ActivityImageViewer.class);
				intent.putExtra(ActivityImageViewer.KEY_INPUT_IMAGE_URI, image_url);
				startActivity(intent);
			}
			
		}
	};
	/**
	 * Trims first, so the minimum counts only the text between leading and trailing whitespace:
	 * with a minimum of 3, "  ab " fails. "\r\n" is replaced before the single characters so that
	 * a CR-LF pair becomes one space, not two. The text is written back into the launching intent
	 * and returned with RESULT_OK.
	 */
	private void do_save() {
		String str = text.getText().toString().trim();
		if (str.length() < text_min_length){
			Toast.makeText(
					this, String.format(getString(R.string.please_enter_atlease_x_letters), text_min_length+""),
					Toast.LENGTH_LONG).show();
			return;
		}
		str = str.replace("\r\n", " ");
		str = str.replace("\n", " ");
		str = str.replace("\r", " ");
		getIntent().putExtra(KEY_OUT_TEXT,str);
		setResult(RESULT_OK, getIntent());
		finish();
	}
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
}
