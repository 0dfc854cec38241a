package app.calendar;

import app.model.EventInfo;
import app.model.TimedMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The month pages' copy of the events and cycle days read from the database. A cacheVersion of 0
 * makes the next page read them again; CalendarFragment sets it back to 0 after a refresh.
 */
public class CalendarCache {
    public static int cacheVersion;
    public static HashMap<String, ArrayList<EventInfo>> cachedEventsByDate;
    public static HashMap<String, ArrayList<EventInfo>> cachedEventsByMonth;
    public static HashMap<String, ArrayList<TimedMessage>> cachedCycleDays;

    public static void setCacheVersion(int version) {
        CalendarCache.cacheVersion = version;
    }
}
