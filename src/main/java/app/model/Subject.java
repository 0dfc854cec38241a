/*
 * Holds a subject's code, count, title, owner, year and term, with getters for the code, count and
 * year.
 */
package app.model;

public class Subject {
    public String code;
    public int count;
    public String title;
    public String owner;
    public int year;
    public int term;

    public Subject(String code, int count, String title, String owner, int year, int term, int role) {
        this.code = code;
        this.count = count;
        this.title = title;
        this.owner = owner;
        this.year = year;
        this.term = term;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public int getYear() {
        return year;
    }
}
