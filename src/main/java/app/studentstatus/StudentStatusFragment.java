/*
 * Shows a teacher-specific student status web page in a WebView and connects it to Android.
 * onCreate looks up the page URL in CustFlagStore by teacher id and appends a language parameter.
 * onCreateView runs afterwards, sets up the view and loads that URL if one was found. Links
 * beginning with "tel" open the dialer, and every other link loads in the same WebView. A page's
 * file input goes through onShowFileChooser, which keeps the WebView's callback in a field and
 * launches a chooser with request code 1; onActivityResult later hands the picked or captured
 * image to that callback and clears it.
 */
package app.studentstatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import app.util.AppUtils;

import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.io.File;
import java.io.IOException;

public class StudentStatusFragment extends Fragment {

    public MyApplication app;
    public View rootView;
    public ProgressBar progressBar;
    public WebView webView;

    /**
     * Pending callback from onShowFileChooser; non-null while the chooser launched with request
     * code 1 is open, and set back to null once onActivityResult delivers its result.
     */
    public ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Single-Uri callback form; onActivityResult checks it before filePathCallbacks, and while it
     * is non-null each finished page clicks the my_file element again.
     */
    public ValueCallback<Uri> filePathCallback;
    /**
     * Path of the latest camera temp file as a "file:" URI string, read by onActivityResult when
     * an OK result carries no data.
     */
    public String cameraImagePath;

