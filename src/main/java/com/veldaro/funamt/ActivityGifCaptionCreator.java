/*
 * Lets the user type top and bottom captions over an animated GIF and export the captioned
 * animation as a new GIF file. onCreate takes its input from intent extras: either a URL, which
 * load_gif_from_url downloads into the cache and decode_gif decodes on a worker thread, or a list
 * of image paths handed straight to the decoder. Either way, play_gif_handler shows the animation
 * on the UI thread. After a login check, the done button calls encode_gif, which snapshots the
 * caption layout, draws each decoded frame onto a copy of it, writes the result to temp_creation
 * and opens the share/save popup. Worker threads report back only through Handlers, and
 * activity_destroyed, set by finish and onDestroy, is checked by decode_gif, the encode loop and
 * its handler.
 */
package com.veldaro.funamt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.DialogDropDown;
import com.veldaro.moody.customized.view.GifView;
import com.veldaro.moody.facilities.Downloader;
import com.veldaro.moody.facilities.GIFEncoder;
import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.ImageWorker;
import com.veldaro.moody.facilities.MD5;
import com.pompeiicity.funamt.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ActivityGifCaptionCreator extends Activity {

	/**
	 * Reuses the request code value defined for the meme creator in GlobParams.
	 */
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_MEME_CREATOR;

	public static String KEY_INPUT_IMAGE = "KEY_INPUT_IMAGE";
	/**
	 * onCreate checks this key before the list key, so when both are present the list is ignored.
	 */
	public static String KEY_INPUT_IMAGE_URL = "KEY_INPUT_IMAGE_URL";
	public static String KEY_INPUT_IMAGE_LIST = "KEY_INPUT_IMAGE_LIST";
	/**
	 * The caption extras are applied after the TextWatchers are attached, so the preview text
	 * updates from them at startup.
	 */
	public static String KEY_TOP_TEXT = "KEY_TOP_TEXT";
	public static String KEY_BOTTOM_TEXT = "KEY_BOTTOM_TEXT";

	private static String TAG = "ActivityMemeCreator";

	private TextView title;
	private ImageButton close, done;
	private ScrollView scroll_view;

	/**
	 * States applied by setViewState: loading disables input, success enables it, error replaces
	 * the scroll view with error_view.
	 */
	private final int VIEW_STATE_LOADING = 1;
	private final int VIEW_STATE_SUCC = 2;
	private final int VIEW_STATE_ERROR = 3;
	private LinearLayout header, progress_container, error_view;

	private LinearLayout meme, gif_container;
	private TextView display_top_text, display_bottom_text;
	private EditText input_top_text, input_bottom_text;
	private View progress;
	private LinearLayout gif_holder;
	private GifView gif_view;
	private GifDecoder gif_decoder;
	private ProgressDialog progress_dialog;
	private DialogDropDown save_meme_popup;

	/**
	 * Path of the encoded output in the cache directory; if the file exists, encode_gif treats the
	 * work as done.
	 */
	private String temp_creation;
	/**
	 * Set by finish and onDestroy; background work and its handlers check it so they stop touching
	 * views that are going away.
	 */
	private boolean activity_destroyed = false;

	private Downloader downloader;

	private String image_url;
	private String[] image_list;
	/**
	 * Frame delay handed to the encoder for every output frame; decode_gif replaces the default
	 * with the delay of the first decoded frame.
	 */
	private int animate_delay = 1200;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// With no extras there is nothing to caption, so the caller gets RESULT_CANCELED before
		// any view is bound.
		if (bundle == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Any earlier result is removed at startup, because encode_gif() treats an existing
			// file at this path as already encoded and skips straight to the save popup.
			temp_creation = GlobParams.cacheDir() + "temp_gif_creation.gif";
			if (new File(temp_creation).exists()) {
				new File(temp_creation).delete();
			}
			setContentView(R.layout.activity_gif_caption_creator);

			header = (LinearLayout) findViewById(R.id.header);
			title = (TextView) findViewById(R.id.title);
			scroll_view = (ScrollView) findViewById(R.id.scroll_view);
			error_view = (LinearLayout) findViewById(R.id.error_view);

			meme = (LinearLayout) findViewById(R.id.meme);
			gif_container = (LinearLayout) findViewById(R.id.gif_container);
			display_top_text = (TextView) findViewById(R.id.display_top_text);
			display_bottom_text = (TextView) findViewById(R.id.display_bottom_text);
			input_top_text = (EditText) findViewById(R.id.input_top_text);
			input_bottom_text = (EditText) findViewById(R.id.input_bottom_text);

			close = (ImageButton) findViewById(R.id.close);
			done = (ImageButton) findViewById(R.id.refresh);
			progress_container = (LinearLayout) findViewById(R.id.progress_bar);
			progress = findViewById(R.id.progress);
			
			// Looks up the same view id as gif_container, so both fields refer to one container.
			gif_holder = (LinearLayout) findViewById(R.id.gif_container);

			display_top_text.setText(getString(R.string.title_text).toUpperCase(
					Locale.ENGLISH));
			display_bottom_text.setText(getString(R.string.subtitle)
					.toUpperCase(Locale.ENGLISH));
			title.setText(getString(R.string.caption_creator));

			done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);

			close.setOnClickListener(click);
			done.setOnClickListener(click);
			input_top_text.setOnFocusChangeListener(focus_change);
			input_bottom_text.setOnFocusChangeListener(focus_change);
			
			// Gives focus to the preview layout, so neither caption field has focus when the
			// screen opens.
			meme.requestFocus();

			input_top_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// An emptied field shows the placeholder caption again instead of a blank
					// preview.
					if (s.length() == 0) {
						display_top_text.setText(getString(R.string.title_text)
								.toUpperCase());
					} else
						display_top_text.setText(s.toString().toUpperCase());
					
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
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
					if (s.length() == 0) {
						display_bottom_text.setText(getString(
								R.string.subtitle).toUpperCase());
					} else
						display_bottom_text.setText(s.toString().toUpperCase());
					
					scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// A single GifView is created here and reattached by play_gif_handler each time an
			// animation is shown.
			gif_view = new GifView(this);
			downloader = new Downloader();

			if (bundle.containsKey(KEY_TOP_TEXT)) {
				input_top_text.setText(bundle.getString(KEY_TOP_TEXT));
			}
			if (bundle.containsKey(KEY_BOTTOM_TEXT)) {
				input_bottom_text.setText(bundle.getString(KEY_BOTTOM_TEXT));
			}

			if (bundle.containsKey(KEY_INPUT_IMAGE_URL)) {
				image_url = bundle.getString(KEY_INPUT_IMAGE_URL);
				// The URL path starts with an empty decoder, which decode_gif fills from the
				// cached file.
				gif_decoder = new GifDecoder(this);

				load_gif_from_url(image_url);
			} else if (bundle.containsKey(KEY_INPUT_IMAGE_LIST)) {
				image_list = bundle.getStringArray(KEY_INPUT_IMAGE_LIST);
				gif_decoder = new GifDecoder(this, image_list);
				
				// The list path has no decoding step, so it posts the success message (what 0,
				// arg1 1) directly.
				play_gif_handler.sendMessage(Message.obtain(play_gif_handler, 0, 1, 0));
			}
		}
	}
	
	/**
	 * Runs on the thread that creates the activity. what 1 shows the error state; what 0 shows the
	 * animation. arg1 of 1 adds a 500 ms sleep on that thread before the views are invalidated.
	 */
	final Handler play_gif_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The decoding dialog is closed whichever outcome arrives.
			if (progress_dialog != null) {
				progress_dialog.cancel();
			}
			if (msg.what == 1) {
				setViewState(VIEW_STATE_ERROR);
			}
			if (msg.what == 0) {
				setViewState(VIEW_STATE_SUCC);
				// The GifView is detached first because addView throws if the view still has a
				// parent from an earlier play.
				gif_holder.removeAllViews();
				
				gif_view.setDelta(1);
				gif_view.setGifDecoder(gif_decoder);
				gif_holder.addView(gif_view);
				gif_view.setStart();
				try {
					if (msg.arg1 == 1)
						Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				gif_holder.invalidate();
				gif_view.invalidate();
				scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
				Log.v(TAG, "start gif");
			}
		}
	};

	/**
	 * Values other than the three states fall through to the default case and leave the views
	 * unchanged.
	 */
	private void setViewState(int state) {
		switch (state) {
		case VIEW_STATE_LOADING:
			input_top_text.setEnabled(false);
			input_bottom_text.setEnabled(false);

			error_view.setVisibility(View.GONE);
			progress_container.setVisibility(View.VISIBLE);
			scroll_view.setVisibility(View.VISIBLE);
			done.setVisibility(View.GONE);
			break;
		case VIEW_STATE_SUCC:
			input_top_text.setEnabled(true);
			input_bottom_text.setEnabled(true);

			error_view.setVisibility(View.GONE);
			progress_container.setVisibility(View.GONE);
			scroll_view.setVisibility(View.VISIBLE);
			done.setVisibility(View.VISIBLE);
			break;
		case VIEW_STATE_ERROR:
			input_top_text.setEnabled(false);
			input_bottom_text.setEnabled(false);

			error_view.setVisibility(View.VISIBLE);
			progress_container.setVisibility(View.GONE);
			scroll_view.setVisibility(View.GONE);
			done.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	private void load_gif_from_url(final String full_image_url) {
		// The cache name is the MD5 of the URL, so a later request for the same URL reuses the
		// downloaded file and skips the network.
		final String file = GlobParams.cacheDir() + MD5.getMD5(full_image_url);
		setViewState(VIEW_STATE_LOADING);

		if (new File(file).exists()) {
			decode_gif(file);
		} else {
			final Handler download_handler = new Handler() {
				int total = 0;

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == Downloader.WHAT_KNOWN_SIZE) {
						total = msg.arg1;
					} else {
						if (msg.what == Downloader.WHAT_UPDATE_PROGRESS) {
							// Progress is ignored until a known size of at least 10 has arrived,
							// which also avoids dividing by a zero total. Example: total 2000,
							// arg1 500 and screen width 1080 give fraction 0.25, so the bar is 270
							// px wide.
							if (total < 10)
								return;

							int screen_width = ImageWorker
									.getScreenSize(ActivityGifCaptionCreator.this).x;
							float fraction = (float) msg.arg1 / total;
							float progress_width = screen_width * fraction;

							ViewGroup.LayoutParams params = progress.getLayoutParams();
							params.width = (int) progress_width;
							progress.setLayoutParams(params);
							progress.setVisibility(View.VISIBLE);
						}
						if (msg.what == Downloader.WHAT_DOWNLOAD_FAILED) {
							setViewState(VIEW_STATE_ERROR);
						}
						if (msg.what == Downloader.WHAT_DOWNLOAD_FINISH) {
							decode_gif(file);
						}
					}

				}
			};

			// The download runs off the UI thread; download_handler was created on the UI thread,
			// so its callbacks can change views.
			new Thread(new Runnable() {
				public void run() {
					downloader.download_file(full_image_url, file,
							download_handler, 100);
				}
			}).start();
		}
	}

	/**
	 * Shows a spinner the user can't cancel, then reads the file on a worker thread. A missing or
	 * unreadable file is deleted so the next attempt downloads it again, and what 1 is posted to
	 * play_gif_handler.
	 */
	private void decode_gif(final String file) {
		if (!activity_destroyed) {
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setMessage(getString(R.string.decoding_gif_file));
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setCancelable(false);
			progress_dialog.show();

			new Thread(new Runnable() {
				public void run() {
					InputStream input;
					try {
						input = new FileInputStream(file);
						if (input == null)
							return;
					} catch (FileNotFoundException e) {
						new File(file).delete();
						
						play_gif_handler.sendEmptyMessage(1);
						return;
					}

					int status = gif_decoder.read(input);
					if (status == GifDecoder.STATUS_FORMAT_ERROR || status == GifDecoder.STATUS_OPEN_ERROR) {
						new File(file).delete();

						play_gif_handler.sendEmptyMessage(1);
					} else {
						// The file path travels as msg.obj, and arg1 1 asks play_gif_handler for
						// its pause.
						play_gif_handler.sendMessage(Message.obtain(play_gif_handler, 0, 1, 0, file));
						animate_delay = gif_decoder.getDelay(0);
					}
					
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}).start();
		}
	}

	/**
	 * The dropdown is built on first use and the same instance is shown again on later taps.
	 */
	private void popup_save_photo() {
		if (save_meme_popup != null) {
			save_meme_popup.show(header, -1);
		} else {
			String[] text = { getString(R.string.share_to_funpica),
					getString(R.string.save_to_gallery), getString(R.string.more) };

			AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) {
						// The first option passes the encoded file to ActivityUploadPhoto and
						// closes this screen.
						if (new File(temp_creation).exists()) {
							Intent intent = new Intent(
									ActivityGifCaptionCreator.this,
									ActivityUploadPhoto.class);
							intent.putExtra(
									ActivityUploadPhoto.KEY_INPUT_IMAGE_URL,
									temp_creation);
							startActivity(intent);

							finish();
							return;
						}
					} else if (position == 1) {
						// A timestamped name keeps repeated saves from overwriting each other; the
						// toast appears only when save_image returns true.
						String to_file = "funpica_" + System.currentTimeMillis()
								+ ".gif";

						if (PublicCalls.save_image(temp_creation, to_file)) {
							Toast.makeText(
									ActivityGifCaptionCreator.this,
									getString(R.string.successfully_saved_to_gallery),
									Toast.LENGTH_LONG).show();
						}
					}
					else if (position == 2) {
						File file = new File(temp_creation);
						if (file.exists()) {
							// Sends the file as an EXTRA_STREAM file URI through a system chooser.
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("image/*");
	
							share.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(file));
							share.putExtra(Intent.EXTRA_TEXT,
									"http://share.example/app");
							share.putExtra(Intent.EXTRA_TITLE,
									"http://share.example/app");
							startActivity(Intent.createChooser(share,
									"Share Image"));
						}
					}

					display_top_text.setVisibility(View.VISIBLE);
					display_bottom_text.setVisibility(View.VISIBLE);
				}
			};

			save_meme_popup = new DialogDropDown(this, text, click);
			save_meme_popup.show(header, -1);
		}
	}

	/**
	 * Reuses an existing output file if there is one. Otherwise it stops playback, shows a
	 * horizontal progress dialog, and composites the frames on a worker thread.
	 */
	private void encode_gif() {
		if (new File(temp_creation).exists()) {
			popup_save_photo();
		} else {
			if (gif_view != null) {
				gif_view.setStop();
			}

			progress_dialog = new ProgressDialog(this);
			progress_dialog.setCancelable(false);
			progress_dialog.setTitle(getString(R.string.creating_gif_file));
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress_dialog.setProgress(0);
			progress_dialog.setMax(gif_decoder.getFrameCount());
			progress_dialog.show();

			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!activity_destroyed) {
						if (msg.what == 0) {
							progress_dialog.setProgress(msg.arg1);
						} else if (msg.what == 1) {
							progress_dialog.cancel();

							popup_save_photo();
						}
					}
				}
			};

			// The animation container is hidden while the drawing cache is taken, so the snapshot
			// holds the captions without the current frame; it is shown again right after.
			gif_container.setVisibility(View.GONE);
			meme.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			meme.setDrawingCacheEnabled(true);
			final Bitmap bg_bmp = meme.getDrawingCache();
			gif_container.setVisibility(View.VISIBLE);

			// Each frame is scaled to the snapshot width less 20 dp and inset by 10 dp. Example:
			// density 2, snapshot width 720 and a 340x200 frame give w 680, scale 2, h 400,
			// padding 20, rect (20,20,700,420).
			int w = bg_bmp.getWidth()
					- (int) (20.0 * getResources().getDisplayMetrics().density);
			float scale = (float) w / (float) gif_decoder.getImage().getWidth();
			int h = (int) ((float) gif_decoder.getImage().getHeight() * scale);
			int padding = (int) (10.0 * getResources().getDisplayMetrics().density);

			final Rect rect = new Rect(padding, padding, w + padding, h
					+ padding);

			new Thread(new Runnable() {
				public void run() {
					ByteArrayOutputStream gif_bos = new ByteArrayOutputStream();
					GIFEncoder gif_encoder = new GIFEncoder();
					gif_encoder.setDelay(animate_delay);
					gif_encoder.start(gif_bos);

					for (int i = 0; i < gif_decoder.getFrameCount()
							&& !activity_destroyed; i++) {
						// Every frame gets a fresh bitmap with the background drawn first and the
						// frame stretched into rect; it is recycled once the encoder has taken it.
						Bitmap bmOverlay = Bitmap.createBitmap(bg_bmp.getWidth(),
								bg_bmp.getHeight(), bg_bmp.getConfig());
						Canvas canvas = new Canvas(bmOverlay);
						canvas.drawBitmap(bg_bmp, new Matrix(), null);

						canvas.drawBitmap(gif_decoder.getFrame(i), null, rect,
								null);

						gif_encoder.addFrame(bmOverlay);

						handler.sendMessage(Message
								.obtain(handler, 0, i, 0));
						bmOverlay.recycle();
						
						// The check comes after frame i is added, so at most 42 frames (indexes 0
						// to 41) are encoded.
						if (i > 40)
							break;
					}
					bg_bmp.recycle();
					gif_encoder.finish();

					// The whole GIF is built in memory and written to disk in a single call.
					try (FileOutputStream outStream = new FileOutputStream(
								temp_creation)) {
						outStream.write(gif_bos.toByteArray());
					} catch (Exception e) {
						// A partial file would be offered and reused by encode_gif() as if encoded.
						new File(temp_creation).delete();
					}

					// Sent whether or not the write succeeded, so the progress dialog always
					// closes and the popup opens.
					handler.sendEmptyMessage(1);
				}
			}).start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the encode loop and makes the encode handler ignore later messages.
		activity_destroyed = true;
		if (downloader != null)
			downloader.cancel();
		// An open decoding or encoding dialog would leak its window.
		if (progress_dialog != null)
			progress_dialog.dismiss();

		if (gif_decoder != null) {
			gif_decoder.stop = true;
		}
		// gif_container is still null when onCreate finished early for missing extras; the catch
		// absorbs the resulting exception.
		try {
			if (gif_view != null) {
				gif_view.setStop();
			}
			gif_container.removeAllViews();
		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (gif_view != null) {
			gif_view.setStop();
		}
		// Without extras onCreate finishes before the views are bound.
		if (gif_container != null)
			gif_container.removeAllViews();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);

		// The flag is also set here, so background work stops as soon as the screen closes rather
		// than waiting for onDestroy.
		activity_destroyed = true;
	}

	View.OnFocusChangeListener focus_change = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Both caption fields scroll the preview to its bottom when they gain focus.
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
		@Override
		public void onClick(View v) {
			if (v == close) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (v == done) {
				// Encoding starts only when ActMgr.checkLogin returns true.
				if (ActMgr.checkLogin(ActivityGifCaptionCreator.this,
						true, -1)) {
					encode_gif();
				}
			}
		}
	};
}
