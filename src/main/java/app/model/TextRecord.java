/*
 * Wraps a title, content and author in a BaseRecord of kind 4; the inherited label and timestamp
 * are left null.
 */
package app.model;

public class TextRecord extends BaseRecord {
    public String title;
    public String content;
    public String author;

    public TextRecord(String title, String content, String author) {
        super(4);
        this.title = title;
        this.content = content;
        this.author = author;
    }
}
