/*
 * Lets the user lay two caption lines over a local image and export the combined picture. The
 * activity starts only when the launching intent carries an image path. Without that path it
 * cancels at once. Text watchers copy each input field into an upper-cased overlay label, so the
 * preview stays live while the user types. The done button opens a dropdown that is built once and
 * then reused. Picking an item takes a bitmap snapshot of the caption layout, then uploads it,
 * saves it to the gallery, or hands it to a system share chooser.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import java.util.Locale;

/**
 * The view fields are filled only in onCreate's success branch, so they stay null when the
 * activity was started without an image and finished straight away.
 */
public class ActivityCaptionCreator extends Activity {
	/**
	 * These KEY_ names are the intent extras callers use: KEY_INPUT_IMAGE is required, and the two
	 * text keys are optional prefills.
	 */
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MEME_CREATOR;
	public static String KEY_INPUT_IMAGE = "KEY_INPUT_IMAGE";
	public static String KEY_TOP_TEXT = "KEY_TOP_TEXT";
	public static String KEY_BOTTOM_TEXT = "KEY_BOTTOM_TEXT";
	
	private static String TAG = "ActivityMemeCreator";
	
	private ImageView image;
	private LinearLayout meme;
	private TextView display_top_text;
	private TextView display_bottom_text;
	
	private String image_url;
	private EditText input_top_text;
	private EditText input_bottom_text;
	
	private ImageButton close;
	private ImageButton done;
	
	private LinearLayout header;
	private TextView title;
	
	private DialogDropDown save_meme_popup;
	private ScrollView scroll_view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Without the image extra the activity reports RESULT_CANCELED and finishes before any
		// layout is inflated.
		if (b != null && b.containsKey(KEY_INPUT_IMAGE)) {
			setContentView(R.layout.activity_caption_creator);
			
			header = (LinearLayout) findViewById(R.id.header);
			title = (TextView) findViewById(R.id.title);
			
			scroll_view = (ScrollView) findViewById(R.id.scroll_view);
			meme = (LinearLayout) findViewById(R.id.meme);
			image = (ImageView) findViewById(R.id.image);
			display_top_text = (TextView) findViewById(R.id.display_top_text);
			display_bottom_text = (TextView) findViewById(R.id.display_bottom_text);
			
			input_top_text = (EditText) findViewById(R.id.input_top_text);
			input_bottom_text = (EditText) findViewById(R.id.input_bottom_text);
			close = (ImageButton) findViewById(R.id.close);
			done = (ImageButton) findViewById(R.id.refresh);
			
			// Placeholder captions stay shown until the user types; the watchers below restore
			// these same strings whenever a field is emptied.
			display_top_text.setText(getString(R.string.title_text).toUpperCase(Locale.ENGLISH));
			display_bottom_text.setText(getString(R.string.subtitle).toUpperCase(Locale.ENGLISH));
			
			title.setText(getString(R.string.caption_creator));
			done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);
			
			close.setOnClickListener(click);
			done.setOnClickListener(click);
			
			input_top_text.setOnFocusChangeListener(focus_change);
			input_bottom_text.setOnFocusChangeListener(focus_change);
			
