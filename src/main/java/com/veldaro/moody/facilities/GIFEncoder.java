package com.veldaro.moody.facilities;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF that loops forever, one Bitmap per frame, through the gifencoder
 * library. The GIF takes the size of the first frame; every frame gets the delay set last.
 * Nothing here throws: each call reports failure through its result.
 */
public class GIFEncoder {

    private OutputStream out;
    private GifEncoder encoder;
    /**
     * Frames added before any setDelay get a delay of 0.
     */
    private int delay = 0;

    /** Delay between frames in ms; GIF keeps it in hundredths of a second. */
    public void setDelay(int ms) {
        delay = ms;
    }

    /** Starts a GIF on the stream; the stream is not closed by finish. */
    public boolean start(OutputStream os) {
        if (os == null) return false;
        out = os;
        // Any encoder from a GIF that was not finished is dropped, and the next addFrame starts a
        // new one.
        encoder = null;
        return true;
    }

    /**
     * Adds a frame. Its pixels are copied, so the Bitmap may be recycled as soon as this returns.
     * The first frame creates the encoder at its size.
     */
    public boolean addFrame(Bitmap frame) {
        if (out == null || frame == null) return false;
        int w = frame.getWidth(), h = frame.getHeight();
        // One int per pixel, so a 1080x1080 frame needs about 4.7 MB here.
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            if (encoder == null) {
                // loop count 0 = repeat forever
                encoder = new GifEncoder(out, w, h, 0);
            }
            // Each frame takes the delay in force when it is added, so a setDelay between frames
            // affects only later ones.
            ImageOptions options = new ImageOptions()
                    .setDelay(delay, TimeUnit.MILLISECONDS)
                    .setDitherer(NearestColorDitherer.INSTANCE);
            encoder.addImage(pixels, w, options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and flushes the stream. */
    public boolean finish() {
        if (encoder == null) return false;
        try {
            encoder.finishEncoding();
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Cleared even on failure, so start must be called again before more frames are added.
            encoder = null;
            out = null;
        }
    }
}
