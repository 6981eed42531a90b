package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import x0.n_2;
import x0.o_2;
import y0.i_2;

public class RequestManager {

    private static Context context;
    private static RequestManager instance;
    /**
     * A second singleton, built through the isCache constructor.
     */
    private static RequestManager cachedInstance;

    private o_2 requestQueue;
    private i_2 imageLoader;

    private RequestManager(Context context) {
        // Assign the context before getRequestQueue, which reads it.
        RequestManager.context = context;
        requestQueue = getRequestQueue();
        imageLoader = new i_2(requestQueue, new i_2.f_2() {
            // Without sizeOf this holds 20 bitmaps of any size, unlike the byte limit in
            // ImageCache.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap a(String url) {
                return cache.get(url);
            }

            @Override
            public void b(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    private RequestManager(Context context, boolean isCache) {
        RequestManager.context = context;
        requestQueue = isCache ? getCachedRequestQueue() : getRequestQueue();
        imageLoader = new i_2(requestQueue, new i_2.f_2() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap a(String url) {
                return cache.get(url);
            }

            @Override
            public void b(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * The first caller's context is kept in a static field shared with getCachedInstance.
     */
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

    public <T> void addRequest(n_2<T> request) {
        // addCachedRequest applies the same settings, so change both together.
        request.M(new x0.e_2(10000, 1, 1.0f));
        getRequestQueue().a(request);
    }

    public <T> void addCachedRequest(n_2<T> request) {
        request.M(new x0.e_2(10000, 1, 1.0f));
        getCachedRequestQueue().a(request);
    }

    /**
     * Created once from the application context and reused afterwards.
     */
    public o_2 getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = y0.o_2.a(context.getApplicationContext());
        }
        return requestQueue;
    }

    public o_2 getCachedRequestQueue() {
        if (requestQueue == null) {
            requestQueue = y0.o_2.a(context.getApplicationContext());
        }
        return requestQueue;
    }
}
