// Stand-in for the gifimageview library's GifImageView: an ImageView that plays GIF bytes. The
// decoding is done by the served com.bumptech.glide:gifdecoder.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.util.ArrayList;

public class GifImageView extends ImageView {
    private final Object lock = new Object();
    private StandardGifDecoder decoder;
    private Thread animationThread;
    // Set by startAnimation, possibly before any bytes are given; setBytes then starts playing.
    private boolean animating;
    // Bumped by every setBytes and clear, so frames decoded for older bytes are never shown.
    private int generation;
    private Bitmap shownFrame;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces what is shown with the GIF in bytes; its first frame is shown at once.
     */
    public void setBytes(byte[] bytes) {
        stopThread();
        synchronized (lock) {
            if (decoder != null)
                decoder.clear();
            generation++;
            decoder = new StandardGifDecoder(bitmapProvider);
            decoder.read(bytes);
            decoder.advance();
            showFrame(decoder.getNextFrame(), generation);
        }
        if (animating)
            startThread();
    }

    public void startAnimation() {
        animating = true;
        startThread();
    }

    public void stopAnimation() {
        animating = false;
        stopThread();
    }

    /**
     * Stops playing and frees the decoder and the shown frame.
     */
    public void clear() {
        stopAnimation();
        synchronized (lock) {
            generation++;
            if (decoder != null)
                decoder.clear();
            decoder = null;
        }
        setImageBitmap(null);
        if (shownFrame != null) {
            shownFrame.recycle();
            shownFrame = null;
        }
    }

    private void startThread() {
        synchronized (lock) {
            // A GIF of one frame has nothing to play.
            if (decoder == null || decoder.getFrameCount() < 2 || animationThread != null)
                return;
            animationThread = new Thread(this::play, "GifImageView");
            animationThread.start();
        }
    }

    private void stopThread() {
        Thread thread;
        synchronized (lock) {
            thread = animationThread;
            animationThread = null;
        }
        if (thread == null)
            return;
        thread.interrupt();
        // Waiting keeps the decoder from being used by two threads when new bytes come.
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void play() {
        while (true) {
            long start = System.currentTimeMillis();
            long delay;
            synchronized (lock) {
                if (animationThread != Thread.currentThread() || decoder == null)
                    return;
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                final int gen = generation;
                if (frame != null)
                    post(() -> showFrame(frame, gen));
                delay = decoder.getNextDelay();
            }
            // Some GIFs give 0 ms; a floor keeps them from spinning the CPU.
            long wait = Math.max(delay, 20) - (System.currentTimeMillis() - start);
            try {
                if (wait > 0)
                    Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void showFrame(Bitmap frame, int gen) {
        if (frame == null)
            return;
        if (gen != generation) {
            frame.recycle();
            return;
        }
        Bitmap old = shownFrame;
        shownFrame = frame;
        setImageBitmap(frame);
        if (old != null && old != frame)
            old.recycle();
    }

    // Arrays released by a cleared decoder are kept and handed to the next one of the same size.
    private final GifDecoder.BitmapProvider bitmapProvider = new GifDecoder.BitmapProvider() {
        private final ArrayList<byte[]> bytePool = new ArrayList<>();
        private final ArrayList<int[]> intPool = new ArrayList<>();

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // Only the decoder's own work bitmap comes back here; the shown frames are not.
            bitmap.recycle();
        }

        @Override
        public synchronized byte[] obtainByteArray(int size) {
            for (int i = 0; i < bytePool.size(); i++)
                if (bytePool.get(i).length == size)
                    return bytePool.remove(i);
            return new byte[size];
        }

        @Override
        public synchronized void release(byte[] bytes) {
            if (bytePool.size() < 4)
                bytePool.add(bytes);
        }

        @Override
        public synchronized int[] obtainIntArray(int size) {
            for (int i = 0; i < intPool.size(); i++)
                if (intPool.get(i).length == size)
                    return intPool.remove(i);
            return new int[size];
        }

        @Override
        public synchronized void release(int[] array) {
            if (intPool.size() < 4)
                intPool.add(array);
        }
    };
}
