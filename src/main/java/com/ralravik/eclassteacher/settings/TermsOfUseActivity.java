package com.ralravik.eclassteacher.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.jalvaria.ProgressChromeClient;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;

/**
 * Terms of use opened from the login page: the page app.about.TermsOfUseFragment shows in the
 * drawer, in its layout, with a back arrow instead of the drawer. PrivacyPolicyActivity shows its
 * page the same way.
 */
public class TermsOfUseActivity extends AppCompatActivity {
    public WebView webView;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use_for_dhl);
        progressBar = (ProgressBar) findViewById(R.id.terms_progressbar);
        webView = (WebView) findViewById(R.id.terms_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(getPageTitle()));
        AppUtils.setupToolbar(this, toolbar, R.drawable.ic_arrow_back_white_24dp, true);

        webView.setWebChromeClient(new ProgressChromeClient(progressBar));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getPageUrl());
    }

    public int getPageTitle() {
        return R.string.terms_of_use;
    }

    // The address TermsOfUseFragment loads.
    public String getPageUrl() {
        return "http://apps.portal.example/terms_of_use/index.php?parLang=zh_TW";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
