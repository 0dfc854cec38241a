/*
 * Comparator that orders records by their timestamp, with equal timestamps comparing as 0.
 */
package app.emailinput;

import app.model.BaseRecord;

import java.sql.Timestamp;
import java.util.Comparator;

public class TimestampComparator implements Comparator<BaseRecord> {
    // Newest records first
    @Override
    public int compare(BaseRecord o1, BaseRecord o2) {
        Timestamp ts1 = o1.timestamp;
        Timestamp ts2 = o2.timestamp;
        // Both timestamps must be non-null; for example, 10:05 against 10:00 returns -1, which
        // places the 10:05 record earlier.
        if (ts1.after(ts2)) return -1;
        if (ts1.before(ts2)) return 1;
        return 0;
    }
}
