/*
 * Holds one contact's name, relation, email, mobile number, address and priority number, with
 * getters for the contact details.
 */
package app.model;

public class ParentContact {
    public String name;
    public String mobile;
    public String address;
    public String relation;
    public String email;
    /**
     * Stored exactly as given; nothing in this class orders contacts by it or checks its range.
     */
    public int priority;

    public ParentContact(int studentId, String name, String relation, String email, String mobile, String address, int priority) {
        this.name = name;
        this.relation = relation;
        this.email = email;
        this.mobile = mobile;
        this.address = address;
        this.priority = priority;
    }

    /**
     * Fills exactly the same fields as the constructor above.
     */
    public ParentContact(String name, String relation, String email, String mobile, String address, int priority) {
        this.name = name;
        this.relation = relation;
        this.email = email;
        this.mobile = mobile;
        this.address = address;
        this.priority = priority;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRelation() {
        return relation;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }
}
