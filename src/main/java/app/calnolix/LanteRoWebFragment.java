/*
 * Hosts a WebView page whose address is kept in signUrl and loaded through loadSignUrl. onCreate
 * reads the URL and the notice, account and teacher IDs from the arguments and prepares the
 * encrypted database manager. onCreateView then builds and configures the WebView, and
 * onViewCreated, which runs after it, resolves a missing URL by a database lookup or a Volley
 * POST. The POST's SignUrlResponseListener writes signUrl back into this fragment and calls
 * loadSignUrl, so webView and crypto must already be set when the reply arrives.
 */
package app.calnolix;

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
import android.view.KeyEvent;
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
import app.data.queue.VolleyManager;
import app.database.AccountDao;
import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.database.TeacherDao;
import app.download.DownloadReceiver;
import app.model.Notice;
import app.model.StudentProfile;
import app.model.School;
import app.ui.base.OrientationFragment;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import app.util.FileUtils;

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

/**
 * Shows the lanteRo sign page in a WebView. The URL comes from the "SignURL" argument. When that
 * is null, it comes from the local notices table, or else from the server through an encrypted
 * request.
 */
@SuppressLint("NewApi")
public class LanteRoWebFragment extends OrientationFragment {
    public View v;
    public ProgressBar progressBar;
    public WebView webView;
    public MyApplication app;
    public Bundle arguments;
    /**
     * Set only in onViewCreated when no URL was passed, where it looks up the teacher by
     * teacherId.
     */
    public TeacherDao teacherRepo;
    /**
     * Also set only on that path; it finds the school whose code matches the teacher's room.
     */
    public AccountDao noticeDao;
    /**
     * Starts empty and is replaced in onCreate by the argument, which may be null. onViewCreated
     * or SignUrlResponseListener may later rebuild it with a parLang parameter.
     */
    public String signUrl = "";
    /**
     * Copied from the AppNoticeID, AppAccountID and AppTeacherID arguments; Bundle.getInt gives 0
     * for a missing key.
     */
    public int noticeId, accountId, teacherId;
    public StudentProfile teacher;
    public School server;
    /**
     * Built from the app's AES key before the request is queued, because SignUrlResponseListener
     * decrypts the server reply with this same object.
     */
    public AesJsonCipher crypto;

    /**
     * Runs after onCreate, so the final loadUrl sees the argument URL read there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_lantero_s_webview, container, false);
        progressBar = v.findViewById(R.id.pb_lantero_s_webview_progressbar);
        webView = v.findViewById(R.id.wv_lantero_s_webview);

        Toolbar lantero_webview_tb = v.findViewById(R.id.toolbar);
        lantero_webview_tb.setTitle(R.string.lantero_s);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), lantero_webview_tb, R.drawable.ic_arrow_back_white_24dp, true);

        // Focus lets the WebView receive key events, which the back-key listener below needs.
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress below 100 shows and moves the bar, and 100 hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
        // 令Webview可以執行javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Turns on DOM (local and session) storage for page scripts.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // 設定webview不使用快取模式 --> 使WebView不會將資料存入快取中，也永遠從Server load網頁
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pinch zoom stays on while the next lines hide the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11, so the call is guarded by the version
        // check.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }



        // Handles responses the WebView cannot show as pages. On Android 8.0 (API 26) and below
        // the file goes through DownloadManager. On newer versions the URL is handed to an app
        // that handles ACTION_VIEW.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri source = Uri.parse(url);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    /* downloading message */
                    String downloading = app.getString(R.string.downloading_attachment);
                    Toast.makeText(app, downloading, Toast.LENGTH_SHORT).show();
                    // A new DownloadReceiver is registered for each download, listening for
                    // DownloadManager's completion broadcast. Its downloadId and contentText are
                    // filled in after enqueue.
                    IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    DownloadReceiver receiver = new DownloadReceiver();
                    /* register receiver */
                    app.registerReceiver(receiver, intentFilter);

                    DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    // The extension is taken from the last dot. For "report.PDF" this gives
                    // ".PDF", the dot is stripped to "PDF", and lowercasing gives "pdf" for the
                    // MIME lookup.
                    String ext = filename.substring(filename.lastIndexOf("."));
                    ext = ext.replace(".", "");
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                    // An unknown extension falls back to the MIME type reported for the
                    // download.
                    if(mime ==null) mime = mimeType;
                    MyApplication.isDebugBuild();

                    // The request fetches the original URL, labelled with the guessed name and the
                    // downloading text.
                    DownloadManager.Request request = new DownloadManager.Request(source);
                    request.setMimeType(mime);

