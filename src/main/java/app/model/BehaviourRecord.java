/*
 * Builds a behaviour entry as a BaseRecord of kind 8, either from a JSON object read key by key or
 * from explicit values. Only the explicit-value constructors fill the shared label and timestamp.
 * The label is "behaviourOne - behaviourTwo" when characteristic is "log" and statusName
 * otherwise. The timestamp is recordDate at midnight.
 */
package app.model;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviourRecord extends BaseRecord {
    public int recordId;
    public String recordDate;
    public String recordTime;
    public String statusName;
    public String characteristic;
    public String colour;
    public String behaviourOne;
    public String behaviourTwo;
    public String duration;
    public String url;
    public String studentName;
    public String className;
    public int sortOrder;
    public int studentId;

    // kind: 8
    public BehaviourRecord(int sortOrder, JSONObject json) throws JSONException {
        super(8);
        // Each key is read with getInt or getString, which throw JSONException when a key is
        // absent, so one missing field aborts the whole record; the key spellings must match the
        // incoming JSON exactly.
        int recordId = json.getInt("RecordID");
        String recordDate = json.getString("RecordDate");
        String recordTime = json.getString("RecordTime");
        String statusName = json.getString("StatusName");
        String characteristic = json.getString("charactor");
        String colour = json.getString("Color");
        String behaviourOne = json.getString("BehaviourOne");
        String behaviourTwo = json.getString("BehaviourTwo");
        String duration = json.getString("Duration");
        String url = json.getString("url");
        String studentName = json.getString("Name");
        String className = json.getString("ClassName");
        // This constructor sets neither label nor timestamp, so both stay null, and studentId
        // stays 0.
        this.sortOrder = sortOrder;
        this.recordId = recordId;
        this.recordDate = recordDate;
        this.recordTime = recordTime;
        this.statusName = statusName;
        this.characteristic = characteristic;
        this.colour = colour;
        this.behaviourOne = behaviourOne;
        this.behaviourTwo = behaviourTwo;
        this.duration = duration;
        this.url = url;
        this.studentName = studentName;
        this.className = className;
    }

    public BehaviourRecord(int studentId, int recordId, String recordDate, String recordTime, String statusName, String characteristic, String colour, String behaviourOne, String behaviourTwo, String duration, String url, String studentName, String className, int sortOrder) {
        super(8);
        // characteristic.equals throws NullPointerException when characteristic is null, while the
        // constructor below uses "log".equals and treats null as the non-log case.
        if (characteristic.equals("log")) {
            // For example, behaviourOne "Late" and behaviourTwo "Warning" give the label "Late -
            // Warning".
            this.label = behaviourOne + " - " + behaviourTwo;
        } else {
            this.label = statusName;
        }
        // recordDate is expected as year-month-day; appending a midnight time lets the one
        // date-time pattern parse it, read in the default time zone.
        String datetime = recordDate + " 00:00:00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts as the current time, so if parsing fails the timestamp falls back to the moment
        // of construction rather than staying null.
        Date parsed = new Date();
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; ParseException comes only when the text does not match the pattern at all.
            parsed = format.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.timestamp = new Timestamp(parsed.getTime());

        this.sortOrder = sortOrder;
        this.recordId = recordId;
        this.recordDate = recordDate;
        this.recordTime = recordTime;
        this.statusName = statusName;
        this.characteristic = characteristic;
        this.colour = colour;
        this.behaviourOne = behaviourOne;
        this.behaviourTwo = behaviourTwo;
        this.duration = duration;
        this.url = url;
        this.studentName = studentName;
        this.className = className;
        this.studentId = studentId;
    }

    /**
     * Same as the constructor above, except studentId stays 0 and a null characteristic yields the
     * statusName label instead of throwing.
     */
    public BehaviourRecord(int recordId, String recordDate, String recordTime, String statusName, String characteristic, String colour, String behaviourOne, String behaviourTwo, String duration, String url, String studentName, String className, int sortOrder) {
        super(8);
        if ("log".equals(characteristic)) {
            this.label = behaviourOne + " - " + behaviourTwo;
        } else {
            this.label = statusName;
        }
        String datetime = recordDate + " 00:00:00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsed = new Date();
        try {
            parsed = format.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.timestamp = new Timestamp(parsed.getTime());

        this.recordId = recordId;
        this.recordDate = recordDate;
        this.recordTime = recordTime;
        this.statusName = statusName;
        this.characteristic = characteristic;
        this.colour = colour;
        this.behaviourOne = behaviourOne;
        this.behaviourTwo = behaviourTwo;
        this.duration = duration;
        this.url = url;
        this.studentName = studentName;
        this.className = className;
        this.sortOrder = sortOrder;
    }
}
