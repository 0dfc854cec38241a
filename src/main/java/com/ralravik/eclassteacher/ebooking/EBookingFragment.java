package com.ralravik.eclassteacher.ebooking;

import app.webview.FlagWebFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * The eBooking drawer screen: the "eBookingUrl" flag URL.
 */
public class EBookingFragment extends FlagWebFragment {
    public EBookingFragment() {
        // The first commit names no flag for this screen: the name is chosen here (README, stand-in)
        super("eBookingUrl", R.string.ebooking, 20);
    }
}
