package app.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

/**
 * Loads images
 * Use LruCache
 */
@SuppressLint("NewApi")
public class ImageLoader {
    public LruCache<String, Bitmap> memoryCache;

    public ImageLoader() {
        // Get max memory of the device (KB)
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Initialize memory cache
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public final Bitmap getCachedBitmap(String key) {
        Bitmap bm = memoryCache.get(key);
        return bm;
    }

    public void display(String imagePath, ImageView imageView) {
        Bitmap bitmap = getCachedBitmap(imagePath);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        BitmapLoadTask task = new BitmapLoadTask(imageView);
        task.execute(imagePath);
    }

    public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        public String path;
        public final WeakReference<ImageView> imageViewRef;

        public BitmapLoadTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            final int desiredWidth = 100;
            final int desiredHeight = 100;
            final String imagePath = path;
            final Boolean  bestQuality = false;
            // First, get bitmap info without creating a full-fledged bitmap object.
            BitmapFactory.Options optionBackup = new BitmapFactory.Options();
            optionBackup.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, optionBackup);
            final int width = optionBackup.outWidth;
            final int height = optionBackup.outHeight;

            // Calculate how "far" to scale down the image
            final int scaleFactor = Math.min(width / desiredWidth, height / desiredHeight);

            // This time tell the bitmap to scale down when reading pixels into memory
            optionBackup.inJustDecodeBounds = false;
            if (bestQuality != null && bestQuality) {
                optionBackup.inSampleSize = 1;
            } else {
                optionBackup.inSampleSize = scaleFactor;
            }
            optionBackup.inPurgeable = true;
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeFile(imagePath, optionBackup);
            if (bitmap != null) {
                final Bitmap cachedBitmap = getCachedBitmap(imagePath);
                if (cachedBitmap == null) {
                    memoryCache.put(imagePath, bitmap);
                }
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
