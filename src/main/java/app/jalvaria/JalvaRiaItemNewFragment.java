/*
 * Loads the address passed in its arguments into a WebView with JavaScript, DOM storage and no
 * cache. It shows load progress and sends back-key presses into the page history. onCreate() must
 * store url before onCreateView() loads it. The toolbar shows a back arrow, and on resume the
 * screen reports itself to MainActivity with the same module numbers as JalvaRiaWebFragment.
 */
package app.jalvaria;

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

import app.util.FileUtils;

import app.ui.base.OrientationFragment;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

/**
 * Shows the single page passed as the "currentURL" argument. The toolbar back arrow and reaching
 * eHWFinish.php both leave through getFragmentManager().popBackStack().
 */
@SuppressLint("NewApi")
public class JalvaRiaItemNewFragment extends OrientationFragment {
	public View rootView;
	public ProgressBar progressBar;
	public MyApplication app;
	public String url;
	public WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Load Layout
		rootView = inflater.inflate(R.layout.fragment_ehw_item_new, container, false);

		// Init
		progressBar = (ProgressBar) rootView.findViewById(R.id.ehw_item_new_webview_progressbar);
		webView = (WebView) rootView.findViewById(R.id.ehw_item_new_webview);

		Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolBar.setTitle(R.string.jalvaria_import);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolBar, R.drawable.ic_arrow_back_white_24dp, true);

		// Set WebView Settings
		webView.requestFocus();
		// Back steps through the WebView's history first. Only when there is no history does it
		// return false and leave the key to the activity.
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

		// Every link is loaded by this WebView and true is returned. When a link reaches
		// eHWFinish.php, the fragment is popped off the back stack and false lets the WebView
		// handle that last load itself.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				String logMessage = "should load url is :" + url;
				MyApplication.isDebugBuild();
				if (url.contains("eHWFinish.php")) {
					getFragmentManager().popBackStack();
					return false;
				}
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Below 100 the bar is shown and tracks the load; at 100 it is hidden until the
				// next page load.
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		// WebSettings
		webView.getSettings().setJavaScriptEnabled(true); //When You Need to Enable Javascript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //When set a javascript popup window
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Pages always come from the network, so the page shows current server data.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Set Url
		if (url != null) webView.loadUrl(url); //Set Url

		// Return View
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		app = (MyApplication) getActivity().getApplicationContext();

		Bundle bundle = this.getArguments();

		// Bundle.getString returns null when "currentURL" is absent, and then onCreateView() loads
		// nothing.
		String currentURL = bundle.getString("currentURL");
		url = currentURL ;
		bundle.getInt("AppTeacherID") ;
		// Runs on every creation, before the view is built.
		FileUtils.applyLocale(app);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The back arrow removes this screen the same way the finish page does.
				getFragmentManager().popBackStack();
				return true;
		}
		return false;
	}
	@Override
	public void onResume(){
		super.onResume();
		((MainActivity) getActivity()).setSelectedModule(9, 0);
	}
}
