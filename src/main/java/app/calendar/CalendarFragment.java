/*
 * Shows a swipeable month calendar for one teacher account: a ViewPager of 24 month pages centred
 * on the current month, plus toolbar actions to jump back to today, open an intranet calendar link
 * in a browser, or refresh events. onCreate loads the teacher and school records, builds the pager
 * adapter and registers a receiver for the "refresh calendar" broadcast, and onCreateView attaches
 * that adapter. A refresh tap starts DateEventService with the account and teacher ids, and the
 * broadcast handler resets the cache version, rebuilds the adapter on the same page and stops the
 * progress indicator. The static teacherId and month labels are read by the static adapter, so
 * onCreate has to run before any page or title is built.
 */
package app.calendar;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;

import app.model.EventInfo;
import app.model.StudentProfile;
import app.model.School;
import app.model.TimedMessage;

import app.database.AccountDao;
import app.database.CustFlagStore;
import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.database.TeacherDao;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.calendar.DateEventService;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class CalendarFragment extends Fragment implements ViewPager.OnPageChangeListener, RefreshActionItem.RefreshActionListener {
    public static ViewPager pager;
    public static String yearLabel = "";
    public static String monthLabel = "";
    /**
     * Written through setRefreshState and reset to 0 whenever a refresh broadcast arrives.
     */
    public static int refreshState;
    public static HashMap<String, ArrayList<EventInfo>> eventsByDate;
    public static HashMap<String, ArrayList<EventInfo>> pendingEventsByDate;
    public static HashMap<String, ArrayList<TimedMessage>> noticesByDate;
    /**
     * Static so the static nested adapter can hand it to every month page; each fragment created
     * with arguments overwrites it, so it holds the id from the latest one.
     */
    public static int teacherId;

    public CalendarPagerAdapter pagerAdapter;
    public FragmentManager fragmentManager = null;
    public RefreshActionItem refreshItem;
    public BroadcastReceiver refreshReceiver;
    /**
     * Stays 0 when the fragment is created without an arguments bundle.
     */
    public int accountId = 0;

    public MyApplication app;
    public AccountDao dbHelper;
    public TeacherDao accountDao;
    public CustFlagStore teacherDao;
    public StudentProfile account;
    public School server;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplicationContext();

        Bundle bundle = getArguments();
        // Without arguments, accountId stays 0 and teacherId keeps whatever value the static field
        // already had.
        if (bundle != null) {
            accountId = bundle.getInt("AppAccountID");
            teacherId = bundle.getInt("AppTeacherID");
        }

        dbHelper = new AccountDao(getActivity());
        accountDao = new TeacherDao(app);
        teacherDao = new CustFlagStore(app);
        account = accountDao.getTeacherByAccountId(accountId);
        String accountRoom = "" + account.room;
        // The teacher record's room value is used as the school code, and the school supplies the
        // intranet base URL for the iCal action.
        server = dbHelper.getSchoolByCode(account.room);
        refreshReceiver = new RefreshReceiver();
        Dialog progressDialog = new Dialog(getActivity(), R.style.CustomProgressDialog);
        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this precedes initializing DatabaseManager.
        SQLiteDatabase.loadLibs(getActivity());
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
        // Stored in static fields because getPageTitle in the static adapter builds titles from
        // them.
        yearLabel = getResources().getString(R.string.calendar_year);
        monthLabel = getResources().getString(R.string.calendar_month);
        // The child fragment manager makes the month pages belong to this fragment rather than to
        // the activity.
        fragmentManager = getChildFragmentManager();
        pagerAdapter = new CalendarPagerAdapter(fragmentManager);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh calendar");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calendar_container, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        pager = rootView.findViewById(R.id.pager);
        toolbar.setTitle(R.string.calendar);
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // Position 12 is the current month; the adapter maps position p to the month p - 12 away
        // from now, so 0 is twelve months back and 23 is eleven ahead.
        pager.setCurrentItem(12, true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calendar_menu_item, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.refresh_calendar);
        // The refresh menu item's action view is a RefreshActionItem; registering this fragment as
        // its listener routes taps to onRefreshButtonClick.
        refreshItem = (RefreshActionItem) item.getActionView();
        refreshItem.setMenuItem(item);
        refreshItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
        refreshItem.setRefreshActionListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ((MainActivity) getActivity()).closeDrawer();
                return true;
            case R.id.iCal:
                // Looks up the value stored for this teacher under "iCalendarSSOParam"; when it is
                // null no browser opens, but the item still counts as handled.
                String iCalParam = teacherDao.findUrl(teacherId, "iCalendarSSOParam");
                if (iCalParam != null) {
                    // The URL is the school's intranet base followed by the SSO path and the
                    // stored query parameters.
                    String url = server.intranetUrl + "api/eClassApp/sso_intranet.php?" + iCalParam;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i, null);
                }
                return true;
            case R.id.today:
                pager.setCurrentItem(12);
                return true;
            default:
                break;
        }
        // Unhandled items return false so the activity can process them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(6, 0);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onRefreshButtonClick(RefreshActionItem sender) {
        // The spinner keeps running until RefreshReceiver hides it when the broadcast comes back.
        refreshItem.showProgress(true);
        Intent intent = new Intent(getActivity(), DateEventService.class);
        intent.putExtra("AppAccountID", accountId);
        intent.putExtra("AppTeacherID", teacherId);
        intent.putExtra("Flag", "Refresh");
        getActivity().startService(intent);
        Toast.makeText(app, getResources().getString(R.string.refreshing_calendar), Toast.LENGTH_SHORT).show();
    }

    public static void setRefreshState(int state) {
        CalendarFragment.refreshState = state;
    }

    /**
     * Builds a new CalendarFragment2 for each position, passing year, zero-based month and teacher
     * id as arguments.
     */
    public static class CalendarPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            /* 24 months, the current month at position 12 */
            return 24;
        }

        @Override
        public Fragment getItem(int position) {
            Calendar cal = Calendar.getInstance();
            // Example in March (MONTH 2): position 0 gives 0 - 12 + 2 = -10, which wraps to 2 in
            // the previous year; position 23 gives 13, which wraps to 1 (February) in the next
            // year. The index lies between -12 and 22, so the loop runs at most once.
            int monthIndex = position - 12 + cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            while (monthIndex < 0 || monthIndex > 11) {
                if (monthIndex < 0) {
                    year--;
                    monthIndex += 12;
                } else if (monthIndex > 11) {
                    year++;
                    monthIndex -= 12;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt("year", year);
            bundle.putInt("month", monthIndex);
            bundle.putInt("AppTeacherID", teacherId);

            CalendarFragment2 CF = new CalendarFragment2();
            CF.setArguments(bundle);

            return CF;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar cal = Calendar.getInstance();

            // Same wrapping as getItem, but on a one-based month, so the loop checks for 0 or less
            // and above 12.
            int monthIndex = position - 12 + cal.get(Calendar.MONTH);
            int month = monthIndex + 1;
            int year = cal.get(Calendar.YEAR);

            while (month <= 0 || month > 12) {
                if (month <= 0) {
                    year--;
                    month += 12;
                } else if (month > 12) {
                    year++;
                    month -= 12;
                }
            }

            // Pads single-digit months, so March gives the year, yearLabel, "03" and monthLabel.
            if (month > 9)
                return year + yearLabel + month + monthLabel;
            else
                return year + yearLabel + "0" + month + monthLabel;
        }

        /**
         * Skips restoring the saved adapter state.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * An inner class so it can replace this fragment's adapter and reach its menu item.
     */
    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            MyApplication.isDebugBuild();

            refreshState = 0;
            // The month pages read the refreshed events from the database again.
            CalendarCache.setCacheVersion(0);

            // A fresh adapter makes the pager drop its old month pages and build new ones that
            // read the refreshed data; restoreState ignoring saved state keeps old pages from
            // coming back.
            pagerAdapter = new CalendarPagerAdapter(fragmentManager);
            // get current page number
            int currentPageNumber = pager.getCurrentItem();
            pager.setAdapter(pagerAdapter);
            // set current page number
            pager.setCurrentItem(currentPageNumber, true);
            refreshItem.showProgress(false);
            Toast.makeText(c, getResources().getString(R.string.calendar_refresh_complete), Toast.LENGTH_SHORT).show();
        }
    }
}
