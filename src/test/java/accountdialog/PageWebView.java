package accountdialog;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView as a phone's WebView treats it where ShadowWebView does not: postUrl
 * opens the address (the posted form kept), and a "javascript:" URL runs in the page (kept, in
 * order) without becoming the page's address.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public byte[] posted;
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posted = postData;
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        } else {
            super.loadUrl(url);
        }
    }
}
