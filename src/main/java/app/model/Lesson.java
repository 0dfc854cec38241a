package app.model;

import java.sql.Timestamp;

/**
 * Kind 0 record. The static defaults are shared by every instance, and nothing here assigns them.
 */
public class Lesson extends BaseRecord {
    public static int defaultLimit;
    public static int defaultPeriod;
    public int classId;
    public int periodNo;
    public String dayName;
    public int capacity;
    public int sequence;
    public String startTime;
    public String endTime;
    public String teacherName;

    public Lesson(int rank, int classId, int classType, String className, int dayNo, String dayName, String teacherName, Timestamp timestamp, int period, int capacity, String startTime, String endTime, String remark) {
        super(0);
        this.rank = rank;
        this.classId = classId;
        this.periodNo = classType;
        this.dayName = className;
        this.capacity = dayNo;
        this.label = dayName;
        this.detail = teacherName;
        this.timestamp = timestamp;
        this.sequence = period;
        this.startTime = startTime;
        this.endTime = endTime;
        this.teacherName = remark;
    }

    /**
     * Same as the constructor above, but rank stays 0.
     */
    public Lesson(int classId, int classType, String className, int dayNo, String dayName, String teacherName, Timestamp timestamp, int period, int capacity, String startTime, String endTime, String remark) {
        super(0);
        this.classId = classId;
        this.periodNo = classType;
        this.dayName = className;
        this.capacity = dayNo;
        this.label = dayName;
        this.detail = teacherName;
        this.timestamp = timestamp;
        this.sequence = period;
        this.startTime = startTime;
        this.endTime = endTime;
        this.teacherName = remark;
    }
}
