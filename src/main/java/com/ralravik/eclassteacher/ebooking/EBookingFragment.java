package com.ralravik.eclassteacher.ebooking;

import app.webview.FlagWebFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * The eBooking drawer screen: the "eBookingUrl" flag URL.
 */
public class EBookingFragment extends FlagWebFragment {
    public EBookingFragment() {
        super("eBookingUrl", R.string.ebooking, 20);
    }
}
