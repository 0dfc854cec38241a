/*
 * Lists the schools stored in the encrypted school_info table and lets the user pick one. onCreate
 * loads every row through getSchools into the adapter. Each edit of the search box reruns the
 * adapter's filter with the whole text. A tap reads the school from the filtered list, sets it as
 * the result and closes the screen with a fade.
 */
package com.ralravik.eclassteacher.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AccountDao;
import app.login2.SchoolListAdapter;
import app.model.School;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

/**
 * School picker of the login page. Typing filters the stored schools; a tapped school is returned
 * to LoginActivity with result code 1 and its Chinese name under "school_name", the name the
 * login button looks up first.
 */
public class SchoolListActivity extends AppCompatActivity implements SchoolListAdapter.OnSchoolClickListener {

    public SchoolListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);

        adapter = new SchoolListAdapter(getSchools());
        // The adapter calls onItemClick through this field when a row is tapped.
        adapter.itemClickListener = this;

        RecyclerView schoolList = (RecyclerView) findViewById(R.id.rv_school_list);
        schoolList.setLayoutManager(new LinearLayoutManager(this));
        schoolList.setAdapter(adapter);

        EditText searchInput = (EditText) findViewById(R.id.et_school_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The full current text is passed each time, so clearing the box filters with an
                // empty string.
                adapter.getFilter().filter(s.toString());
            }
        });
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent data = new Intent();
        // position indexes filteredSchools, the rows actually shown: with two matches left,
        // position 1 is the second visible school, not the second stored one.
        data.putExtra("school_name", adapter.filteredSchools.get(position).chineseName);
        // The result code is 1, not RESULT_OK, so the caller must compare against 1.
        setResult(1, data);
        finish();
        // Called after finish so the closing transition becomes a fade instead of the default
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Every row of school_info, mapped as AccountDao maps a single school.
     */
    public ArrayList<School> getSchools() {
        ArrayList<School> schools = new ArrayList<>();
        AccountDao schoolDatabase = new AccountDao(getApplicationContext());
        // The database is opened with the key from AccountDao.dbKey.
        schoolDatabase.openDatabase(AccountDao.dbKey);
        Cursor cursor = schoolDatabase.db.rawQuery("SELECT * FROM school_info", null);
        // An empty table makes moveToFirst return false, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                schools.add(new School(cursor.getString(cursor.getColumnIndex("SchoolCode")),
                        cursor.getString(cursor.getColumnIndex("SchoolEnglishName")),
                        cursor.getString(cursor.getColumnIndex("SchoolChineseName")),
                        cursor.getString(cursor.getColumnIndex("SchoolType")),
                        cursor.getString(cursor.getColumnIndex("Region")),
                        cursor.getString(cursor.getColumnIndex("IntranetURL"))));
            } while (cursor.moveToNext());
        }
        // The cursor is closed before its database is closed.
        cursor.close();
        schoolDatabase.closeDatabase();
        return schools;
    }
}
