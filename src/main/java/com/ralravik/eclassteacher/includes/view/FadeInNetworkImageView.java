/*
 * Volley NetworkImageView that shows each bitmap with a 250 ms cross-fade from transparent. A
 * locally loaded bitmap can be queued with setLocalImageBitmap, which sets pendingFadeIn and
 * requests a layout; onLayout then applies it through setImageBitmap. setImageUrl clears
 * pendingFadeIn, so a network load supersedes a queued local image.
 */
package com.ralravik.eclassteacher.includes.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    /**
     * Set only by a non-null local bitmap and cleared only by setImageUrl, so while it is true
     * every layout pass reapplies localImage.
     */
    public boolean pendingFadeIn;
    public Bitmap localImage;

    public FadeInNetworkImageView(Context context) {
        super(context);
        initView();
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Extra initialisation hook called by every constructor; empty here.
     */
    public void initView() {}

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        pendingFadeIn = false;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (pendingFadeIn) {
            setImageBitmap(localImage);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Layer 0 is transparent and layer 1 holds the bitmap, so running the transition fades the
        // image in over an empty background.
        TransitionDrawable td =  new TransitionDrawable(new Drawable[] {
            new ColorDrawable(getResources().getColor(android.R.color.transparent)),
            new BitmapDrawable(getContext().getResources(), bm)
        });

        setImageDrawable(td);
        // Cross-fade must be on before startTransition so that the first layer fades out while the
        // bitmap fades in.
        td.setCrossFadeEnabled(true);
        td.startTransition(250);
    }

    /**
     * Stores a locally loaded bitmap and shows it with a fade-in on the next layout pass.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            pendingFadeIn = true;
        }
        localImage = bitmap;

        requestLayout();
    }
}
