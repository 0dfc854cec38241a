/*
 * Shows the hostel attendance web page for one teacher inside a WebView, with a toolbar and a
 * load-progress bar. The fragment lifecycle runs onCreate before onCreateView. onCreate reads the
 * teacher id from the arguments, looks up the stored page address and builds the final URL.
 * onCreateView then sets up the view and loads that URL if one was found. Links stay in the same
 * WebView, and the back key walks the page history until the list page is reached.
 */
package app.attendance3;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
public class AttendanceWebFragment extends Fragment {
    public String url;
    public View rootView;
    public ProgressBar progressBar;
    public WebView webView;
    public int teacherId;
    public MyApplication application;
    public CustFlagStore dataHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendance_webview, container, false);
        progressBar = rootView.findViewById(R.id.attendance_webview_progressbar);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.hostel_take_attendance));
        FileUtils.styleToolbar(application, toolbar);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

        webView = rootView.findViewById(R.id.attendance_webview);
        webView.requestFocus();

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar is hidden at 100 and shown again by a later page load in this view.
                if(progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView)v;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            // On a page whose URL contains attendance_list.php, the key is not
                            // consumed, so the back press goes to the activity and leaves this
                            // screen instead of returning to earlier pages.
                            if (!webView.getUrl().contains("attendance_list.php")) {
                                webView.goBack();
                                return true;
                            }
                        }
                    }
                }
                // False lets normal back handling run for key-up events, other keys, an empty
                // history and the list page.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView instead of an outside browser.
                // Returning true stops the WebView's own handling, so the page is not loaded
                // twice.
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // With caching off, each load fetches a fresh copy from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // url stays null when no address is stored for this teacher, and the view is then left
        // blank.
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

        // Arguments must be set before the fragment is attached, because a null bundle throws
        // here. A missing AppTeacherID yields 0, since Bundle.getInt defaults to zero.
        Bundle bundle = getArguments();
        bundle.getInt("AppAccountID");
        teacherId = bundle.getInt("AppTeacherID");

        FileUtils.applyLocale(application);
        String appURLTW = dataHelper.findUrl(teacherId, "hostelTakeAttendanceUrl");
        FileUtils.getLanguage();
        // The language is fixed to zh_TW. Only '&' is added, so the stored address must already
        // hold a query string: "take.php?id=5" becomes "take.php?id=5&parLang=zh_TW".
        if (appURLTW != null) url = appURLTW + "&parLang=zh_TW";

        MyApplication.isDebugBuild();
    }

    @Override
    public void onResume() {
        // This runs on every resume, not only on creation, so the activity's selection is
        // reapplied when the user returns here. The host must be a MainActivity for the cast to
        // work.
        super.onResume();

        ((MainActivity)getActivity()).selectMenuItem(26, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the drawer and consumes the event. Every other item returns
            // false so other handlers can take it.
            case android.R.id.home:
                ((MainActivity)getActivity()).openDrawer();
                return true;
            default:
                break;
        }

        return false;
    }
}
