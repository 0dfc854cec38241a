/*
 * Shows a terms-of-use web page in an embedded WebView. onCreate caches the application, reads the
 * account id from the fragment arguments, loads that account through AccountDao and applies the
 * locale. onCreateView then sets up the WebView: a progress bar, JavaScript and DOM storage, no
 * cache, zoom, back-key history, in-view link loading and downloads. It then loads a fixed page
 * address that carries a language query parameter. Downloads go through the system DownloadManager
 * up to Android 8.0 and are handed to an external app on newer versions.
 */
package app.about;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.FileUtils;

import app.database.AccountDao;
import app.database.TeacherDao;
import app.download.DownloadReceiver;
import app.model.LeaveRecord;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

public class TermsOfUseFragment extends Fragment {
	public MyApplication app;
	public View rootView;
	public WebView webView;
	public ProgressBar progressBar;
	public AccountDao accountStore;
	public LeaveRecord accountInfo;
	public int accountId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_terms_of_use_for_dhl, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.terms_progressbar);
		webView = (WebView) rootView.findViewById(R.id.terms_webview);

		// app bar
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.terms_of_use));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				// For example, progress 40 shows the bar at 40, and only a finished load at 100
				// hides it again.
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Every load bypasses the HTTP cache and goes to the network, so an edited terms page
		// appears on the next visit.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setBuiltInZoomControls(true);

		// setDisplayZoomControls exists from API 11; pinch zoom stays on while the on-screen zoom
		// buttons are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Uri uri = Uri.parse(url);
				// Up to API 26 the file is fetched in-app through DownloadManager; newer versions
				// take the else branch.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
					String name = app.getString(R.string.downloading_attachment);
					Toast toast = Toast.makeText(app, name, Toast.LENGTH_SHORT);
			        toast.show();

					IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					DownloadReceiver downloadClick = new DownloadReceiver();
					// A new receiver is registered on the application context for each download;
					// it receives its download id and file name only after enqueue below.
					app.registerReceiver(downloadClick, intentFilter);
	
					DownloadManager downloadService = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	
					// Filename
					String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
	
					// MIME Type
					String filetype = filename.substring(filename.lastIndexOf("."));
					// Example: a guessed name report.PDF gives filetype .PDF, etx PDF, and a
					// lookup of pdf; when the extension table has no entry, the server-supplied
					// mimeType is used.
					String etx = filetype.replace(".", "");
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(etx.toLowerCase());
	
					if (mime == null) {
						mime = mimeType;
					}
	
					MyApplication.isDebugMode();
	
					Request request = new Request(uri);
					request.setMimeType(mime);
					request.setTitle(filename);
					request.setDescription(name);
					String destinationFileName = FileUtils.getDownloadFileName(filename);
					// The file lands in the public Downloads directory under the name
					// FileUtils.getDownloadFileName derives from the guessed filename.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName);
	
					// enqueue returns the id that DownloadManager later reports in its completion
					// broadcast; it is stored on the receiver along with the saved file name.
					downloadClick.downloadId = downloadService.enqueue(request);
					downloadClick.contentText = destinationFileName;
	
					Toast.makeText(app, name, Toast.LENGTH_SHORT).show();
				} else {
					// The URL is passed to whichever app handles ACTION_VIEW, so nothing is
					// downloaded by this fragment.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i, null);
				}

			}
		});

		webView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down half is handled, so one press steps back once; returning false
				// when there is no history lets the host activity handle back.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) view;

					// Handle back.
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

		// Every followed link loads inside this same WebView, and returning true tells WebView the
		// app has handled the URL.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// The query always ends with parLang=zh_TW, whatever the app locale is.
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append("apps.portal.example");
		sb.append("/");
		sb.append("terms_of_use");
		sb.append("/");
		sb.append("index.php");
		sb.append("?");
		sb.append("parLang=");
		FileUtils.getLanguage();
		sb.append("zh_TW");

		String url = sb.toString();
		webView.loadUrl(url);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		app = (MyApplication) getActivity().getApplicationContext();

		Bundle args = getArguments();
		// getArguments must be non-null, so the fragment has to be created with a bundle; a
		// missing key makes getInt return 0.
		accountId = args.getInt("AppAccountID");
		args.getInt("AppTeacherID");

		accountStore = new AccountDao(app);
		new TeacherDao(app);
		// The account record for that id is kept in accountInfo.
		accountInfo = accountStore.getAccount(accountId);
		accountStore.getSchoolByCode(accountInfo.endDate);

		FileUtils.applyLocale(app);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).selectDrawerItem(22, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar home icon opens the drawer instead of going back; other items return false.
		case android.R.id.home:
			MainActivity mainActy = (MainActivity) getActivity();
			mainActy.openDrawer();
			return true;
		}
		return false;
	}
}
