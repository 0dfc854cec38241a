/*
 * Shows one teacher's school information pages in a WebView. onCreate looks up the stored
 * schoolInfoUrl for the teacher id taken from the arguments, and appends parLang with the value
 * FileUtils.getLanguage returns. onCreateView configures the WebView, with progress, back history,
 * zoom and no cache, and loads that address when one exists. Only the school_info menu page and
 * non-web schemes load inside the WebView. Other http or https links, and every download, are
 * passed to an external app through ACTION_VIEW.
 */
package app.schoolinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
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

import app.util.AppUtils;
import app.util.FileUtils;

import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("SetJavaScriptEnabled")
public class SchoolInfoFragment extends Fragment {
	public View rootView;
	public String url;
	public int teacherId;
	public MyApplication app;
	public WebView webView;
	public ProgressBar progressBar;
	public CustFlagStore preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.schoolinfo_webview, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.schoolinfo_webview_progressbar);
		webView = (WebView) rootView.findViewById(R.id.schoolinfo_webview);

		// app bar
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.school_info));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				// For example, progress 60 shows the bar at 60; reaching 100 hides it.
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) view;
					// Handle back.
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// With no history, false is returned and the host activity handles back.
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

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// web links other than the menu page open in an external viewer
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					// An address such as …/school_info/menu.php?t=1 stays in the WebView, while
					// …/news.php opens externally.
					if (!url.contains("school_info/menu.php")) {
						// Returning true after starting the external activity stops the WebView
						// from also loading the link.
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					} else {
						return false;
					}
				} else {
					// Returning false for a null URL or another scheme lets the WebView load it as
					// usual.
					return false;
				}
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Zoom support plus built-in controls enable pinch zoom; the on-screen buttons are hidden
		// further down.
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// No file is fetched by the app; the download URL goes to whichever app handles
				// ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i, null);
			}
		});

		// setDisplayZoomControls needs API 11 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}

		// url is null when no address was stored, and the WebView then stays empty.
		if (url != null) {
			webView.loadUrl(url);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		app = (MyApplication) getActivity().getApplicationContext();
		// The store on the application context supplies the per-teacher address read below.
		preferences = new CustFlagStore(app);

		Bundle args = getArguments();
		args.getInt("AppAccountID");
		teacherId = args.getInt("AppTeacherID");

		FileUtils.applyLocale(app);
		String mySchoolInfoUrl = preferences.findUrl(teacherId, "schoolInfoUrl");
		// If getLanguage returned en and the stored address were menu.php?t=1, the loaded address
		// would be menu.php?t=1&parLang=en.
		if (mySchoolInfoUrl != null) url = mySchoolInfoUrl + "&parLang=" + FileUtils.getLanguage();

		MyApplication.isDebugMode();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).selectDrawerItem(17, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar home icon opens the drawer; any other item returns false and is left to
		// others.
		case android.R.id.home:
			MainActivity mainActy = (MainActivity) getActivity();
			mainActy.openDrawer();
			return true;
		}
		return false;
	}
}
