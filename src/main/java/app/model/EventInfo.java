/*
 * Holds one event's identifiers, sort order, title, start time and descriptive text in public
 * fields. Both constructors copy their arguments straight in, with no parsing or checks, so a null
 * title, details or status passes through unchanged and startDate must already be a Timestamp.
 */
package app.model;

import java.sql.Timestamp;

public class EventInfo {
    public int eventId;
    public int sortOrder;
    public String title;
    public Timestamp startDate;
    public String details;
    public String location;
    public String organizer;
    public String status;

    public EventInfo(int id, int eventId, int sortOrder, String title, Timestamp startDate, String details, String location, String organizer, String status) {
        this.eventId = eventId;
        this.sortOrder = sortOrder;
        this.title = title;
        this.startDate = startDate;
        this.details = details;
        this.location = location;
        this.organizer = organizer;
        this.status = status;
    }

    public EventInfo(int eventId, int sortOrder, String title, Timestamp startDate, String details, String location, String organizer, String status) {
        this.eventId = eventId;
        this.sortOrder = sortOrder;
        this.title = title;
        this.startDate = startDate;
        this.details = details;
        this.location = location;
        this.organizer = organizer;
        this.status = status;
    }
}
