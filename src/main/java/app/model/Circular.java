/*
 * Builds a circular as a BaseRecord of kind 2, either from explicit values or from a JSON object.
 * The shared count field carries the sign status, and the shared timestamp is set to the start
 * date. The JSON constructor turns the "Y" flags into 1 or 0.
 */
package app.model;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class Circular extends BaseRecord {
    public int sequence;
    public int circularId;
    public String circularNumber;
    public Timestamp startDate;
    public Timestamp endDate;
    public String signUrl;
    public int allowLateSigning;

    // kind: 2

    public Circular(int rank, String label, String circularNumber, int sequence, int circularId, Timestamp dateStart, Timestamp dateEnd, String signUrl, int signStatus, int allowLateSigning) {
        super(2);
        this.rank = rank;
        this.kind = 2;
        this.label = label;
        // count carries the sign status here; the JSON constructor stores 1 for signed and 0
        // otherwise.
        this.count = signStatus;
        this.sequence = sequence;
        this.circularId = circularId;
        this.circularNumber = circularNumber;
        this.startDate = dateStart;
        this.timestamp = dateStart;
        this.endDate = dateEnd;
        this.signUrl = signUrl;
        this.allowLateSigning = allowLateSigning;
    }

    public Circular(int sequence, JSONObject json) throws JSONException {
        super(2);
        int circularId = json.getInt("CircularID");
        String circularNumber = json.getString("CircularNumber");
        String circularTitle = json.getString("Title");
        // Timestamp.valueOf needs a full date and time, so the date-only values get midnight
        // appended. A malformed date throws IllegalArgumentException, which is not caught here.
        Timestamp startDate = Timestamp.valueOf(json.getString("DateStart") + " 00:00:00");
        Timestamp endDate = Timestamp.valueOf(json.getString("DateEnd") + " 00:00:00");
        // Only the exact string "Y" counts as signed; "y", "N" or any other text gives false.
        boolean isSigned = json.getString("SignStatus").equals("Y");
        if (isSigned) {
            String text = circularTitle + endDate + circularNumber;
            MyApplication.isDebugBuild();
        }
        String signUrl = json.getString("SignURL");
        boolean allowLateSigning = json.getString("AllowLateSigning").equals("Y");
        this.kind=2;
        this.label = circularTitle;
        this.count = (isSigned ? 1 : 0);
        this.sequence = sequence;
        this.circularId = circularId;
        this.circularNumber = circularNumber;
        this.startDate = startDate;
        this.timestamp = startDate;
        this.endDate = endDate;
        this.signUrl = signUrl;
        // Stored as an int flag, 1 for "Y" and 0 for anything else, matching the int parameter of
        // the value constructor.
        this.allowLateSigning = allowLateSigning ? 1 : 0;
    }
}
