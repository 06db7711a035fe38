package com.veldaro.funamt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.customized.view.GifView;
import com.veldaro.moody.customized.view.TouchImageView;
import com.veldaro.moody.facilities.GifDecoder;
import com.veldaro.moody.facilities.ImageWorker;
import com.soundcloud.android.crop.Crop;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ActivityImageViewer extends Activity {
    public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_IMAGE_VIEWER;

    public static String KEY_INPUT_IMAGE_URI = "KEY_INPUT_IMAGE_URI";
    public static String KEY_INPUT_BODY_BACKGROUND = "KEY_INPUT_BODY_BACKGROUND";
    public static String KEY_INPUT_CAN_CROP = "KEY_INPUT_CAN_CROP";

    public static String KEY_OUTPUT_CROPPED_FILE = "KEY_OUTPUT_CROPED_FILE";

    private LinearLayout body;
    private TouchImageView image_view;
    private LinearLayout gif_holder;
    private LinearLayout crop;

    private String image_url;
    boolean can_crop = false;
    /**
     * Crop output path in the cache directory. The same file is the crop target and the result
     * handed back in finish().
     */
    private String temp_shoot = GlobParams.cacheDir() + "temp_shoot.jpg" + ".crop.jpg";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Bundle bundle = getIntent().getExtras();
        // Without an image URI there is nothing to show, so the activity closes at once.
        if (!bundle.containsKey(KEY_INPUT_IMAGE_URI)) finish();
        else {
            image_url = bundle.getString(KEY_INPUT_IMAGE_URI);
            body = (LinearLayout) findViewById(R.id.body);
            image_view = (TouchImageView) findViewById(R.id.image);
            gif_holder = (LinearLayout) findViewById(R.id.gif_container);
            crop = (LinearLayout) findViewById(R.id.crop_button);
            crop.setOnClickListener(click);
            if (bundle.containsKey(KEY_INPUT_BODY_BACKGROUND)) body.setBackgroundColor(getResources().getColor(bundle.getInt(KEY_INPUT_BODY_BACKGROUND)));
            if (bundle.containsKey(KEY_INPUT_CAN_CROP)) can_crop = bundle.getBoolean(KEY_INPUT_CAN_CROP);
            // GIFs are picked by a case-insensitive ".gif" suffix. They are played rather than
            // shown as a still, and the crop button stays hidden for them.
            if (image_url.toLowerCase(Locale.ENGLISH).endsWith(".gif")){
                image_view.setVisibility(View.GONE);
                gif_holder.setVisibility(View.VISIBLE);
                crop.setVisibility(View.GONE);
                decode_gif(image_url);
            }
            else {
                if (can_crop) crop.setVisibility(View.VISIBLE);
                gif_holder.setVisibility(View.GONE);
                image_view.setVisibility(View.VISIBLE);
                image_view.setMaxZoom(4f);
                image_view.setImageBitmap(ImageWorker.getLocalBitmap(image_url, this, -1, -1));
            }


            // Clears a crop file left from an earlier run. Otherwise finish() would report it as
            // this session's crop result.
            if (new File(temp_shoot).exists()){
                new File(temp_shoot).delete();
            }
        }
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.close: finish(); break;
                case R.id.crop_button: crop_image(); break;
            }
        }
    };


    public void crop_image(){
        File crop_file = new File(temp_shoot);
        // Removes any earlier output so that the file exists afterwards only if this crop produced
        // it.
        if (crop_file.exists()) crop_file.delete();
        new Crop(Uri.fromFile(new File(image_url))).output(Uri.fromFile(crop_file)).start(this);
    }

    private ProgressDialog dialog;
    private GifDecoder gif_decoder;
    private GifView gif_view;

    private void decode_gif(final String file){
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.decoding_gif_file));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by the user. Only a message to play_gif_handler closes
        // it.
        dialog.setCancelable(false);
        dialog.show();
        gif_view = new GifView(this);

        gif_decoder = new GifDecoder(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    if (is == null) {
                        return;
                    }
                } catch (FileNotFoundException e) {
                    // only a cached copy is dropped; the user's own picture is never deleted
                    if (file.startsWith(GlobParams.cacheDir())) new File(file).delete();
                    play_gif_handler.sendEmptyMessage(1);
                    return;
                }

                // Only format and open errors count as failure. Any other status is passed on for
                // playback.
                int status = gif_decoder.read(is);
                if (status == GifDecoder.STATUS_FORMAT_ERROR || status == GifDecoder.STATUS_OPEN_ERROR){
                    if (file.startsWith(GlobParams.cacheDir())) new File(file).delete();
                    play_gif_handler.sendEmptyMessage(1);
                }
                else{
                    // what 0 means play the decoded GIF. arg1 1 asks the handler for a 500 ms
                    // pause after starting, and obj carries the path.
                    play_gif_handler.sendMessage(Message.obtain(play_gif_handler, 0, 1, 0, file));
                }

                try {
                    is.close();
                } catch (IOException e) {
                }

            }
        }).start();
    }

    Runnable on_gif_decoded = new Runnable() {
        @Override
        public void run() {

        }
    };

    final Handler play_gif_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both outcomes close the progress dialog. what 1 (failure) does nothing more.
            if (dialog != null) dialog.cancel();
            if (msg.what == 0) {
                gif_holder.removeAllViews();
                gif_view.setDelta(1);
                gif_view.setGifDecoder(gif_decoder);
                gif_holder.addView(gif_view);
                gif_view.setStart();
                try {
                    if (msg.arg1 == 1) Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gif_holder.invalidate();
                gif_view.invalidate();
            }
        }
    };

    /**
     * Stops GIF decoding and playback first. A cropped path is returned with RESULT_OK only when
     * cropping was allowed and the crop file exists. Otherwise no result is set.
     */
    public void finish(){
        if (gif_decoder != null) gif_decoder.stop = true;
        if (gif_view != null) gif_view.setStop();
        if (can_crop){
            if (new File(temp_shoot).exists()) {
                getIntent().putExtra(KEY_OUTPUT_CROPPED_FILE, temp_shoot);
                setResult(RESULT_OK, getIntent());
            }
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            if (requestCode == Crop.REQUEST_CROP) {
                // After a successful crop, the viewer shows the cropped file instead of the input.
                image_url = temp_shoot;
                image_view.setMaxZoom(4f);
                image_view.setImageBitmap(ImageWorker.getLocalBitmap(image_url, this, -1, -1));
            }
        }
    }
}
