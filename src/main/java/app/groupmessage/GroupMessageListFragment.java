/*
 * Shows one user's message groups in a RecyclerView, with a search box in the action bar that
 * filters the groups by name. onCreate reads the user id and page from the arguments, opens the
 * group database and looks up the user record. onCreateView builds the adapter over the shared
 * groups list, and onResume reloads that list through GroupListLoadTask. Submitting a search runs
 * a separate background query that refills the same list. GroupListLoadTask reads the page, user
 * record, database and adapter through the static getters, so those fields must be set before any
 * load runs.
 */
package app.groupmessage;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.GroupDatabase;
import app.model.MessageGroup;
import app.model.Activity2;
import app.util.FileUtils;
import ui.decoration.DividerDecoration;
import ui.decoration.FirstItemOffsetDecoration;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

/**
 * Set as its adapter's click listener in onCreateView.
 */
public class GroupMessageListFragment extends Fragment implements GroupMessageListAdapter.MessageClickListener {
    public int userId;
    public int page;
    /**
     * Created once in onCreate and only cleared and refilled afterwards, never reassigned, so the
     * list handed to the adapter stays the one both loads refill.
     */
    public ArrayList<MessageGroup> groups;
    public GroupMessageListAdapter adapter;
    public GroupDatabase dbHelper;
    public Activity2 userInfo;
    public MyApplication application;

    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Without arguments, userId and page keep their default of 0.
        Bundle b = getArguments();
        if (b != null) {
            userId = b.getInt("AppUserInfoID");
            page = b.getInt("Page");
        }
        groups = new ArrayList<>();

        dbHelper = new GroupDatabase(getActivity());

        application = (MyApplication) getActivity().getApplicationContext();

        // Looked up once here; both loading paths query with this record's recordId, not with the
        // userId from the arguments.
        userInfo = dbHelper.getUserInfoByUserId(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which also replaces any search results that were showing with the
        // full list.
        new GroupListLoadTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.ralravik.eClassTeacherTW.R.layout.fragment_group_message_list_recycler_view, container, false);

        recyclerView = (RecyclerView) view.findViewById(com.ralravik.eClassTeacherTW.R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // application and userInfo are set in onCreate, which runs before onCreateView.
        adapter = new GroupMessageListAdapter(application, userInfo, groups);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        Drawable drawable = getResources().getDrawable(com.ralravik.eClassTeacherTW.R.drawable.simple_list_devider, null);
        recyclerView.addItemDecoration(new DividerDecoration(drawable));

        // 80 dp is converted to pixels for this screen before it goes to the first-item
        // decoration.
        int offsetFirstItem = 80;
        recyclerView.addItemDecoration(new FirstItemOffsetDecoration(FileUtils.dpToPx(offsetFirstItem, getContext())));

        return view;
    }

    public static int getPage(GroupMessageListFragment fragment) {
        return fragment.page;
    }

    public static Activity2 getUserInfo(GroupMessageListFragment fragment) {
        return fragment.userInfo;
    }

    public static GroupDatabase getDbHelper(GroupMessageListFragment fragment) {
        return fragment.dbHelper;
    }

    public static GroupMessageListAdapter getAdapter(GroupMessageListFragment fragment) {
        return fragment.adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item reports as handled; every other item returns false without calling
        // super.
        return item.getItemId() == com.ralravik.eClassTeacherTW.R.id.search;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.ralravik.eClassTeacherTW.R.menu.group_message_list_menu_item, menu);

