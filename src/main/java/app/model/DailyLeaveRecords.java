/*
 * Gathers the leave entries of one date by turning each object in the JSON "Records" array into a
 * LeaveDetail, kept in array order.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyLeaveRecords {
    public String recordDate;
    public ArrayList<LeaveDetail> records;

    public DailyLeaveRecords(int studentId, JSONObject json) throws JSONException {
        String recordDate = json.getString("RecordDate");
        JSONArray recordsJson = json.getJSONArray("Records");
        ArrayList<LeaveDetail> records = new ArrayList<>();
        // An empty Records array gives an empty list. Any entry that fails to parse throws, and
        // the whole day is discarded.
        for (int i = 0; i < recordsJson.length(); ++i) {
            JSONObject recordJson = recordsJson.getJSONObject(i);
            records.add(new LeaveDetail(recordJson));
        }
        this.recordDate = recordDate;
        this.records = records;
    }
}
