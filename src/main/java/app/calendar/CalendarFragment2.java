/*
 * Builds one month page of a teacher's calendar. onCreate reads the year, the 0-based month and
 * the teacher id from the arguments, then loads events and cycle days from the database into maps
 * keyed by day or by year-month. After the first load it reuses the maps held in CalendarCache.
 * onCreateView must run after onCreate, since it reads those maps and cellWidth to lay out weekday
 * headers and a 6×7 grid of CalendarDayView cells, each flagged for today, Sunday and event types.
 * It then fills the list below with the month's events; tapping a real event adds an
 * EventDetailFragment carrying that event's fields.
 */
package app.calendar;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.CalendarDao;
import app.model.EventInfo;
import app.model.TimedMessage;
import app.util.AppUtils;

import androidx.fragment.app.FragmentTransaction;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.Cursor;

public class CalendarFragment2 extends Fragment
{

    /**
     * Inflated in onCreateView; the grid goes into its calendar_container and the event list is
     * its date_event_list.
     */
    public RelativeLayout rootView = null;


    // For UI calendar
    public static Calendar sharedCalendar = Calendar.getInstance();
    /**
     * Argument keys read in onCreate; the month stored under monthKey is 0-based, because
     * onCreateView passes it straight to Calendar.set(MONTH) and adds 1 when building keys.
     */
    public static String yearKey = "year";
    public static String monthKey = "month";

    /**
     * Vertical container holding the weekday header row followed by six week rows.
     */
    public LinearLayout gridLayout = null;
    /**
     * The 42 day cells in row-major order, so index i shows gridStart plus i days; cleared before
     * each refill so that mapping holds.
     */
    public ArrayList<CalendarDayView> dayCells = new ArrayList<>();

    /**
     * First date shown: the first day of the week that contains the 1st of the month, often in the
     * previous month.
     */
    public Calendar gridStart = null;
    /**
     * Replaced in onCreate and again in onCreateView; only its year, month and day are compared
     * when flagging today.
     */
    public Calendar today = Calendar.getInstance();
    /**
     * Walking cursor: starts at gridStart and advances one day per cell.
     */
    public Calendar gridDate = Calendar.getInstance();
    /**
     * Chooses the grid's first column and the header order; the offset code in onCreateView
     * handles only SUNDAY and MONDAY.
     */
    public int firstDayOfWeek = Calendar.SUNDAY;
    public WeekdayNames dayOfWeekNames;
    public int screenWidth = 0;
    /**
     * Set in onCreate as screenWidth / 7 + 1; also used as cell height, so cells are square.
     */
    public int cellWidth = 0;
    public int year;
    public int month2;
    /**
     * Stays -1 when the AppTeacherID argument is absent; the loaders put it into every query's
     * WHERE clause.
     */
    public int userid = -1;
    /**
     * Written only through the static setSelectedDayView below.
     */
    public CalendarDayView selectedDayView = null;

    public boolean daySelected = true;

    public MyApplication app;


    // For UI event listing below calendar
    public EventAdapter eventAdapter;

    //=====	Database	=====//
    public CalendarDao dbHelper;

    /**
     * Keyed by yyyy-mm-dd, the first 10 characters of the Date column; each list keeps the query
     * order, Date DESC then Title.
     */
    public HashMap<String, ArrayList<EventInfo>> event_data_year;
    /**
     * Keyed by yyyy-mm, the first 7 characters of the Date column; each list runs in ascending
     * date order.
     */
    public HashMap<String, ArrayList<EventInfo>> event_data_month;
    /**
     * Keyed by yyyy-mm-dd; only the first message of each day's list is shown in the grid.
     */
    public HashMap<String, ArrayList<TimedMessage>> cycleday_data;

    // The names CalendarDayView reads: year, month2 and the two event maps, set in onCreate
    public int currentYear;
    public int currentMonth;
    /**
     * These are the same map objects as event_data_year and event_data_month, not copies.
     */
    public HashMap<String, ArrayList<EventInfo>> dayEvents;
    public HashMap<String, ArrayList<EventInfo>> monthEvents;



