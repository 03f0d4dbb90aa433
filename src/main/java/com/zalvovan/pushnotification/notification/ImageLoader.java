/*
 * Fills a notification payload's big-picture and large-icon bitmaps from either web URLs or local
 * file paths, then signals completion through a callback. Local files are decoded at once on the
 * calling thread, downsampled to about 1000x400. URL images are downloaded in parallel on this
 * loader's own thread pool, with a 20-second overall limit. The payload is the shared state: loads
 * write its bitmap fields directly, so callers should read them only once onComplete fires. A
 * failed load leaves its field null and logs a warning.
 */
package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalvovan.pushnotification.data.NotificationPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private final String TAG = "ImageLoader";
    /**
     * A cached pool adds threads on demand. This matters because the coordinating task in
     * setImageBitmap blocks inside invokeAll on one pool thread while the downloads run on others.
     */
    private final ExecutorService imageDownloadThreadPool = Executors.newCachedThreadPool();

    public interface CompleteListener {
        void onComplete();
    }

    // Halves the sample size until the image fits roughly within 1000x400.
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        int inSampleSize = 1;

        if (imgHeight > 400 || imgWidth > 1000) {
            final int halfHeight = imgHeight / 2;
            final int halfWidth = imgWidth / 2;

            // The factor doubles only while both halved dimensions still reach the limits, so the
            // result is always a power of two. Example: 4000x1600 gives halves 2000x800; factor 1
            // passes, factor 2 passes (1000x400), factor 4 fails, so 4 is returned and the image
            // decodes at 1000x400. A 3000x300 image keeps factor 1 because its half height is
            // already below 400.
            while (halfHeight / inSampleSize >= 400 && halfWidth / inSampleSize >= 1000) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;

        try {
            URL url = new URL(urlString);

            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            // Connecting and reading each give up after 15 seconds. A timeout or a malformed URL
            // surfaces as an IOException, and the method returns null.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so null covers both network and
            // format failures; no downsampling is done on this path.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private Bitmap loadBitmap(String imagePath) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels;
            // calculateInSampleSize needs these before the real decode.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, option);

            option.inSampleSize = calculateInSampleSize(option);
            option.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(imagePath, option);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public void setImageBitmap(NotificationPayload payload, CompleteListener listener) {
        List<Callable<Object>> callableList = new ArrayList<>();

        // Both URL fields must be non-null; an empty string means no image is wanted.
        if (!payload.bigPictureUrl.isEmpty()) {
            if (payload.bigPictureUrl.contains("http://") || payload.bigPictureUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        payload.bigPictureBitmap = downloadBitmap(payload.bigPictureUrl);
                        if (payload.bigPictureBitmap == null) {
                            Log.w(TAG, "BigPictureBitmap download is fail : " + payload.bigPictureUrl);
                        }
                        return this;
                    }
                });
            } else {
                payload.bigPictureBitmap = loadBitmap(payload.bigPictureUrl);
                if (payload.bigPictureBitmap == null) {
                    Log.w(TAG, "BigPictureBitmap load is fail : " + payload.bigPictureUrl);
                }
            }
        }

        if (!payload.largeIconUrl.isEmpty()) {
            if (payload.largeIconUrl.contains("http://") || payload.largeIconUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        payload.largeIconBitmap = downloadBitmap(payload.largeIconUrl);
                        if (payload.largeIconBitmap == null) {
                            Log.w(TAG, "largeIconBitmap download is fail : " + payload.largeIconUrl);
                        }
                        return this;
                    }
                });
            } else {
                payload.largeIconBitmap = loadBitmap(payload.largeIconUrl);
                if (payload.largeIconBitmap == null) {
                    Log.w(TAG, "largeIconBitmap load is fail : " + payload.largeIconUrl);
                }
            }
        }

        // Completion is asynchronous only when something must be downloaded. Otherwise the
        // listener runs on the caller's thread before this method returns.
        if (!callableList.isEmpty()) {
            imageDownloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This blocks until every download ends or 20 seconds pass in total;
                        // unfinished tasks are cancelled at the deadline, and their bitmap fields
                        // may stay null.
                        imageDownloadThreadPool.invokeAll(callableList, 20000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The listener fires on the pool thread whether downloads succeeded, timed out
                    // or were interrupted.
                    listener.onComplete();
                }
            });
        } else {
            listener.onComplete();
        }
    }

}