        //add search box to action bar
        MenuItem searchItem = menu.findItem(com.ralravik.eClassTeacherTW.R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // The query text field inside the SearchView is found by id so its hint, text colors and
        // cursor can be styled.
        androidx.appcompat.widget.SearchView.SearchAutoComplete searchEditText = (androidx.appcompat.widget.SearchView.SearchAutoComplete) searchView.findViewById(com.ralravik.eClassTeacherTW.R.id.search_src_text);
        searchEditText.setHint(application.getResources().getString(com.ralravik.eClassTeacherTW.R.string.search));
        searchEditText.setHintTextColor(application.getResources().getColor(com.ralravik.eClassTeacherTW.R.color.white));
        searchEditText.setTextColor(application.getResources().getColor(com.ralravik.eClassTeacherTW.R.color.white));
        searchEditText.setCursorVisible(true);
        //change the color of the cursor via accessing the cursor field
        try {
            // If the field cannot be found or set, the exception is swallowed and the default
            // cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, com.ralravik.eClassTeacherTW.R.drawable.lantero_search_cursor_color);
        } catch (Exception e) {}

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MyApplication.isDebugBuild();
                searchGroups(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search and leaves the list unchanged; only a submitted
                // query filters.
                return false;
            }
        });
    }

    public void loadGroups(){
        new GroupListLoadTask(this).execute();
    }

    /**
     * Uses the same page-to-type mapping as GroupListLoadTask, but filters by name with a LIKE
     * query before swapping the results into the shared list.
     */
    public void searchGroups(final String query) {
        new AsyncTask<Void, Void, Void>() {
            private final ArrayList<MessageGroup> results = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                int messageType;
                switch (page) {
                    case 0:
                        MyApplication.isDebugBuild();
                        messageType = 0;
                        break;
                    case 1:
                        MyApplication.isDebugBuild();
                        messageType = 1;
                        break;
                    default:
                        messageType = -1;
                        break;
                }

                GroupDatabase dbHelper= GroupMessageListFragment.getDbHelper(GroupMessageListFragment.this);
                int userId = GroupMessageListFragment.getUserInfo(GroupMessageListFragment.this).recordId;

                String selectStatement;
                // Type 1 groups are matched on their members' ChineseName; the t2.AppUserInfoID
                // condition leaves out the user's own membership row, and GROUP BY keeps one row
                // per group when several members match.
                if(messageType == 1){
                    selectStatement = "SELECT * FROM message_group as t1 INNER JOIN group_member as t2 On t1.AppMessageGroupID = t2.AppMessageGroupID "+
                            "INNER JOIN group_message_user_info as t3 On t2.AppUserInfoID = t3.AppUserInfoID " +
                            "WHERE t1.AppUserInfoID = '"+userId+"' AND t1.GroupType = '"+messageType+"' AND t3.ChineseName LIKE ? AND t2.AppUserInfoID != '"+userId+"' " +
                            "GROUP BY t1.AppMessageGroupID ORDER BY strftime('%s', LatestMessageDate) DESC";
                }else{
                    // Other types match on the group's own GroupChineseName; both queries put the
                    // newest LatestMessageDate first.
                    selectStatement = "SELECT * FROM message_group WHERE AppUserInfoID = '"+userId+"' AND GroupType = '"+messageType+"' AND GroupChineseName " +
                            "LIKE ? ORDER BY strftime('%s', LatestMessageDate) DESC";
                }
                // Wrapping the query in % matches it anywhere in the name: searching for ab binds
                // %ab%, which matches xaby.
                String keyword = "%" + query + "%";
                String[] selectionArgs = {keyword};
                Cursor cursor = null;
                FileUtils.getLanguage();
                // The raw query goes straight to dbHelper.database, so the database is opened here
                // and only closed once the cursor is closed.
                dbHelper.openDatabase(dbHelper.dbKey);
                cursor = dbHelper.database.rawQuery(selectStatement, selectionArgs);
                // With no matching rows, results stays empty and onPostExecute leaves the list
                // empty.
                if (cursor.moveToFirst()) {
                    do {
                        int groupIdInDb = cursor.getInt(cursor.getColumnIndex("AppMessageGroupID"));
                        String groupChineseName = cursor.getString(cursor.getColumnIndex("GroupChineseName"));
                        String groupEnglishName = cursor.getString(cursor.getColumnIndex("GroupEnglishName"));
                        int groupId = cursor.getInt(cursor.getColumnIndex("GroupID"));
                        String updateDateString =  cursor.getString(cursor.getColumnIndex("LatestMessageDate"));
                        Date updateDate = dbHelper.parseDate(updateDateString);
                        String appCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                        int mode = cursor.getInt(cursor.getColumnIndex("CommunicationMode"));
                        int groupType = cursor.getInt(cursor.getColumnIndex("GroupType"));
                        int groupApiVersion = cursor.getInt(cursor.getColumnIndex("GroupApiVersion"));
                        String message = "groupChineseName update date: " + updateDateString;
                        MyApplication.isDebugBuild();
                        // Each MessageGroup is built with the user record's recordId, not with a
                        // column from the row.
                        results.add(new MessageGroup(groupIdInDb, groupChineseName, groupEnglishName, groupId, updateDate, userId, appCode, mode, groupType, groupApiVersion));
                    } while (cursor.moveToNext());

                }
                cursor.close();
                dbHelper.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The shared list is swapped only after the cursor has been fully read and closed.
                // This runs on the main thread, so the adapter redraws from the new contents.
                groups.clear();
                groups.addAll(results);
                GroupMessageListFragment.getAdapter(GroupMessageListFragment.this).notifyDataSetChanged();
            }
        }.execute();
    }
}
