/*
 * Replaces the stored circulars for the owning fragment's teacher with the fetched list on a
 * background thread. Once done, on the main thread, it asks the parent pager to refresh.
 */
package app.lantero;

import android.os.AsyncTask;

import app.model.Circular;

import java.util.ArrayList;

public class SaveNoticesTask extends AsyncTask<String, String, String> {

    private final LanteroListFragment owner;
    private final ArrayList circulars;

    public SaveNoticesTask(LanteroListFragment fragment, ArrayList<Circular> list) {
        owner = fragment;
        circulars = list;
    }

    protected String doInBackground(String... params) {
        owner.circularDao.replaceCirculars(circulars, owner.teacherId);
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        LanteroListFragment.refreshParentList(owner);
    }

}
