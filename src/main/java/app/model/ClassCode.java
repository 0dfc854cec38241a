/*
 * Holds a class's grade number, code and title, copied in by the constructor.
 */
package app.model;

public class ClassCode {
    public int grade;
    public String code;
    public String title;

    public ClassCode(int grade, String code, String title) {
        this.grade = grade;
        this.code = code;
        this.title = title;
    }
}
