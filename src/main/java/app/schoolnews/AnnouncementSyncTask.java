/*
 * Writes a freshly fetched announcement list for the fragment's teacher into the local store under
 * target group "S", off the main thread, then has the fragment reload its list from that store. A
 * non-empty list goes through replaceAnnouncements, while an empty one deletes that teacher's
 * group "S" rows directly, so the cache ends up matching the server either way.
 */
package app.schoolnews;

import android.os.AsyncTask;

import app.database.AnnouncementDao;
import app.model.ScheduleEntry;

import java.util.ArrayList;

public class AnnouncementSyncTask extends AsyncTask<String, Integer, String> {
    public final SchoolNewsFragment fragment;
    public final ArrayList<ScheduleEntry> announcements;

    public AnnouncementSyncTask(SchoolNewsFragment fragment, ArrayList<ScheduleEntry> announList) {
        this.fragment = fragment;
        announcements = announList;
    }
    
    @Override public String doInBackground(String... params) {
        if (!announcements.isEmpty()) {
            SchoolNewsFragment.announcementDatabase(fragment).replaceAnnouncements(announcements, fragment.teacherId, "S");
        }else {
            AnnouncementDao adapter= SchoolNewsFragment.announcementDatabase(fragment);
            int teacherId = fragment.teacherId;
            String query = "DELETE FROM school_annoucement WHERE AppTeacherID = "+teacherId+" AND TargetGroup='";
            query = query + "S" + "'";
            // The DAO's database handle is opened before the raw DELETE and closed right after it.
            adapter.openDatabase(adapter.dbKey);
            adapter.db.execSQL(query);
            adapter.closeDatabase();
        }
        return null;
    }

    @Override public void onPostExecute(String result) {
        // This runs on the main thread once doInBackground returns, and true makes refreshList
        // re-read the rows just written.
        SchoolNewsFragment.refreshAnnouncements(fragment, true);
    }
}
