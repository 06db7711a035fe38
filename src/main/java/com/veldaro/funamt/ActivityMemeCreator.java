/*
 * Lets the user caption an image passed in by path, shows the captions over it as they are typed,
 * and exports the combined view. onCreate needs the KEY_INPUT_IMAGE extra. Without it the activity
 * finishes with RESULT_CANCELED before any view is set up. Two text watchers copy each input field
 * into its overlay caption in upper case, and fall back to placeholder text when a field is empty.
 * The done button opens a drop-down whose item handler renders the meme frame to a bitmap, then
 * uploads it, saves it to the gallery or hands it to a share chooser, hiding empty placeholder
 * captions only while it renders.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.DialogDropDown;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityMemeCreator extends Activity {

	/**
	 * Intent extra keys. Only KEY_INPUT_IMAGE is required; the two text keys optionally prefill
	 * the input fields.
	 */
	public static String KEY_INPUT_IMAGE = "KEY_INPUT_IMAGE";
	public static String KEY_TOP_TEXT = "KEY_TOP_TEXT";
	public static String KEY_BOTTOM_TEXT = "KEY_BOTTOM_TEXT";

	private static String TAG = "ActivityMemeCreator";

	private LinearLayout header;
	private TextView title;
	private ScrollView scroll_view;
	private FrameLayout meme;
	private ImageView image;
	private TextView display_top_text;
	private TextView display_bottom_text;
	private EditText input_top_text;
	private EditText input_bottom_text;

	private ImageButton close;
	private ImageButton done;
	
	private String image_url;
	/**
	 * Created on the first press of done and reused on every later press.
	 */
	private DialogDropDown save_meme_popup;

	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MEME_CREATOR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();

		// A missing extras bundle or image key ends the activity at once, so no view field below
		// is assigned and no listener is attached.
		if (extra == null
				|| !extra.containsKey(ActivityMemeCreator.KEY_INPUT_IMAGE)) {
			setResult(RESULT_CANCELED);
			finish();

		} else {

			setContentView(R.layout.activity_meme_creator);

			header = (LinearLayout) findViewById(R.id.header);
			title = (TextView) findViewById(R.id.title);
			scroll_view = (ScrollView) findViewById(R.id.scroll_view);
			meme = (FrameLayout) findViewById(R.id.meme);
			image = (ImageView) findViewById(R.id.image);
			display_top_text = (TextView) findViewById(R.id.display_top_text);
			display_bottom_text = (TextView) findViewById(R.id.display_bottom_text);
			input_top_text = (EditText) findViewById(R.id.input_top_text);
			input_bottom_text = (EditText) findViewById(R.id.input_bottom_text);
			close = (ImageButton) findViewById(R.id.close);
			// The layout's refresh button serves as the done button, and its icon is replaced
			// below.
			done = (ImageButton) findViewById(R.id.refresh);

			// The placeholders stay visible until the user types, and the watchers restore them
			// whenever a field becomes empty again.
			display_top_text.setText(getString(R.string.top_text).toUpperCase());
			display_bottom_text.setText(getString(R.string.bottom_text)
					.toUpperCase());
			title.setText(getString(R.string.meme_creator));
			done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);

			close.setOnClickListener(click);
			done.setOnClickListener(click);

			input_top_text.setOnFocusChangeListener(focus_change);
			input_bottom_text.setOnFocusChangeListener(focus_change);

			input_top_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// Empty input brings back the placeholder. Otherwise the typed text is shown
					// in upper case, matching how the placeholder is displayed.
					if (s.length() == 0)
						display_top_text.setText(getString(R.string.top_text)
								.toUpperCase());
					else
						display_top_text.setText(s.toString().toUpperCase());

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			input_bottom_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					if (s.length() == 0)
						display_bottom_text.setText(getString(
								R.string.bottom_text).toUpperCase());
					else
						display_bottom_text.setText(s.toString().toUpperCase());

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			image_url = extra.getString(KEY_INPUT_IMAGE);
			Bitmap bmp = ImageWorker.getLocalBitmap(image_url, this, -1, -1);

			// If loading yields null, the image view keeps its layout size and gets no background.
			if (bmp != null) {

				Point pix = ImageWorker.getScreenSize(this);
				int width = pix.x;
				// Scales the height by the same factor that stretches the bitmap to the full
				// screen width, which keeps the aspect ratio. For example, an 800x600 bitmap on a
				// 1080-pixel-wide screen gets a height of 600 * 1.35 = 810.
				int height = (int) (bmp.getHeight() * (width / (float) bmp
						.getWidth()));

				image.getLayoutParams().width = width;
				image.getLayoutParams().height = height;

				PublicCalls.setBackground(image, bmp);

			}

			// The prefill runs after the watchers are attached, so the overlay captions update
			// through them as well.
			if (extra.containsKey(KEY_TOP_TEXT))
				input_top_text.setText(extra.getString(KEY_TOP_TEXT));

			if (extra.containsKey(KEY_BOTTOM_TEXT))
				input_bottom_text.setText(extra.getString(KEY_BOTTOM_TEXT));

		}

	}

	OnFocusChangeListener focus_change = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// Focus loss does nothing. Gaining focus scrolls to the top for the top input and to
			// the bottom for the bottom input.
			if (hasFocus) {

				if (v == input_top_text)
					scroll_view.fullScroll(ScrollView.FOCUS_UP);
				else if (v == input_bottom_text)
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);

			}

		}

	};

	private OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Close cancels the activity; done opens the export menu.
			if (v == close) {
				
				setResult(RESULT_CANCELED);
				finish();
				
			} else if (v == done) {
				
				popup_save_meme();
				
			}
			
		}

	};

	private void popup_save_meme() {

		// The reused popup's handler reads the inputs when an item is clicked, so it reflects any
		// edits made after it was built.
		if (save_meme_popup != null) {

			save_meme_popup.show(header, -1);

		} else {

			String[] text = new String[] {
					getString(R.string.share_to_funpica),
					getString(R.string.save_to_gallery),
					getString(R.string.more) };

			AdapterView.OnItemClickListener click = new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The trimmed values only decide whether a caption was entered. The rendered
					// text is what the display views already hold.
					String top_str = input_top_text.getText().toString().trim();
					String bottom_str = input_bottom_text.getText().toString()
							.trim();

					String tmp_file = GlobParams.cacheDir() + "tmp.jpg";

					// Hide placeholder captions so they are not rendered into the meme
					if (top_str.length() == 0) {
						display_top_text.setVisibility(View.GONE);
					}

					if (bottom_str.length() == 0) {
						display_bottom_text.setVisibility(View.GONE);
					}

					// The bitmap comes from the frame's drawing cache, so any caption hidden just
					// above is left out of it.
					meme.setDrawingCacheEnabled(true);
					Bitmap bitmap = meme.getDrawingCache();

					if (position == 0) { // Share to FUNPICA

	                    // When login is not confirmed, the captions are shown again before the
	                    // early return.
	                    if (ActMgr.checkLogin(ActivityMemeCreator.this, true, -1)) {
	                        
	                        // Writes a JPEG at quality 100 to a fixed cache path, which every
	                        // upload or share export overwrites.
	                        try (FileOutputStream out = new FileOutputStream(tmp_file)) {
	                            
	                            bitmap.compress(CompressFormat.JPEG, 100, out);
	                            
	                            File file = new File(tmp_file);
	                            
	                            // When the file exists, the upload screen gets the cache path and
	                            // this activity finishes. The return skips the visibility reset at
	                            // the end.
	                            if (file.exists()) {                           
	                                Intent intent = new Intent(ActivityMemeCreator.this, ActivityUploadPhoto.class);
	                                intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, tmp_file);                   
	                                startActivity(intent);
	                                finish();
	                                return;
	                            } 
	                            
	                        } catch (IOException e) {
	                            // A write failure shows a toast and then falls through to the
	                            // visibility reset below. The same reset happens when the file is
	                            // missing.
	                            Toast.makeText(ActivityMemeCreator.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
	                        }
	                    } else {
	                        display_top_text.setVisibility(View.VISIBLE);
	                        display_bottom_text.setVisibility(View.VISIBLE);
	                        return;
	                    }
	                    
					} else if (position == 1) {// Save to gallery

						// The millisecond timestamp makes the gallery file name differ from one
						// save to the next.
						String to_file = "funpica_" + System.currentTimeMillis()
								+ ".jpg";

						// Only success is reported; a false return shows nothing to the user.
						if (PublicCalls.save_image(bitmap, to_file))
							Toast.makeText(ActivityMemeCreator.this,
									getString(R.string.successfully_saved_to_gallery),
									Toast.LENGTH_LONG).show();

					} else if (position == 2) { // More options

						try (FileOutputStream out = new FileOutputStream(tmp_file)) {

							bitmap.compress(CompressFormat.JPEG, 100, out);
							File file = new File(tmp_file);
							
							if (file.exists()) {

								// The file is sent as a file URI, with the same fixed link in both
								// the text and title extras.
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("image/*");
								share.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(file));
								share.putExtra(Intent.EXTRA_TEXT,
										"http://app.example/download");
								share.putExtra(Intent.EXTRA_TITLE,
										"http://app.example/download");

								// The chooser is started but this activity stays open, unlike the
								// upload path.
								startActivity(Intent.createChooser(share,
										"Share Image"));
								
							}

						} catch (IOException e) {
							Toast.makeText(ActivityMemeCreator.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
						}

					}

					// Reached after the gallery save, the share path and a failed upload write. It
					// restores any placeholder hidden before rendering so the preview looks the
					// same as before the export.
					display_top_text.setVisibility(View.VISIBLE);
					display_bottom_text.setVisibility(View.VISIBLE);

				}

			};

			save_meme_popup = new DialogDropDown(ActivityMemeCreator.this,
					text, click);

			save_meme_popup.show(header, -1);

		}

	}

	@Override
	public void finish() {

		super.finish();
		
		// Applies the custom exit animation on every finish, including the cancel paths and the
		// finish after the upload screen starts.
		overridePendingTransition(R.anim.normal, R.anim.raise_down);

	}

}
