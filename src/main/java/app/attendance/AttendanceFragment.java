/*
 * Shows one teacher's attendance-taking page inside a WebView. onCreate reads the teacher id from
 * the arguments, looks up that teacher's stored takeAttendanceUrl in CustFlagStore and, when one
 * exists, appends a language parameter. onCreateView configures the WebView and loads that
 * address, and it leaves the view blank when none was stored. The back key walks page history
 * except on the attendance list page, and followed links stay inside the WebView. The toolbar home
 * icon opens the host's drawer, so the host must be MainActivity.
 */
package app.attendance;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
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
public class AttendanceFragment extends Fragment {
	public View rootView;
	public String url;
	public int teacherId;
	public MyApplication app;
	public WebView webView;
	public ProgressBar progressBar;
	public CustFlagStore preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendance_webview, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.attendance_webview_progressbar);

		// app bar
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.attendance));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView = (WebView) rootView.findViewById(R.id.attendance_webview);
		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				// A progress of 100 hides the bar; any lower value shows it at that percentage.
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
						// On a page whose address contains attendance_list.php, back is not
						// consumed even with history, so the key falls to the activity. After
						// opening a class from the list, one back returns to the list, and the
						// next back is left to the host.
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
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this WebView rather than an external browser, keeping the
				// session's pages together.
				view.loadUrl(url);
				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		// The cache is bypassed so attendance data is fetched fresh on each load.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Compatibility mode lets an HTTPS page load some HTTP subresources, such as images, that
		// the strict mode used by default from API 21 blocks.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// url stays null when no address was stored for the teacher; the WebView then shows
		// nothing.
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
		// The store is built on the application context and queried below by teacher id.
		preferences = new CustFlagStore(app);

		Bundle args = getArguments();
		args.getInt("AppAccountID");
		// The teacher id keys the stored address lookup; a missing argument reads as 0.
		teacherId = args.getInt("AppTeacherID");

		FileUtils.applyLocale(app);
		String myImailUrl = preferences.findUrl(teacherId, "takeAttendanceUrl");
		FileUtils.getLanguage();
		// The appended text assumes the stored address already has a query string. For example,
		// take.php?id=5 becomes take.php?id=5&parLang=zh_TW.
		if (myImailUrl != null) url = myImailUrl + "&parLang=zh_TW";

		MyApplication.isDebugMode();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).selectDrawerItem(2, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			MainActivity mainActy = (MainActivity) getActivity();
			mainActy.openDrawer();
			return true;
		}
		return false;
	}
}