                    request.setTitle(filename);
                    request.setDescription(downloading);

                    /* file name used for the saved download */
                    filename = FileUtils.getDownloadFileName(filename);

                    // The name saved on disk is the one returned by FileUtils.getDownloadFileName, and the receiver gets
                    // that same name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    // enqueue starts the download and returns its ID, which the receiver keeps.
                    receiver.downloadId = Long.valueOf(downloadManager.enqueue(request));
                    receiver.contentText = filename;

                    /* toast downloading message again... */
                    Toast.makeText(app, downloading, Toast.LENGTH_SHORT).show();
                } else {
                    // create the intent and set the data and the action
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(source);
                    startActivity(intent, null);
                }
            }
        });
        // back key navigates back in the web history
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so a single press triggers one goBack, not one per
                // down and up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                // Returning true consumes the back press. With no history, false
                                // passes the key on to the activity.
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
        // Decides where each clicked URL goes. Attachment downloads and student-list or
        // notice-content pages stay in this WebView. Other URLs go to a browser fallback or to
        // another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // if url contain "download_attachment.php"
                boolean dlResult = url.contains("download_attachment.php");
                // or the last page student_list by check if url contain "students_list" and "notice_content.php"
                boolean lastPage = url.contains("students_list.php") || url.contains("notice_content.php");
                if (dlResult) {
                    // The base WebViewClient returns false here, so the WebView loads these URLs
                    // itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else if(lastPage) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // For an intent: URI, the browser_fallback_url extra, when present, is loaded
                    // in this WebView instead of launching an app.
                    if (url.startsWith("intent")) {
                        try {
                            Intent intent = Intent.parseUri(url,
                                    Intent.URI_INTENT_SCHEME);
                            String fallbackurl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackurl != null) {
                                webView.loadUrl(fallbackurl);
                                return true;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // otherwise allow the OS to handle it
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // With no matching app the exception is only logged, and true is still
                    // returned, so the URL is not loaded anywhere.
                    try {
                        startActivity(intent, null);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // True stops the WebView from loading the URL itself.
                    return true;
                }
            }
        });
        // When the argument URL was null, onViewCreated resolves one later and loads it through
        // loadSignUrl.
        webView.loadUrl(signUrl);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected for the toolbar's up arrow.
        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplicationContext();

        FragmentActivity base = getActivity();
        String AesKeyFileName = MyApplication.getAesKeyTableName();
        // SQLCipher's native libraries must be loaded before any encrypted database is opened. The
        // manager is then initialized with a helper bound to this activity.
        SQLiteDatabase.loadLibs(base);
        DatabaseHelper aesDbHelper = new DatabaseHelper(base);
        DatabaseManager.initializeInstance2(aesDbHelper);

        arguments = getArguments();
        // A null value here sends onViewCreated down the lookup path.
        signUrl = arguments.getString("SignURL");
        noticeId = arguments.getInt("AppNoticeID");
        accountId = arguments.getInt("AppAccountID");
        teacherId = arguments.getInt("AppTeacherID");

        String noticeIdStr = noticeId + "";
        MyApplication.isDebugBuild();
        MyApplication.isDebugBuild();

        FileUtils.applyLocale(app);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow, reported as android.R.id.home, is handled. Other items
        // return false so other handlers may take them.
        switch (item.getItemId()) {
            case android.R.id.home:
                // close this page
                getFragmentManager().popBackStack();
                return true;
        }
        return false;
    }


    /**
     * Resolves a URL only when none was passed. Otherwise the argument URL is loaded again through
     * the shared loader.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (signUrl == null) {
            teacherId = arguments.getInt("AppTeacherID");
            accountId = arguments.getInt("AppAccountID");

            app = (MyApplication) getActivity().getApplicationContext();
            noticeDao = new AccountDao(getActivity());
            teacherRepo = new TeacherDao(getActivity());

            // The key comes from the application, and the resulting cipher both encrypts the
            // request and decrypts the reply.
            String aesKey = app.getAesKey();
            crypto = new AesJsonCipher(aesKey);

            // The teacher's room picks the school, and the teacher's grade is sent in the request.
            teacher = teacherRepo.getTeacherById(teacherId);
            // Volley posts to server.intranetUrl + "eclassappapi/index.php", so intranetUrl must hold the base
            // URL including its trailing slash.
            server = noticeDao.getSchoolByCode(teacher.room);

            // Matched against the IntranetNoticeID column of the local notices table.
            int moduleRecordId = arguments.getInt("moduleRecordId");
            String unixTime = (System.currentTimeMillis() / 1000L) + "";

            // Stays null when no row matches, and that is what triggers the server request.
            Notice notice = null;
            FragmentActivity base = getActivity();
            String AesKeyFileName = MyApplication.getAesKeyTableName();
            // The manager is set up again as in onCreate, and the database is opened with the name
            // from getAesKeyTableName.
            SQLiteDatabase.loadLibs(base);
            DatabaseHelper aesDbHelper = new DatabaseHelper(base);
            DatabaseManager.initializeInstance2(aesDbHelper);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(AesKeyFileName);
            // Both IDs are ints joined into the SQL text, selecting the stored notice for this
            // teacher and intranet notice.
            Cursor cursor = db.rawQuery("SELECT * FROM notices WHERE AppTeacherID = " + teacherId + " AND IntranetNoticeID = " + moduleRecordId, null);
            if (cursor.moveToFirst()) {
                // Each row overwrites notice, so with several matches the last row read is used.
                do {
                    int mAppNoticeID = cursor.getInt(cursor.getColumnIndex("AppNoticeID"));
                    int mIntranetNoticeID = cursor.getInt(cursor.getColumnIndex("IntranetNoticeID"));
                    int mAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
                    String mTitle = AppUtils.getColumnString(cursor, "Title");
                    String mNoticeNumber = AppUtils.getColumnString(cursor, "NoticeNumber");
                    String mSignURL = AppUtils.getColumnString(cursor, "SignURL");
                    Timestamp mDateStart = AppUtils.getTimestamp(cursor, "DateStart");
                    Timestamp mDateEnd = AppUtils.getTimestamp(cursor, "DateEnd");
                    int mAllStudents = cursor.getInt(cursor.getColumnIndex("AllStudents"));
                    int mSignedStudents = cursor.getInt(cursor.getColumnIndex("SignedStudents"));

                    notice = new Notice(
                            mAppNoticeID, mTitle, mNoticeNumber,
                            mAppTeacherID, mIntranetNoticeID, mDateStart,
                            mDateEnd, mSignURL, mAllStudents, mSignedStudents
                    );
                } while (cursor.moveToNext());
            }
            // The cursor and database are closed before any network work starts.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
            if ( notice == null) {
                // The session ID for this account is included in the request.
                String sessionId = MyApplication.getSessionId(accountId, app);
                JSONObject jsonRequest = null;

                try {
                    jsonRequest = EClassRequestBuilder.getNoticeUrlRequest(teacher.grade, teacher.grade, moduleRecordId, sessionId,"lanteRoS");

                    // encrypt request
                    JSONObject encryptedRequest = crypto.encryptRequest(jsonRequest.toString());

                    // Build JSON request
                    Request VolleyRequest = new JsonObjectRequest(Request.Method.POST,
                            server.intranetUrl + "eclassappapi/index.php",
                            encryptedRequest,
                            new SignUrlResponseListener(this),
                            new SignUrlErrorListener(this)
                    ) ;

                    // Set 20s timeout
                    VolleyRequest.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0f));

                    // Add to request queue
                    VolleyManager.getInstance(app).getRequestQueue().add(VolleyRequest);


                } catch (JSONException e) {
                    // A failure to build the JSON is only logged, so signUrl stays null and no
                    // page is loaded.
                    e.printStackTrace();
                }

            } else {
                String msg = "lanteRo:" + notice.toString();
                MyApplication.isDebugBuild();
                // The stored URL must already have a query string, since only "&parLang=" plus
                // FileUtils.getLanguage() is appended. Example: "…?id=5" becomes "…?id=5&parLang=" followed by that
                // value.
                signUrl = notice.signUrl;
                String parLang = "parLang=" + FileUtils.getLanguage();
                signUrl = signUrl + "&" + parLang;
                loadSignUrl();
            }
        }
        else
        {
            loadSignUrl();
        }
    }

    /**
     * Shared by onViewCreated and SignUrlResponseListener. It does nothing while signUrl is null
     * and otherwise replaces the current page with signUrl.
     */
    public final void loadSignUrl() {
        String msg = "signURL: " + signUrl;
        MyApplication.isDebugBuild();
        if (signUrl != null) {
            webView.loadUrl(signUrl);
        }
    }

    /**
     * On each resume, the host activity is cast to MainActivity to mark this page's menu item, so
     * this fragment needs a MainActivity host.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(7, 0);
    }

}
