/*
 * Loads the localized weekday names into an array using Calendar.DAY_OF_WEEK numbering, and steps
 * a weekday index forward.
 */
package app.calendar;

import android.content.Context;

import com.ralravik.eClassTeacherTW.R;

public class WeekdayNames {
	public String[] weekdays;
	
	public Context context;
	public WeekdayNames(Context context)
	{
		this.context = context;
		

		// Indexed like Calendar.DAY_OF_WEEK: 1 = Sunday ... 7 = Saturday
		weekdays = new String[10];
		weekdays[1] = context.getResources().getString(R.string.sunday);
		weekdays[2] = context.getResources().getString(R.string.monday);
		weekdays[3] = context.getResources().getString(R.string.tuesday);
		weekdays[4] = context.getResources().getString(R.string.wednesday);
		weekdays[5] = context.getResources().getString(R.string.thursday);
		weekdays[6] = context.getResources().getString(R.string.friday);
		weekdays[7] = context.getResources().getString(R.string.saturday);
	}
	
	public int nextWeekday(int calTime, int weekType) {
    	// weekType 2 moves two days ahead and wraps past Saturday, so 6 gives 1 and 7 gives 2.
    	// weekType 1 adds one with no wrap, so 7 gives 8. Any other type returns -1.
    	if (weekType == 2) {
    		calTime += 2;
    		if (calTime > 7) {
    			calTime -= 7;
    		}
    	}
    	else if (weekType == 1) {
    		calTime = calTime + 1;
    	}
    	else {
    		calTime = -1;
    	}
    	
    	return calTime;
    }
}
