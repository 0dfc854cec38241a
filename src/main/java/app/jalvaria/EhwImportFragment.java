/*
 * Shows a homework import page in a WebView with two tabs. The photo tab loads the passed URL. The
 * item tab loads a list or new-item URL built from teacher-specific addresses plus the date and
 * class filters found in the passed URL. onCreate reads the arguments and builds these URLs before
 * onCreateView wires the WebView, its web and chrome clients, the tab buttons and the back key.
 * The chrome client stores the page's file callback and camera path here, and onActivityResult
 * answers that callback, first writing a rotated copy of a camera photo. A "new" menu entry, shown
 * on the item tab when a class filter exists, opens a separate new-item fragment.
 */
package app.jalvaria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.ui.base.OrientationFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import app.util.FileUtils;

import app.util.AppUtils;

import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class EhwImportFragment extends OrientationFragment {
    public Bundle args;
    public MyApplication app;
    public String currentUrl;
    public int teacherId;
    public CustFlagStore urlProvider;
    public WebView webView;
    public ProgressBar progressBar;
    public View rootView;
    public Button photoButton, itemButton;
    /**
     * "file:" path of the last capture, set by the chrome client and replaced by the rotated
     * copy's path once the result arrives.
     */
    public String cameraImagePath;
    /**
     * Only one of the two callbacks is answered per result, and this single-URI one is checked
     * first.
     */
    public ValueCallback<Uri> fileCallback;
    public ValueCallback<Uri[]> filesCallback;
    /**
     * Read by onPrepareOptionsMenu to show and enable the new-item entry.
     */
    public boolean menuEnabled = false;
    public String newItemUrl, itemListUrl, filteredUrl;
    public String chosenDate = "";
    public String classId = "";
    public String extraQuery = "";
    /**
     * Taken from the arguments for the first view, then set to true so later view creations open
     * on the item tab.
     */
    public boolean showItemTab = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ehw_import_new, container, false);
        webView = rootView.findViewById(R.id.wv_ehw_import_new_webview);

        Toolbar popUpToolBar = rootView.findViewById(R.id.toolbar);
        popUpToolBar.setTitle(R.string.jalvaria_import);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), popUpToolBar, R.drawable.ic_arrow_back_white_24dp, true);

        webView.requestFocus();
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(true);
        // Pinch zoom stays available without the on-screen zoom buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSetting.setDisplayZoomControls(false);
        // Remote inspection of web content is turned on only in debuggable builds from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebViewClient(new EhwImportWebViewClient(this));
        webView.setWebChromeClient(new EhwImportChromeClient(this));
        progressBar = rootView.findViewById(R.id.pb_ehw_import_new_webview_progressbar);

        photoButton = rootView.findViewById(R.id.b_jalvaria_import_photo);
        itemButton = rootView.findViewById(R.id.b_jalvaria_import_item);

        photoButton.setBackgroundResource(R.color.light_grey);
        photoButton.setTextColor(getResources().getColor(R.color.black));

        // The tab whose page is shown gets grey with black text, and the other keeps the toolbar
        // color with blue text.
        if (showItemTab) {
            itemButton.setBackgroundResource(R.color.light_grey);
            itemButton.setTextColor(getResources().getColor(R.color.black));
            photoButton.setBackgroundResource(R.color.actionbar_color);
            photoButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
        } else {
            photoButton.setBackgroundResource(R.color.light_grey);
            photoButton.setTextColor(getResources().getColor(R.color.black));
            itemButton.setBackgroundResource(R.color.actionbar_color);
            itemButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                // On the two list pages Back is not consumed, so it falls to
                                // normal handling instead of stepping through web history.
                                if (!webView.getUrl().contains("eHWItemList.php") && !webView.getUrl().contains("eHWBlackboardlist_new.php")) {
                                    webView.goBack();
                                    return true;
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            // Downloads are handed to whatever app views the URL, outside the WebView.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent, null);
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoButton.setBackgroundResource(R.color.light_grey);
                photoButton.setTextColor(getResources().getColor(R.color.black));
                itemButton.setBackgroundResource(R.color.actionbar_color);
                itemButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
                menuEnabled = false;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                MyApplication.isDebugBuild();
                webView.loadUrl(currentUrl);
            }
        });

        itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemButton.setBackgroundResource(R.color.light_grey);
                itemButton.setTextColor(getResources().getColor(R.color.black));
                photoButton.setBackgroundResource(R.color.actionbar_color);
                photoButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
                // The new-item entry only appears on the item tab when a class filter exists;
                // invalidating the menu makes onPrepareOptionsMenu apply it.
                menuEnabled = !classId.equals("");
                ActivityCompat.invalidateOptionsMenu(getActivity());
                MyApplication.isDebugBuild();
                webView.loadUrl(filteredUrl);
            }
        });

        if (showItemTab) {
            webView.loadUrl(filteredUrl);
        } else {
            webView.loadUrl(currentUrl);
        }
        // From here on a recreated view, such as after returning through the back stack, opens on
        // the item tab.
        showItemTab = true;

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplicationContext();
        // Expects arguments holding "currentURL", "AppTeacherID" and "ShowItem", and onCreateView
        // relies on the URLs built here.
        args = getArguments();
        currentUrl = args.getString("currentURL");
        teacherId = args.getInt("AppTeacherID");
        showItemTab = args.getBoolean("ShowItem");

        MyApplication.isDebugBuild();
        MyApplication.isDebugBuild();
        urlProvider = new CustFlagStore(app);

        newItemUrl = urlProvider.findUrl(teacherId, "eHWItemNewUrl");
        itemListUrl = urlProvider.findUrl(teacherId, "eHWItemListUrl");

        Uri uri = Uri.parse(currentUrl);

        // Each filter found is kept and appended with a leading "&", so ChosenDate=D and ClassID=7
        // give "&ChosenDate=D&ClassID=7".
        if (uri.getQueryParameter("ChosenDate") != null) {
            chosenDate = uri.getQueryParameter("ChosenDate");
            extraQuery += "&ChosenDate=" + chosenDate;
        }
        if (uri.getQueryParameter("ClassID") != null) {
            classId = uri.getQueryParameter("ClassID");
            extraQuery += "&ClassID=" + classId;
        }
        // With a class the item tab lists items, and without one it opens the new-item page; both
        // carry the same filters. In the example filteredUrl is itemListUrl +
        // "&ChosenDate=D&ClassID=7".
        filteredUrl = !classId.equals("") ? (itemListUrl + extraQuery) : (newItemUrl + extraQuery);
        MyApplication.isDebugBuild();
    }

    /**
     * The new-item entry opens JalvaRiaItemNewFragment in fl_main_container. It passes the same
     * teacher and the same date and class filters, plus parLang=zh_TW.
     */
    @SuppressLint("WrongConstant")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.jalvaria_new:
                Bundle bundle = new Bundle();
                // This local lookup shadows the field, so the URL is built afresh with parLang
                // placed before the filters.
                String newItemUrl = urlProvider.findUrl(teacherId, "eHWItemNewUrl");
                FileUtils.getLanguage();
                String url = newItemUrl + "&parLang=zh_TW";

                // Empty filters are left out, so with only ClassID=7 the URL ends in
                // "&parLang=zh_TW&ClassID=7".
                if (!chosenDate.equals(""))
                    url += "&ChosenDate=" + chosenDate;
                if (!classId.equals(""))
                    url += "&ClassID=" + classId;

                bundle.putString("currentURL", url);
                MyApplication.isDebugBuild();
                bundle.putInt("AppTeacherID", teacherId);
                JalvaRiaItemNewFragment ehwItemNewFragment = new JalvaRiaItemNewFragment();
                ehwItemNewFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // fragment open transition
                transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(R.id.fl_main_container, ehwItemNewFragment, null);
                // Hidden beneath it, as JalvaRiaWebFragment.openPage hides the list: this menu's
                // "new" stays off the new item's page.
                transaction.hide(this);
                // Back pops this transaction, removing the new page and showing this fragment
                // again.
                transaction.addToBackStack((String) null);
                transaction.commit();
                MyApplication.isDebugBuild();
                return true;
            case android.R.id.home:
                CustFlagStore.navigateBack();
                return true;
            // Returning false leaves other items to other handlers.
            default:
                return false;
        }
    }

    /**
     * Rotates the whole bitmap about its origin, and createBitmap fits the result to the new
     * bounds, so 90 or 270 degrees turns a 4000x3000 image into 3000x4000. Filtering smooths the
     * resampling.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one the chrome client uses when it starts the chooser.
        if (requestCode == 1) {
            Uri result = null;
            if (fileCallback != null) {
                // A cancelled or empty result gives null to the page.
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                fileCallback.onReceiveValue(result);
                // Cleared after answering so a later chooser does not answer it again.
                fileCallback = null;
            } else if (filesCallback != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    // A camera app writing to EXTRA_OUTPUT returns no data intent, or one without
                    // data, so the result is the upright copy of the photo at the path saved when
                    // the chooser opened.
                    if (intent == null || intent.getDataString() == null) {
                        if (cameraImagePath != null) {
                            try {
                                // If the copy fails, the original capture path remains and is
                                // returned unrotated.
                                cameraImagePath = saveRotatedCopy(cameraImagePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                            // Asks the media scanner to index the saved image.
                            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(cameraImagePath)));
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Any result other than RESULT_OK gives null, which the page takes as a cancel.
                filesCallback.onReceiveValue(results);
                filesCallback = null;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item comes from the menu inflated in onCreateOptionsMenu, and it is hidden and
        // disabled together.
        MenuItem item = menu.findItem(R.id.jalvaria_new);
        item.setEnabled(menuEnabled);
        item.setVisible(menuEnabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.jalvaria_menu_item, menu);
    }

    /**
     * The first decode reads only the image bounds. The same options are then reused for the full
     * decode. Returns the copy's "file:" URI.
     */
    public String saveRotatedCopy(String path) throws IOException {
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Each read opens a new stream because decoding consumes it. The content resolver accepts
        // this "file:" path as well as content URIs.
        InputStream input = getContext().getContentResolver().openInputStream(Uri.parse(path));
        BitmapFactory.decodeStream(input, null, bounds);
        input.close();

        bounds.inJustDecodeBounds = false;
        input = getContext().getContentResolver().openInputStream(Uri.parse(path));
        bitmap = BitmapFactory.decodeStream(input, null, bounds);
        input.close();
        input = getContext().getContentResolver().openInputStream(Uri.parse(path));
        ExifInterface ei = new ExifInterface(input);
        input.close();
        // EXIF orientation codes 6, 8 and 3 map to clockwise turns of 90, 270 and 180 degrees. A
        // "0" tag only turns the image 90 degrees when the device is in portrait.
        if ("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
            bitmap = rotateBitmap(bitmap, 90);
        } else if ("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
            bitmap = rotateBitmap(bitmap, 270);
        } else if ("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
            bitmap = rotateBitmap(bitmap, 180);
        } else if ("0".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION)) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            bitmap = rotateBitmap(bitmap, 90);
        }
        // The prefix is the source's last path segment, so ".../IMG_5.jpg" yields a name of
        // IMG_5.jpg, random digits and ".jpg". createTempFile rejects prefixes shorter than three
        // characters.
        File file = File.createTempFile(path.substring(path.lastIndexOf("/") + 1), ".jpg", getContext().getExternalFilesDir(null));
        // createTempFile already makes an empty file, which is removed here and recreated by the
        // stream.
        if (file.exists())
            file.delete();
        FileOutputStream out = new FileOutputStream(file);
        // The rotation is baked into the pixels and the JPEG is written at full quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
        return "file:" + file.getAbsolutePath();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(9, 0);
    }
}
