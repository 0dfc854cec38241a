/*
 * WebView subclass that passes each scroll change, after WebView's own handling, to one optional
 * listener along with the new horizontal and vertical offsets; the old offsets are not passed on.
 */
package com.ralravik.eclassteacher.imail;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports scroll changes to a callback.
 */
public class ObservableWebView extends WebView {

    /**
     * Single listener; setting a new one replaces the old one, and null turns reporting off.
     */
    public OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int l,
                                int t,
                                int old_l,
                                int old_t) {
        super.onScrollChanged(l, t, old_l, old_t);
        // The super call runs first, so the view finishes its own scroll handling before the
        // listener hears of it; with no listener set, nothing is reported.
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onScroll(l, t);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return onScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Implement in the activity/fragment/view that you want to listen to the webview
     */
    public static interface OnScrollChangedCallback {
        /**
         * l and t are the new left and top scroll offsets of the view, in pixels.
         */
        public void onScroll(int l, int t);
    }
}
