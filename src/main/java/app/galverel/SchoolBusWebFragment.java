/*
 * Shows a single-sign-on web page for one teacher in a WebView. The URL is stored under
 * "galveRelTeacherSsoUrl" and gets a language parameter appended. onCreate(Bundle) must build
 * ssoUrl before onCreateView configures the WebView and loads it. Unlike a plain web screen, the
 * back key first walks back through the page history before leaving the fragment. There is no
 * handling of page permission requests.
 */
package app.galverel;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.util.AppUtils;

import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("SetJavaScriptEnabled")
public class SchoolBusWebFragment extends Fragment {

	public ProgressBar progressBar;
	public WebView webView;
	public View rootView;

	// Shared Variables
	public MyApplication app;
	public CustFlagStore ssoHelper;

	public int teacherId;
	public String ssoUrl;

	public SchoolBusWebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendance_webview, container, false);

		progressBar = rootView.findViewById(R.id.attendance_webview_progressbar);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		// app is assigned in onCreate(Bundle), so that must run before this view is built.
		toolbar.setTitle(getString(R.string.eschool_bus));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView = rootView.findViewById(R.id.attendance_webview);
		// Focus matters because the back-key listener below only receives key events while the
		// WebView is focused.
		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// A value such as 65 shows the bar at 65; 100 hides it.
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. With page history, back goes one page back and the
                // event is consumed. With no history, or for any other key, false lets the
                // activity handle it, so back then leaves the fragment.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if(webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is reloaded in this same view, so navigation stays inside the WebView
				// and builds the history the back key uses.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Each page load skips the cache and goes to the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// This only guards the case where ssoUrl has not been assigned yet. After onCreate(Bundle) it is
		// never null.
		if (ssoUrl != null){
            webView.loadUrl(ssoUrl);
        }

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The application object must be a MyApplication for this cast.
		app = (MyApplication) getActivity().getApplicationContext();
		ssoHelper = new CustFlagStore(app);

		Bundle bundle = getArguments();
		int accountId = bundle.getInt("AppAccountID");
		// Missing keys read as 0, and getArguments() must be non-null.
		teacherId = bundle.getInt("AppTeacherID");

		// Keep findUrl between FileUtils.applyLocale and FileUtils.getLanguage.
		FileUtils.applyLocale(app);
		String url = ssoHelper.findUrl(teacherId, "galveRelTeacherSsoUrl");
		FileUtils.getLanguage();
		// The "&" assumes the stored URL already has a query string. A null url leaves ssoUrl null.
		if (url != null) ssoUrl = url + "&parLang=zh_TW";
		MyApplication.isDebugBuild();
	}

	/**
	 * The host must be a MainActivity; each resume re-marks this screen's drawer entry.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(28, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the drawer and consumes the event; anything else returns false.
		if (item.getItemId() == android.R.id.home) {
			((MainActivity) getActivity()).closeDrawer();
			return true;
		}
		return false;
	}
}
