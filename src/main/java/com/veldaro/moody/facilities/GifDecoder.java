package com.veldaro.moody.facilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) into full-canvas frames with their delays, and plays them back in a loop
 * through nextDelay/nextBitmap. It can also be built from a list of picture files, one frame each.
 *
 * read() runs on a worker thread while GifView reads the frame cursor from its timer thread and
 * the UI thread, so everything that touches the frames is synchronized.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;
    /** read() returned early because stop was set. */
    public static final int STATUS_STOPPED = 3;

    /** Delay of each frame made from a picture file, in ms. */
    static final int IMAGE_LIST_DELAY = 1200;

    /** Set from another thread to make a running read() return promptly with STATUS_STOPPED. */
    public volatile boolean stop = false;

    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();
    private int width, height;
    /** Index of the frame nextBitmap returned last; -1 before the first. */
    private int frameIndex = -1;

    private InputStream in;
    /**
     * 256 bytes holds any sub-block, because a sub-block's length fits in one byte, at most 255.
     */
    private final byte[] block = new byte[256];

    public GifDecoder(Context context) {
    }

    /**
     * Makes one frame per readable picture file, every frame the size of the first readable one
     * (bounded to the screen width); the other pictures are fitted into that size keeping their
     * aspect ratio. Files that cannot be decoded are skipped. Loads synchronously.
     */
    public GifDecoder(Context context, String[] imagePaths) {
        Point screen = ImageWorker.getScreenSize(context);
        for (String path : imagePaths) {
            // The first file that decodes fixes the size. Its height is free (-1), and its width
            // is bounded by the screen.
            if (frames.isEmpty()) {
                Bitmap first = ImageWorker.getLocalBitmap(path, context, screen.x, -1);
                if (first == null) continue;
                width = first.getWidth();
                height = first.getHeight();
                addFrame(first, IMAGE_LIST_DELAY);
                continue;
            }
            // Later files are bounded by the size of the first frame.
            Bitmap bmp = ImageWorker.getLocalBitmap(path, context, width, height);
            if (bmp == null) continue;
            if (bmp.getWidth() != width || bmp.getHeight() != height) {
                // fit centred into the common size, the rest stays transparent
                float scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
                int w = Math.round(bmp.getWidth() * scale), h = Math.round(bmp.getHeight() * scale);
                int left = (width - w) / 2, top = (height - h) / 2;
                Bitmap fitted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(fitted).drawBitmap(bmp, null, new Rect(left, top, left + w, top + h), null);
                // Only the fitted copy is kept. The decoded source is recycled.
                bmp.recycle();
                bmp = fitted;
            }
            addFrame(bmp, IMAGE_LIST_DELAY);
        }
    }

    /**
     * Decodes the whole stream before returning; the stream is not closed. Returns STATUS_OK,
     * STATUS_FORMAT_ERROR (not a GIF, or broken data), STATUS_OPEN_ERROR (no stream) or
     * STATUS_STOPPED.
     */
    public int read(InputStream is) {
        if (is == null) return STATUS_OPEN_ERROR;
        in = new BufferedInputStream(is);
        try {
            return readGif();
        } catch (IOException e) {
            // EOF or a read failure inside the data
            return STATUS_FORMAT_ERROR;
        } finally {
            in = null;
        }
    }

    private int readGif() throws IOException {
        byte[] sig = new byte[6];
        readFully(sig, 6);
        // Only "GIF" is checked. The three version bytes are read but not checked.
        if (sig[0] != 'G' || sig[1] != 'I' || sig[2] != 'F') return STATUS_FORMAT_ERROR;

        // logical screen descriptor
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposal 2 clears to transparent instead
        readByte(); // pixel aspect ratio
        if (w <= 0 || h <= 0) return STATUS_FORMAT_ERROR;
        // The table size is 2 << n, so n = 7 gives 256 entries and n = 0 gives 2.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        // Held under the lock because getWidth and getHeight run on other threads.
        synchronized (this) {
            width = w;
            height = h;
        }

        // The canvas persists across images, so each frame is the new image composited over what
        // came before.
        int[] canvas = new int[w * h];
        int[] saved = null;
        int prevDisposal = 0;
        int prevX = 0, prevY = 0, prevW = 0, prevH = 0;
        // graphic control values for the next image
        int disposal = 0, delay = 0, transIndex = -1;
        int count = 0;

        while (true) {
            // stop is checked once per block, and inside image data once per sub-block.
            if (stop) return STATUS_STOPPED;
            int code;
            try {
                code = readByte();
            } catch (EOFException e) {
                // a missing trailer after whole frames is tolerated
                return count > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
            }
            if (code == 0x3B) { // trailer
                return count > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
            } else if (code == 0x21) { // extension
                int label = readByte();
                if (label == 0xF9) { // graphic control extension
                    int size = readBlock();
                    if (size < 4) return STATUS_FORMAT_ERROR;
                    int gce = block[0] & 0xFF;
                    disposal = (gce >> 2) & 7;
                    // The GIF delay is in hundredths of a second, so 5 becomes 50 ms.
                    delay = ((block[1] & 0xFF) | ((block[2] & 0xFF) << 8)) * 10;
                    transIndex = (gce & 1) != 0 ? block[3] & 0xFF : -1;
                }
                // For a graphic control extension this reads the block terminator. For any other
                // extension it skips all of its sub-blocks.
                skipBlocks();
            } else if (code == 0x2C) { // image descriptor
                int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
                packed = readByte();
                boolean interlaced = (packed & 0x40) != 0;
                int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
                if (table == null) return STATUS_FORMAT_ERROR;
                byte[] pixels = decodeImageData(iw * ih);
                // Null here only means stop was set during decoding.
                if (pixels == null) return STATUS_STOPPED;

                // dispose of the previous frame
                if (prevDisposal == 2) {
                    // 0 is transparent, so disposal 2 leaves the previous image's rectangle
                    // see-through.
                    clearRect(canvas, w, h, prevX, prevY, prevW, prevH);
                } else if (prevDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // The canvas is saved before this image is drawn, so the next image can restore
                // it.
                if (disposal == 3) {
                    if (saved == null) saved = new int[canvas.length];
                    System.arraycopy(canvas, 0, saved, 0, canvas.length);
                }

                drawImage(canvas, w, h, pixels, table, transIndex, ix, iy, iw, ih, interlaced);
                // Each frame is a full copy of the canvas, so a 500x500 GIF costs about 1 MB per
                // frame.
                addFrame(Bitmap.createBitmap(canvas, w, h, Bitmap.Config.ARGB_8888), delay);
                count++;

                prevDisposal = disposal;
                prevX = ix; prevY = iy; prevW = iw; prevH = ih;
                // Graphic control values apply only to the one image that follows them.
                disposal = 0;
                delay = 0;
                transIndex = -1;
            } else if (count > 0) {
                // stray bytes after whole frames end the stream like a trailer
                return STATUS_OK;
            } else {
                return STATUS_FORMAT_ERROR;
            }
        }
    }

    /** Copies the image's pixels into the canvas, skipping transparent ones and those off screen. */
    private static void drawImage(int[] canvas, int w, int h, byte[] pixels, int[] table, int transIndex,
                                  int ix, int iy, int iw, int ih, boolean interlaced) {
        // When interlaced, source row i goes to the canvas row given by the pass order. Otherwise
        // row i goes to row i.
        int pass = 0, step = 8, row = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlaced) {
                // passes: rows 0,8,16.. then 4,12.. then 2,6.. then 1,3..
                while (row >= ih && pass < 3) {
                    pass++;
                    if (pass == 1) { row = 4; step = 8; }
                    else if (pass == 2) { row = 2; step = 4; }
                    else { row = 1; step = 2; }
                }
                line = row;
                row += step;
            }
            int y = iy + line;
            // Coordinates come from unsigned shorts and are never negative, so only the right and
            // bottom edges need checks.
            if (y >= h) continue;
            int src = i * iw;
            for (int x = 0; x < iw; x++) {
                int index = pixels[src + x] & 0xFF;
                if (index == transIndex || ix + x >= w) continue;
                canvas[y * w + ix + x] = table[index];
            }
        }
    }

    private static void clearRect(int[] canvas, int w, int h, int x0, int y0, int rw, int rh) {
        for (int y = y0; y < y0 + rh && y < h; y++) {
            for (int x = x0; x < x0 + rw && x < w; x++) {
                // 0 is fully transparent black.
                canvas[y * w + x] = 0;
            }
        }
    }

    /**
     * LZW-decodes one image's data sub-blocks into colour indices, row by row as stored. Missing
     * data leaves index 0. Returns null if stop was set meanwhile.
     */
    private byte[] decodeImageData(int npix) throws IOException {
        byte[] pixels = new byte[npix];
        int minCodeSize = readByte();
        // Codes are at most 12 bits wide, so the minimum code size is at most 11.
        if (minCodeSize < 1 || minCodeSize > 11) throw new IOException("bad LZW code size");
        int clear = 1 << minCodeSize;
        int eoi = clear + 1;
        // 4096 entries is the full 12-bit code table.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // The longest string fills the table, plus one byte for the code-equals-next case.
        byte[] stack = new byte[4097];
        // Codes below clear stand for themselves as single colour indices.
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;

        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int datum = 0, bits = 0;
        int blockSize = 0, blockPos = 0;
        boolean terminated = false;
        int out = 0;

        decode:
        while (out < npix) {
            while (bits < codeSize) {
                if (blockPos == blockSize) {
                    if (stop) return null;
                    blockSize = readBlock();
                    blockPos = 0;
                    if (blockSize == 0) {
                        terminated = true;
                        break decode;
                    }
                }
                // Codes are packed least significant bit first across bytes and sub-blocks.
                datum |= (block[blockPos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            // Pixels not yet written stay at index 0.
            if (code == eoi) break;
            if (old == -1) {
                if (code > clear) break; // corrupt: first code after a clear must be a colour
                pixels[out++] = (byte) code;
                first = (byte) code;
                old = code;
                continue;
            }
            // code == next is allowed and handled below.
            if (code > next) break; // corrupt

            int inCode = code;
            int sp = 0;
            if (code == next) { // the code being defined right now: old string + its first byte
                stack[sp++] = first;
                code = old;
            }
            // Codes above eoi are table entries. Walking the prefixes yields the string in
            // reverse, down to a root code.
            while (code > eoi) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[sp++] = first;

            // Once the table is full, no entries are added and codes stay at 12 bits until a
            // clear.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                // With minCodeSize 8, codes start at 9 bits and widen to 10 when next passes 511.
                if (next > codeMask && codeSize < 12) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            // old keeps the code as received, not the one rewritten for the code-equals-next case.
            // The stack is emptied in reverse to restore string order.
            old = inCode;
            while (sp > 0 && out < npix) pixels[out++] = stack[--sp];
        }
        // Consumes the remaining sub-blocks and the terminator, so the stream sits at the next
        // block.
        if (!terminated) skipBlocks();
        return pixels;
    }

    private int[] readColorTable(int n) throws IOException {
        byte[] rgb = new byte[n * 3];
        readFully(rgb, rgb.length);
        // indices past the table's end show opaque black
        int[] table = new int[256];
        // Every entry starts as opaque black, so indices past the table's end show black.
        for (int i = 0; i < 256; i++) table[i] = 0xFF000000;
        for (int i = 0, j = 0; i < n; i++, j += 3) {
            table[i] = 0xFF000000 | ((rgb[j] & 0xFF) << 16) | ((rgb[j + 1] & 0xFF) << 8) | (rgb[j + 2] & 0xFF);
        }
        return table;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian, so bytes 0x2C 0x01 give 300.
        return readByte() | (readByte() << 8);
    }

    private void readFully(byte[] buf, int n) throws IOException {
        int off = 0;
        // read may return fewer bytes than asked, so this loops until n bytes are in.
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new EOFException();
            off += r;
        }
    }

    /** Reads one data sub-block into block and returns its length (0 = terminator). */
    private int readBlock() throws IOException {
        int n = readByte();
        readFully(block, n);
        return n;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // Returns without reaching the terminator. The caller stops at its next stop check.
            if (stop) return;
        }
    }

    private synchronized void addFrame(Bitmap bmp, int delay) {
        frames.add(bmp);
        delays.add(delay);
    }

    /** Advances to the next frame, wrapping after the last, and returns it; null if there is none. */
    public synchronized Bitmap nextBitmap() {
        if (frames.isEmpty()) return null;
        // With 3 frames the order is 0, 1, 2, 0, and so on.
        frameIndex = (frameIndex + 1) % frames.size();
        return frames.get(frameIndex);
    }

    /** Delay in ms of the frame the following nextBitmap will return; -1 if there is none. */
    public synchronized int nextDelay() {
        if (frames.isEmpty()) return -1;
        // Only looks ahead. frameIndex does not move.
        return delays.get((frameIndex + 1) % frames.size());
    }

    public synchronized int getFrameIndex() {
        return frameIndex;
    }

    public synchronized int getFrameCount() {
        return frames.size();
    }

    /** Delay of frame n in ms (0 when the GIF gives none); -1 if there is no such frame. */
    public synchronized int getDelay(int n) {
        if (n < 0 || n >= delays.size()) return -1;
        return delays.get(n);
    }

    public synchronized Bitmap getFrame(int n) {
        if (n < 0 || n >= frames.size()) return null;
        return frames.get(n);
    }

    /** The first frame, or null. */
    public Bitmap getImage() {
        return getFrame(0);
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }
}
