/*
 * Replaces one teacher's stored behaviour records with the entries of the JSON array that the
 * response handler received. doInBackground runs off the main thread: it reads owner.valriVoList,
 * builds one BehaviourRecord per readable entry, deletes the teacher's stored records and saves
 * the new list. onPostExecute then runs on the main thread and has the fragment reload its records
 * for the current mode and update its empty view, so the UI reads the store only after the write
 * is done.
 */
package app.valrivo;

import android.os.AsyncTask;

import app.model.BehaviourRecord;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ValriVoLoadTask extends AsyncTask<String, Void, String> {
    public final ValriVoResponseHandler owner;

    public ValriVoLoadTask(ValriVoResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public String doInBackground(String... params) {
        final int teacherId = owner.fragment.teacherId;
        JSONArray array = owner.valriVoList;
        List<BehaviourRecord> recordList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An entry missing any key, or with a RecordID that is not an integer, throws
            // JSONException and is skipped, while the other entries still load. Every field except
            // RecordID is read as a string.
            try {
                int recordId = array.getJSONObject(i).getInt("RecordID");
                String recordDate = array.getJSONObject(i).getString("RecordDate");
                String recordTime = array.getJSONObject(i).getString("RecordTime");
                String statusName = array.getJSONObject(i).getString("StatusName");
                String charactor = array.getJSONObject(i).getString("charactor");
                String color = array.getJSONObject(i).getString("Color");
                String behaviourOne = array.getJSONObject(i).getString("BehaviourOne");
                String behaviourTwo = array.getJSONObject(i).getString("BehaviourTwo");
                String duration = array.getJSONObject(i).getString("Duration");
                String url = array.getJSONObject(i).getString("url");
                String studentName = array.getJSONObject(i).getString("Name");
                String className = array.getJSONObject(i).getString("ClassName");
                // teacherId is stamped on every record, so a later delete or read by teacher
                // matches these rows.
                BehaviourRecord item = new BehaviourRecord(recordId, recordDate, recordTime, statusName, charactor, color, behaviourOne, behaviourTwo, duration, url, studentName, className, teacherId);
                recordList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ValriVoFragment fragment = owner.fragment;
        // The delete runs even when the new list is empty, so an empty or fully unreadable array
        // clears the teacher's stored records.
        fragment.valriVoDao.deleteValriVo(fragment.teacherId);
        String refresh = "refresh size is:" + recordList.size();
        MyApplication.logDebug();

        if(!recordList.isEmpty()) {
            owner.fragment.valriVoDao.saveValriVo(recordList);
        }

        // The task returns no result. onPostExecute works from the fragment's fields instead.
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        ValriVoFragment fragment = owner.fragment;
        fragment.loadRecords(fragment.mode);
        fragment.valriVoDao.getValriVo(fragment.teacherId);
        fragment.updateEmptyView();
        MyApplication.logDebug();
    }
}
