/*
 * Shows a photo's comment or information web page and carries the photo's comment, favorite and
 * view totals back to the photo pager on Back. onCreate reads the album, teacher, account and page
 * IDs plus the page URL from the launching intent, then loads the URL with JavaScript enabled and
 * this activity registered as the "android" script object. When a comment or information page
 * finishes loading, the page's get_Comment_Fav_Data() result is sent to onData, which fills the
 * three totals. onBackPressed then packs the IDs and those totals into a new
 * DigitalChannelPhotoViewPager launch.
 */
package com.ralravik.eclassteacher.zenvetia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

@SuppressLint("JavascriptInterface")
public class DigitalChannelWebviewFragment extends FragmentActivity {

    public WebView webView;

    public int appAccountId;

    public int appTeacherId;

    public int albumId;

    public ProgressBar progressBar;

    public String url;

    /**
     * Stay 0 until onData parses a matching key, so the pager receives zeros if the page never
     * reports.
     */
    public int commentTotal;
    public int favoriteTotal;
    public int viewTotal;
    public int pagePosition;
    public int photoGroupType;


    /**
     * Starts a fresh pager activity rather than returning to an earlier one, so every value the
     * pager needs has to be copied into the bundle here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(DigitalChannelWebviewFragment.this, DigitalChannelPhotoViewPager.class);
        Bundle bundle = new Bundle();
        bundle.putInt("AlbumID", this.albumId);
        bundle.putInt("AppTeacherID", this.appTeacherId);
        bundle.putInt("AppAccountID", this.appAccountId);
        bundle.putInt("CommentTotal", this.commentTotal);
        bundle.putInt("FavoriteTotal", this.favoriteTotal);
        bundle.putInt("ViewTotal", this.viewTotal);
        bundle.putInt("PhotoGroupType", this.photoGroupType);
        // The position arrives under "PagePosition" but is sent back under "extra_image".
        bundle.putInt("extra_image", this.pagePosition);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.top_to_bottom_in, R.anim.top_to_bottom_out);
        MyApplication.isDebugBuild();
        // finish() is called before super.onBackPressed(), so this activity is closed once the
        // pager has been started.
        finish();
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_digital_channels_photo_detail_webview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(FileUtils.getTaskDescription());
        }

        // Extras are read without a null check, and any missing int key reads as 0.
        Bundle extras = getIntent().getExtras();

        pagePosition = extras.getInt("PagePosition");
        albumId = extras.getInt("AlbumID");
        appTeacherId = extras.getInt("AppTeacherID");
        appAccountId = extras.getInt("AppAccountID");
        photoGroupType = extras.getInt("PhotoGroupType");

        url = getIntent().getExtras().getString("URL");

        MyApplication.isDebugBuild();

        webView = findViewById(R.id.wv_digital_channels_photo_detail_webview);
        progressBar = findViewById(R.id.pb_digital_channels_photo_detail_webview_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        MyApplication.isDebugBuild();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url){
                progressBar.setVisibility(View.INVISIBLE);
                // Only these two page types are asked for totals; any other URL just hides the
                // progress bar.
                if (url.contains("photo_comment.php") || url.contains("photo_information.php")) {
                    // Runs the page's own function and passes its string result into onData
                    // through the "android" object registered below.
                    webView.loadUrl("javascript:android.onData(get_Comment_Fav_Data())");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MyApplication.isDebugBuild();
                super.onPageStarted(view, url, favicon);
            }


        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(this, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(url);

    }

    @JavascriptInterface
    public void onData(String dataString) {
        // Expects "key=value" pairs joined by "&": "CommentTotal=3&FavoriteTotal=5&ViewTotal=12"
        // sets the totals to 3, 5 and 12.
        String data[] = dataString.split("&");
        for (String compo : data) {
            String pair[] = compo.split("=");
            // Pieces without exactly one "=" and keys other than the three totals are skipped; a
            // value that isn't an integer makes Integer.valueOf throw NumberFormatException.
            if (pair.length == 2) {
                if (pair[0].equals("CommentTotal")){
                    commentTotal = Integer.valueOf(pair[1]);
                }
                else if (pair[0].equals("FavoriteTotal")){
                    favoriteTotal = Integer.valueOf(pair[1]);
                }
                else if (pair[0].equals("ViewTotal")){
                    viewTotal = Integer.valueOf(pair[1]);
                }
            }
        }
    }




}
