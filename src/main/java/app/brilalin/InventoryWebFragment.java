/*
 * Shows a single-sign-on web page for one teacher inside a WebView. onCreate(Bundle) reads the
 * teacher ID, looks up the stored URL under "brilaLinSsoUrl" and appends a language parameter.
 * onCreateView then styles the toolbar, configures the WebView and loads that URL. A progress bar
 * follows loading, and page permission requests are granted only to the origin of that URL.
 */
package app.brilalin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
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
public class InventoryWebFragment extends Fragment {

	public ProgressBar progressBar;
	public WebView webView;
	public View rootView;

	// Shared Variables
	public MyApplication app;
	public CustFlagStore ssoHelper;

	public int teacherId;
	public String ssoUrl;

	public InventoryWebFragment() {
	}

	/**
	 * URIs match only when scheme and host are equal ignoring case and the ports are equal. A URI
	 * with no port gives -1, so it does not match the same URI with 443 written out. A null scheme
	 * or host on a gives false.
	 */
	private static boolean isSameOrigin(Uri a, Uri b) {
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendance_webview, container, false);

		progressBar = rootView.findViewById(R.id.attendance_webview_progressbar);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.brilaLin));
		// app is assigned in onCreate(Bundle), so that must run before this view is built.
		FileUtils.styleToolbar(app, toolbar);
		// The cast requires getActivity() to return an AppCompatActivity.
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView = rootView.findViewById(R.id.attendance_webview);
		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Below 100 the bar is shown at that value, e.g. 40 shows it at 40. At 100 the
				// page is done and the bar is hidden.
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				Uri origin = request.getOrigin();
				// All requested resources are granted when the requesting origin matches the SSO
				// URL. Every other request is denied, including any made while ssoUrl is null.
				if (ssoUrl != null && origin != null && isSameOrigin(origin, Uri.parse(ssoUrl))) {
					request.grant(request.getResources());
				} else {
					request.deny();
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps every navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// With no cache, each load goes to the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // This only guards the case where ssoUrl has not been assigned yet. After onCreate(Bundle) it is
        // never null.
        if (ssoUrl != null) {
			webView.loadUrl(ssoUrl);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The cast needs the application object to be a MyApplication.
		app = (MyApplication) getActivity().getApplicationContext();
		ssoHelper = new CustFlagStore(app);

		Bundle bundle = getArguments();
		int accountId = bundle.getInt("AppAccountID");
		// getInt returns 0 for a missing key, so absent arguments look up teacher 0.
		// getArguments() must not be null here.
		teacherId = bundle.getInt("AppTeacherID");

		// Keep findUrl between FileUtils.applyLocale and FileUtils.getLanguage.
		FileUtils.applyLocale(app);
		String url = ssoHelper.findUrl(teacherId, "brilaLinSsoUrl");
		FileUtils.getLanguage();
		// The "&" assumes the stored URL already has a query string. A null url leaves ssoUrl null.
		if (url != null) ssoUrl = url + "&parLang=zh_TW";
		MyApplication.isDebugBuild();
	}

	/**
	 * Each resume re-marks this screen's drawer entry. The host must be a MainActivity or the cast
	 * fails.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(30, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled, by closing the drawer; returning false leaves other
		// items to other handlers.
		if (item.getItemId() == android.R.id.home) {
			((MainActivity) getActivity()).closeDrawer();
			return true;
		}
		return false;
	}
}
