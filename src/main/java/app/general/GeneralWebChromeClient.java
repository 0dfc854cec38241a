/*
 * Tracks page load progress for a GeneralWebFragment and answers the page's file-upload requests
 * with a chooser. The chooser offers images from the gallery and, when a capture file can be made,
 * a camera shot. State goes straight into the fragment's public fields: the pending upload
 * callback and the "file:" photo path. The fragment's onActivityResult reads these fields back for
 * request code 1. Console messages from the page are marked handled.
 */
package app.general;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.util.AppUtils;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.IOException;

public class GeneralWebChromeClient extends WebChromeClient {
    /**
     * Content Uri given to the camera app as its output target. It is shared through the
     * FileProvider so the other app may write the temp file.
     */
    public Uri photoUri;
    public final GeneralWebFragment fragment;

    public GeneralWebChromeClient(GeneralWebFragment fragment) {
        this.fragment = fragment;
    }

    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        // The bar shows and advances below 100 and is hidden on completion.
        if(progress < 100) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.progressBar.setProgress(progress);
        }
        else {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only one upload can be pending. An earlier callback is answered with null first, so its
        // page request ends before the new one replaces it.
        if (fragment.uploadMessageLollipop != null) {
            fragment.uploadMessageLollipop.onReceiveValue(null);
        }

        fragment.uploadMessageLollipop = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        File photoFile = null;
        // The temp file and camera output are set up only when some app can handle image capture.
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                // The file goes in the app's external files dir with a random name between "IMG_"
                // and ".jpg".
                photoFile = File.createTempFile( "IMG_", ".jpg", fragment.getContext().getExternalFilesDir(null));
                takePictureIntent.putExtra("PhotoPath", fragment.cameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is kept with a "file:" prefix, e.g. "/…/files/IMG_42.jpg" becomes
                // "file:/…/files/IMG_42.jpg", so onActivityResult can parse it as a Uri.
                fragment.cameraPhotoPath = AppUtils.newStringBuilder("file:").append(photoFile.getAbsolutePath()).toString();
                photoUri = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                // Without a capture file, the camera entry is dropped and the chooser offers only
                // the gallery.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        // The camera intent is added as an extra choice beside the main ACTION_GET_CONTENT picker
        // for openable images.
        Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // Request code 1 must match the check in the fragment's onActivityResult, which delivers
        // the result to the stored callback.
        fragment.startActivityForResult(chooserIntent, 1, null);

        return true;
    }

    public boolean onConsoleMessage(ConsoleMessage cm) {
        cm.message();
        cm.lineNumber();
        cm.sourceId();
        MyApplication.isDebugBuild();
        // Returning true marks each console message handled, so the WebView does not pass it on to
        // its default logging.
        return true;
    }

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        MyApplication.isDebugBuild();
    }
}