			input_top_text.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				// The label always shows either the typed text or the placeholder, never an empty
				// string, and the view scrolls to the bottom after every change.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 0) {
						display_top_text.setText(getString(R.string.title_text).toUpperCase());
					} else {
						display_top_text.setText(s.toString().toUpperCase());
					}
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				}
				
				public void afterTextChanged(Editable s) {}
			});
			
			input_bottom_text.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 0) {
						display_bottom_text.setText(getString(R.string.subtitle).toUpperCase());
					} else {
						display_bottom_text.setText(s.toString().toUpperCase());
					}
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				}
				
				public void afterTextChanged(Editable s) {}
			});
			
			image_url = b.getString(KEY_INPUT_IMAGE);
			Bitmap bmp = ImageWorker.getLocalBitmap(image_url,
					ActivityCaptionCreator.this, -1, -1);
			
			// If the bitmap cannot be loaded, the image view keeps its layout size and the
			// captions remain editable.
			if (bmp != null) {
				int screen_width = ImageWorker.getScreenSize(this).x;
				// Scales the height to keep the aspect ratio at full screen width: a 540x400
				// bitmap on a 1080-wide screen gives 400 * (1080 / 540) = 800.
				int image_height = (int)(bmp.getHeight() * ((float)screen_width / bmp.getWidth()));
				
				image.getLayoutParams().width = screen_width;
				image.getLayoutParams().height = image_height;
				
				PublicCalls.setBackground(image, bmp);
			}
			
			// Prefilling here fires the watchers added above, so the labels show the passed text
			// immediately.
			if (b.containsKey(KEY_TOP_TEXT)) {
				input_top_text.setText(b.getString(KEY_TOP_TEXT));
			}
			if (b.containsKey(KEY_BOTTOM_TEXT)) {
				input_bottom_text.setText(b.getString(KEY_BOTTOM_TEXT));
			}
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Either caption field scrolls the view to the bottom when it gains focus.
	 */
	View.OnFocusChangeListener focus_change = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (v == input_top_text) {
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				} else if (v == input_bottom_text) {
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}
		}
	};
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			// Close cancels the activity; done opens the export menu.
			if (v == close) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (v == done) {
				popup_save_photo();
			}
		}
	};
	
	private void popup_save_photo() {
		// After the first tap the same dropdown and item listener are reused.
		if (save_meme_popup != null) {
			save_meme_popup.show(header, -1);
		} else {
			String[] text = {
					getString(R.string.share_to_funpica),
					getString(R.string.save_to_gallery),
					getString(R.string.more)
			};
			
			AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					String top = input_top_text.getText().toString().trim();
					String bottom = input_bottom_text.getText().toString().trim();
					
					// Upload and share both write to one fixed cache path, and each export
					// overwrites it.
					String tmp_file = GlobParams.cacheDir() + "tmp.jpg";
					
					// Invalidating and then enabling the drawing cache makes getDrawingCache
					// render the layout, with the image and the current labels, into a bitmap.
					meme.invalidate();
					meme.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					meme.setDrawingCacheEnabled(true);
					
					Bitmap b = meme.getDrawingCache();
					// Positions follow the order of the text array: 0 uploads, 1 saves to the
					// gallery, 2 opens the system share.
					if (position == 0) {
						// share to funpica
						if (!ActMgr.checkLogin(ActivityCaptionCreator.this, true, -1)) {
							// When not logged in, it returns before writing anything and also
							// skips the visibility reset at the end.
							return;
						}
						// The snapshot is written as a full-quality JPEG, and try-with-resources
						// closes the stream even if writing fails.
						try (FileOutputStream out = new FileOutputStream(tmp_file)) {
							b.compress(Bitmap.CompressFormat.JPEG, 100, out);
							if (new File(tmp_file).exists()) {
								Intent intent = new Intent(ActivityCaptionCreator.this, ActivityUploadPhoto.class);
								intent.putExtra(ActivityUploadPhoto.KEY_INPUT_IMAGE_URL, tmp_file);
								startActivity(intent);
								// On success the editor closes after launching the upload screen;
								// if the file is absent, control falls through to the visibility
								// reset with no message.
								ActivityCaptionCreator.this.finish();
								return;
							}
						} catch (IOException e) {
							// A write failure shows a generic toast and leaves the editor open.
							Toast.makeText(ActivityCaptionCreator.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
						}
					} else if (position == 1) {
						// save to gallery
						String to_file = "funpica_" + System.currentTimeMillis() + ".jpg";
						// The timestamped name differs per millisecond; a toast appears only when
						// saving reports true.
						if (PublicCalls.save_image(b, to_file)) {
							Toast.makeText(ActivityCaptionCreator.this,
									getString(R.string.successfully_saved_to_gallery),
									Toast.LENGTH_LONG).show();
						}
					} else if (position == 2) {
						// more
						try (FileOutputStream out = new FileOutputStream(tmp_file)) {
							b.compress(Bitmap.CompressFormat.JPEG, 100, out);
							File file = new File(tmp_file);
							if (file.exists()) {
								Intent share = new Intent(android.content.Intent.ACTION_SEND);
								// The chooser accepts any app that takes an image stream, and the
								// editor stays open afterwards.
								share.setType("image/*");
								share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								share.putExtra(Intent.EXTRA_TEXT, "http://goo.gl/PFXhxC");
								share.putExtra(Intent.EXTRA_TITLE, "http://goo.gl/PFXhxC");
								startActivity(Intent.createChooser(share, "Share Image"));
							}
						} catch (IOException e) {
							Toast.makeText(ActivityCaptionCreator.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
						}
					}
					
					// Both labels are made visible again after every option that reaches this
					// point.
					display_top_text.setVisibility(TextView.VISIBLE);
					display_bottom_text.setVisibility(TextView.VISIBLE);
				}
			};
			
			save_meme_popup = new DialogDropDown(this, text, click);
			save_meme_popup.show(header, -1);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every exit path uses this animation, including the early cancel in onCreate.
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
}
