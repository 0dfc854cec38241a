/*
 * Holds a course's id, name, description, category, active flag, capacity and sequence. Its
 * constructors differ only in how many of these fields they fill, and getName reads the name back.
 */
package app.model;

public class Course {
    public int recordId;
    public String name;
    public String description;
    public String category;
    public boolean active;
    public int capacity;
    public int sequence;

    /**
     * Leaves every field at its default: null strings, false and 0.
     */
    public Course() {
    }
    public Course(int recordId, String name, String description, String category, boolean active, int capacity, int sequence) {
        this.recordId = recordId;
        this.name = name;
        this.description = description;
        this.category = category;
        this.active = active;
        this.capacity = capacity;
        this.sequence = sequence;
    }

    /**
     * Same as the full constructor, but recordId stays 0.
     */
    public Course(String name, String description, String category, boolean active, int capacity, int sequence) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.active = active;
        this.capacity = capacity;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }
}