    /**
     * Builds the grid and list from state set in onCreate; with no cache it would find null maps,
     * so onCreate must have run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.calendar_main, container, false);

        LinearLayout vg = (LinearLayout) rootView.findViewById(R.id.calendar_container);

        // Pins the static calendar to midnight on the 1st of the displayed month; being static, it
        // is shared by every instance of this fragment.
        sharedCalendar.set(Calendar.DAY_OF_MONTH, 1);
        sharedCalendar.set(Calendar.MONTH, month2);
        sharedCalendar.set(Calendar.YEAR, year);
        sharedCalendar.set(Calendar.HOUR_OF_DAY, 0);
        sharedCalendar.set(Calendar.MINUTE, 0);
        sharedCalendar.set(Calendar.SECOND, 0);
        sharedCalendar.set(Calendar.MILLISECOND, 0);

        // Move back from the 1st of the month to the first day of its week
        sharedCalendar.set(Calendar.DAY_OF_MONTH, 1);
        sharedCalendar.set(Calendar.HOUR_OF_DAY, 0);
        sharedCalendar.set(Calendar.MINUTE, 0);
        sharedCalendar.set(Calendar.SECOND, 0);
        // delta is how many days the 1st lies after the grid's first column. Example: Sunday start
        // with the 1st on a Wednesday (DAY_OF_WEEK 4) gives 4 - 1 = 3; Monday start with the 1st
        // on a Sunday gives 1 - 2 = -1, turned into 6.
        int delta = 0;
        if (firstDayOfWeek == Calendar.MONDAY) {
            delta = sharedCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (delta < 0) {
                delta = 6;
            }
        }
        if (firstDayOfWeek == Calendar.SUNDAY) {
            delta = sharedCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (delta < 0) {
                delta = 6;
            }
        }
        // Subtracting delta days moves back across a month or year boundary as needed, landing on
        // the first column's date.
        sharedCalendar.add(Calendar.DAY_OF_WEEK, -delta);

        // Cloned so later changes to sharedCalendar or gridDate do not move gridStart.
        gridStart = (Calendar) sharedCalendar.clone();
        Calendar gridEnd = Calendar.getInstance();
        gridEnd = (Calendar) gridStart.clone();
        // gridStart plus 41 days is the date in the 42nd and last cell.
        gridEnd.add(Calendar.DAY_OF_MONTH, 6 * 7 - 1);

        // Re-read so a view rebuilt later still flags the current day; only year, month and day
        // are compared below, so the week start set here does not affect which cell is flagged.
        today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.setFirstDayOfWeek(Calendar.MONDAY);
        // The one-pixel padding around the rows lets the grey background show as an outer edge.
        gridLayout = createRow(LinearLayout.VERTICAL);
        gridLayout.setPadding(1, 1, 1, 1);
        gridLayout.setBackgroundColor(Color.argb(255, 105, 105, 103));
        LinearLayout row;
        CalendarDayView widget;
        row = gridLayout;

        row = createRow(LinearLayout.HORIZONTAL);
        // Header cells are cellWidth wide and about half as tall; for cellWidth 155 the cast
        // truncates 73.8 to 73.
        int headerHeight = (int) (cellWidth / 2.1);
        for (int i = 0; i < 7; i++) {
            WeekdayHeaderView day = new WeekdayHeaderView(this.getActivity(), cellWidth, headerHeight);
            // Column i gets the weekday name for position i counted from firstDayOfWeek, so the
            // labels line up with the cells below.
            day.setData(dayOfWeekNames.nextWeekday(i, firstDayOfWeek));
            row.addView(day);
        }
        gridLayout.addView(row);
        dayCells.clear();
        for (int j = 0; j < 6; j++) {
            // Orientation 0 is LinearLayout.HORIZONTAL, so each week row lays its seven cells side
            // by side.
            row = createRow(0);
            for (int i = 0; i < 7; i++) {
                widget = new CalendarDayView(this.getActivity(), cellWidth, cellWidth);
                // All 42 cells share the single itemClickListener, which carries this fragment.
                widget.setItemClick(itemClickListener);
                dayCells.add(widget);
                row.addView(widget);
            }
            gridLayout.addView(row);
        }
        vg.addView(gridLayout);

        // Start the walk at gridStart, which sharedCalendar still holds at this point.
        this.gridDate.setTimeInMillis(sharedCalendar.getTimeInMillis());


        // One pass per cell: build the cell's yyyy-mm-dd key, collect its flags and cycle-day
        // text, hand them to the cell, then step one day.
        for (int i = 0; i < dayCells.size(); i++) {

            int currYear = gridDate.get(Calendar.YEAR);
            int currMonth = gridDate.get(Calendar.MONTH);
            int currDay = gridDate.get(Calendar.DAY_OF_MONTH);
            int currDayOfWeek = gridDate.get(Calendar.DAY_OF_WEEK);
            CalendarDayView dayCell = dayCells.get(i);

            dayCell.refreshDrawableState();

            String yearMonth = null;
            // Months are 0-based, so currMonth below 9 means months 1 to 9 and needs a leading
            // zero: currMonth 2 gives -03 and currMonth 9 gives -10.
            if (currMonth < 9) {
                yearMonth = currYear + "-" + "0" + (currMonth + 1);
            } else {
                yearMonth = currYear + "-" + (currMonth + 1);
            }
            String yearMonthDay = null;

            // Days below 10 are zero-padded, so day 5 gives -05, matching the yyyy-mm-dd keys the
            // loaders cut from the Date column.
            if (currDay < 10) {
                yearMonthDay = yearMonth + "-" + "0" + currDay;
            } else {
                yearMonthDay = yearMonth + "-" + currDay;
            }

            // Six flags: 0 today, 1 Sunday and also PH, 2 SH, 3 SE, 4 AE, 5 GE; several types on
            // one day set several flags, and repeated types set the same flag again.
            ArrayList<Boolean> calendaryFlag = new ArrayList<Boolean>();
            for (int x = 0; x < 6; x++) {
                calendaryFlag.add(x, false);
            }

            // Stays empty when the day has no cycle-day row.
            String cycleDayString = "";		// Default empty string


            // Set flags for the event types found on the current date
            if (event_data_year.isEmpty() == false) {

                if(event_data_year.containsKey(yearMonthDay)){
                    // Iterates a copy of the day's list; a title outside the five codes sets no
                    // flag.
                    ArrayList<EventInfo> Eventdata = new ArrayList(event_data_year.get(yearMonthDay));
                    for(int idx=0; idx<Eventdata.size();idx++){
                        int pinkflag = 1;
                        int yellowflag = 2;
                        int gobflag = 3;
                        int blueflag = 4;
                        int greenflag = 5;
                        if(Eventdata.get(idx).title.equals("PH")){
                            calendaryFlag.set(pinkflag, true);
                        }
                        if(Eventdata.get(idx).title.equals("SH")){
                            calendaryFlag.set(yellowflag, true);
                        }
                        if(Eventdata.get(idx).title.equals("SE")){
                            calendaryFlag.set(gobflag, true);
                        }
                        if(Eventdata.get(idx).title.equals("AE")){
                            calendaryFlag.set(blueflag, true);
                        }
                        if(Eventdata.get(idx).title.equals("GE")){
                            calendaryFlag.set(greenflag, true);
                        }
                    }
                }
            }




            // Flag today
            if (today.get(Calendar.YEAR) == currYear && today.get(Calendar.MONTH) == currMonth && today.get(Calendar.DAY_OF_MONTH) == currDay)
            {
                calendaryFlag.set(0, true);
            }

            // If SUNDAY
            if (currDayOfWeek == Calendar.SUNDAY) {
                calendaryFlag.set(1, true);
            }

            // Cycle day of this date; the map is keyed by the date string
            if (!cycleday_data.isEmpty() && cycleday_data.containsKey(yearMonthDay)) {
                // Takes the first entry only; the loader sorts by Date DESC and appends in that
                // order, so with several rows on one day this is the one with the latest
                // timestamp.
                cycleDayString = cycleday_data.get(yearMonthDay).get(0).getMessage();
            }

            // Passes the displayed month alongside the cell's own month, because leading and
            // trailing cells belong to the neighbouring months.
            dayCell.setDayData(currYear, currMonth, currDay, month2, calendaryFlag , cycleDayString);

            // Calendar rolls the day over into the next month or year as needed.
            gridDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        // force update grid layout
        gridLayout.invalidate();
        ListView date_calendaryList = (ListView) rootView.findViewById(R.id.date_event_list);

        // Builds the yyyy-mm key of the month map; month2 above 8 means months 10 to 12, which
        // need no padding.
        String yearToFind = null;
        if (month2 > 8) {
            yearToFind = year + "-" + (month2 + 1);
        } else {
            yearToFind = year + "-" + "0" + (month2 + 1);
        }
        // With no events that month, the no-argument adapter shows a single placeholder row
        // instead of an empty list.
        if (this.event_data_month.isEmpty() == false && event_data_month.containsKey(yearToFind)) {
            this.eventAdapter = new EventAdapter(event_data_month.get(yearToFind));
        } else {
            this.eventAdapter = new EventAdapter();
        }

        date_calendaryList.setAdapter(eventAdapter);

        date_calendaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row is marked by the string NULL and opens nothing.
                if (eventAdapter.getItem(position).title.equals("NULL") == false) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Title", eventAdapter.getItem(position).details);
                    bundle.putString("Content", eventAdapter.getItem(position).location);
                    // Timestamp.toString starts with yyyy-mm-dd, so the first 10 characters are
                    // the event's day.
                    bundle.putString("Date", eventAdapter.getItem(position).startDate.toString().substring(0, 10));
                    bundle.putString("EventType", eventAdapter.getItem(position).title);
                    bundle.putString("Venue", eventAdapter.getItem(position).organizer);
                    bundle.putString("Nature", eventAdapter.getItem(position).status);
                    Fragment eventDetailFragment = new EventDetailFragment();
                    eventDetailFragment.setArguments(bundle);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // add rather than replace keeps this page underneath; with addToBackStack,
                    // Back removes the detail page and shows the calendar again.
                    transaction.add(R.id.fl_main_container, (Fragment) eventDetailFragment, (String) null);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
            }
        });


        return rootView;
    }


    /**
     * Runs before onCreateView and sets everything it reads: arguments, cell width, the three data
     * maps and today.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (MyApplication) getActivity().getApplicationContext();
        app.setSessionCookie("calendar");

        // The width is kept in a local first and copied into the field below.
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        dbHelper = new CalendarDao(this.getActivity());

        Bundle data			= getArguments();
        // getArguments must return a bundle here; Bundle.getInt returns 0 for a missing year or
        // month key.
        year 				= data.getInt(yearKey);
        month2 	    	= data.getInt(monthKey);
        userid 				= data.getInt("AppTeacherID",-1);

        // Calculate values
        this.screenWidth = screenWidth;
        // Example: a 1080 px wide display gives 1080 / 7 = 154, plus 1 = 155.
        this.cellWidth = this.screenWidth / 7 + 1;

        // Cache version 0 means nothing is loaded yet: query the database and store copies in
        // CalendarCache, then mark it version 1 so later pages skip the queries.
        if (CalendarCache.cacheVersion == 0)
        {
            EventLoader eventLoader = new EventLoader();
            // doInBackground is called directly rather than through execute, so the queries finish
            // on the calling thread before onCreate returns.
            event_data_year = eventLoader.doInBackground("date as key");
            CalendarCache.cachedEventsByDate = new HashMap<>(event_data_year);
            event_data_month = eventLoader.doInBackground("month as key");
            CalendarCache.cachedEventsByMonth = new HashMap<>(event_data_month);
            CycleDayLoader cycleDayLoader = new CycleDayLoader();
            cycleday_data = cycleDayLoader.loadCycleDays();
            CalendarCache.cachedCycleDays = new HashMap<>(cycleday_data);
            CalendarCache.setCacheVersion(1);
        }
        else // Got cache. Load in the cached data.
        {
            // The cached maps are used as they are, so every page shares the same map objects.
            event_data_year = CalendarCache.cachedEventsByDate;
            event_data_month = CalendarCache.cachedEventsByMonth;
            cycleday_data = CalendarCache.cachedCycleDays;
        }
        currentYear = year;
        currentMonth = month2;
        dayEvents = event_data_year;
        monthEvents = event_data_month;

        // today starts as the current time; onCreateView later zeroes its time fields.
        today.setTimeInMillis(System.currentTimeMillis());
        today.setFirstDayOfWeek(firstDayOfWeek);
        dayOfWeekNames = new WeekdayNames(app);


    }


    /**
     * The anonymous subclass adds nothing; the listener's only state is the fragment reference it
     * inherits.
     */
    public CalendarDayView.DayClickListener itemClickListener = new DayClickHandler() {
    };

