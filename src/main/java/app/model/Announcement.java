/*
 * Holds an announcement's id and text fields; the constructor copies them straight in and getTitle
 * reads the title back.
 */
package app.model;

public class Announcement {
    public int recordId;
    public String title, description, category, status, owner;

    public Announcement(int recordId, String title, String description, String category, String status, String owner, int priority) {
        this.recordId = recordId;
        this.title = title;
        this.description = description;
        this.category = category;
        this.status = status;
        this.owner = owner;
    }

    public String getTitle() {
        return title;
    }
}
