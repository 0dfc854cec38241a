/*
 * Connects the email WebView's browser-chrome events to its owning EmailWebViewFragment. Load
 * progress drives the fragment's progress bar, and console messages are consumed. A file-input
 * request opens a chooser that offers gallery images plus, when a camera app resolves, a new
 * photo. The page's callback and the camera file path are stored on the fragment, and the chooser
 * is started from the fragment with request code 1, so the fragment's onActivityResult later hands
 * the chosen or captured URI back to the page.
 */
package app.imail;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.IOException;

public class EmailChromeClient extends WebChromeClient {
    public final EmailWebViewFragment fragment;
    /**
     * Content URI given to the camera app as its output target for the latest photo request.
     */
    public Uri fileUri;

    public EmailChromeClient(EmailWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super
                .onProgressChanged(webView, newProgress);
        // Below 100 the bar advances. At 100 it is hidden, and the fragment's
        // shouldOverrideUrlLoading shows it again for the next navigation.
        if (newProgress < 100) {
            fragment.progressBar.setProgress(newProgress);
        } else {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();

        MyApplication.isDebugBuild();

        // Returning true marks the message as handled, so the WebView does not log it itself.
        return true;
    }

    /**
     * Older overload of the same console callback. It returns nothing, so it cannot mark the
     * message handled.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String
            sourceId) {
        MyApplication.isDebugBuild();
    }

    @Override
    @SuppressWarnings("null")
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
            filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        // make sure there is no existing message
        if (fragment.filePathCallback != null) {
            // A new request replaces the old one, so the pending callback first receives null to
            // end that earlier request.
            fragment.filePathCallback.onReceiveValue(null);
        }

        fragment.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera option is offered only when some activity can handle image capture.
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                // An empty temp file in the app's external files directory is the capture target.
                // If creating it fails, photoFile stays null and the camera option is dropped.
                photoFile = File.createTempFile("IMG_", ".jpg", fragment.getContext().getExternalFilesDir
                        (null));
                takePictureIntent.putExtra("PhotoPath", fragment.cameraImagePath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The file: form of the path is kept on the fragment because onActivityResult
                // parses it when the camera returns no data string.
                fragment.cameraImagePath = "file:" + photoFile.getAbsolutePath();
                // The camera app writes through a FileProvider URI whose authority is the package
                // name plus .fileprovider, which must match a provider declared for the app.
                fileUri = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() +
                        ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        // An empty array means the chooser shows only the gallery picker. Otherwise the camera
        // intent appears as an extra initial choice.
        Intent[] intentArray = new Intent[0];
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // Started from the fragment rather than the activity, so the result arrives in the
        // fragment's onActivityResult under request code 1.
        fragment.startActivityForResult(chooserIntent, 1, null);
        // true tells the WebView the chooser is handled here and the callback will be answered
        // later.
        return true;
    }
}
