/*
 * Shows one teacher's Jalvaria list page and pushes item pages on top of it. onCreate() builds url
 * from the stored "eHWImportUrl" with a fixed zh_TW language, and onCreateView() loads it through
 * BlackboardWebViewClient and ProgressChromeClient, which share this fragment's progressBar.
 * openPage() runs for list links and for the menu's new item. It adds EhwImportFragment above this
 * screen, hides and pauses this one, and sets reloadOnResume so the list refreshes once on return.
 */
package app.jalvaria;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.util.FileUtils;

import app.database.CustFlagStore;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

@SuppressLint("NewApi")
public class JalvaRiaWebFragment extends Fragment {
	//初始化
	public View rootView;
	public ProgressBar progressBar;
	public MyApplication app;
	public String url;
	public WebView webView;
	public CustFlagStore settings;
	public int teacherId;
	/**
	 * Empty until BlackboardWebViewClient records a ChosenDate from a followed link; openPage("")
	 * then adds it to the new-item address.
	 */
	public String chosenDate;
	/**
	 * Set by openPage() and cleared by the next onResume(), so each return from a pushed page
	 * causes exactly one reload.
	 */
	public boolean reloadOnResume;

	//创建fragment_ehw_webview布局文件
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ehw_webview, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_ehw_import_webview_progressbar);
		webView = (WebView) rootView.findViewById(R.id.wv_ehw_import_webview);
		webView.requestFocus();
		//设置、控制Action bar的标题
		Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolBar.setTitle(R.string.jalvaria_import);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolBar, R.drawable.ic_menu_white_24dp, true);
		//Blackboard所显示的内容
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new BlackboardWebViewClient(this));
		webView.setWebChromeClient(new ProgressChromeClient(progressBar));
		//加载Blackboard的地址
		webView.loadUrl(url);
		String logMessage = "onCreateView url is:" + url;
		MyApplication.isDebugBuild();
		return rootView;
	}

	//打开页面显示Blackboard的内容
	public boolean openPage(String openUrl) {
		boolean result = false;
		//将数据与页面的插入参数值
		Bundle bundle = new Bundle();
		if (openUrl.equals("")) {
			openUrl = settings.findUrl(teacherId, "eHWImportAddNewUrl");
			FileUtils.getLanguage();
			openUrl = openUrl + "&parLang=zh_TW";
			String firstURl = openUrl ;
			if (!chosenDate.equals("")){
				openUrl = firstURl + "&ChosenDate=" + chosenDate ;
			}
		}
		bundle.putString("currentURL", openUrl);
		String logMessage = "currentURL is:" + openUrl;
		MyApplication.isDebugBuild();
		bundle.putInt("AppTeacherID", teacherId);
		// Makes onResume() reload the list once on return, so changes made in the pushed page show up.
		reloadOnResume = true;
		//將變數在Fragment之間相互傳遞
		Fragment frag = new EhwImportFragment();
		frag.setArguments(bundle);
		//把EhwImportFragment放入fl_main_container
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Added on top rather than replaced, so this fragment and its WebView page stay in memory
		// beneath the new one.
		transaction.add(R.id.fl_main_container, frag, null);
		// Hidden beneath it, the list's menu no longer takes the new page's "new" (both menus
		// share jalvaria_new); back shows the list again.
		transaction.hide(this);
		// Paused beneath it, so that back resumes the list and onResume reloads it.
		transaction.setMaxLifecycle(this, Lifecycle.State.STARTED);
		// Popping this entry removes the pushed page, and undoes the hide and the lifecycle cap.
		transaction.addToBackStack((String) null);
		transaction.commit();
		result = false;
		return result;
	}

	@Override
	public void onResume(){
		super.onResume();
		((MainActivity)getActivity()).setSelectedModule(9,0);
		MyApplication.isDebugBuild();
		if(reloadOnResume) {
			reloadOnResume = false;
			// Shows the bar right away; ProgressChromeClient hides it again at 100.
			progressBar.setVisibility(View.VISIBLE);
			webView.reload();
		}
	}
	//初始化變數
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		Bundle argBundle = this.getArguments();
		// Get Url
		app = (MyApplication) getActivity().getApplicationContext();
		settings = new CustFlagStore(app);
		teacherId = argBundle.getInt("AppTeacherID");
		String logMessage = "teacherID is:" + teacherId;
		MyApplication.isDebugBuild();
		// Example: stored "S" becomes "S&parLang=zh_TW"; the language here is always zh_TW.
		url = settings.findUrl(teacherId, "eHWImportUrl");
		FileUtils.getLanguage();
		url = url + "&parLang=zh_TW";

		this.setHasOptionsMenu(true);
		// Starts empty, not null, so the equals check in openPage() cannot throw before any date
		// is recorded.
		chosenDate = "";
		reloadOnResume = false;
	}
	//新增、刪除操作系工具
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the menu whose jalvaria_new item is handled in onOptionsItemSelected().
		inflater.inflate(R.menu.jalvaria_menu_item, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()){
			case android.R.id.home:
				((MainActivity) getActivity()).openDrawer();
				result = true;
				break;
			// Passing "" makes openPage() build the new-item address rather than reuse a link.
			case R.id.jalvaria_new:
				openPage("");
				result = true;
				break;
		}
		return result;
	}
}
