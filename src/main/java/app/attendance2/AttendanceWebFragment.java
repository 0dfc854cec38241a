/*
 * Shows a web page inside the app, with a toolbar and a progress bar, and keeps link navigation
 * within the same WebView. onCreate builds the page address from a URL stored per teacher, and
 * onCreateView loads it only if one was found. The back key steps back through the page history,
 * except on attendance list pages, where the press is left to the activity. The toolbar's home
 * button closes the drawer of the hosting MainActivity.
 */
package app.attendance2;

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

import app.database.CustFlagStore;

import app.util.FileUtils;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

/**
 * JavaScript is switched on below, so the lint warning for it is suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AttendanceWebFragment extends Fragment {

	public CustFlagStore flagStore;
	public MyApplication app;
	public int teacherId;
	public ProgressBar progressBar;
	public WebView webView;
	public View rootView;
	/**
	 * Set in onCreate, which runs before onCreateView, so the load at the end of onCreateView sees
	 * it. It stays null when no stored URL exists.
	 */
	public String url;

	public AttendanceWebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendance_webview, container, false);
		progressBar = rootView.findViewById(R.id.attendance_webview_progressbar);
		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.fire_drill));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);
		webView = rootView.findViewById(R.id.attendance_webview);
		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Progress reaches 100 when a load finishes. The bar is then hidden, and a later
				// navigation shows it again.
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				} else progressBar.setVisibility(View.GONE);
			}
		});
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							// Returning false here, and for every other key, lets the activity
							// handle the back press, so leaving an attendance list page closes the
							// screen instead of going back in history.
							if (webView.canGoBack() && !webView.getUrl().contains("attendance_list.php")) {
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
			public boolean shouldOverrideUrlLoading(WebView view, String reqUrl) {
				// Every link is loaded in this same WebView instead of an external browser, and
				// returning true marks the request as handled.
				view.loadUrl(reqUrl);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Pages are always fetched from the network, never from the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (url != null) webView.loadUrl(url);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		app = (MyApplication) getActivity().getApplicationContext();
		flagStore = new CustFlagStore(app);
		Bundle bundle = getArguments();
		// AppAccountID is read but the result is not kept, and teacherId falls back to 0 when the
		// key is absent.
		bundle.getInt("AppAccountID");
		teacherId = bundle.getInt("AppTeacherID");
		FileUtils.applyLocale(app);
		String tempUrl = flagStore.findUrl(teacherId, "fireDrillEventUrl");
		FileUtils.getLanguage();
		// A fixed language parameter is appended, so the stored URL must already contain a query
		// string for the ampersand to be valid.
		if (tempUrl != null) url = tempUrl + "&parLang=" + "zh_TW";
		MyApplication.isDebugMode();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(25, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than the home button returns false, so other handlers can still process
		// it.
		switch (item.getItemId()) {
			case android.R.id.home:
				((MainActivity) getActivity()).closeDrawer();
				return true;
		}
		return false;
	}
}
