/*
 * Shows one attachment image, loaded from the AttachmentUrl argument into a TouchImageView through
 * the shared Volley image loader, and lets the user save it. The download action compresses the
 * view's current drawing cache to JPEG. On Android 10 and later it writes through a new MediaStore
 * entry under Pictures plus a configured subfolder. On older versions it writes a temp file in
 * ImageUtil's image directory and then asks the media scanner to index it. The home button pops
 * the back stack.
 */
package app.message.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.data.queue.VolleyManager;
import app.image.ImageUtil;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PushImageFragment extends Fragment{

    private MyApplication application;
    private TouchImageView imageView;
    private String imageUrl;

    public PushImageFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_push_message_image_view, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        AppUtils.setupToolbar((AppCompatActivity)getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);

        imageView = rootView.findViewById(R.id.image_view);
        // imageUrl and application come from onCreate, which runs before onCreateView.
        imageView.setImageUrl(imageUrl, VolleyManager.getInstance(application).imageLoader);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        application = (MyApplication) getActivity().getApplicationContext();
        // The image URL comes only from the fragment arguments, under AttachmentUrl.
        imageUrl = getArguments().getString("AttachmentUrl");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            case R.id.download_photo:

                FileOutputStream fOut = null;
                File scanTarget = null;
                try{
                    // The base name is JPEG_, a yyyyMMdd_HHmmss timestamp and an underscore. The
                    // MediaStore path adds .jpg, while createTempFile inserts random characters
                    // before its .jpeg suffix.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";
                    File storageDir = ImageUtil.getImageDir(application);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        String otherVariantPath = getContext().getString(R.string.other_variant_image_path);
                        ContentResolver contentResolver = getContext().getContentResolver();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName+".jpg");
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                            // The image lands in Pictures/ plus the other_variant_image_path
                            // string. MediaStore indexes the entry itself, so this path needs no
                            // scan.
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/"+otherVariantPath);
                            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                            fOut = (FileOutputStream) contentResolver.openOutputStream(uri);

                    } else {
                        File image = File.createTempFile(imageFileName, ".jpeg", storageDir);
                        fOut = new FileOutputStream(image);
                        // Only the file written outside MediaStore is remembered for scanning.
                        scanTarget = image;
                    }

                    imageView.setDrawingCacheEnabled(true);

                    // The drawing cache is a bitmap of what the view currently shows, written at
                    // JPEG quality 100. The success toast appears only when compress returns true.
                    boolean isComplete = imageView.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    if(isComplete){
                        String msg = "save image to " + storageDir;
                        MyApplication.isDebugBuild();
                        Toast.makeText(application, application.getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    // Any failure is only logged, and the user sees no message.
                    e.printStackTrace();
                }
                try{
                }
                finally {
                    // The stream is closed before the scan so the scanner reads the finished file.
                    if(fOut != null){
                        try {
                            fOut.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(scanTarget != null){
                        // Asks the media scanner to index the saved file as image/jpeg, with a
                        // MediaScanListener built around this fragment as the callback.
                        MediaScannerConnection.scanFile(application, new String[]{scanTarget.getPath()}, new String[]{"image/jpeg"}, new MediaScanListener(this));
                    }
                }

                return true;
            default:
                return false;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.push_message_menu, menu);
    }


}
