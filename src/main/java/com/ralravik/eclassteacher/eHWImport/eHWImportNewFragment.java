/*
 * Hosts a WebView that opens on the page URL passed in the launching intent and offers two
 * buttons: one reloads that page and the other loads an import URL derived from it. onCreate reads
 * the currentURL and AppTeacherID extras and looks up two per-teacher URLs through CustFlagStore.
 * It then builds importUrl by appending the ChosenDate and ClassID taken from the current page's
 * query. The WebChromeClient drives the progress bar and answers page file inputs with a chooser
 * that combines the gallery and camera capture. It keeps the page's callback in filePathCallbacks,
 * and onActivityResult with request code 1 delivers the picked or captured URI to that callback
 * and then clears it.
 */
package com.ralravik.eclassteacher.eHWImport;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import app.ui.base.OrientationActivity;
import app.database.CustFlagStore;
import app.jalvaria.JalvaRiaImportWebViewClient;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.IOException;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class eHWImportNewFragment extends OrientationActivity {


    public WebView webView;
    // URL the screen was opened with; the photo button reloads it, and importUrl is derived from
    // its query parameters.
    public String currentUrl;
    // Holds either itemListUrl or newItemUrl with ChosenDate and ClassID appended; the item button
    // loads it.
    public String importUrl;
    public String newItemUrl;
    public String itemListUrl;
    public int teacherId;
    public CustFlagStore urlBuilder;
    public MyApplication appInstance;
    public ProgressBar progressBar;
    public Button itemButton;
    public Button photoButton;
    // Pending file-input callback of the page; onShowFileChooser sets it, and onActivityResult
    // answers and clears it, so at most one is outstanding.
    public ValueCallback<Uri[]> filePathCallbacks;
    // The string 'file:' plus the absolute path of the temp image created for camera capture;
    // onActivityResult uses it when the result carries no data.
    public String cameraPhotoPath;
    public ValueCallback<Uri> fileUploadCallback;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_ehw_import_new);
        // Inflate the layout and initialize the WebView
        webView = (WebView) findViewById(R.id.wv_ehw_import_new_webview);

        progressBar = (ProgressBar) findViewById(R.id.pb_ehw_import_new_webview_progressbar);
        itemButton = (Button) findViewById(R.id.b_jalvaria_import_item);
        photoButton = (Button) findViewById(R.id.b_jalvaria_import_photo);

        // This button reloads the starting page (currentUrl).
        photoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApplication.isDebugBuild();
                webView.loadUrl(currentUrl);
            }
        });

        itemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApplication.isDebugBuild();
                webView.loadUrl(importUrl);
            }
        });

        WebSettings webSettings;
        appInstance = (MyApplication) getApplicationContext();

        //begin usual javascript stuff
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // Remote debugging of page content is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setWebViewClient(new JalvaRiaImportWebViewClient(eHWImportNewFragment.this));
        } else {
            webView.setWebViewClient(new JalvaRiaImportWebViewClient(eHWImportNewFragment.this));
        }
        // This call must follow the findViewById lookup above, because it installs its client on
        // webView.
        setupWebChromeClient();

        //Retrieve Bundle stuff
        Bundle bundle = getIntent().getExtras();

        //set destination page
        currentUrl = bundle.getString("currentURL");

        // getInt returns 0 when AppTeacherID is absent, but the bundle itself must be non-null,
        // because it is dereferenced without a check.
        teacherId = bundle.getInt("AppTeacherID");
        this.urlBuilder = new CustFlagStore(appInstance);
        this.newItemUrl = urlBuilder.findUrl(teacherId, "eHWItemNewUrl");
        this.itemListUrl = urlBuilder.findUrl(teacherId, "eHWItemListUrl");

        // Build the import URL from the current page's ChosenDate and ClassID
        String importtargetURL = "";
        String stpart = "";
        String ndpart = "";
        Uri CurrentUri = Uri.parse(currentUrl);

        // Each parameter found on the current URL is appended again with a leading '&', with
        // ChosenDate first, directly after the stored URL string.
        if (CurrentUri.getQueryParameter("ChosenDate") != null) {
            stpart = stpart + "&ChosenDate=" + CurrentUri.getQueryParameter("ChosenDate");
        }
        if (CurrentUri.getQueryParameter("ClassID") != null) {
            ndpart = CurrentUri.getQueryParameter("ClassID");
            stpart = stpart + "&ClassID=" + ndpart;
        }

        // A ClassID selects the item-list URL; otherwise the new-item URL is used. For example,
        // '?ChosenDate=D&ClassID=7' gives itemListUrl + '&ChosenDate=D&ClassID=7', while
        // '?ChosenDate=D' gives newItemUrl + '&ChosenDate=D'. An empty ClassID value is still
        // appended but counts as absent for this choice.
        if (!ndpart.equals("")) {
            importtargetURL = this.itemListUrl + stpart; //2 ways of building URL
        } else {
            importtargetURL = newItemUrl + stpart; //2 ways of building URL
        }
        importUrl = importtargetURL;

        appInstance.isDebugBuild();
        appInstance.isDebugBuild();
        appInstance.isDebugBuild();
        // The WebView opens on the passed page, not on importUrl.
        webView.loadUrl(currentUrl);

        appInstance.isDebugBuild();
    }


    // Installs the WebChromeClient that shows load progress and serves file inputs through a
    // camera and gallery chooser.
    public void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            // URI handed to the camera app as its output target.
            public Uri photoUri;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; a later page load shows it again.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Cancel any pending chooser callback
                if (eHWImportNewFragment.this.filePathCallbacks != null) {
                    // Answering null tells the WebView that the earlier request ended with no
                    // file, before the new callback replaces it.
                    eHWImportNewFragment.this.filePathCallbacks.onReceiveValue(null);
                }
                eHWImportNewFragment.this.filePathCallbacks = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Camera capture is offered only when some app handles image capture; otherwise
                // the chooser shows only the gallery intent.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(null));
                        takePictureIntent.putExtra("PhotoPath", eHWImportNewFragment.this.cameraPhotoPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        eHWImportNewFragment.this.cameraPhotoPath = "file:"
                                + photoFile.getAbsolutePath();
                        // The camera app receives a content URI from FileProvider with the
                        // authority packageName + '.fileprovider', which the manifest must
                        // declare. Meanwhile cameraPhotoPath keeps the file: form for the result.
                        photoUri = FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".fileprovider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoUri);
                    } else {
                        // If the temp file could not be created, the camera option is dropped.
                        takePictureIntent = null;
                    }
                }
                final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);

                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The gallery intent is the chooser's main target, and the camera intent, if any,
                // is listed beside it as an initial intent.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);



                // onActivityResult matches request code 1 to route the result back to the page.
                startActivityForResult(chooserIntent, 1);

                // Returning true tells the WebView that this client will call filePathCallback
                // itself.
                return true;
            }


        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if (this.fileUploadCallback != null) {
                // A missing intent or a non-OK result yields null, which means a cancelled pick.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                this.fileUploadCallback.onReceiveValue(result);
                this.fileUploadCallback = null;
            } else if (this.filePathCallbacks != null) {

                // Stays null on cancel or when no URI can be found, and the page reads this as no
                // file chosen.
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (this.cameraPhotoPath != null) {
                            // Delivers the file: URI recorded in onShowFileChooser; the scan
                            // broadcast asks the media scanner to index the new image.
                            results = new Uri[]{Uri.parse(this.cameraPhotoPath)};

                            appInstance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse(this.cameraPhotoPath)));

                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            // A gallery pick returns its content URI as the data string.
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                this.filePathCallbacks.onReceiveValue(results);
                // Clearing the callback lets the next file input start fresh and keeps one request
                // from being answered twice.
                this.filePathCallbacks = null;
            }
        }
    }

}