    /**
     * The day cells' listener. CalendarDayView.notifySelected reads this page from it and does the
     * day click handling itself.
     */
    public class DayClickHandler implements CalendarDayView.DayClickListener
    {
        /**
         * The enclosing fragment, exposed so the listener's holder can reach this page's fields.
         */
        public final CalendarFragment2 fragment = CalendarFragment2.this;
    }

    /**
     * Static setters that take the page explicitly instead of acting on an instance.
     */
    public static void setSelectedDayView(CalendarFragment2 fragment, CalendarDayView dayView)
    {
        fragment.selectedDayView = dayView;
    }

    public static void setDaySelected(CalendarFragment2 fragment, boolean selected)
    {
        fragment.daySelected = selected;
    }

    /**
     * The single argument chooses the grouping: "date as key" groups by day, "month as key" groups
     * by yyyy-mm, and any other string returns null.
     */
    public class EventLoader extends AsyncTask<String, Void, HashMap<String, ArrayList<EventInfo>>>
    {
        @Override
        public HashMap<String, ArrayList<EventInfo>> doInBackground(String... params) {

            if (params[0].equals("date as key")) {
                CalendarDao calendarDao = dbHelper;
                int userID = userid;
                // Each branch opens the database with the DAO's key and closes it after reading,
                // so the loaders must not run at the same time on one DAO.
                calendarDao.openDatabase(calendarDao.dbKey);
                HashMap<String, ArrayList<EventInfo>> dataToReturn = new HashMap<String, ArrayList<EventInfo>>();

                // Query all data to hashmap
                String query = AppUtils.concat("SELECT DISTINCT * FROM date_event WHERE AppTeacherID = ", userID, " ORDER BY Date DESC,Title asc");
                // DISTINCT drops identical rows; the DESC order means each day's list runs from
                // latest to earliest time, then by title.
                Cursor cursor = calendarDao.db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        int AppEventID = cursor.getInt(cursor.getColumnIndex("AppEventID"));
                        int IntranetEventID = cursor.getInt(cursor.getColumnIndex("IntranetEventID"));
                        String eventType = AppUtils.getColumnString(cursor, "EventType");
                        String dateString = AppUtils.getColumnString(cursor, "Date");
                        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws
                        // IllegalArgumentException on any other format, which would abort the
                        // whole load.
                        Timestamp startDate = Timestamp.valueOf(dateString);
                        String title = AppUtils.getColumnString(cursor, "Title");
                        String description = AppUtils.getColumnString(cursor, "Description");
                        String venue = AppUtils.getColumnString(cursor, "Venue");
                        String nature = AppUtils.getColumnString(cursor, "Nature");

                        EventInfo info = new EventInfo(AppEventID, IntranetEventID, userID, eventType, startDate, title, description, venue, nature);
                        dateString = dateString.substring(0, 10);
                        ArrayList<EventInfo> arrayListToSet = null;
                        // Copies the existing list, appends and puts it back; the result equals
                        // appending in place, keeping query order.
                        if (dataToReturn.containsKey(dateString)) // Found existing array list. Append on this list.
                        {
                            arrayListToSet = new ArrayList<>(dataToReturn.get(dateString));
                        } else // Create new array list.
                        {
                            arrayListToSet = new ArrayList<>();
                        }

                        arrayListToSet.add(info);

                        dataToReturn.put(dateString, arrayListToSet);

                    }
                    while (cursor.moveToNext());
                } else {
                    MyApplication.isDebugBuild();
                }

