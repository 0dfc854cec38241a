/*
 * Shows the portfolio web page for one teacher in a WebView, with pinch zoom, file uploads and
 * downloads. onCreate builds the URL from the stored address and the current language, and
 * onCreateView configures the WebView and loads it. Each file upload is a round trip.
 * GeneralWebChromeClient stores the page's callback and a camera file path in this fragment's
 * public fields and starts a chooser with request code 1. onActivityResult then hands the picked
 * or captured image back to the page and clears the callback.
 */
package app.general;

import static android.app.Activity.RESULT_OK;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import app.util.AppUtils;
import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("SetJavaScriptEnabled")
public class GeneralWebFragment extends Fragment {
    public String url;
    public View rootView;
    public ProgressBar progressBar;
    public WebView webView;
    public int teacherId;
    public MyApplication application;
    public CustFlagStore dataHelper;

    /**
     * Single-Uri upload callback. When set, onActivityResult serves it before the array form.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Pending upload callback from GeneralWebChromeClient.onShowFileChooser. It is set to null
     * after each answer, so a non-null value means the page is still waiting.
     */
    public ValueCallback<Uri[]> uploadMessageLollipop;
    /**
     * "file:" path of the latest camera temp file. It is used when the chooser returns no data,
     * which means a photo was taken.
     */
    public String cameraPhotoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_general_webview, container, false);

        webView = rootView.findViewById(R.id.general_webview);
        progressBar = rootView.findViewById(R.id.general_webview_progressbar);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.iportfolio));
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

        webView.requestFocus();

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if(progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // A WebView holds one chrome client at a time. This one, installed last, drives both the
        // progress bar and the file chooser.
        webView.setWebChromeClient(new GeneralWebChromeClient(this));

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView)v;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            // Unlike the attendance screen, back always steps through the history
                            // while any exists, and only an empty history lets the activity handle
                            // it.
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default returns false, so the WebView loads each link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Built-in zoom allows pinch gestures, and the on-screen zoom buttons are hidden on API 11
        // and up.
        webSettings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= 11) {
            webSettings.setDisplayZoomControls(false);
        }

        // Download file
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Each download goes to whatever app handles ACTION_VIEW for its URL. The user
                // agent, content disposition, MIME type and length are not passed along.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent, null);
            }
        });

        // url is null when no iPortfolioUrl is stored, and then nothing loads.
        if (url != null) {
            webView.loadUrl(url);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Informing the system that this fragment has an options menu.
        setHasOptionsMenu(true);

        application = (MyApplication)getActivity().getApplicationContext();
        dataHelper = new CustFlagStore(application);

        Bundle bundle = getArguments();
        bundle.getInt("AppAccountID");
        teacherId = bundle.getInt("AppTeacherID");

        FileUtils.applyLocale(application);
        String iPortfolioUrl = dataHelper.findUrl(teacherId, "iPortfolioUrl");
        // Stored "view.php?uid=3" with language "en" becomes "view.php?uid=3&parLang=en", so the
        // address must already carry a query string.
        if (iPortfolioUrl != null) url = iPortfolioUrl + "&parLang=" + FileUtils.getLanguage();

        MyApplication.isDebugBuild();
    }

    @Override
    public void onResume() {
        // This runs on every resume, so the activity's selection is reapplied when the user
        // returns to this fragment.
        super.onResume();

        ((MainActivity)getActivity()).selectMenuItem(29, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Code 1 is the chooser started by GeneralWebChromeClient. Other codes are ignored.
        if (requestCode == 1) {
            // On cancel or missing data, the single-Uri callback gets null, and it is always
            // cleared.
            if (uploadMessage != null) {
                if (intent != null && responseCode == RESULT_OK) {
                    Uri result = intent.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                } else {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            } else if (uploadMessageLollipop != null) {
                Uri[] results = null;
                // Check that the response is the one we're expecting
                if (responseCode == RESULT_OK) {
                     // If there is not data, then we may have taken a photo
                    if (intent == null || intent.getDataString() == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            // Notify the MediaScanner service!
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(cameraPhotoPath));
                            // The broadcast asks the media scanner to index the new photo file.
                            application.sendBroadcast(scanIntent);
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                // The callback is answered exactly once and then cleared, so the next
                // onShowFileChooser starts with no pending request.
                uploadMessageLollipop.onReceiveValue(results);
                uploadMessageLollipop = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity)getActivity()).openDrawer();
                // The drawer opens, yet false is returned for every item, so the event keeps going
                // to other handlers.
                break;
            default:
                break;
        }

        return false;
    }
}
