/*
 * Serves as the WebChromeClient for ValriVoWebFragment. It swallows page console output, shows
 * page load progress on the fragment's progress bar, and answers page file inputs with an image
 * chooser. The fragment holds the shared state: onShowFileChooser stores the WebView callback and
 * the camera file path in the fragment's fields, then starts the chooser from the fragment, so the
 * fragment's onActivityResult can read them back and answer the page. cameraImageUri keeps the
 * FileProvider URI of the latest camera target file.
 */
package app.valrivo;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.IOException;

public class ValriVoChromeClient extends WebChromeClient {
	public Uri cameraImageUri;
	public final ValriVoWebFragment fragment;

	public ValriVoChromeClient(ValriVoWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String message = consoleMessage.message();
		int lineNumber = consoleMessage.lineNumber();
		String sourceId = consoleMessage.sourceId();
		MyApplication.logDebug();
		// Returning true marks the message as handled, so the WebView does not log it itself.
		return true;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
		MyApplication.logDebug();
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		// Progress runs from 0 to 100. For example, 40 shows the bar at 40, and 100 hides the bar
		// instead of leaving it full.
		if (progress < 100) {
			fragment.progressBar.setVisibility(ProgressBar.VISIBLE);
			fragment.progressBar.setProgress(progress);
		} else {
			fragment.progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

		// Only one page request can be pending. An earlier unanswered one gets null, so its file
		// input resets instead of waiting forever.
		if (fragment.fileChooserArrayCallback != null) {
			//Callback Cancel
			fragment.fileChooserArrayCallback.onReceiveValue(null);
		}
		fragment.fileChooserArrayCallback = filePathCallback;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera entry is prepared only when some activity resolves image capture. Otherwise
		// the intent skips file creation but stays non-null, so it is still offered below.
		if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				final String fileName = "IMG_";
				final String suffix = ".jpg";
				// createTempFile builds a name of the form IMG_ plus a generated part plus .jpg in
				// the app's external files directory. An IOException leaves photoFile null.
				photoFile = File.createTempFile(fileName, suffix, fragment.getContext().getExternalFilesDir(null) );
				takePictureIntent.putExtra("PhotoPath", fragment.cameraPhotoPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The file: form is what onActivityResult gives the page when the camera returns
				// no data. The content URI below is where the camera app writes.
				fragment.cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
				// The authority is the package name plus .fileprovider. getUriForFile throws if no
				// FileProvider with that authority is declared for the app.
				cameraImageUri = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() + ".fileprovider", photoFile);
				// "output" is the value of MediaStore.EXTRA_OUTPUT, so the camera saves the
				// full-size image to this URI.
				takePictureIntent.putExtra("output", cameraImageUri);
			} else {
				// Dropping the intent removes the camera entry, which leaves only the content
				// picker.
				takePictureIntent = null;
			}
		}
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");

		Intent[] intentArray;
		if(takePictureIntent != null) {
			intentArray = new Intent[]{takePictureIntent};
		} else {
			intentArray = new Intent[0];
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		// Initial intents appear as extra entries beside the content pickers. An empty array gives
		// a chooser with content picking only.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

		// Request code 1 must match the check in ValriVoWebFragment. Returning true means
		// this app answers filePathCallback.
		fragment.startActivityForResult(chooserIntent, 1, null);
		return true;
	}
}
