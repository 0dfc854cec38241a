/*
 * Shows a teacher's school announcements (target group "S") as a pull-to-refresh list that first
 * fills from the local store and then syncs with the school's server. onCreate reads the ids from
 * the arguments and loads the account, the teacher, the server record and the cached list, and
 * onCreateView builds the list and starts loadAnnouncements. A decrypted, parsed response goes to
 * AnnouncementSyncTask, which stores it and calls refreshList(true); failures call
 * refreshList(false). The fragment's announcements list is the same object the adapter holds, so
 * it is only ever changed in place. Tapping a row opens a detail screen, and the menu can open an
 * add screen when a stored URL exists.
 */
package app.schoolnews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.AnnouncementDao;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.LeaveRecord;
import app.model.ScheduleEntry;
import app.model.StudentProfile;
import app.model.School;

import app.util.FileUtils;

import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolNewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both ids come from the fragment arguments and stay 0 when no arguments were set.
     */
    public int accountId;
    public int teacherId;
    public MyApplication app;
    public AccountDao accountDB;
    public TeacherDao teacherDB;
    public ResponseParser announcementParser;
    public AnnouncementDao announcementDB;
    /**
     * Shared with AnnouncementAdapter; refreshList clears and refills it, because assigning a new
     * list here would leave the adapter showing the old one.
     */
    public ArrayList<ScheduleEntry> announcements;
    public AesJsonCipher responseDecoder;
    public AnnouncementAdapter adapter;
    public ListView listView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public LeaveRecord account;
    public StudentProfile teacher;
    public School loadBalancer;
    public EClassRequestBuilder requestBuilder;
    public View fragmentView;
    public View emptyView;
    public FragmentManager fragmentManager;
    public String addSchoolNewsUrl = "";
    /**
     * Set in onCreate only when CustFlagStore returns a URL; onPrepareOptionsMenu uses it to show
     * or hide the add item.
     */
    public boolean hasAddSchoolNewsUrl = false;
    public CustFlagStore custUrlDB;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast requires the application class to be MyApplication.
        app = (MyApplication)getActivity().getApplicationContext();
        Bundle args = getArguments();

        if (args != null) {
            accountId = args.getInt("AppAccountID");
            teacherId = args.getInt("AppTeacherID");
        }
        requestBuilder = new EClassRequestBuilder();
        announcementParser = new ResponseParser();
        responseDecoder = new AesJsonCipher(app.getAesKey());
        fragmentManager = getActivity().getSupportFragmentManager();
        accountDB = new AccountDao(app);
        teacherDB = new TeacherDao(app);
        announcementDB = new AnnouncementDao(app);
        // Loads the cached rows so the list has content before the network request finishes.
        announcements = announcementDB.getAnnouncements(teacherId, "S", -1);
        account = accountDB.getAccount(accountId);
        teacher = teacherDB.getTeacherById(teacherId);
        // The account's endDate value is the key used to look up the School whose intranetUrl is
        // the request base.
        loadBalancer= accountDB.getSchoolByCode(account.endDate);
        // Inflated once and reused as the list footer; updateEmptyView toggles its empty_list_item
        // child.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_list_item, null);
        custUrlDB = new CustFlagStore(app);
        addSchoolNewsUrl = custUrlDB.findUrl(teacherId, "addSchoolNewsUrl");
        // A null lookup means no URL is stored; invalidateOptionsMenu re-runs onPrepareOptionsMenu
        // so the item can appear.
        if(addSchoolNewsUrl != null) {
            hasAddSchoolNewsUrl = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_school_news, container, false);
        swipeRefreshLayout= (SwipeRefreshLayout) fragmentView.findViewById(R.id.school_news_swipe_refresh);
        listView = (ListView)fragmentView.findViewById(R.id.lv_school_news_list);
        Toolbar toolbar = (Toolbar)fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.school_news));
        FileUtils.styleToolbar(app, toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        View header = getActivity().getLayoutInflater().inflate(R.layout.list_empty_header, null);
        // The non-selectable header shifts every adapter row down by one list position, which the
        // click handler undoes.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(emptyView, null, false);
        adapter = new AnnouncementAdapter(announcements);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh stays enabled only while the first visible child's top is at or
                // below 0, meaning the list is scrolled to the top; for example, a top of -30
                // after scrolling disables it, so dragging mid-list scrolls instead of refreshing.
                int top=(listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(top >=0);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get selected announcement
                int selectedIndex = position - 1;
                // Position 1, the first row under the header, maps to index 0; the header and
                // footer were added as non-selectable, so clicks should only come from data rows.
                ScheduleEntry selectedAnnouncement = announcements.get(selectedIndex);
                String pushInfo = selectedAnnouncement.teacherCode;
                MyApplication.isDebugBuild();
                Bundle bundle = new Bundle();
                FileUtils.getLanguage();
                // The detail URL is the entry's teacherCode value with a fixed language parameter
                // appended.
                bundle.putString("contentURL",  selectedAnnouncement.teacherCode+"&parLang=zh_TW");
                AnnouncementDetailFragment announcementDetailFragment = new AnnouncementDetailFragment();
                announcementDetailFragment.setArguments(bundle);
                app.setSessionCookie("announcement_webview");
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                FileUtils.setupTransaction(transaction);
                // add rather than replace keeps this list underneath, and addToBackStack lets Back
                // return to it.
                transaction.add(R.id.fl_main_container, announcementDetailFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(SchoolNewsFragment.this);
        swipeRefreshLayout.setColorSchemeResources(R.color.loading_color_1, R.color.loading_color_2, R.color.loading_color_3, R.color.loading_color_4);
        // Shows or hides the empty message for the cached list before the network result arrives.
        updateEmptyView();
        loadAnnouncements();
        return fragmentView;
    }

    public final void loadAnnouncements() {
        // Send Announcement list request
        String responseTag = MyApplication.getSessionId(account.status, app);
        JSONObject postData = requestBuilder.getAnnouncementListRequest(teacher, responseDecoder, responseTag, "S");
        postData.toString();
        MyApplication.isDebugBuild();
        String requestUri = loadBalancer.intranetUrl+"eclassappapi/index.php";
        // Volley's JsonObjectRequest sends a POST when a request body is given, and its listeners
        // run on the main thread.
        JsonObjectRequest jsonReq = new JsonObjectRequest(requestUri, postData,
                new Response.Listener() {
                    @Override public void onResponse(Object responseBody) {
                        JSONObject response = (JSONObject) responseBody;
                        // A null body skips parsing and only stops the refresh spinner.
                        if(response != null) {
                            JSONArray result = new JSONArray();
                            JSONObject decryptedResponse = responseDecoder.decryptResponse(response);
                            decryptedResponse.toString();
                            MyApplication.isDebugBuild();
                            try {
                                // Expects the decrypted JSON to hold Result.Announcement; a
                                // missing key or wrong type throws JSONException and falls back to
                                // refreshList(false).
                                JSONObject resultData = decryptedResponse.getJSONObject("Result");
                                result = resultData.getJSONArray("Announcement");
                                ArrayList<ScheduleEntry> announcements = new ArrayList<ScheduleEntry>();
                                announcements = announcementParser.parseAnnouncements(teacherId, result);
                                // This local list shadows the field; the task persists it, and the
                                // field is refilled from the store in refreshList, so the
                                // adapter's list is never replaced.
                                new AnnouncementSyncTask(SchoolNewsFragment.this, announcements).execute();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                refreshList(false);
                            }
                        }else{
                            MyApplication.isDebugBuild();
                            refreshAnnouncements(SchoolNewsFragment.this, false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshAnnouncements(SchoolNewsFragment.this, false);
                    }
                }
        );
        int socketTimeout = 20000;// 20 seconds
        // Each attempt waits up to 20000 ms, with Volley's default retry count and backoff
        // multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonReq.setRetryPolicy(policy);
        AppUtils.addToRequestQueue(app, jsonReq);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setCheckedMenuItem(5, 0);
    }

    @Override public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.school_news_menu_item, menu);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addSchoolNewsItem = menu.findItem(R.id.add_school_news);
        // The add item is both enabled and visible only when a URL was found in onCreate.
        addSchoolNewsItem.setEnabled(hasAddSchoolNewsUrl);
        addSchoolNewsItem.setVisible(hasAddSchoolNewsUrl);
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity)getActivity()).closeDrawer();
                return true;
            case R.id.add_school_news:
                Bundle bundle = new Bundle();
                // The add screen receives the teacher id and the stored URL through its arguments.
                bundle.putInt("AppTeacherID", teacherId);
                bundle.putString("AddSchoolNewsUrl", addSchoolNewsUrl);
                AddSchoolNewsFragment addSchoolNewsFragment = new AddSchoolNewsFragment();
                addSchoolNewsFragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(R.id.fl_main_container, addSchoolNewsFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
        }
        // Returning false leaves unhandled items to other handlers.
        return false;
    }

    public final void refreshList(Boolean withData) {
        // true reloads rows from the store after a sync; false keeps the current rows and only
        // stops the spinner and rechecks emptiness.
        if (withData != false) {
            announcements.clear();
            announcements.addAll(announcementDB.getAnnouncements(teacherId, "S", -1));
            adapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.setRefreshing(false);
        updateEmptyView();
    }

    public void updateEmptyView() {
        View emptyListText = (View) emptyView.findViewById(R.id.empty_list_item);
        // The empty message is visible only when the shared list has no entries.
        int visibility = announcements.isEmpty() ? View.VISIBLE : View.GONE;
        emptyListText.setVisibility(visibility);
    }

    @Override public void onRefresh() {
        loadAnnouncements();
    }

    // Adapter for the announcement list view
    public class AnnouncementAdapter extends BaseAdapter {
        /**
         * The constructor replaces this initial list with the fragment's list, so both refer to
         * the same object.
         */
        public ArrayList<ScheduleEntry> announcements = new ArrayList<ScheduleEntry>();

        public AnnouncementAdapter(ArrayList<ScheduleEntry> data) {
            announcements = data;
        }

        /**
         * Returning false makes ListView ask isEnabled for each position, and every data row
         * answers true.
         */
        @Override public boolean areAllItemsEnabled() { return false; }

        @Override public boolean isEnabled(int pos) { return true; }

        @Override public int getCount() {
            return announcements.size();
        }

        @Override public Object getItem(int pos) { return announcements.get(pos); }

        /**
         * The row position doubles as its id, so ids are not stable across reloads.
         */
        @Override public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            SchoolNewsFragment.ViewHolder holder = new SchoolNewsFragment.ViewHolder();
            // A new row is inflated and its views looked up once, then the holder is stored as the
            // tag; a recycled row reuses the holder from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(SchoolNewsFragment.this.getActivity()).inflate(R.layout.announcement_list_item, parent, false);
                holder.titleView= (TextView)convertView.findViewById(R.id.tv_announcement_item_title);
                holder.timeView= (TextView)convertView.findViewById(R.id.tv_announcement_item_time);
                convertView.setTag(holder);
            } else {
                holder= (SchoolNewsFragment.ViewHolder)convertView.getTag();
            }
            String displayTitle = "title is" + announcements.get(pos).label;
            MyApplication.isDebugBuild();
            holder.titleView.setText(announcements.get(pos).label);
            Timestamp registerTime = announcements.get(pos).timestamp;
            registerTime.toString();
            MyApplication.isDebugBuild();
            // The row's timestamp is turned into display text by FileUtils.formatTimestamp using
            // the host activity.
            String timeString = FileUtils.formatTimestamp(registerTime, getActivity(), false, true);
            holder.timeView.setText(timeString);
            return convertView;
        }
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView timeView;
    };

    /**
     * Static accessor that AnnouncementSyncTask uses to reach this fragment's DAO.
     */
    public static AnnouncementDao announcementDatabase(SchoolNewsFragment frag) {
        return frag.announcementDB;
    }

    /**
     * Static entry point that lets AnnouncementSyncTask and the network callbacks trigger
     * refreshList.
     */
    public static void refreshAnnouncements(SchoolNewsFragment frag, Boolean withData) {
        frag.refreshList(withData);
    }
}
