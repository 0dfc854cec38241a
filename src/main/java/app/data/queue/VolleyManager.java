/*
 * Keeps one shared Volley request queue and image loader for the process. The constructor stores
 * the context in a static field before calling getRequestQueue, which reads that field, so the
 * order of those two steps matters. The queue is then wrapped in an ImageLoader whose bitmaps live
 * in an in-memory map keyed by URL.
 */
package app.data.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class VolleyManager {
    public static VolleyManager instance;

    public static Context appContext;

    public RequestQueue requestQueue;
    public ImageLoader imageLoader;

    public VolleyManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(
            requestQueue,
            new ImageLoader.ImageCache() {
                // Holds at most 20 bitmaps, because the default LruCache sizeOf counts each entry
                // as one; the least recently used URL is evicted first.
                public final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            }
        );
    }

    // Thread-safe singleton
    public static synchronized VolleyManager getInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (instance == null) {
            instance = new VolleyManager(context);
        }

        return instance;
    }

    // Lazy instantiate the request queue
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Use the application context for the cache directory
            Context ctx = appContext.getApplicationContext();

            int sdkVersion = Build.VERSION.SDK_INT;
            BasicNetwork network = new BasicNetwork(new HurlStack());
            File cacheDir = new File(ctx.getCacheDir(), "volley");
            // Responses are cached on disk in a volley folder under the app cache directory;
            // start() launches the dispatcher threads that process added requests.
            RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
            queue.start();
            requestQueue = queue;
        }

        return requestQueue;
    }
}
