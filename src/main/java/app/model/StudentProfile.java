/*
 * Holds a student's identity (id, name, code, grade, sequence, room) and, when built with one of
 * the longer constructors, a lesson's class, subject, teacher, start and end times, date and
 * remark. Each of the three constructors fills a different subset of fields, and whatever is not
 * passed stays null or 0. The getters return fields as stored.
 */
package app.model;

import app.util.FileUtils;

public class StudentProfile {
    public int studentId;
    public String name;
    public String code;
    public int grade;
    public int sequence;
    public String room;

    public String getName() {
        // Unlike most getters here, this one calls FileUtils.getLanguage() before returning.
        FileUtils.getLanguage();
        return name;
    }

    public String teacherName;
    public String subject;
    public String className;
    public String startTime;
    public String endTime;
    public String date;
    public String remark;

    /**
     * endTime comes before startTime in the parameter list, so callers must pass the end time
     * first; the body assigns each to its own field.
     */
    public StudentProfile(int studentId, String name, String code, int grade, int sequence, String room, String className, String endTime, String startTime, String date, String teacherName, String subject, String remark) {
        this.studentId = studentId;
        this.name = name;
        this.code = code;
        this.grade = grade;
        this.sequence = sequence;
        this.room = room;
        this.teacherName = teacherName;
        this.subject = subject;
        this.className = className;
        this.startTime = startTime;
        this.endTime = endTime;
        this.date = date;
        this.remark = remark;
    }

    /**
     * Same as the constructor above, with studentId left at 0.
     */
    public StudentProfile( String name, String code, int grade, int sequence, String room, String className, String endTime, String startTime, String date, String teacherName, String subject, String remark) {
        this.name = name;
        this.code = code;
        this.grade = grade;
        this.sequence = sequence;
        this.room = room;
        this.teacherName = teacherName;
        this.subject = subject;
        this.className = className;
        this.startTime = startTime;
        this.endTime = endTime;
        this.date = date;
        this.remark = remark;
    }

    /**
     * Fills only the identity fields. teacherName, subject, className, the times, date and remark
     * stay null, so their getters return null.
     */
    public StudentProfile(int studentId, String name, String code, int grade, int sequence, String room) {
        this.studentId = studentId;
        this.name = name;
        this.code = code;
        this.grade = grade;
        this.sequence = sequence;
        this.room = room;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getClassName() {
        return className;
    }

    public String getRemark() {
        return remark;
    }

    public String getRoom() {
        return room;
    }

    public String getCode() {
        return code;
    }

    public int getGrade() {
        return grade;
    }

    public String getDate() {
        return date;
    }

    public String getSubject() {
        // The language lookup does not alter the result; subject is returned as stored.
        FileUtils.getLanguage();
        return subject;
    }
}
