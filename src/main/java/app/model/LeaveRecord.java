/*
 * Holds a leave application's reference, title, status code, start and end date strings and day
 * count, with getters and setters for a few of them.
 */
package app.model;

public class LeaveRecord {
    public String reference;
    public String title;
    public int status;
    public String startDate;
    public String endDate;
    public int days;

    public LeaveRecord(int status, String reference, String title, String startDate, String endDate, int days) {
        this.reference = reference;
        this.title = title;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.days = days;
    }

    /**
     * status and days stay 0 here; setDays can fill in the count afterwards.
     */
    public LeaveRecord(String reference, String title, String startDate, String endDate) {
        this.reference = reference;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
    }
    /**
     * Builds an empty record for setReference, setDays or direct field writes to fill.
     */
    public LeaveRecord() {
    }

    public int getStatus() {
        return status;
    }
    public void setDays(int days) {
        this.days = days;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public String getEndDate() {
        return endDate;
    }
}
