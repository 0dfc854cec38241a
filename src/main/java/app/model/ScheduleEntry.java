/*
 * Represents one timetable slot as a BaseRecord of kind 1: room, lesson number, subject and
 * teacher codes, start and end time strings, event time and capacity. Both constructors copy the
 * subject code into the shared label and the event time into the shared timestamp.
 */
package app.model;

import java.sql.Timestamp;

public class ScheduleEntry extends BaseRecord {
    public int roomId;
    public int lessonNo;
    public String subjectCode;
    public String teacherCode;
    public String startTime;
    public String endTime;
    public Timestamp eventTime;
    public int capacity;

    public ScheduleEntry(int id, int roomId, int lessonNo, String subjectCode, String teacherCode, String startTime, String endTime, Timestamp eventTime, int capacity) {
        super(1);
        this.roomId = roomId;
        this.lessonNo = lessonNo;
        this.subjectCode = subjectCode;
        // The subject code doubles as the shared label, so code that reads only BaseRecord fields
        // sees it.
        this.label = subjectCode;
        this.teacherCode = teacherCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventTime = eventTime;
        // timestamp and eventTime refer to the same Timestamp object, so changing one with setTime
        // changes both.
        this.timestamp = eventTime;
        this.capacity = capacity;
    }
    public ScheduleEntry(int roomId, int lessonNo, String subjectCode, String teacherCode, String startTime, String endTime, Timestamp eventTime, int capacity) {
        super(1);
        this.roomId = roomId;
        this.lessonNo = lessonNo;
        this.subjectCode = subjectCode;
        this.label = subjectCode;
        this.teacherCode = teacherCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventTime = eventTime;
        this.timestamp = eventTime;
        this.capacity = capacity;
    }
}
