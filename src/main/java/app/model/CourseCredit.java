/*
 * Holds a course's name, code and credit value, as set by the constructor.
 */
package app.model;

public class CourseCredit {
    public String name;
    public String code;
    public int credit;

    public CourseCredit(String name, String code, int credit, int year) {
        this.name = name;
        this.code = code;
        this.credit = credit;
    }
}
