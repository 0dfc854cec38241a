/*
 * Hosts one web page inside the app's main container. onCreate reads the target URL and the app
 * context, and onCreateView then builds the WebView, attaches its clients and starts loading. Page
 * file uploads are split across two types: ValriVoChromeClient stores the pending callback and
 * camera path in this fragment's public fields and starts the chooser, and onActivityResult reads
 * them back to answer the page. The screen is left through the fragment back stack, either from
 * the toolbar home button or when the page navigates to a medical_item_list URL.
 */
package app.valrivo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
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
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.database.CustFlagStore;
import app.download.DownloadReceiver;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

/**
 * Shows the URL passed as "ValriVoURL" in a WebView, with back-key history, file upload
 * through ValriVoChromeClient, and attachment downloads.
 */
@SuppressLint("NewApi")
public class ValriVoWebFragment extends Fragment {

    /**
     * Set in onCreate, which runs before onCreateView. It is null when the argument is absent, and
     * then no page is loaded.
     */
    public String url;
    public MyApplication app;
    public WebView webView;
    public ProgressBar progressBar;
    public View rootView;
    /**
     * Pending answer for a page file input. ValriVoChromeClient sets it, and onActivityResult
     * clears it once answered.
     */
    public ValueCallback<Uri[]> fileChooserArrayCallback;
    /**
     * Single-URI form of the callback. When it is set, onActivityResult answers it instead of the
     * array form.
     */
    public ValueCallback<Uri> fileChooserCallback;
    /**
     * file: URI of the latest camera target. It is returned to the page when the camera result
     * carries no data.
     */
    public String cameraPhotoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_valrivo_webview, container,
                false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_valrivo_webview_progressbar);
        webView = (WebView)rootView.findViewById(R.id.wv_valrivo_webview);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.medical_caring);
        AppUtils.setupToolbar((androidx.appcompat.app.AppCompatActivity)getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);


        webView.requestFocus();
        webView.setWebChromeClient(new ValriVoChromeClient(this));
        // Back is consumed only while the page has history. On the first page the key is not
        // consumed, so normal back handling applies.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only key-down is handled, so one press steps back one page, not two.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) view;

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
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For URLs containing "medical_item_list", getFragmentManager().popBackStack() is called and false is returned,
                // so the WebView still loads the URL itself. Every other URL is loaded into this
                // same view.
                if(url.contains("medical_item_list")) {
                    ValriVoWebFragment.this.getFragmentManager().popBackStack();
                    return false;
                }
                view.loadUrl(url);
                return true;
            }
        });
        // JavaScript, DOM storage and automatic window opening are enabled for the pages.
        // LOAD_NO_CACHE makes each load ignore the cache and fetch from the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // On API 26 and below, downloads go through DownloadManager. On newer versions, or when
        // building the request throws IllegalArgumentException, the URL goes to an external viewer
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Uri uriForFile = Uri.parse(url);
                if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    try {
                        final String content = ValriVoWebFragment.this.app.getString(R.string.downloading_attachment);
                        Toast.makeText(ValriVoWebFragment.this.app, content, Toast.LENGTH_SHORT).show();
                        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        final DownloadReceiver downloadReceiver = new DownloadReceiver();
                        // The receiver is registered on the application context. It gets the
                        // download id and the saved file name after enqueue below.
                        ValriVoWebFragment.this.app.registerReceiver(downloadReceiver, filter);

                        DownloadManager manager = (DownloadManager) ValriVoWebFragment.this.app.getSystemService(Context.DOWNLOAD_SERVICE);
                        String contentTitle = URLUtil.guessFileName(url, contentDisposition, mimeType);
                        // The extension is taken from the last dot. For example, Report.PDF gives
                        // .PDF, then PDF, then pdf for the lookup.
                        String ext = contentTitle.substring(contentTitle.lastIndexOf("."));
                        String extWithoutCommercialAt = ext.replace(".", "");
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String mimeType2 = mime.getMimeTypeFromExtension(extWithoutCommercialAt.toLowerCase());
                        // An extension the map doesn't know falls back to the MIME type the
                        // server supplied.
                        if(mimeType2 == null) {
                            mimeType2 = mimeType;
                        }
                        MyApplication.logDebug();
                        DownloadManager.Request requestDownload = new DownloadManager.Request(uriForFile);
                        requestDownload.setMimeType(mimeType2);
                        requestDownload.setTitle(contentTitle);
                        requestDownload.setDescription(content);

                        // The saved name comes from FileUtils and may differ from contentTitle.
                        // That saved name, not the title, is what the receiver is given.
                        String valueName = FileUtils.getDownloadFileName(contentTitle);
                        requestDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, valueName);

                        downloadReceiver.downloadId = manager.enqueue(requestDownload);
                        downloadReceiver.contentText = valueName;

                        Toast.makeText(ValriVoWebFragment.this.app, content, Toast.LENGTH_SHORT).show();
                        return;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                // This path runs on newer API levels or after a failed request. The system then
                // picks an app to open the URL.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uriForFile);
                ValriVoWebFragment.this.startActivity(intent, null);
            }
        });
        if(url != null) {
            webView.loadUrl(url);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplicationContext();

        CustFlagStore ssoParams = new CustFlagStore(app);

        Bundle data=getArguments();
        // The URL comes from the "ValriVoURL" argument, which ValriVoSsoDialog puts
        // in. If the key is absent, url is null.
        url = data.getString("ValriVoURL");
        String urlMessage = "ValriVoURL" + url;
        MyApplication.logDebug();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity())
                .setCheckedMenuItem(18, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home pops this fragment, which undoes the back-stack entry that ValriVoSsoDialog
                // adds.
                getFragmentManager().popBackStack();
                return true;
        }
        return false;
    }

    /**
     * Handles the chooser result for request code 1, which ValriVoChromeClient starts.
     * Whichever callback is pending is answered exactly once and then cleared. A null answer tells
     * the WebView the choice was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        Uri result = null;

        if (requestCode == 1) {
            if (null != this.fileChooserCallback) {
                // For the single-URI callback, a cancelled result or missing data gives null.
                if(data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                this.fileChooserCallback.onReceiveValue(result);
                this.fileChooserCallback = null;
            } else if (null != this.fileChooserArrayCallback) {
                if (resultCode == Activity.RESULT_OK) {
                    if (null == data) {
                        // no returned data: the photo was taken with the camera
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            // The media scan adds the new photo to the media store, so other apps
                            // can see it.
                            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(cameraPhotoPath)));
                        }
                    } else {
                        // A picked item arrives as the result's data URI. A result that is not OK
                        // leaves results null, which the page treats as a cancel.
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};

                        }

                    }
                }
                this.fileChooserArrayCallback.onReceiveValue(results);
                this.fileChooserArrayCallback = null;
            }
        }
    }
}
