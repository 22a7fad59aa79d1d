/*
 * Loads images by path for the whole app through one shared instance. loadDrawable answers from an
 * LRU cache at once, or hands the path to a two-thread pool. There, decode reads the image from
 * the network when the path contains "://" and from the app's assets otherwise. A decoded image is
 * posted to the main thread, which stores it in the cache and then passes it to the listener, so
 * the cache is only written on that thread. Until that post runs, each call that misses starts its
 * own load.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared image cache. An image is an asset path or a web address; it is decoded off the
 * main thread and kept for the next request.
 */
public final class AppSettings {
    public interface ImageListener {
        void onImageLoaded(BitmapDrawable drawable);
    }

    private static AppSettings instance;
    private final Context context;
    /**
     * Holds at most 32 drawables, because LruCache counts one unit per entry when sizeOf is not
     * overridden; the least recently used entry is dropped first.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(32);
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private AppSettings(Context context) {
        // The application context is kept, so the singleton holds no single screen alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that threads racing on the first call create only one instance; the context
     * passed by any later call is ignored.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * The cached image, or null while it loads; the listener then gets it on the main thread. An
     * image that can't be read never reaches the listener.
     */
    public BitmapDrawable loadDrawable(final String path, final ImageListener listener) {
        if (path == null) {
            return null;
        }
        BitmapDrawable cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        // A miss queues a background load; the caller gets null now and the image later through
        // the listener.
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(path);
                if (drawable != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // The image is cached on the main thread just before the listener
                            // runs, so a later loadDrawable for the same path returns it directly.
                            cache.put(path, drawable);
                            listener.onImageLoaded(drawable);
                        }
                    });
                }
            }
        });
        return null;
    }

    private BitmapDrawable decode(String path) {
        try (InputStream in = path.contains("://") ? new URL(path).openStream() : context.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it can't decode, which ends like a read error:
            // null, and no callback.
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
