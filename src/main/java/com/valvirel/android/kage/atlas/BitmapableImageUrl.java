/*
 * Renders an image fetched from a URL into a canvas-backed texture, scaled to fit and centered.
 * When no decoded bitmap is ready, draw leaves the canvas blank and starts a background download,
 * or a decode if the bytes are already cached. Worker threads hand the bitmap over through a
 * synchronized field, then queue invalidate on the update thread so draw runs again. Each bitmap
 * is drawn once and recycled, so every repaint decodes anew from the cache.
 */
package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.LruCache;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapableImageUrl extends BitmapableCanvas {
    private static final String TAG = "BitmapableImageUrl";
    // Filtered paint for drawing the scaled bitmap.
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * One pool is shared by every instance for downloads and decodes.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private String url;
    /**
     * Byte cache keyed by URL, possibly shared between instances; every access synchronizes on the
     * cache object itself.
     */
    private LruCache<String, byte[]> urlCache;
    private volatile boolean isLoading = false;
    private volatile boolean isDecoding = false;
    private volatile Bitmap bitmapReadyToRender = null;
    /**
     * Counts failed downloads and failed decodes together; once it reaches 10, failures stop
     * requesting a repaint.
     */
    private volatile int loadAttempts = 0;

    public BitmapableImageUrl(String url, int width, int height, LruCache<String, byte[]> urlCache) {
        super(width, height);
        this.url = url;
        // LruCache counts entries by default, so the fallback keeps only the most recent URL's
        // bytes.
        if (urlCache == null) {
            // use a minimal default cache if none provided
            this.urlCache = new LruCache<String, byte[]>(1);
        } else {
            this.urlCache = urlCache;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Canvas is already cleared to transparent, so to be passive,
        // just return if the resource is null.
        Bitmap bitmap = getBitmapReadyToRender();
        if (bitmap == null) {
            // Check the cache for the URL. If it is not there, start downloading it.
            byte[] data = null;
            synchronized (urlCache) {
                data = urlCache.get(url);
            }
            if (data == null) {
                startLoadingImage();
            } else {
                // Decode the cached bytes on a worker thread.
                startDecodingImage(data);
            }
            return;
        }

        try {
            // Scale the bitmap to fit inside the canvas, preserving its aspect ratio.
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();
            float canvasWidth = getWidth();
            float canvasHeight = getHeight();
            // Fit-inside scale: a 200x100 bitmap in a 100x100 canvas gives min(100, 2*100)/200 =
            // 0.5, i.e. 100x50, while a 50x100 bitmap gives min(100, 50)/50 = 1. Small images are
            // scaled up as well.
            float scale = Math.min(canvasWidth, bitmapWidth / bitmapHeight * canvasHeight) / bitmapWidth;
            float scaledBitmapWidth = scale * bitmapWidth;
            float scaledBitmapHeight = scale * bitmapHeight;

            // Center the scale and translate
            float translateX = (canvasWidth - scaledBitmapWidth) / 2F;
            float translateY = (canvasHeight - scaledBitmapHeight) / 2F;
            Matrix drawMatrix = new Matrix();
            drawMatrix.preTranslate(translateX, translateY);
            // Because preScale follows preTranslate, points are scaled first and then shifted; in
            // the 100x50 case above, translateY is 25.
            drawMatrix.preScale(scale, scale, 0F, 0F);

            canvas.drawBitmap(bitmap, drawMatrix, paint);
        } finally {
            // The bitmap is consumed by this one draw; the next draw finds null and decodes again
            // from the cache.
            bitmap.recycle();
            setBitmapReadyToRender(null);
        }
    }

    private void startLoadingImage() {
        if (isLoading) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadUrl();
            }
        });
    }

    private void loadUrl() {
        isLoading = true;
        HttpURLConnection urlConnection = null;
        try {
            URL url2 = new URL(url);
            urlConnection = (HttpURLConnection) url2.openConnection();
            // 15-second limits for connecting and for each read, so a stalled server ends in the
            // failure path.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            byte[] data = AndroidUtils.readStreamToBytes(
                    urlConnection.getInputStream(),
                    50000);

            // Stored before decoding, so a failed or recycled bitmap can be rebuilt without
            // another download.
            synchronized (urlCache) {
                urlCache.put(url, data);
            }
            decodeImage(data);
        } catch (Exception e) {
            FilteredLog.e(TAG, "Failed to load image from " + url, e);
            loadAttempts++;
            if (loadAttempts < 10) {
                // The repaint reruns draw, which starts a fresh download; this is how retries
                // happen.
                postInvalidationRequest();
            }
        } finally {
            isLoading = false;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void startDecodingImage(final byte[] data) {
        if (isDecoding) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                decodeImage(data);
            }
        });
    }

    private synchronized Bitmap getBitmapReadyToRender() {
        return bitmapReadyToRender;
    }

    private synchronized void setBitmapReadyToRender(Bitmap bitmapReadyToRender) {
        this.bitmapReadyToRender = bitmapReadyToRender;
    }

    private void decodeImage(byte[] data) {
        isDecoding = true;
        Bitmap bitmap = null;
        try {
            // decodeByteArray returns null for undecodable bytes; setDensity then throws, the
            // exception is caught here, and the null branch below handles it.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Disable density scaling for this bitmap.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
        } catch (Throwable t) {
            FilteredLog.e(TAG, "URL provided an image that caused an exception: " + url, t);
        } finally {
            isDecoding = false;
        }
        if (bitmap == null) {
            FilteredLog.e(TAG, "URL didn't provide a valid image: " + url);
            synchronized (urlCache) {
                // Dropping the bad bytes makes the next draw download again rather than re-decode
                // them.
                urlCache.remove(url);
            }
            loadAttempts++;
            if (loadAttempts < 10) {
                postInvalidationRequest();
            }
            return;
        }
        setBitmapReadyToRender(bitmap);
        postInvalidationRequest();
    }

    private void postInvalidationRequest() {
        // Queued so that invalidate runs on the update thread, not on the worker thread that
        // finished.
        GameController.getInstance().queueEventForUpdateThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}