                // The cursor is closed before the database it reads from.
                cursor.close();
                calendarDao.closeDatabase();

                return dataToReturn;
            } else if (params[0].equals("month as key")) {
                CalendarDao calendarDao = dbHelper;;
                int userID = userid;
                calendarDao.openDatabase(calendarDao.dbKey);
                HashMap<String, ArrayList<EventInfo>> calculatedResult = new HashMap<String, ArrayList<EventInfo>>();

                // Ascending order here, so the month list below the grid reads from earliest to
                // latest.
                String query = AppUtils.concat("SELECT DISTINCT * FROM date_event WHERE AppTeacherID = ", userID, " ORDER BY Date ASC,Title asc");
                Cursor cursor = calendarDao.db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        int AppEventID = cursor.getInt(cursor.getColumnIndex("AppEventID"));
                        int IntranetEventID = cursor.getInt(cursor.getColumnIndex("IntranetEventID"));
                        String eventType = AppUtils.getColumnString(cursor, "EventType");
                        String dateString = AppUtils.getColumnString(cursor, "Date");
                        Timestamp startDate = Timestamp.valueOf(dateString);
                        String title = AppUtils.getColumnString(cursor, "Title");
                        String description = AppUtils.getColumnString(cursor, "Description");
                        String venue = AppUtils.getColumnString(cursor, "Venue");
                        String nature = AppUtils.getColumnString(cursor, "Nature");

                        EventInfo info = new EventInfo(AppEventID, IntranetEventID, userID, eventType, startDate, title, description, venue, nature);

                        // For example a Date of the form yyyy-mm-dd hh:mm:ss keeps yyyy-mm, the
                        // same key onCreateView builds from year and month2.
                        dateString = dateString.substring(0, 7);	// Keep only the yyyy-mm part
                        ArrayList<EventInfo> arrayListToSet = null;
                        if (calculatedResult.containsKey(dateString)) // Found existing array list. Append on this list.
                        {
                            arrayListToSet = new ArrayList<>(calculatedResult.get(dateString));
                        } else // Create new array list.
                        {
                            arrayListToSet = new ArrayList<>();
                        }

                        arrayListToSet.add(info);

                        calculatedResult.put(dateString, arrayListToSet);
                    }
                    while (cursor.moveToNext());
                } else {
                    MyApplication.isDebugBuild();
                }

                cursor.close();
                calendarDao.closeDatabase();

                return calculatedResult;
            }

            return null;
        }
    }

    /**
     * Groups cycle-day rows by day; loadCycleDays is the path used in onCreate, and doInBackground
     * only delegates to it.
     */
    public class CycleDayLoader extends AsyncTask<String, Void, HashMap<String, ArrayList<TimedMessage>>>
    {
        public HashMap<String, ArrayList<TimedMessage>> loadCycleDays()
        {
            // Uses the fragment's DAO, the same one EventLoader opens and closes, so the two loads
            // run one after the other.
            CalendarDao dbHelper = CalendarFragment2.this.dbHelper;
            int userID = userid;
            dbHelper.openDatabase(dbHelper.dbKey);
            HashMap<String, ArrayList<TimedMessage>> dataToReturn = new HashMap<>();

            // Date DESC decides which entry comes first in each day's list, which is the one the
            // grid shows.
            String query = AppUtils.concat("SELECT DISTINCT * FROM date_cycleday WHERE AppTeacherID = ", userID, " ORDER BY Date DESC");
            Cursor cursor = dbHelper.db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String date = AppUtils.getColumnString(cursor, "Date");
                    Timestamp timestamp = Timestamp.valueOf(date);
                    String cycleDay = AppUtils.getColumnString(cursor, "CycleDay");
                    TimedMessage timedMessage = new TimedMessage(timestamp, cycleDay, userID);
                    // The full timestamp stays inside the TimedMessage; only the day part is used
                    // as the key.
                    date = date.substring(0, 10);
                    ArrayList<TimedMessage> arrayListToSet = null;
                    if (dataToReturn.containsKey(date)) // Found existing array list. Append on this list.
                    {
                        arrayListToSet = new ArrayList<>(dataToReturn.get(date));
                    } else // Create new array list.
                    {
                        arrayListToSet = new ArrayList<>();
                    }

                    arrayListToSet.add(timedMessage);

                    dataToReturn.put(date, arrayListToSet);

                }
                while (cursor.moveToNext());
            } else {
                MyApplication.isDebugBuild();
            }

            cursor.close();
            dbHelper.closeDatabase();

            return dataToReturn;
        }

        @Override
        public HashMap<String, ArrayList<TimedMessage>> doInBackground(String... params) {
            return loadCycleDays();
        }
    }


    /**
     * Backs the event list below the grid; a placeholder entry marked NULL stands for no events.
     */
    public class EventAdapter extends BaseAdapter
    {
        public ArrayList<EventInfo> events = new ArrayList<EventInfo>();

        /**
         * Field initialisers call getResources, which needs the fragment attached, so adapters can
         * only be built while it is attached.
         */
        int bkgColor_SE = getResources().getColor(R.color.school_events_bkg);
        int bkgColor_AE = getResources().getColor(R.color.academic_events_bkg);
        int txtColor_PH = getResources().getColor(R.color.public_holidays_text);
        int txtColor_SH = getResources().getColor(R.color.school_holidays_text);

        public EventAdapter()
        {
            super();

            events.add(new EventInfo(0, 0, "NULL", new Timestamp(0), getResources().getString(R.string.no_event), "", "", ""));
        }

        public EventAdapter(String displayAs)
        {
            super();

            // "day" picks the no-event-for-this-day text; any other string gets the month text.
            if (displayAs.equals("day"))
                events.add(new EventInfo(0, 0, "NULL", new Timestamp(0), getResources().getString(R.string.no_event_day), "", "", ""));
            else
                events.add(new EventInfo(0, 0, "NULL", new Timestamp(0), getResources().getString(R.string.no_event), "", "", ""));
        }

        public EventAdapter(ArrayList<EventInfo> eventsList)
        {
            super();

            // Copies the given list, so later changes to the cached map's list do not change the
            // rows.
            events = new ArrayList<EventInfo>(eventsList);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public EventInfo getItem(int position) {

            // Returns null only when the list is empty, but getCount is then 0, so the list never
            // asks.
            if (events.isEmpty())
                return null;
            else
                return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler goes by position instead.
            return 0;
        }

        // Create a new view for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // A fresh row is inflated on every call; convertView is not used.
            View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.date_event_group_item, parent, false);

            // Set text for event marker
            TextView eventMarkerView = (TextView) rowView.findViewById(R.id.event_marker);
            TextView eventTitleView = (TextView) rowView.findViewById(R.id.title);
            ImageView indicator = (ImageView) rowView.findViewById(R.id.indicator);

            // The placeholder shows N/A; real events show their day of month from characters 8 to
            // 10 of the timestamp, with a leading zero dropped, so 05 becomes 5.
            if (getItem(position).title.equals("NULL")) {
                eventMarkerView.setText("N/A");		// Text for no event dummy day
            } else {
                indicator.setBackgroundResource(R.drawable.ic_arrow_up);
                // Set the date string format
                String dateString = getItem(position).startDate.toString().substring(8, 10);
                if (dateString.substring(0, 1).equals("0"))
                    dateString = dateString.substring(1, 2);
                eventMarkerView.setText(dateString);
            }


            // Set style according to event type
            if (getItem(position).title.equals("PH")) {
                eventMarkerView.setTextColor(getResources().getColor(R.color.public_holidays_text));
                // public holiday
            } else if (getItem(position).title.equals("SH")) {
                // school holiday
                eventMarkerView.setTextColor(getResources().getColor(R.color.school_holidays_text));
            } else if (getItem(position).title.equals("SE")) {
                // school event
                eventMarkerView.setBackgroundColor(getResources().getColor(R.color.school_events_bkg));
            } else if (getItem(position).title.equals("AE")) {
                // academic event
                eventMarkerView.setBackgroundColor(getResources().getColor(R.color.academic_events_bkg));
            } else if (getItem(position).title.equals("GE")) {
                eventMarkerView.setBackgroundResource(R.drawable.icon_group);
            }

            // The row's main text is the event's details field, which the click handler also sends
            // as Title.
            eventTitleView.setText(getItem(position).details);

            return rowView;
        }
    }

    /**
     * EventAdapter under the name CalendarDayView uses.
     */
    public class EventListAdapter extends EventAdapter
    {
        /**
         * Each constructor forwards to the matching EventAdapter constructor unchanged.
         */
        public EventListAdapter()
        {
            super();
        }

        public EventListAdapter(String displayAs)
        {
            super(displayAs);
        }

        public EventListAdapter(ArrayList<EventInfo> eventsList)
        {
            super(eventsList);
        }
    }

    /**
     * Width fills the parent and height wraps its content; orientation 0 is horizontal and 1 is
     * vertical.
     */
    public final LinearLayout createRow(int orientation)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(orientation);
        return layout;
    }

}
