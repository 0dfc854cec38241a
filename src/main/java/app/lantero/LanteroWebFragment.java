/*
 * Shows the sign page for a notice in a WebView. onCreate reads the sign URL and the IDs and loads
 * the teacher and school. onViewCreated then either loads the given URL, or, when none was given,
 * looks the notice up in the local circular table. If that also fails, it asks the server through
 * an encrypted POST whose listener later calls loadSignPage. The WebViewClient closes the fragment
 * and calls the SignCallback on sign-completion URLs, and sends other links to outside apps.
 */
package app.lantero;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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

import androidx.appcompat.widget.Toolbar;

import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.database.TeacherDao;
import app.download.DownloadReceiver;
import app.data.queue.VolleyManager;
import app.model.Circular;
import app.model.StudentProfile;
import app.model.School;
import app.ui.base.OrientationFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import app.util.FileUtils;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.net.URISyntaxException;
import java.sql.Timestamp;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LanteroWebFragment extends OrientationFragment {
	public MyApplication mContext;
	public TeacherDao teacherDao;
	public AccountDao accountDao;
	public StudentProfile teacher;
	/**
	 * Built from the application's key in onCreate; it encrypts the request body here and
	 * SignUrlResponseListener uses it to decrypt the reply.
	 */
	public AesJsonCipher jsonEncryptDecrypt;
	public School teacherServer;

	public ProgressBar progressBar;
	public WebView webView;
	/**
	 * Kept from onCreate because onViewCreated later reads "IntranetNoticeID" from it.
	 */
	public Bundle arguments;

	/**
	 * getString replaces this default with null when "SignURL" is missing, and onViewCreated(View, Bundle)
	 * then resolves the URL.
	 */
	public String signUrl = "";

	public int teacherID, accountID;

	/**
	 * Null unless set from outside; shouldOverrideUrlLoading checks for null before calling it.
	 */
	public SignCallback callback;

	/**
	 * Set when popping the back stack threw IllegalStateException during URL handling; the next
	 * onResume does the pop instead and clears the flag.
	 */
	public boolean resumeActive = false;

	public View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lantero_webview_new, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_lantero_webview_progressbar);
		webView = (WebView) rootView.findViewById(R.id.wv_lantero_webview);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

		toolbar.setTitle(getString(R.string.lantero));

		FileUtils.styleToolbar(mContext, toolbar);

		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);

		// Routes sign-completion pages and external links; see shouldOverrideUrlLoading.
		webView.setWebViewClient(new SignWebViewClient());

		webView.requestFocus();

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Once a load reaches 100 the bar is gone; a later load in this view shows it again.
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				}
				else
					progressBar.setVisibility(View.GONE);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		// LOAD_NO_CACHE makes each load fetch from the network rather than use cached copies.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


		webView.getSettings().setBuiltInZoomControls(true);

		final int sdkVersion = android.os.Build.VERSION.SDK_INT;

		// Hide the on-screen zoom buttons; pinch zoom stays available.
		if (sdkVersion >= 11) {
			webView.getSettings().setDisplayZoomControls(false);
		}


		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Uri downloadUri = Uri.parse(url);
				// On SDK 26 and below the file is downloaded in-app through DownloadManager; above
				// that the URL is handed to whatever app handles ACTION_VIEW.
				if (Build.VERSION.SDK_INT <= 26) {

					String downloadString = mContext.getString(R.string.downloading_attachment);
					Toast.makeText(mContext, downloadString, Toast.LENGTH_SHORT).show();
					IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					DownloadReceiver downloadReceiver = new DownloadReceiver();
					// A new receiver is registered for each download and is given the enqueued id
					// and the saved file name further down.
					mContext.registerReceiver(downloadReceiver, intentFilter);
					DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

					String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
					// Takes the text from the last dot onward. For example, "form.PDF" gives
					// ".PDF", which becomes "PDF" once the dot is removed and is then looked up as
					// "pdf".
					String extension = filename.substring(filename.lastIndexOf("."));
					extension = extension.replace(".", "");

					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					// The MIME type from the server is replaced by the one mapped from the
					// extension, when the extension is known.
					String mappedType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
					if (mappedType != null)
						mimeType = mappedType;

					MyApplication.logDebug();

					DownloadManager.Request request = new DownloadManager.Request(downloadUri);
					request.setMimeType(mimeType);
					request.setTitle(filename);
					request.setDescription(downloadString);
					// The saved name can differ from the guessed one, and the receiver is given
					// the saved name.
					String modifiedFilename = FileUtils.getDownloadFileName(filename);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, modifiedFilename);
					downloadReceiver.downloadId = downloadManager.enqueue(request);
					downloadReceiver.contentText = modifiedFilename;
					Toast.makeText(mContext, downloadString, Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(downloadUri);
					startActivity(i,null);
				}
			}
		});


		return rootView;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		arguments = this.getArguments();
		signUrl = arguments.getString("SignURL");
		teacherID = arguments.getInt("AppTeacherID");
		accountID = arguments.getInt("AppAccountID");
		mContext = (MyApplication) getActivity().getApplicationContext();

		jsonEncryptDecrypt = new AesJsonCipher(mContext.getAesKey());

		accountDao = new AccountDao(getActivity());
		teacherDao = new TeacherDao(getActivity());

		// The school lookup on the next line reads teacher.room from this record.
		teacher = teacherDao.getTeacherById(teacherID);
		// teacherServer.intranetUrl is the base URL for the API request.
		teacherServer = accountDao.getSchoolByCode(teacher.room);
		FileUtils.applyLocale(mContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(3, 0);

		if (resumeActive) {
			getFragmentManager().popBackStack();
			resumeActive = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				getFragmentManager().popBackStack();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// There are three paths. A given URL loads at once; otherwise a stored circular for this
		// teacher and notice supplies the URL; otherwise the server is asked for it.
		if (signUrl == null) {
			int intranetNoticeID = arguments.getInt("IntranetNoticeID");
			// Whole seconds, for example 1234567 ms gives "1234"; both lookup paths append this
			// value as the time parameter.
			Long time = System.currentTimeMillis() / 1000;
			String timeString = Long.valueOf(time).toString();

			FragmentActivity activity = getActivity();
			MyApplication.isDebugBuild();
			// The SQLCipher native libraries and the database manager must be set up before
			// openDatabase can be called.
			SQLiteDatabase.loadLibs(activity);
			DatabaseManager.initializeInstance2(new DatabaseHelper(activity));
			Circular circular = null;
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase("AESKEY");

			Cursor cursor = db.rawQuery("SELECT * FROM circular WHERE AppTeacherID = " + teacherID + " AND IntranetNoticeID = " + intranetNoticeID, null);

			// If several rows match, the last one wins, because circular is overwritten on each
			// pass.
			if (cursor.moveToFirst()) {
				do {
					int appNoticeID = cursor.getInt(cursor.getColumnIndex("AppNoticeID"));
					intranetNoticeID = cursor.getInt(cursor.getColumnIndex("IntranetNoticeID"));
					int appTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
					String title = cursor.getString(cursor.getColumnIndex("Title"));
					String noticeNumber = cursor.getString(cursor.getColumnIndex("NoticeNumber"));
					// This local signUrl shadows the field; only the circular's copy carries it
					// forward.
					String signUrl = cursor.getString(cursor.getColumnIndex("SignURL"));
					// DateStart and DateEnd must be in Timestamp.valueOf format (yyyy-[m]m-[d]d
					// hh:mm:ss[.f...]), or IllegalArgumentException is thrown.
					Timestamp dateStart = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("DateStart")));
					Timestamp dateEnd = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("DateEnd")));
					int isSigned = cursor.getInt(cursor.getColumnIndex("IsSigned"));
					int allowLateSigning = cursor.getInt(cursor.getColumnIndex("AllowLateSigning"));

					circular = new Circular(appNoticeID, title, noticeNumber, appTeacherID, intranetNoticeID, dateStart, dateEnd, signUrl, isSigned, allowLateSigning);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// Cursor and database are released before either branch goes on to the network request
			// or the page load.
			DatabaseManager.getInstance().closeDatabase();

			if (circular == null) {
				try {
					String sessionID = MyApplication.getSessionId(accountID, mContext);
					JSONObject object = EClassRequestBuilder.getNoticeUrlRequest(teacher.grade, teacher.grade, intranetNoticeID, sessionID, "eCircular");

					JSONObject mInput = jsonEncryptDecrypt.encryptRequest(object.toString());
					// The reply goes to SignUrlResponseListener, which builds signUrl with the
					// same time suffix and calls loadSignPage. Failures are only logged by
					// SignErrorListener.
					JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, teacherServer.intranetUrl + "eclassappapi/index.php", mInput,
							new SignUrlResponseListener(this, timeString),
							new SignErrorListener(this));

					// 20-second timeout and one retry; with a backoff multiplier of 1.0 the retry
					// also waits 20 seconds.
					request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
					VolleyManager.getInstance(mContext).getRequestQueue().add(request);
				} catch (JSONException e) {
					// On a JSON build error no request is sent, so nothing is loaded into the
					// WebView.
					e.printStackTrace();
				}
			} else {
				new StringBuilder("lanteRo:").append(circular.toString()).toString();
				MyApplication.logDebug();
				// For example, a stored "...?id=5" becomes
				// "...?id=5&parLang=<language>&time=<seconds>", so the stored URL is expected to
				// already have a query string.
				signUrl = circular.signUrl + "&parLang=" + FileUtils.getLanguage() + "&time=" + timeString;

				loadSignPage();
			}
		} else {
			loadSignPage();
		}
	}

	/**
	 * Shared end point of the direct, local and server paths; a null URL leaves the WebView empty.
	 */
	public final void loadSignPage() {
		new StringBuilder("signUrl: ").append(signUrl).toString();
		MyApplication.logDebug();
		if (signUrl != null)
			webView.loadUrl(signUrl);
	}

	public class SignWebViewClient extends WebViewClient {
		@Override
		// Sign completion pages close this fragment and notify the callback
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The first name must end the URL; the other two may appear anywhere in it. Returning
			// true keeps the WebView from showing the completion page itself.
			if (url.endsWith("lantero_sign_update.php") || url.contains("ecircular_sign_eclassApp_complete.php") || url.contains("ecircular_sign_eclassApp.php")) {
				try {

					// getFragmentManager returns null once the fragment is detached; the pop is
					// then skipped.
					if (getFragmentManager() != null)
						getFragmentManager().popBackStack();

				} catch (java.lang.IllegalStateException e) {
					// popBackStack throws IllegalStateException after the activity state is saved,
					// so the pop is deferred to onResume.
					e.printStackTrace();
					resumeActive = true;
				}
				// The callback runs even when the pop was deferred.
				if (callback != null) {
					callback.onSigned();
				}
				return true;
			} else if (url.contains("download_attachment.php")) {
				//Stop handling but let the webView handle it
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				// An intent: URL that carries a network fallback URL loads that fallback inside
				// the WebView. Otherwise it falls through to the ACTION_VIEW handling below.
				if (url.startsWith("intent")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						String scheme = intent.getStringExtra("browser_fallback_url");
						if (scheme != null && URLUtil.isNetworkUrl(scheme)) {
							webView.loadUrl(scheme);
							return true;
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}

				// Any other URL is offered to an outside browsable app. The WebView itself never
				// navigates, since true is returned even when no app is found.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(null);
				i.setSelector(null);
				try {
					startActivity(i, null);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		}
	}

	/**
	 * Whoever sets callback is told that signing finished; shouldOverrideUrlLoading calls it on
	 * completion URLs.
	 */
	public interface SignCallback {
		public void onSigned();
	}
}
