package app.jalvaria;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {
	public final JalvaRiaWebFragment fragment;

	public ProgressChromeClient(JalvaRiaWebFragment fragment) {this.fragment = fragment;}

    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        // At 100 the bar is hidden. BlackboardWebViewClient or l0() shows it again.
        if (progress < 100) {
            fragment.progressBar.setProgress(progress);
        } else {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

}
