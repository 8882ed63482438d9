/*
 * DisplayImage records the URL each view wants, shows a cached bitmap at once, and otherwise shows
 * the placeholder and hands the download to a shared thread pool. The worker decodes the stream,
 * stores the bitmap in the memory cache and posts it back to the main thread, where it is applied
 * only if the view still maps to the same URL.
 */
package com.melnetor.mbe91b66fa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews. Loading runs off the UI thread, and loaded bitmaps are kept
 * in a MemoryCache and reused.
 */
public class ImageLoader {
    /**
     * Static, so all ImageLoader instances share it; a cached pool starts a thread per concurrent
     * download and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * Bound to the main looper, so bitmaps are set on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The URL each view was last given. A list row's view is recycled, so a late image is only set
    // when its view still wants that URL.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Shows the URL's image at once when it is cached, else the placeholder and then the image. An
     * empty or unreachable URL leaves the placeholder.
     *
     * @param url               Image URL
     * @param imageView         View to show it in
     * @param placeholderResId  Drawable shown until the image is there
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        // Recorded before the cache check, so a download still running for an older URL cannot
        // overwrite this view.
        imageViews.put(imageView, url);

        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        imageView.setImageResource(placeholderResId);

        // Checked only after the placeholder is set; a null or empty URL never starts a download.
        if (url == null || url.isEmpty()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream input = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // decodeStream gives null for data it cannot decode, such as a non-image response;
                // the placeholder then stays.
                if (bitmap == null) {
                    return;
                }

                memoryCache.put(url, bitmap);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
