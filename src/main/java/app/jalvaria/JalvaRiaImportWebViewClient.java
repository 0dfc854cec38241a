/*
 * Shows and hides an eHWImportNewFragment's progress bar as its WebView starts and finishes pages,
 * and watches for eHWFinish.php.
 */
package app.jalvaria;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravik.eclassteacher.eHWImport.eHWImportNewFragment;
import com.ralravik.eclassteacher.includes.MyApplication;

public class JalvaRiaImportWebViewClient extends WebViewClient {
	public final eHWImportNewFragment fragment;

	public JalvaRiaImportWebViewClient(eHWImportNewFragment fragment) {this.fragment = fragment;}

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.progressBar.setVisibility(View.VISIBLE);
    }

    public void onPageFinished(WebView view, String url){
		fragment.progressBar.setVisibility(View.GONE);
    }

	/**
	 * Other links are loaded here and true is returned, so they stay in this WebView. For
	 * eHWFinish.php, onBackPressed() runs first and false lets the WebView still load that page.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		String logMessage = "should load url is :" + url;
		MyApplication.isDebugBuild();
		if (url.contains("eHWFinish.php")) {
			fragment.onBackPressed();
			return false;
		}
		view.loadUrl(url);
		return true;
	}
}