    public CustFlagStore settingsStore;
    public int teacherId;
    /**
     * Built in onCreate; null when no URL is stored for the teacher, in which case onCreateView
     * loads nothing.
     */
    public String studentStatusUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_student_status_webview, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_student_status_webview_progressbar);
        webView = (WebView) rootView.findViewById(R.id.wv_student_status_webview);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.student_status);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

        // Setup Web Elements
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            // Handle Redirects
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL whose text begins with "tel" goes to ACTION_DIAL, which fills in the
                // dialer without placing a call, using the trimmed URL as its data.
                if (url.startsWith("tel")) {
                    // Open Phone Apps
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url.trim()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent, null);
                } else {
                    // Load
                    progressBar.setVisibility(View.VISIBLE);
                    // The bar is made visible here because onProgressChanged only updates or hides
                    // it.
                    webView.loadUrl(url);
                }
                // Returning true tells the WebView the URL was handled here, both for dialer links
                // and for URLs reloaded through loadUrl.
                return true;
            }

            // Setup WebView Progress
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hidden here as well as at progress 100 in onProgressChanged, whichever comes
                // first.
                progressBar.setVisibility(View.GONE);

                // Re-trigger the page's file input
                if (filePathCallback != null) {
                    // Runs only while filePathCallback is non-null, so a page that finishes after
                    // its result was delivered does not open the input again.
                    webView.loadUrl("javascript:document.getElementById('my_file').click()");
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Content URI of the latest camera temp file, shared with the camera app through
            // FileProvider.
            public Uri cameraImageUri;

            // Support <input type=file>
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                // An earlier request that never got a result is answered with null first, so the
                // WebView's previous file input is finished before its callback is replaced.
                if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(null);
                }
                filePathCallbacks = filePathCallback;

                // Setup Intents
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);

                // Camera Output
                if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        // The temp file is created in the app's external files directory with
                        // prefix IMG_ and suffix .jpg; if creation throws, photoFile stays null.
                        photoFile = File.createTempFile("IMG_",  ".jpg", getContext().getExternalFilesDir(null));
                        captureIntent.putExtra("PhotoPath", cameraImagePath);
                    } catch (IOException ex) {
                        // File Write Error
                        ex.printStackTrace();
                    }

                    if (photoFile != null) {
                        // The "file:" form is what onActivityResult parses back into the result
                        // Uri, while the camera writes through the FileProvider content URI below,
                        // whose authority is the package name plus ".fileprovider".
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        cameraImageUri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getPackageName() + ".fileprovider", photoFile);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    } else {
                        // Without a temp file the camera has nowhere to write, so it is left out
                        // and the chooser offers only the content picker.
                        captureIntent = null;
                    }
                }

                // Files Type
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // The content picker is limited to openable images.
                contentIntent.setType("image/*");

                // Select Chooser Options
                Intent[] intentArray;
                // The camera intent, when kept, is offered beside the picker through
                // EXTRA_INITIAL_INTENTS; otherwise an empty array is passed.
                if (captureIntent != null) {
                    intentArray = new Intent[]{captureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // Launch Chooser
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Request code 1 is the one onActivityResult handles; the result comes back to
                // this fragment, not to the WebView.
                startActivityForResult(chooserIntent, 1, null);

                // Returning true tells the WebView this fragment will answer filePathCallbacks
                // itself.
                return true;
            }

            // Show Progress
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Example: progress 40 sets the bar to 40; at 100 the bar is hidden instead of
                // filled.
                if (progress < 100) {
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Logging
            public void onConsoleMessage(String message, int lineNumber, String sourceId) {
                MyApplication.isDebugBuild();
            }

            // Logging
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                String message = cmsg.message() +
                        ", " + cmsg.lineNumber() +
                        ", " + cmsg.sourceId();
                MyApplication.isDebugBuild();
                return true;
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so each back press moves back one page.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView view = (WebView) v;
                    if (keyCode == KeyEvent.KEYCODE_BACK && view.canGoBack()) {
                        view.goBack();
                        return true;
                    }
                }
                // Returning false when there is no web history lets the back key reach the
                // activity.
                return false;
            }
        });
        // JavaScript must be on for the page and for the javascript: URL run in onPageFinished;
        // LOAD_NO_CACHE makes each load skip the cache and fetch from the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Load
        if (studentStatusUrl != null) {
            webView.loadUrl(studentStatusUrl);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the toolbar's home button.
        setHasOptionsMenu(true);

        // Get Arguments
        Bundle bundle = getArguments();

        // Setup Variables
        app = (MyApplication) getActivity().getApplicationContext();

        // Load Base Data
        teacherId = bundle.getInt("AppTeacherID");

        // Settings for Student Status URL
        settingsStore = new CustFlagStore(app);
        // Looks up the URL stored under "studentStatusUrl" for this teacher; getArguments is used
        // without a null check, so the fragment must be created with an AppTeacherID argument
        // bundle.
        studentStatusUrl = settingsStore.findUrl(this.teacherId, "studentStatusUrl");

        // Append language parameter
        FileUtils.getLanguage();
        if (studentStatusUrl != null) {
            // Joined with "&", so a stored URL "U" loads as "U&parLang=zh_TW"; nothing is appended
            // when no URL is stored.
            studentStatusUrl = studentStatusUrl + "&parLang=zh_TW";
        }
        String logMessage = "teacherStatusURL: " + studentStatusUrl;
        MyApplication.isDebugBuild();
    }

    @Override
    public void onResume() {
        // The host must be MainActivity, since this method casts to it to mark this page in its
        // menu.
        super.onResume();
        // Set Current Checked Menu Item
        ((MainActivity) getActivity()).setCheckedMenuItem(12, 0);
    }

    // Handle File Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1, used by onShowFileChooser, is handled.
        switch (requestCode) {
            case 1:
                // The single-Uri callback takes precedence; it receives the picked Uri only for an
                // OK result with an intent, and null otherwise.
                if (filePathCallback != null) {
                    Uri selectedImage = null;
                    if (intent != null) {
                        if (resultCode == Activity.RESULT_OK) {
                            selectedImage = intent.getData();
                        }
                    }
                    filePathCallback.onReceiveValue(selectedImage);
                    filePathCallback = null;
                } else if (filePathCallbacks != null) {
                    Uri[] result = null;
                    // A cancelled or failed result leaves result null, which tells the WebView no
                    // file was chosen.
                    if (resultCode == Activity.RESULT_OK) {
                        // An OK result with no intent or no data is treated as a camera capture,
                        // whose image is at cameraImagePath.
                        if (intent == null || intent.getData() == null) {
                            if (cameraImagePath != null) {
                                result = new Uri[]{Uri.parse(cameraImagePath)};

                                // Make file available for other apps
                                Uri cameraUri = Uri.parse(cameraImagePath);
                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraUri);
                                // The scan broadcast is sent through the application context so
                                // the captured photo shows up for other apps.
                                app.sendBroadcast(scanIntent);
                            }
                        } else {
                            // A picked file's data string is parsed back into a one-element Uri
                            // array.
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                result = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                    filePathCallbacks.onReceiveValue(result);
                    // Cleared so the next onShowFileChooser does not answer this finished request
                    // with null.
                    filePathCallbacks = null;
                }
            break;

            default:
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle Toolbar Click
            case android.R.id.home:
                ((MainActivity) getActivity()).closeDrawer();
                // Home closes MainActivity's drawer; other items return false so the activity or
                // other fragments can handle them.
                return true;
            default:
                return false;
        }
    }
}
