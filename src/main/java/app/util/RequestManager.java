/*
 * Holds shared Volley request queues and image loaders in two lazily built singletons, a plain one
 * and a cached one. Each constructor stores the context in a static field before building the
 * queue, because newRequestQueue reads that field. addRequest and addCachedRequest set the same
 * retry policy and then enqueue. newRequestQueue can send every request to a base URL taken from a
 * system property.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.net.URI;

public class RequestManager {

    private static Context context;
    private static RequestManager instance;
    /**
     * A singleton separate from instance, built through the two-argument constructor; the static
     * context field is shared, so each construction replaces it.
     */
    private static RequestManager cachedInstance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private RequestManager(Context context) {
        RequestManager.context = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, each entry counts as 1, so this cache holds up to 20
            // bitmaps.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    private RequestManager(Context context, boolean isCache) {
        RequestManager.context = context;
        requestQueue = isCache ? getCachedRequestQueue() : getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public static synchronized RequestManager getCachedInstance(Context context) {
        if (cachedInstance == null) {
            cachedInstance = new RequestManager(context, true);
        }
        return cachedInstance;
    }

    public <T> void addRequest(Request<T> request) {
        // Initial timeout 10000 ms, one retry, backoff multiplier 1.0: Volley adds timeout times
        // multiplier before the retry, so the retry waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        getRequestQueue().add(request);
    }

    public <T> void addCachedRequest(Request<T> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        getCachedRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = newRequestQueue();
        }
        return requestQueue;
    }

    /**
     * Reads and fills the same requestQueue field as getRequestQueue, so within one manager both
     * calls return the same queue.
     */
    public RequestQueue getCachedRequestQueue() {
        if (requestQueue == null) {
            requestQueue = newRequestQueue();
        }
        return requestQueue;
    }

    /**
     * With the system property api.base set, every request goes to that base URL, path and query
     * kept; without it, to the URL the request was written with.
     */
    private static RequestQueue newRequestQueue() {
        final String base = System.getProperty("api.base");
        if (base == null) {
            return Volley.newRequestQueue(context.getApplicationContext());
        }
        // Keeps the raw path and query and drops the host: a request to path /api/list with query
        // id=3 goes to base + /api/list?id=3.
        return Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(url -> {
            URI uri = URI.create(url);
            return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }));
    }
}
