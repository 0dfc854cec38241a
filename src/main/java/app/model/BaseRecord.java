package app.model;

import java.sql.Timestamp;

/**
 * Common fields shared by the list records; each subclass fixes kind.
 */
public class BaseRecord {
    public int count;
    // record type code, passed in by each subclass
    public int kind;
    public int rank;
    public String label;
    public String detail;
    public Timestamp timestamp;
    public BaseRecord(int type) {
        this.kind = type;
    }
}
