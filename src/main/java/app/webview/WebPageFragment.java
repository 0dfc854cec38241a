/*
 * Shows one school web page in a WebView under a toolbar, for the teacher given in the arguments.
 * onCreate reads the teacher id and asks the subclass's pageUrl for the address. onCreateView then
 * builds the toolbar and the WebView's clients and settings, and loads that address if there is
 * one. onResume re-checks the drawer group each time the screen returns, and the toolbar's home
 * button calls onHome, which subclasses may override.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.jalvaria.ProgressChromeClient;
import app.util.AppUtils;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

/**
 * A screen of the main screen that shows one web page of the school in a WebView, under its title,
 * and checks its drawer group; the teacher is given as "AppTeacherID". A subclass says which page
 * (null: none) and what the toolbar's home button does (by default it opens the drawer).
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class WebPageFragment extends Fragment {
    /**
     * The string resource shown as the toolbar title.
     */
    public final int title;
    /**
     * The drawer group passed to setCheckedMenuItem on every resume.
     */
    public final int menuGroup;
    public final int navigationIcon;
    /**
     * These views and values stay null or 0 until onCreate and onCreateView set them.
     */
    public View rootView;
    public MyApplication app;
    public ProgressBar progressBar;
    public WebView webView;
    public int teacherId;
    public String url;

    protected WebPageFragment(int title, int menuGroup, int navigationIcon) {
        this.title = title;
        this.menuGroup = menuGroup;
        this.navigationIcon = navigationIcon;
    }

    /** The page's address with the parameters the screen adds. */
    protected abstract String pageUrl(Bundle arguments);

    /**
     * app and teacherId are assigned before pageUrl is called, because subclasses such as
     * FlagWebFragment read both inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplicationContext();
        // Bundle.getInt yields 0 when "AppTeacherID" is absent; a fragment created with no
        // arguments at all fails here.
        teacherId = getArguments().getInt("AppTeacherID");
        FileUtils.applyLocale(app);
        url = pageUrl(getArguments());
        MyApplication.isDebugBuild();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_general_webview, container, false);
        progressBar = rootView.findViewById(R.id.general_webview_progressbar);
        webView = rootView.findViewById(R.id.general_webview);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        FileUtils.styleToolbar(app, toolbar);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, navigationIcon, true);

        webView.requestFocus();
        // The page's load progress is shown on this fragment's progress bar.
        webView.setWebChromeClient(new ProgressChromeClient(progressBar));
        // Back steps through the page history first; with none left the key goes to the activity.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                WebView webView = (WebView) v;
                // Only ACTION_DOWN is acted on, so one key press goes back exactly one page; the
                // matching ACTION_UP returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        // Links load in this same WebView and the method returns true, so taps stay inside the
        // screen instead of opening another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Each load goes to the network, ignoring any cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A null address leaves the WebView blank, for example when no flag URL is stored for the
        // teacher.
        if (url != null) {
            webView.loadUrl(url);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The check is redone on each resume so the drawer highlights this screen again after
        // returning from another one.
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(menuGroup, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; returning false for any other item lets the activity or
        // other fragments handle it.
        if (item.getItemId() == android.R.id.home) {
            onHome();
            return true;
        }
        return false;
    }

    /**
     * Default home action; subclasses override it to change what the toolbar's navigation icon
     * does.
     */
    protected void onHome() {
        ((MainActivity) getActivity()).openDrawer();
    }
}
