/*
 * Raw Comparator that orders BaseRecord objects newest first by timestamp; equal timestamps give
 * 0, and non-BaseRecord arguments throw ClassCastException.
 */
package app.valrivo;

import app.model.BaseRecord;

import java.sql.Timestamp;
import java.util.Comparator;

public class TimestampDescComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2)
	{
		BaseRecord base1 = (BaseRecord) obj1;
		BaseRecord base2 = (BaseRecord) obj2;

		Timestamp ts1 = base1.timestamp;
		Timestamp ts2 = base2.timestamp;

		if ( ts1.before(ts2)) 
		{
			return 1;
		}
		if (ts1.after(ts2))
		{
			return -1;
		}
		return 0;
	}
}
