/*
 * Shows a stored per-teacher page in a WebView, with two tab buttons that switch the page between
 * a club view and an activity view through the charactor query value. onCreate() builds baseUrl
 * from the stored "obreTixUrl" with a fixed language. onCreateView() selects the club tab and
 * loads it, and onClick() restyles both buttons and loads the chosen tab. After each completed
 * load, the page's file name sets attendanceMode and the tab row's visibility.
 */
package app.obretix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.database.CustFlagStore;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("SetJavaScriptEnabled")
public class ObreTixFragment extends Fragment implements View.OnClickListener{
    //初始化
    public View rootView;
    public MyApplication app;
    public ProgressBar progressBar;
    public WebView webView;
    public CustFlagStore settings;
    public LinearLayout buttonLayout;
    /**
     * True only after take_attendance.php finishes loading and false after attendance_list.php;
     * other pages leave it unchanged. It controls whether back walks the page history.
     */
    public Boolean attendanceMode = false;
    /**
     * baseUrl is the stored address plus the language; currentUrl is baseUrl plus the selected
     * tab's charactor value.
     */
    public String baseUrl, currentUrl;
    public int teacherId;
    public Button clubButton, activityButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Load Layout
        rootView = inflater.inflate(R.layout.fragment_obretix, container, false);

        // Init Button
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.ll_obreTix);
        clubButton = (Button) rootView.findViewById(R.id.b_obreTix_club);
        activityButton = (Button) rootView.findViewById(R.id.b_obreTix_activity);
        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.obretix);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolBar, R.drawable.ic_menu_white_24dp, true);
        // The club tab starts selected to match the initial currentUrl below. baseUrl must already
        // have been set by onCreate().
        clubButton.setBackgroundResource(R.color.light_grey);
        clubButton.setTextColor(getResources().getColor(R.color.black));
        // If no address was stored, currentUrl stays null and the guarded load at the end of this
        // method does nothing.
        if (baseUrl != null) currentUrl = baseUrl + "&charactor=club";
        clubButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);

        // Init WebView
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_obreTix_webview_progressbar);
        webView = (WebView) rootView.findViewById(R.id.wv_obreTix_webview);

        // Set WebView Settings
        webView.requestFocus();
        // This callback only updates or hides the bar; onClick() is what makes it visible again
        // before a tab load.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress < 100) {
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Back walks the WebView history only in attendance mode. Otherwise it returns false and
        // the activity handles the key.
        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (attendanceMode && webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadingUrl) {
                // Acts only once the WebView reports the load complete. Example:
                // "a/b/take_attendance.php?id=5" splits on "?" to "a/b/take_attendance.php", and
                // the last "/" segment is "take_attendance.php".
                if((webView.getProgress() == 100)) {
                    String[] strArray = loadingUrl.split("\\?");
                    String path = strArray[0];
                    String[] tempStr = path.split("/");
                    String fileName = tempStr[tempStr.length - 1].trim();
                    MyApplication.isDebugBuild();

                    // The tab row is hidden while taking attendance, and shown again when the
                    // attendance list returns.
                    if (fileName.equals("take_attendance.php")){
                        buttonLayout.setVisibility(View.GONE);
                        attendanceMode = true;
                    }
                    if (fileName.equals("attendance_list.php")){
                        buttonLayout.setVisibility(View.VISIBLE);
                        attendanceMode = false;
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
                // Every link is loaded in this WebView, so the file-name check above sees each
                // page.
                view.loadUrl(loadingUrl);
                return true;
            }
        });

        // Set WebView Settings
        webView.getSettings().setJavaScriptEnabled(true); //When You Need to Enable Javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //When set a javascript popup window
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set Url
        if (currentUrl != null) webView.loadUrl(currentUrl); //Set Url

        // Return View
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Get Arg from other class
        app = (MyApplication) getActivity().getApplicationContext();
        settings = new CustFlagStore(app);
        Bundle bundle = this.getArguments();
        bundle.getInt("AppAccountID");
        teacherId = bundle.getInt("AppTeacherID");

        // Get Url
        FileUtils.applyLocale(app);
        // Example: stored "S" gives baseUrl "S&parLang=zh_TW". A null lookup leaves baseUrl null.
        String url = settings.findUrl(teacherId, "obreTixUrl");
        FileUtils.getLanguage();
        if (url != null) baseUrl = url + "&parLang=zh_TW";

        MyApplication.isDebugBuild();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity) getActivity()).setSelectedModule(11, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).openDrawer();
                return true;
        }
        return false;
    }
    //點擊課後活動的Button出現反應
    @Override
    public void onClick(View v) {
        // initialize the button
        clubButton.setBackgroundResource(R.color.actionbar_color);
        clubButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
        activityButton.setBackgroundResource(R.color.actionbar_color);
        activityButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
        // show the button click action
        v.setBackgroundResource(R.color.light_grey);
        ((Button) v).setTextColor(getResources().getColor(R.color.black));
        // The chrome client hides the bar again when this load reaches 100.
        progressBar.setVisibility(View.VISIBLE);
        switch (v.getId()) {
            case R.id.b_obreTix_club:
                currentUrl = baseUrl + "&charactor=club";
                break;
            case R.id.b_obreTix_activity:
                currentUrl = baseUrl + "&charactor=activity";
                break;
            // Any other view keeps currentUrl as it is, so the current tab reloads.
            default:
                break;
        }
        webView.loadUrl(currentUrl);
    }
}
