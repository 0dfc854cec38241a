/*
 * Shows the iMail web page for one teacher inside a WebView with pull-to-refresh and a toolbar
 * that opens the main drawer. onCreate reads the teacher id from the arguments and looks up the
 * mail URL in CustFlagStore, and onCreateView wires the clients and listeners and loads that URL
 * when one was found. Links and back presses stay inside the WebView, and downloads are handed to
 * another app. EmailChromeClient writes the pending file callback and the camera image path into
 * this fragment, and onActivityResult reads them to answer the page's file input.
 */
package app.imail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.FileUtils;

import app.util.AppUtils;
import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.imail.ObservableWebView;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("SetJavaScriptEnabled")
public class EmailWebViewFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Created in onCreateView, so it is null until the view exists.
	 */
	public ObservableWebView webView;
	public SwipeRefreshLayout swipeRefreshLayout;
	public ProgressBar progressBar;
	public View rootView;

	public CustFlagStore settings;
	public MyApplication app;

	public int teacherId;
	/**
	 * Stays null when no URL is stored for the teacher, and then no page is loaded.
	 */
	public String mailUrl;

	public EmailWebViewFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The arguments must be set when the fragment is created, or the getInt calls below throw.
		Bundle args = getArguments();

		app = (MyApplication) getActivity().getApplicationContext();
		settings = new CustFlagStore(app);

		//get the user id
		args.getInt("AppAccountID");
		teacherId = args.getInt("AppTeacherID");

		String sdk = Build.VERSION.RELEASE;

		//Get the Imail URL
		mailUrl = settings.findUrl(teacherId, "iMailUrl");

		FileUtils.getLanguage();
		// The language parameter is appended only to a found URL, and it begins with an ampersand,
		// so the stored URL is expected to already have a query string.
		if (mailUrl != null) mailUrl += "&parLang=zh_TW";

		MyApplication.isDebugBuild();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		//Initiate the Screen Layout
		rootView = inflater.inflate(
				R.layout.fragment_email_webview, container, false);

		//Link the screen elements to the class variables
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById
				(R.id.imail_swipe_refresh);
		progressBar = (ProgressBar) rootView.findViewById(R.id
				.pb_email_webview_progressbar);
		webView = (ObservableWebView) rootView.findViewById(R.id
				.wv_email_webview);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.imail);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				//Hide the progress bar after the page load is done.
				progressBar.setVisibility(View.GONE);
				// A pending single-URI upload reopens the page's file input by clicking the
				// element with id my_file after each load.
				if (fileUploadCallback != null) {
					webView.loadUrl("javascript:document.getElementById('my_file').click()");
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView with the progress bar shown, and returning
				// true keeps the WebView from handling it any other way.
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new EmailChromeClient(this));

		webView.setOnScrollChangedCallback(new ObservableWebView
				.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t) {
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				WebView webView1 = (WebView) view;
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode ==
						KeyEvent.KEYCODE_BACK){
					// On an email_content.php page, back reloads the mail URL instead of stepping
					// through history. Elsewhere it goes back when there is history. Otherwise
					// false lets the activity handle back.
					if(webView1.canGoBack() && !webView1.getUrl().contains
							("email_content.php"))
						webView1.goBack();
					else if(webView1.getUrl().contains("email_content.php"))
						webView1.loadUrl(mailUrl);
					else
						return false;
					// Consuming the event stops the activity from also reacting to this back
					// press.
					return true;
				}
				return false;
			}
		});

		//Make the JS working
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts can reach this fragment through a global object named Android.
		webView.addJavascriptInterface(this, "Android");
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Pages are always fetched from the network, so mail lists are not served stale from
		// cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);

		//Set the download listener to handle attachment download
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition,
										String mimetype,
										long contentLength) {
				// The download URL goes to whatever app views it, so attachments are not saved by
				// this fragment.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));

				startActivity(i, null);
			}
		});

		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color
						.loading_color_1,
				R.color.loading_color_2, R.color.loading_color_3, R.color.loading_color_4);

		if (mailUrl != null) {
			webView.loadUrl(mailUrl);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).selectDrawerItem(4, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				((MainActivity) getActivity()).openDrawer();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onRefresh() {
		// Refresh does not reload the page. The spinner is dismissed at once, the view scrolls 50
		// px down, and after 30 ms it scrolls back to the top.
		swipeRefreshLayout.setRefreshing(false);
		webView.scrollBy(0, 50);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.scrollTo(0, 0);
			}
		}, 30);
	}

	//region FileUpload
	public ValueCallback<Uri> fileUploadCallback;
	/**
	 * Set by EmailChromeClient when the page asks for files, answered once in onActivityResult and
	 * then cleared.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	/**
	 * file: URI of the camera target, set by EmailChromeClient before the chooser opens.
	 */
	public String cameraImagePath;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent
			intent) {
		// Request code 1 matches the chooser started by EmailChromeClient.
		if (requestCode == 1) {
			if (fileUploadCallback != null) {
				// A cancelled result or a missing intent gives the page null, meaning no file.
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				fileUploadCallback.onReceiveValue(result);
				fileUploadCallback = null;
			}
			else if(filePathCallback != null){
				Uri[] results = null;
				if (resultCode == Activity.RESULT_OK) {
					// A successful result with no data string means the camera saved its photo to
					// cameraImagePath rather than returning a picked URI.
					if (intent == null || intent.getDataString() == null) { // If there is not data, then we may have taken a photo
						if (cameraImagePath != null) {
							results = new Uri[]{Uri.parse(cameraImagePath)};
							// The broadcast asks the media scanner to index the new photo.
							app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse(cameraImagePath)));
						}
					} else {
						String dataString = intent.getDataString();

						if (dataString != null) {
							results = new Uri[]{Uri.parse(dataString)};
						}
					}
				}

				// The callback is answered even with null and then cleared, so every request gets
				// exactly one answer and a later request starts clean.
				filePathCallback.onReceiveValue(results);
				filePathCallback = null;
			}
		}
	}
	//endregion
}
