/*
 * Shows a photo's detail page in a WebView. onCreate reads the local photo, account and teacher
 * ids from the arguments and loads the Photo from the local database. onCreateView then builds the
 * WebView, takes the base URL from the teacher's "photoInforUrl" flag, and appends the photo's
 * server id and a language parameter. A WebChromeClient drives the progress bar while the page
 * loads.
 */
package app.zenvetia.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.Photo;

import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * 相片詳細資訊頁面（PhotoInfoFragment）
 * ---------------------------------------------------------
 * 以 WebView 顯示相片的網頁化詳細資訊，
 * Fragment 本身負責：
 *  - 從 Bundle 接收必要參數（相片/帳號/老師）
 *  - 依參數從資料庫取回相片資料
 *  - 以旗標提供的 URL 加上相片 ID 與語言，載入 WebView
 *  - 呈現載入進度
 */
public class PhotoInfoFragment extends Fragment
{
    // ──────────────────────────────────────────────────────
    // UI 元件
    // ──────────────────────────────────────────────────────
    public WebView webView;
    public ProgressBar progressBar;

    // ──────────────────────────────────────────────────────
    // 由 Bundle 帶入的識別參數
    // ──────────────────────────────────────────────────────
    public int photoId;   // 本地資料庫的相片 ID（AppPhotoID）
    public int accountId;
    /**
     * Keys the photoInforUrl flag lookup in onCreateView, and is -1 when the argument is missing.
     */
    public int teacherId;

    // ──────────────────────────────────────────────────────
    // 業務資料
    // ──────────────────────────────────────────────────────
    public Photo photo;
    public AlbumPhotoDatabase database;

    public MyApplication app;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    )
    {
        View view = inflater.inflate(R.layout.fragment_dc2_more_info, container, false);

        // 取得 UI 參照
        webView = view.findViewById(R.id.web_view);
        progressBar = view.findViewById(R.id.progress_bar);

        // 預設使用內建 WebViewClient 以支援站內跳轉
        webView.setWebViewClient(new WebViewClient());
        // Taking focus lets the page receive key input, such as typing into form fields.
        webView.requestFocus();

        // 以 ChromeClient 回報載入進度（用於更新 ProgressBar）
        webView.setWebChromeClient(
            new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int progress)
                {
                    super.onProgressChanged(view, progress);
                    // Once progress reaches 100 the bar is hidden until a later load in this view.
                    if(progress < 100)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);
                    }
                    else
                    {
                        // 完成載入後隱藏進度條
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        );

        // WebSettings 調整：啟用 JS / DOM Storage / 檔案存取等
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // The app cache and the HTTP cache are both turned off, so every load fetches the page
        // again.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pinch zoom is enabled, while the on-screen zoom buttons are hidden by
        // setDisplayZoomControls(false).
        webView.getSettings().setBuiltInZoomControls(true);

        int sdkInt = Build.VERSION.SDK_INT;
        webView.getSettings().setDisplayZoomControls(false);

        // ──────────────────────────────────────────────────────
        // 以 CustFlagStore 取得相片詳情 URL
        // ──────────────────────────────────────────────────────
        String flagValue;
        CustFlagStore sql = new CustFlagStore(getActivity());
        // Keyed by the teacherId that onCreate read from the arguments, which runs before this
        // method.
        flagValue = sql.findUrl(teacherId, "photoInforUrl");

        // 最終 URL：帶入相片 ID（後端的 photoID），以及語言
        // 注意：這裡用的是後端相片 ID，而非本地資料庫流水號

        FileUtils.getLanguage();
        // Example: server photoId 345 appends "&photoID=345&parLang=zh" to the flag URL. This
        // needs photo to be set, which only happens for an AppPhotoID argument other than -1.
        String url = flagValue + "&photoID=" + photo.photoId + "&parLang=zh";

        webView.loadUrl(url);
        return view;
    }


    /**
     * onCreate：初始化資源/資料
     * --------------------------------------------------
     * 1) 解析 Arguments 取得本頁需要的識別資訊
     * 2) 取得資料庫與 DAO
     * 3) 依 photoId 從本地資料庫取回 Photo 物件
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            // -1 marks a missing argument, and only a real id triggers the database lookup below.
            photoId= arguments.getInt("AppPhotoID",-1);
            accountId = arguments.getInt("AppAccountID",-1);
            teacherId = arguments.getInt("AppTeacherID",-1);

            // 取得應用程式級物件與 DAO
            app = (MyApplication) getActivity().getApplicationContext();
            AccountDao accountDao = new AccountDao(getActivity());
            TeacherDao teacherDao = new TeacherDao(getActivity());
            database = new AlbumPhotoDatabase(getActivity());

            accountDao.getSchoolByCode(accountDao.getAccount(accountId).endDate);
            teacherDao.getTeacherById(teacherId);

            // 以本地資料庫 photoId 取回相片資料
            if(photoId != -1)
            {
                photo = database.getPhoto(photoId);
            }
        }

        FileUtils.applyLocale(app);
    }
}
