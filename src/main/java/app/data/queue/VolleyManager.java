package app.data.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import b.e.f_2;

import c.a.b.c_2;
import c.a.b.i_2;
import c.a.b.o;
import c.a.b.v.b_2;
import c.a.b.v.d_2;
import c.a.b.v.g_2;
import c.a.b.v.j_2;

import java.io.File;

/**
 * Holds one request queue and image loader for the process. appContext is static and comes from
 * the first construction; contexts passed to later getInstance calls are ignored.
 */
public class VolleyManager {
    public static VolleyManager instance;

    public static Context appContext;

    public o requestQueue;
    public j_2 imageLoader;

    public VolleyManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        imageLoader = new j_2(
            requestQueue,
            new j_2.c_2() {
                public final f_2<String, Bitmap>
                    cache = new f_2<String, Bitmap>(20);
            }
        );
    }

    // Thread-safe singleton
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }

        return instance;
    }

    // Lazy instantiate the request queue
    public o getRequestQueue() {
        if (requestQueue == null) {
            // Use the application context for the cache directory
            Context ctx = appContext.getApplicationContext();

            int sdkVersion = Build.VERSION.SDK_INT;
            b_2 network = new b_2(new g_2());
            File cacheDir = new File(ctx.getCacheDir(), "volley");
            o queue = new o(new d_2(cacheDir), network);

            // Stop any running dispatchers before starting new ones
            c_2 cacheDispatcher = queue.i;
            if (cacheDispatcher != null) {
                cacheDispatcher.b();
            }
            i_2[] dispatchers = queue.h;
            int index = 0;
            for (i_2 dispatcher : dispatchers) {
                if (dispatcher != null) {
                    dispatcher.f = true;
                    dispatcher.interrupt();
                }
            }
            queue.i = new c_2(queue.c, queue.d, queue.e, queue.g);
            queue.i.start();
            for (; index < queue.h.length; index++) {
                i_2 dispatcher = new i_2(queue.d, queue.f, queue.e, queue.g);
                queue.h[index] = dispatcher;
                dispatcher.start();
            }
            // Assigned last, because the constructor calls this while requestQueue is still null.
            requestQueue = queue;
        }

        return requestQueue;
    }
}
