/*
 * Refreshes a teacher's stored school calendar. onCreate fixes a date range from the first day of
 * the current month a year earlier to the last day of the month eleven months ahead, and
 * onStartCommand runs a background task for the account and teacher named in the intent. That task
 * builds an encrypted GetSchoolEventForApp request and posts it to the school's intranet. It then
 * replaces the teacher's stored events and cycle days with the parsed results through batched SQL
 * inserts, and sends a broadcast when the Flag extra is "Refresh". fetchEventsAndCycleDays sets
 * lastFetchSucceeded, which decides whether the old rows are deleted.
 */
package com.ralravik.eclassteacher.calendar;

import android.app.Service;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.IBinder;

import app.util.FileUtils;

import app.model.StudentProfile;
import app.model.TimedMessage;
import app.model.EventInfo;
import app.database.CalendarDao;
import app.database.TeacherDao;
import app.database.AccountDao;
import app.crypto.AesJsonCipher;

import com.ralravik.eclassteacher.includes.MyApplication;

import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateEventService extends Service {

    public int appAccountId = -1;
    public int appTeacherId = -1;
    public TeacherDao teacherDao;
    public CalendarDao calendarDao;
    public AccountDao accountDao;
    public String startDate = "";
    public String endDate = "";
    public String flag = "";
    public AesJsonCipher cipher;
    public MyApplication myApplication;
    /**
     * Set false at the start of each fetch and true once the decrypted response yields an Event
     * array; the background task deletes stored rows only when it is true.
     */
    private boolean lastFetchSucceeded;

    /**
     * Build the encrypted request for the school events
     *
     * @param userId           Target user ID
     * @return json              The JSON object holding the encrypted request
     */
    public final JSONObject buildEventRequest(int userId) {
        // Three objects are nested: the Request parameters, an envelope with the session ID,
        // method name and API key, and an outer eClassRequest wrapper, which is encrypted as a
        // whole.
        JSONObject json = new JSONObject();
        JSONObject eClassRequest = new JSONObject();
        JSONObject uploadData = new JSONObject();
        try {
            json.put("TargetUserID", userId);
            json.put("StartDate", this.startDate);
            json.put("EndDate", this.endDate);
            FileUtils.getLanguage();
            json.put("ParLang", "zh_TW");
            eClassRequest.put("Request", json);
            eClassRequest.put("SessionID", MyApplication.getSessionId(this.appAccountId, this.myApplication));
            eClassRequest.put("RequestMethod", "GetSchoolEventForApp");
            eClassRequest.put("APIKey", MyApplication.encryptionSeed);
            uploadData.put("eClassRequest", eClassRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadData.toString();
        MyApplication.isDebugBuild();
        return this.cipher.encryptRequest(uploadData.toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Sets up the cipher, the three DAOs and the date range once for each service instance;
        // startDate and endDate are not computed again in onStartCommand.
        this.myApplication = (MyApplication) getApplicationContext();
        this.cipher = new AesJsonCipher(this.myApplication.getAesKey());
        this.accountDao = new AccountDao(getApplicationContext());
        this.teacherDao = new TeacherDao(getApplicationContext());
        this.calendarDao = new CalendarDao(getApplicationContext());
        this.startDate = getStartDate();
        this.endDate = getEndDate();
        this.cipher.setKey(this.myApplication.getAesKey());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing AppAccountID or AppTeacherID extras default to 0; Flag decides at the end of the
        // task whether a broadcast is sent.
        this.appAccountId = intent.getIntExtra("AppAccountID", 0);
        this.flag = intent.getStringExtra("Flag");
        this.appTeacherId = intent.getIntExtra("AppTeacherID", 0);
        // All network and database work runs in this AsyncTask, off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Existing rows are cleared only after a fetch returns a result. If a fetch fails,
                // the stored rows are kept.
                StudentProfile currentTeacher = DateEventService.this.teacherDao.getTeacherById(DateEventService.this.appTeacherId);
                // The school, and so the server base URL, is looked up by the teacher's room
                // field.
                String root = DateEventService.this.accountDao.getSchoolByCode(currentTeacher.room).intranetUrl;
                new JSONArray();
                // Index 0 of the fetched pair holds the events; on any failure both arrays are
                // empty and lastFetchSucceeded is false.
                JSONArray[] json = DateEventService.this.fetchEventsAndCycleDays(DateEventService.this.buildEventRequest(currentTeacher.grade), root);
                JSONArray holidays = json[0];
                holidays.toString();
                int teacherId = DateEventService.this.appTeacherId;
                if (DateEventService.this.lastFetchSucceeded) {
                    DateEventService.this.calendarDao.deleteEvents(teacherId);
                }
                List<EventInfo> newEvents = new ArrayList();
                // An entry with a missing key, or a Date not in Timestamp format, is skipped.
                for (int i = 0; i < holidays.length(); i++) {
                    try {
                        JSONObject jObject = holidays.getJSONObject(i);
                        int eventID = jObject.getInt("EventID");
                        String type = jObject.getString("EventType");
                        // Timestamp.valueOf expects the yyyy-mm-dd hh:mm:ss form.
                        Timestamp date = Timestamp.valueOf(jObject.getString("Date"));
                        String title = jObject.getString("Title");
                        String desc = jObject.getString("Description");
                        String venue = jObject.getString("Venue");
                        String nature = jObject.getString("Nature");
                        newEvents.add(new EventInfo(eventID, teacherId, type, date, title, desc, venue, nature));
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                CalendarDao eventDao = DateEventService.this.calendarDao;
                // The database is opened with the DAO's key and stays open until every batch has
                // run.
                eventDao.openDatabase(eventDao.dbKey);
                int eventCount = 0;
                String eventValues = "";
                for (int i = 0; i < newEvents.size(); i++) {
                    EventInfo event = newEvents.get(i);
                    if (eventCount != 0) {
                        eventValues = eventValues + ", ";
                    }
                    // Text values pass through DatabaseUtils.sqlEscapeString, which wraps them in
                    // single quotes and doubles any quotes inside; the date and the toDbValue
                    // result are wrapped in quotes directly. The values fill the eight listed
                    // columns in order.
                    eventValues = eventValues + "(" + event.eventId + ", " + event.sortOrder + ", "
                            + DatabaseUtils.sqlEscapeString(event.title) + ", '" + event.startDate + "', "
                            + DatabaseUtils.sqlEscapeString(event.details) + ", "
                            + DatabaseUtils.sqlEscapeString(event.location) + ", "
                            + DatabaseUtils.sqlEscapeString(event.organizer) + ", '" + FileUtils.toDbValue(event.status) + "')";
                    eventCount++;
                    // Insert the rows in batches of 50
                    if (i == newEvents.size() - 1 || (eventCount > 0 && eventCount % 50 == 0)) {
                        // A batch is written when it reaches 50 rows or at the last item: 120
                        // events give inserts of 50, 50 and 20 rows, and an empty list runs no
                        // insert.
                        eventDao.db.execSQL("INSERT INTO date_event (IntranetEventID, AppTeacherID, EventType, Date, Title, Description, Venue, Nature) VALUES " + " " + eventValues);
                        eventCount = 0;
                        eventValues = "";
                    }
                }
                eventDao.closeDatabase();
                new JSONArray();
                // A second, separate request fetches the same data again and takes index 1, the
                // cycle days; the outcome of this fetch, not of the first, decides the deletion
                // below.
                JSONArray cycleDays = DateEventService.this.fetchEventsAndCycleDays(DateEventService.this.buildEventRequest(currentTeacher.grade), root)[1];
                cycleDays.toString();
                int cycleTeacherId = DateEventService.this.appTeacherId;
                if (DateEventService.this.lastFetchSucceeded) {
                    DateEventService.this.calendarDao.deleteCycleDays(cycleTeacherId);
                }
                List<TimedMessage> newCycleDays = new ArrayList();
                for (int i2 = 0; i2 < cycleDays.length(); i2++) {
                    try {
                        JSONObject jObject2 = cycleDays.getJSONObject(i2);
                        String cycleDay = jObject2.getString("CycleDay");
                        // Cycle-day dates arrive without a time, so midnight is appended to make a
                        // value Timestamp.valueOf accepts.
                        newCycleDays.add(new TimedMessage(Timestamp.valueOf(jObject2.getString("Date") + " 00:00:00"), cycleDay, cycleTeacherId));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
                CalendarDao cycleDayDao = DateEventService.this.calendarDao;
                cycleDayDao.openDatabase(cycleDayDao.dbKey);
                int cycleDayCount = 0;
                String cycleDayValues = "";
                for (int i3 = 0; i3 < newCycleDays.size(); i3++) {
                    TimedMessage cycleDay = newCycleDays.get(i3);
                    if (cycleDayCount != 0) {
                        cycleDayValues = cycleDayValues + ", ";
                    }
                    // Each row holds the date, the escaped cycle-day text and the teacher ID, in
                    // the order of the three insert columns.
                    cycleDayValues = cycleDayValues + "('" + cycleDay.createdAt + "', "
                            + DatabaseUtils.sqlEscapeString(cycleDay.message) + ", " + cycleDay.priority + ")";
                    cycleDayCount++;
                    // Insert the rows in batches of 50
                    if (i3 == newCycleDays.size() - 1 || (cycleDayCount > 0 && cycleDayCount % 50 == 0)) {
                        cycleDayDao.db.execSQL("INSERT INTO date_cycleday (Date, CycleDay, AppTeacherID) VALUES " + " " + cycleDayValues);
                        cycleDayCount = 0;
                        cycleDayValues = "";
                    }
                }
                cycleDayDao.closeDatabase();
                // Only the "Refresh" flag sends the "refresh calendar" broadcast; "DailyUpdate" or
                // any other value sends nothing.
                if (DateEventService.this.flag.equals("Refresh")) {
                    Intent intent = new Intent();
                    intent.setAction("refresh calendar");
                    DateEventService.this.sendBroadcast(intent);
                } else if (!DateEventService.this.flag.equals("DailyUpdate")) {
                }
                return null;
            }
        }.execute(new Void[0]);
        // stopSelf runs right after the task starts, without waiting for it to finish;
        // START_STICKY asks the system to recreate the service if it is killed.
        stopSelf();
        MyApplication.isDebugBuild();
        return START_STICKY;
    }

    /**
     * Get the last day of the month eleven months after the current one
     *
     * @return String
     */
    public String getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // calendar.get(2) is the zero-based month while month here is one-based, so adding 12
        // lands eleven months ahead: March (index 2) gives 14, which the loop turns into 2,
        // February of the next year.
        int month = 12 + calendar.get(2);
        int year = calendar.get(1);
        while (month > 12) {
            year++;
            month -= 12;
        }
        Calendar maxDaycalendar = Calendar.getInstance();
        // Start from the first day so that setting the month does not roll over
        maxDaycalendar.set(5, 1);
        maxDaycalendar.set(1, year);
        maxDaycalendar.set(2, month - 1);
        // Months below 10 get a leading zero, and the day is that month's actual last day, for
        // example 28 or 29 for February.
        return month > 9 ? year + "-" + month + "-" + maxDaycalendar.getActualMaximum(5) : year + "-0" + month + "-" + maxDaycalendar.getActualMaximum(5);
    }

    /**
     * Post the request and return the event and cycle day arrays of the result
     */
    public final JSONArray[] fetchEventsAndCycleDays(JSONObject reqBody, String root) {
        JSONObject jObject = null;
        JSONArray[] arrJSON = new JSONArray[2];
        // The flag starts false, so an exception anywhere below leaves it false.
        this.lastFetchSucceeded = false;
        JSONArray holidays = new JSONArray();
        JSONArray cycleDays = new JSONArray();
        BasicHttpParams httpParams = new BasicHttpParams();
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(root + "eclassappapi/");
        // Only the connection timeout is set, to 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        StringEntity reqEntity = null;
        try {
            reqEntity = new StringEntity(reqBody.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String output = "";
        httpPost.setEntity(reqEntity);
        try {
            output = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
            jObject = new JSONObject(output);
            JSONObject plainResult = this.cipher.decryptResponse(jObject).getJSONObject("Result");
            holidays = plainResult.getJSONArray("Event");
            // The flag is set once the Event array is read but before CycleDay; if CycleDay is
            // missing, the flag stays true and the cycle-day array stays empty.
            this.lastFetchSucceeded = true;
            cycleDays = plainResult.getJSONArray("CycleDay");
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        } finally {
            // The connection manager is shut down on every path, whether the request succeeds or
            // fails.
            httpClient.getConnectionManager().shutdown();
        }
        // Arrays not read from the response remain the empty ones created above, so neither
        // element is null.
        arrJSON[0] = holidays;
        arrJSON[1] = cycleDays;
        return arrJSON;
    }


    /**
     * Get the first day of the current month one year ago
     *
     * @return String
     */
    public String getStartDate() {
        Calendar calendar = Calendar.getInstance();
        // The zero-based month minus 11, read as one-based, gives the same month a year back:
        // March (index 2) gives -9, which the loop raises to 3 in the previous year, and December
        // (index 11) gives 0, which becomes 12 in the previous year.
        int month = calendar.get(2) - 11;
        int year = calendar.get(1);
        while (month <= 0) {
            year--;
            month += 12;
        }
        // The day is always 01, and months below 10 get a leading zero.
        return month > 9 ? year + "-" + month + "-01" : year + "-0" + month + "-01";
    }
}
