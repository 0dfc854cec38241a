/*
 * Routes link taps in the Jalvaria list page. Links to eHWBlackboardlist_new.php are pushed as a
 * new screen through the owning fragment's openPage(). Other links load in place, and when they
 * carry ChosenDate= the date is stored on the fragment for a later openPage(""). The shared
 * progress bar is shown on each navigation and hidden when a page finishes.
 */
package app.jalvaria;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravik.eclassteacher.includes.MyApplication;

public class BlackboardWebViewClient extends WebViewClient{
	public final JalvaRiaWebFragment fragment;

	public BlackboardWebViewClient(JalvaRiaWebFragment fragment) {this.fragment = fragment;}

	public boolean shouldOverrideUrlLoading(WebView view, String url){

		fragment.progressBar.setVisibility(View.VISIBLE);
		if (url.contains("eHWBlackboardlist_new.php")) {
			fragment.openPage(url);
			MyApplication.isDebugBuild();
			return true;
		} else {
			int dateStart = url.indexOf("ChosenDate=");
            if (url.contains("ChosenDate=")) {
				// Takes everything after the 11 characters of "ChosenDate=". Example:
				// "a?ChosenDate=abc&y=1" gives "abc&y=1".
				fragment.chosenDate = url.substring(dateStart + 11);
				String logMessage = "update chosenDate to:" + fragment.chosenDate;
				MyApplication.isDebugBuild();
            }
			return false;
		}
    }

    public void onPageFinished(WebView view, String url){
		fragment.progressBar.setVisibility(View.GONE);
		String logMessage = "onPageFinished url is:" + url;
		MyApplication.isDebugBuild();

    }

}
