/*
 * Builds a notice as a BaseRecord of kind 7, either from explicit values or from a JSON object. It
 * keeps the notice id, number, title as the shared label, start and end times, sign URL, and the
 * counts of all and signed students. The start time is also copied into the shared timestamp.
 */
package app.model;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.FileUtils;

public class Notice extends BaseRecord {
    public int sequence;
    public int noticeId;
    public String noticeNumber;
    public Timestamp startDate;
    public Timestamp endDate;
    public String signUrl;
    public int allStudents;
    public int signedStudents;

    public Notice(int rank, String label, String noticeNumber, int sequence, int noticeId, Timestamp dateStart, Timestamp dateEnd, String signUrl, int allStudents, int signedStudents) {
        super(7);
        this.rank = rank;
        this.kind = 7;
        this.label = label;
        this.sequence = sequence;
        this.noticeId = noticeId;
        this.noticeNumber = noticeNumber;
        this.startDate = dateStart;
        // The shared timestamp refers to the same Timestamp object as startDate, so changing one
        // with setTime changes both.
        this.timestamp = dateStart;
        this.endDate = dateEnd;
        this.signUrl = signUrl;
        this.allStudents = allStudents;
        this.signedStudents = signedStudents;
    }

    /**
     * rank is not set here and stays 0; only the value constructor assigns it.
     */
    public Notice(int sequence, JSONObject json, String type) throws JSONException {
        super(7);
        FileUtils.getLanguage();
        String noticeTitle = json.getString("Title");
        if (type != null) {
            boolean isAdvice = type.equals("1");
        }
        int noticeId = json.getInt("NoticeID");
        String noticeNumber = json.getString("NoticeNumber");
        // Unlike in Circular, the dates go to Timestamp.valueOf as given, so DateStart and DateEnd
        // must already include a time; a date-only value throws IllegalArgumentException.
        Timestamp startDate = Timestamp.valueOf(json.getString("DateStart"));
        Timestamp endDate = Timestamp.valueOf(json.getString("DateEnd"));
        String signUrl = json.getString("SignURL");
        // getInt also accepts numeric strings and throws JSONException if the value is not a
        // number.
        int allStudents = json.getInt("AllStudents");
        int signedStudents = json.getInt("SignedStudents");

        MyApplication.isDebugBuild();

        this.sequence = sequence;
        this.noticeId = noticeId;
        this.noticeNumber = noticeNumber;
        this.label = noticeTitle;
        this.startDate = startDate;
        this.timestamp = startDate;
        this.endDate = endDate;
        this.signUrl = signUrl;
        this.allStudents = allStudents;
        this.signedStudents = signedStudents;
    }
}
