/*
 * Downloads images over HTTP as Drawables and keeps them in a synchronized map keyed by URL.
 * fetchDrawable returns the cached drawable or downloads, decodes and caches it, and returns null
 * when something goes wrong. fetchDrawableOnThread runs that on a new thread and hands the result
 * to a Handler, which sets the ImageView unless the loader has been cancelled. The client, request
 * and response fields hold only the latest download, so cancel shuts down the connection opened
 * most recently, and the single cancelled flag is shared by all downloads.
 */
package com.weldetra.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

    protected boolean cancelled;
    private DefaultHttpClient httpClient;
    private HttpGet request;
    private HttpResponse response;

    /**
     * Upper bound on cached entries, enforced by clearCache after each insert.
     */
    private static final int MAX_CACHE = 20;
    private final Map<String, Drawable> drawableMap;

    public ImageLoader() {
        // Synchronized, as the fetch threads fill it while the UI thread reads it.
        drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
    }

    public Drawable fetchDrawable(String urlString) {

        Drawable drawable = null;

        if (drawableMap.containsKey(urlString)) {
            drawable = drawableMap.get(urlString);
        } else {
            try {
                InputStream is = this.fetch(urlString);

                // Checked once the response stream is open; a cancel that comes later during
                // decoding still lets the drawable be cached.
                if (!cancelled) {
                    drawable = null;
                    try {
                        drawable = Drawable.createFromStream(is, "src");
                    } catch (final OutOfMemoryError e) {
                        // ignore
                    } catch (final Exception e) {
                        // ignore
                    }
                    if (drawable != null) {
                        drawableMap.put(urlString, drawable);

                        // clear map in case max cache is reached
                        clearCache();
                    } else {
                        Log.w(this.getClass().getSimpleName(),
                                "could not get thumbnail");
                    }
                }
                // Reached only when fetch succeeded; on an exception the stream is left as it is
                // and null is returned.
                is.close();

            } catch (final MalformedURLException e) {
                // ignore
            } catch (final IOException e) {
                // ignore
            } catch (final Exception e) {
                // ignore
            }
        }

        return drawable;
    }

    /**
     * HashMap key order is unspecified, so with 21 keys the one removed is whichever comes last in
     * that order, possibly the entry just added, not the oldest.
     */
    private void clearCache() {
        final String[] keys = new String[drawableMap.keySet().size()];
        final String[] cachedKeys = drawableMap.keySet().toArray(keys);
        if (cachedKeys.length > MAX_CACHE) {
            for (int i = MAX_CACHE; i < cachedKeys.length; i++) {
                drawableMap.remove(cachedKeys[i]);
            }
        }
    }

    public void fetchDrawableOnThread(final String urlString,
            final ImageView imageView) {

        // A cache hit sets the image right away but still starts the thread below, which gets the
        // cached drawable and sets it again.
        if (drawableMap.containsKey(urlString)) {
            imageView.setImageDrawable(drawableMap.get(urlString));
        }

        // The Handler binds to the calling thread's Looper, so this method has to be called on a
        // thread with a looper, normally the UI thread, which lets handleMessage update the view.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                if (!cancelled) {
                    imageView.setImageDrawable((Drawable) message.obj);
                }
            }
        };

        final Thread thread = new Thread() {
            @Override
            public void run() {
                final Drawable drawable = fetchDrawable(urlString);
                // The drawable may be null, and then the view's image is cleared.
                final Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();

    }

    private InputStream fetch(String urlString) throws MalformedURLException,
            IOException {

        // Every new download resets the shared flag, so a cancel made earlier no longer applies.
        cancelled = false;

        httpClient = new DefaultHttpClient();
        request = new HttpGet(urlString);
        response = httpClient.execute(request);
        return response.getEntity().getContent();
    }

    public void cancel() {
        cancelled = true;
        try {
            // Before any download httpClient is null; the resulting exception is caught here.
            this.httpClient.getConnectionManager().shutdown();
        } catch (final Exception e) {
            // ignore
        }
    }
}
