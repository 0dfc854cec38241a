/*
 * Creates the RsaCipher used by the later login check, then sends the school-list request from a
 * background thread, in that order.
 */
package com.ralravik.eclassteacher.login;

import android.os.AsyncTask;

import app.crypto.RsaCipher;

public class LoadingTask extends AsyncTask<Void, Void, Void> {

    private final LoadingActivity activity;

    public LoadingTask(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public Void doInBackground(Void... params) {
        activity.schoolData = new RsaCipher();
        activity.requestSchoolList();
        return null;
    }
}
