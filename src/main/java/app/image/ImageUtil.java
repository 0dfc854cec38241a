/*
 * Holds stateless image helpers that are independent of one another. getImageDir resolves, and
 * creates if needed, a folder on external storage named by a string resource. decodeScaledBitmap
 * decodes a file in two passes, first reading only its bounds and then downsampling.
 * createImageFile makes a uniquely named JPEG file in the app's external files directory, and
 * encodeBase64 turns a bitmap into Base64 JPEG text. downloadImage copies a remote image into a
 * local file and then asks the media scanner to index it.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manipulates images
 */
public class ImageUtil {

    public static File getImageDir(Context context) {
        // The folder sits directly under the external storage root; if it is absent, mkdirs
        // creates it together with any missing parents.
        String imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.other_variant_image_path);
        File fileImagePath = new File(imagePath);
        if (!fileImagePath.exists()) {
            fileImagePath.mkdirs();
        }
        return fileImagePath;
    }

    /**
     * Decodes a file and scales it based on the desired
     * maximum height and width
     */
    public Bitmap decodeScaledBitmap(final String filePath,
                                     final int maxWidth, final int maxHeight, final Boolean bestQuality) {
        // First, get bitmap info without creating a full-fledged bitmap object.
        BitmapFactory.Options optionBackup = new BitmapFactory.Options();
        optionBackup.inJustDecodeBounds = true;
        // In this bounds-only pass no bitmap is allocated; only outWidth and outHeight are filled
        // in.
        BitmapFactory.decodeFile(filePath, optionBackup);
        final int width = optionBackup.outWidth;
        final int height = optionBackup.outHeight;

        // Calculate how "far" to scale down the image
        final int scaleFactor = Math.min(width / maxWidth, height / maxHeight);

        // This time tell the bitmap to scale down when reading pixels into memory
        optionBackup.inJustDecodeBounds = false;
        // true decodes at full size and ignores the maxima. The Boolean is unboxed, so it must not
        // be null.
        if (bestQuality) {
            optionBackup.inSampleSize = 1;
        } else {
            // This uses the smaller of the two integer ratios. For example, a 4000x3000 file with
            // a 1000x1000 maximum gives min(4,3)=3, so about 1333x1000 is decoded. An image
            // smaller than the maximum gives 0, which the decoder treats as no scaling.
            optionBackup.inSampleSize = scaleFactor;
        }
        optionBackup.inPurgeable = true;
        return BitmapFactory.decodeFile(filePath, optionBackup);
    }

    public File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends a unique number and ".jpg" to this prefix, so two calls within
        // the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File childFile = context.getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                childFile      /* directory */
        );

        return image;
    }

    public String encodeBase64(Bitmap bitmap) {

        // A null bitmap yields an empty string rather than null.
        String encodedImage = "";

        if(bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is recompressed as JPEG at quality 50, so any transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object
            byte[] byteArrayImage = baos.toByteArray();

            encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }

        return encodedImage;
    }

    public void downloadImage(final String remoteImagePath ,final String localImagePath, final Context context) throws IOException{

        File f = new File(localImagePath);
        URL url = new URL(remoteImagePath);

        //open a URL connection to get the image size
        int filesize = url.openConnection().getContentLength();

        // The data comes from a second connection, so the size used below is the one reported by
        // the first request.
        DataInputStream instream = new DataInputStream (url.openStream());

        byte[] b;
        try {
            // A negative content length means the server sent none, so the whole stream goes
            // through FileUtils.readAtMost with Integer.MAX_VALUE as the limit.
            if (filesize < 0) {
                b = FileUtils.readAtMost(instream, Integer.MAX_VALUE);
            } else {
                b = new byte[filesize];

                // readFully blocks until exactly filesize bytes have arrived and throws
                // EOFException if the stream ends sooner.
                instream.readFully(b);
            }
        } finally {
            instream.close();
        }
        // Write to a file
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        try {
            // The whole image is held in memory and written in one call, replacing any existing
            // file at localImagePath.
            out.write(b);

            out.flush();
        } finally {
            out.close();
        }

        //insert into the gallery
        MediaScannerConnection.scanFile(context,
                new String[] { localImagePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        MyApplication.isDebugBuild();
                    }
                });
    }
}
