/*
 * Displays one teacher's stored web page in a WebView, with the app language added to its address.
 * onCreate() must run first: it reads the teacher ID from the arguments, looks up the address and
 * inserts the language before the '#' part, so url is ready for onCreateView(). onCreateView()
 * then sets up the progress bar, back-key history, in-place link handling, JavaScript and storage
 * settings, no-cache loading, zoom and downloads, and loads url. The host activity must be
 * MainActivity, whose drawer the toolbar home icon opens.
 */
package app.alrevex;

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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.database.CustFlagStore;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

/**
 * Shows the alreVex web page in a WebView. The address is built in onCreate() from the stored
 * "alreVexUrl" for the teacher ID in the arguments, and loaded once the view exists.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AlreVexFragment extends Fragment {
    //初始化
    public View rootView;
    public MyApplication app;
    public ProgressBar progressBar;
    public WebView webView;
    public CustFlagStore settings;
    /**
     * Read from the "AppTeacherID" argument in onCreate(); if the key is missing, Bundle.getInt
     * gives 0.
     */
    public int teacherId;
    /**
     * Final address including the language parameter; it stays null until onCreate() has run.
     */
    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_general_webview, container, false);

        // Init
        progressBar = (ProgressBar) rootView.findViewById(R.id.general_webview_progressbar);
        webView = (WebView) rootView.findViewById(R.id.general_webview);

        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.alrevex);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolBar, R.drawable.ic_menu_white_24dp, true);

        // Set WebView Settings
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Below 100 the bar is shown and tracks the load. At 100 it is hidden until the
                // next page load.
                if (progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // On a back key press, the WebView steps back through its own history while it can.
        // Otherwise it returns false, which leaves the key to the activity.
        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });

        // Returning false lets the WebView load every link itself, so navigation stays inside this
        // view and does not go to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
                return false;
            }
        });

// Set WebView Settings
        webView.getSettings().setJavaScriptEnabled(true); //When You Need to Enable Javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //When set a javascript popup window
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Pages are always fetched from the network, not from the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //下載檔案
        webView.setDownloadListener(new DownloadListener(){
            // The WebView does not save downloads; the file address is handed to whichever app
            // handles ACTION_VIEW for it.
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i, null);
            }
        });
        // Pinch zoom and the built-in zoom handling are on, but the on-screen zoom buttons are
        // hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
        }

        // Set Url
        if (url != null) webView.loadUrl(url); //Set Url

        // Return View
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Runs before onCreateView(), which is why url is already set when the view loads it.
        // getArguments() must not be null here.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Get Arg from other class
        app = (MyApplication) getActivity().getApplicationContext();
        settings = new CustFlagStore(app);
        Bundle bundle = this.getArguments();
        bundle.getInt("AppAccountID");
        teacherId = bundle.getInt("AppTeacherID");

        // Get Url
        FileUtils.applyLocale(app);
        // The stored address must be non-null and contain '#'. Example: "a?x=1#/p" splits into
        // "a?x=1" and "/p" and becomes "a?x=1&parLang=L#/p", where L is FileUtils.getLanguage().
        // With "a#b#c", the part "c" is dropped.
        url = settings.findUrl(teacherId, "alreVexUrl");
        String[] tmpURL = url.split("#");
        String finalURL = tmpURL[0];
        url = finalURL + "&parLang=" + FileUtils.getLanguage() + "#" + tmpURL[1];

        MyApplication.isDebugBuild();
    }

    @Override
    public void onResume(){
        // Reports this screen to the host on every resume; getActivity() must be a MainActivity or
        // the cast fails.
        super.onResume();
        ((MainActivity) getActivity()).setSelectedModule(19, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home icon is handled, and it opens the drawer. Other items return false
        // so other handlers can take them.
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).openDrawer();
                return true;
        }
        return false;
    }
}
