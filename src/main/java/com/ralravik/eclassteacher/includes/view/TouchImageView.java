package com.ralravik.eclassteacher.includes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.volley.toolbox.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * An image the user can zoom and pan, loaded from a URL through Volley's ImageLoader as
 * NetworkImageView does. A single tap counts as a click, so click listeners still work.
 */
public class TouchImageView extends ImageViewTouch {

    public int defaultImageResId;
    public ImageLoader.ImageContainer imageContainer;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The image shown until the one from the URL arrives.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Drops the request of an earlier URL, then loads this one.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        imageContainer = imageLoader.get(url, ImageLoader.getImageListener(this, defaultImageResId, 0));
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        performClick();
        return super.onSingleTapConfirmed(e);
    }
}
