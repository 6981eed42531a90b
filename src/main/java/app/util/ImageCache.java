package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Serves as the bitmap cache for the ImageLoader built below. getBitmap returns null on a miss, and putBitmap
 * stores a bitmap under its URL.
 */
public class ImageCache implements ImageLoader.ImageCache {

    private static Context context;
    private static ImageCache instance;
    private static ImageLoader imageLoader;

    private final LruCache<String, Bitmap> cache;

    private ImageCache(Context context) {
        ImageCache.context = context;

        // Cache Lượng dung lượng bộ nhớ tối đa được sử dụng bởi Ảnh
        int cacheSize = 1024 * 1024 * 10;
        
        // The limit is 10 MiB (10,485,760 bytes) because sizeOf counts bytes. A 1000x1000 bitmap
        // with 4000 row bytes takes 4,000,000, so two fit.
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Đo kích thước bằng number of byte rather than elements
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        imageLoader = new ImageLoader(RequestManager.getInstance(ImageCache.context).getRequestQueue(), this);
    }

    /**
     * Only the first caller's context is kept. Later contexts are ignored.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
