/*
 * Handles the reply to the school-list request. It reads MethodResult.SchoolListVersion and, when
 * that is above the version saved under SCHOOLVERSION, parses NewSchoolData and rewrites the
 * school_info table through the activity's AccountDao. The new version is saved only after a
 * non-empty list has been written, so an empty list or a JSON error leaves the old version and the
 * next reply tries again. The date label is set last in every case, including when nothing
 * changed.
 */
package app.common.core.screen;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.request.ResponseParser;
import app.database.AccountDao;
import app.model.School;
import app.util.FileUtils;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.login.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the login page's school-list request. A newer list replaces the stored schools, as in
 * LoadingActivity, and the label then shows the date of the check. DateLabelErrorListener handles
 * a failed request.
 */
public class LoadCallback implements Response.Listener<JSONObject> {
    public final LoginActivity activity;

    public LoadCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        MyApplication.isDebugBuild();

        SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        try {
            JSONObject methodResult = response.getJSONObject("MethodResult");
            int schoolDataVersion = methodResult.getInt("SchoolListVersion");
            // A version never saved reads as 0. For example, saved 3 and reply 4 replaces the
            // list, while reply 3 leaves it as it is.
            if (prefs.getInt("SCHOOLVERSION", 0) < schoolDataVersion) {
                ArrayList<School> schools = new ResponseParser().parseSchools(methodResult.getJSONArray("NewSchoolData"));
                if (schools.size() != 0) {
                    AccountDao schoolDatabase = activity.accountDao;
                    schoolDatabase.openDatabase(AccountDao.dbKey);
                    // All rows are removed first, so schools missing from the new list do not
                    // remain.
                    schoolDatabase.db.execSQL("DELETE FROM school_info");
                    for (School school : schools) {
                        // The intranet URL passes through FileUtils.toDbValue, which doubles
                        // single quotes; the other values are bound as given.
                        schoolDatabase.db.execSQL("INSERT INTO school_info (SchoolCode, SchoolChineseName, SchoolEnglishName, SchoolType, Region, IntranetURL) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[] {school.schoolCode, school.chineseName, school.englishName, school.schoolType, school.region, FileUtils.toDbValue(school.intranetUrl)});
                    }
                    schoolDatabase.closeDatabase();
                    prefs.edit().putInt("SCHOOLVERSION", schoolDataVersion).commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        activity.lastUpdateText.setText("( " + dateFormat.format(new Date()) + " )");
    }
}
