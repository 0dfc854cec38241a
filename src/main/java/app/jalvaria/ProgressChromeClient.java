/*
 * Mirrors a WebView's load progress on the given ProgressBar: the bar is shown and updated below
 * 100 and hidden at 100.
 */
package app.jalvaria;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ProgressChromeClient extends WebChromeClient {
	public final ProgressBar progressBar;

	public ProgressChromeClient(ProgressBar progressBar) {this.progressBar = progressBar;}

    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        // At 100 the bar is hidden; the next load shows it again.
        if (progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

}
