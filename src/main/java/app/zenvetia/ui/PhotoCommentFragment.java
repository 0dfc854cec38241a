/*
 * Shows a photo's comment page in a WebView and reports the page's totals back to the host
 * activity. onCreate reads the photo, account and teacher ids and loads the Photo. onCreateView
 * builds the page URL from the stored photoCommentUrl plus photoID and parLang, then loads it.
 * When a page whose URL contains photo_comment.php finishes, injected JavaScript passes the result
 * of get_Comment_Fav_Data to onData through the "android" interface. onData parses that string and
 * sets the activity result with the three totals.
 */
package app.zenvetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.Photo;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class PhotoCommentFragment extends Fragment {
    public MyApplication app;
    public AlbumPhotoDatabase photoStore;
    public ProgressBar progressBar;
    public WebView webView;

    public int accountId = 0;
    public int teacherId = 0;
    public int photoId = 0;
    /**
     * Null when there are no arguments or no AppPhotoID; then onCreateView loads no page.
     */
    public Photo photo;

    /**
     * Totals start at -1 and keep that value, or the value from an earlier onData call, when the
     * page's data lacks the key.
     */
    public int commentTotal = -1;
    public int favoriteTotal = -1;
    public int viewTotal = -1;

    public PhotoCommentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bind Views
        View rootView = inflater.inflate(R.layout.fragment_dc2_comment, container, false);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Setup WebView
        WebChromeClient webChromeClient = new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress){
                // Hide the bar once the page is loaded
                super.onProgressChanged(view, progress);
                if (progress < 100) {
                    // Shown again here because onPageFinished hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        WebViewClient webViewClient = new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Only the comment page is asked for its totals; the JavaScript calls the page's
                // get_Comment_Fav_Data and hands its string to onData.
                if (url.contains("photo_comment.php")) {
                    // Get Comment/Like Count
                    webView.loadUrl("javascript:android.onData(get_Comment_Fav_Data())");
                }
            }
        };

        // Exposes this fragment to page JavaScript as window.android; only methods marked
        // @JavascriptInterface, here onData, can be called.
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(webViewClient);
        webView.requestFocus();
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hide controls on Android Level >= 3.0
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Load photo comment page
        CustFlagStore settingsStore = new CustFlagStore(getActivity());
        // Read here, after onCreate has set teacherId from the arguments.
        String photoCommentUrl = settingsStore.findUrl(teacherId, "photoCommentUrl");
        FileUtils.getLanguage();

        if (photo != null) {
            // Example: stored URL "U" and photoId 42 give "U&photoID=42&parLang=zh".
            String url = photoCommentUrl +
                "&" + "photoID" + "=" + photo.photoId + "&" + "parLang=zh";
            webView.loadUrl(url);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys default to -1, and -1 for AppPhotoID skips the photo lookup.
            photoId = bundle.getInt("AppPhotoID", -1);
            accountId = bundle.getInt("AppAccountID", -1);
            teacherId = bundle.getInt("AppTeacherID", -1);

            // Initialize Variables
            app = (MyApplication) getActivity().getApplicationContext();
            AccountDao accountStore = new AccountDao(getActivity());
            TeacherDao teacherStore = new TeacherDao(getActivity());
            photoStore = new AlbumPhotoDatabase(getActivity());

            // Get School Info
            accountStore.getSchoolByCode(accountStore.getAccount(accountId).endDate);

            // Get Teacher Info
            teacherStore.getTeacherById(teacherId);

            // Get Photo
            if (photoId != -1) {
                photo = photoStore.getPhoto(photoId);
            }
        }

        // Pass the application to the helper
        FileUtils.applyLocale(app);
    }

    /**
     * Called from page JavaScript on a WebView thread, not the main thread. Splits on "&" and then
     * "=", so "CommentTotal=3&FavoriteTotal=5&ViewTotal=10" sets 3, 5 and 10. Pieces that don't
     * split into exactly two parts, and unknown keys, are skipped. A non-numeric value throws
     * NumberFormatException.
     */
    @JavascriptInterface
    public void onData(String string) {
        String[] params = string.split("\\&");
        for (String param: params) {
            String[] pair = param.split("\\=");
            if (pair.length == 2) {
                if (pair[0].equals("CommentTotal")) {
                    commentTotal = Integer.valueOf(pair[1]);
                } else if (pair[0].equals("FavoriteTotal")) {
                    favoriteTotal = Integer.valueOf(pair[1]);
                } else if (pair[0].equals("ViewTotal")) {
                    viewTotal = Integer.valueOf(pair[1]);
                }
            }
        }

        // Prepare Like/Comment Count values to pass back
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("CommentTotal", commentTotal);
        bundle.putInt("FavoriteTotal", favoriteTotal);
        bundle.putInt("ViewTotal", viewTotal);
        intent.putExtras(bundle);
        // Each call replaces the host activity's result with RESULT_OK and the current totals, so
        // the last call before the activity finishes decides what its caller receives.
        getActivity().setResult(Activity.RESULT_OK, intent);
    }
}
