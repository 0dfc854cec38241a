/*
 * Opens a chooser for the page's file inputs. It offers an image picker plus, when prepared, a
 * camera capture into a new JPEG in the app's external files folder, and mirrors page load
 * progress on the fragment's bar. The page's callback and the capture path are stored on the
 * fragment, whose result handler for request code 1 answers the callback.
 */
package app.jalvaria;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class EhwImportChromeClient extends WebChromeClient {
    public final EhwImportFragment fragment;
    public Uri captureUri;
    public EhwImportChromeClient(EhwImportFragment frag) {
        fragment = frag;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress < 100) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.progressBar.setProgress(newProgress);
        } else
            fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A callback left from an earlier chooser gets null, so the page sees it cancelled and
        // only one stays pending.
        if (fragment.filesCallback != null)
            fragment.filesCallback.onReceiveValue(null);
        fragment.filesCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture file and its output URI are only prepared when some activity resolves the
        // capture intent.
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = File.createTempFile("IMG_", ".jpg", fragment.getContext().getExternalFilesDir(null));
                takePictureIntent.putExtra("PhotoPath", fragment.cameraImagePath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // The "file:" path is what the fragment later reads and rotates, while the camera
                // writes through the content URI below, which needs a FileProvider declared with
                // this authority.
                fragment.cameraImagePath = "file:" + photoFile.getAbsolutePath();
                captureUri = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            } else
                takePictureIntent = null;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent[] intentArray;
        // When the temp file could not be created, the camera entry is dropped and the chooser
        // offers only the picker.
        if (takePictureIntent != null)
            intentArray = new Intent[]{takePictureIntent};
        else
            intentArray = new Intent[0];

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        fragment.startActivityForResult(chooserIntent, 1, null);   // result handled by EhwImportFragment.a(int, int, Intent)
        // Returning true tells the WebView the callback will be answered later, from the
        // fragment's result handler.
        return true;
    }
}
