/*
 * A RelativeLayout that shows the view_no_photo layout as its contents. Each constructor passes
 * its arguments to the matching RelativeLayout constructor and then inflates that layout, so it
 * works both from code and from XML.
 */
package com.ralravik.eclassteacher.zenvetia2;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ralravik.eClassTeacherTW.R;

public class NoPhotoView extends RelativeLayout {

    public NoPhotoView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public NoPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public NoPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * This constructor's super call exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public NoPhotoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    public final void inflateLayout(Context context) {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)context.getSystemService(inflater);
        // Passing this with attachToRoot true adds the inflated views directly as children of this
        // layout.
        li.inflate(R.layout.view_no_photo, this, true);
    }
}
