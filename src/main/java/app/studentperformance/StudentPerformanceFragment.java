/*
 * Shows the student performance web page for a teacher inside a WebView. onCreate reads
 * AppTeacherID from the arguments, looks up that teacher's studentPerformanceUrl and appends the
 * language parameter. onCreateView then builds the WebView with JavaScript on and no cache, links
 * the progress bar to page loading and loads the address if one was found. The back key runs the
 * page's own goBack() except on the group list page. The home button and onResume cast the host to
 * MainActivity, so it must be one.
 */
package app.studentperformance;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import app.util.AppUtils;
import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.util.regex.Pattern;

/**
 * Shows the student performance page in a WebView, with the address read per teacher in onCreate().
 */
public class StudentPerformanceFragment extends Fragment{

	public MyApplication app;
	public CustFlagStore urlProvider;
	public int teacherId;
	public View rootView;
	public WebView webView;
	public String url;
	public ProgressBar progressBar;


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		// Fragment View 開始
		rootView = inflater.inflate(R.layout.fragment_student_performance_webview, container, false);
		// Linked xml
		progressBar = (ProgressBar)rootView.findViewById(R.id.pb_student_performance_webview_progressbar);
		webView = (WebView)rootView.findViewById(R.id.wv_student_performance_webview);
		// Set Toolbar Icon
		Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.student_performance);
		AppUtils.setupToolbar((AppCompatActivity)getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		// Web View 開始
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);

				progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);

				progressBar.setVisibility(View.VISIBLE);
			}
		});
		// Acts only on key-down of back, and only when the WebView has history. A page whose
		// address does not contain "teacher_term_groupList.php" (case ignored) gets its JavaScript
		// goBack() and the key is consumed. On that page, or with no history, false lets the
		// activity handle back.
		webView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					WebView webview = (WebView)v;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()){
						String la = webview.getUrl();
						Boolean isOnPageOne=Pattern.compile("(?i).*"+"teacher_term_groupList.php".toLowerCase()+".*").matcher(la).matches(); 
						if(isOnPageOne){
						}
						else{
							webview.loadUrl("javascript:goBack()");
							return true;
						}
					}
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_NO_CACHE makes each load fetch fresh from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// url is assigned in onCreate().
		if(url != null){
			webView.loadUrl(url);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The application context must be a MyApplication, or this cast throws.
		app = ((MyApplication) getActivity().getApplicationContext());
		urlProvider = new CustFlagStore(app);
		// The arguments must be present; a missing AppTeacherID key reads as 0.
		teacherId = getArguments().getInt("AppTeacherID");
		url = urlProvider.findUrl(teacherId, "studentPerformanceUrl");
		FileUtils.getLanguage();
		// A null address stays null, so onCreateView loads nothing. Otherwise the stored address
		// must already hold a query string, because the parameter is joined with "&".
		if(url != null) url = url + "&parLang=zh_TW";
		AppUtils.newStringBuilder("studentPerformanceURL:").append(url).toString();
		MyApplication.isDebugBuild();
	}



	//Action Bar 開始
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		// The toolbar's home icon closes MainActivity's drawer and consumes the item.
		case android.R.id.home:
			((MainActivity)getActivity()).closeDrawer();
			return true;
		default:// User's action not recognized.
			return false;
		}
	}
	@Override
	public void onResume(){
		// Each return to the foreground re-marks this screen's entry in MainActivity's menu.
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(10, 0);
	}
	//Action Bar 結束
}
// Student Performance 結束
