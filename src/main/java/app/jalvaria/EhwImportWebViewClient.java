/*
 * Shows the fragment's progress bar while a page loads and keeps link navigation inside the
 * WebView, leaving the screen once the finish page is reached.
 */
package app.jalvaria;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.database.CustFlagStore;

import com.ralravik.eclassteacher.includes.MyApplication;

public class EhwImportWebViewClient extends WebViewClient {
    public final EhwImportFragment fragment;
    public EhwImportWebViewClient(EhwImportFragment frag) {
        fragment = frag;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        MyApplication.isDebugBuild();
        // The finish page triggers back navigation and returns false so the WebView still loads
        // it. Every other URL is loaded here and reported as handled.
        if (url.contains("eHWFinish.php")) {
            CustFlagStore.navigateBack();
            return false;
        }
        view.loadUrl(url);
        return true;
    }
}
