/*
 * Holds one activity as public fields, with setters for the editable values. The two constructors
 * fill the same fields, except that only the first sets a record id.
 */
package app.model;

public class Activity2 {
    /**
     * Stays at its default of 0 when the constructor without an id is used.
     */
    public int recordId;
    public String name;
    public String description;
    public int level, count;
    public String category, owner;

    /**
     * count, like level, can be changed after construction without rebuilding the object.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Activity2(int recordId, String name, String description, String duration, String dateTime, int level, String category, int count, String owner) {
        this.recordId = recordId;
        this.name = name;
        this.description = description;
        this.level = level;
        this.category = category;
        this.count = count;
        this.owner = owner;
    }
    /**
     * Copies the same values as the constructor above but leaves recordId at 0.
     */
    public Activity2( String name, String description, String duration, String dateTime, int level, String category, int count, String owner) {
        this.name = name;
        this.description = description;
        this.level = level;
        this.category = category;
        this.count = count;
        this.owner = owner;
    }
}
