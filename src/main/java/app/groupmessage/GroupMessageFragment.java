/*
 * Hosts a tabbed pager of message lists for a teacher and reacts to the shared group socket's
 * connection events. onCreate reads the account and teacher IDs, loads the account and
 * teacherInfo, and reads a school flag that decides whether a second page exists. onCreateView
 * builds the pager, tabs, snackbar and new-chat button, and onResume registers this fragment as
 * the socket's listener. Socket callbacks refresh the pages, show or dismiss a connecting snackbar
 * and schedule reconnects while stopped is false. onDestroy sets stopped, posts a disconnect and
 * unregisters the listener.
 */
package app.groupmessage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.AccountDao;
import app.database.GroupDatabase;
import app.database.SchoolFlagDao;
import app.model.Activity2;
import app.model.LeaveRecord;
import app.websocket.DisconnectRunnable;
import app.websocket.SocketClient;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.groupmessage.CreateNewGroupActivity;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts the group and individual message pages and listens to the shared GroupSocketClient for
 * connection events. Most work depends on teacherInfo and pagerAdapter, so onCreate(Bundle) and
 * onCreateView must run before any socket callback arrives.
 */
public class GroupMessageFragment extends Fragment implements GroupSocketClient.ConnectionListener, ViewPager.OnPageChangeListener {
    public CoordinatorLayout coordinatorLayout;
    public TabLayout tabs;
    public FloatingActionButton newChatButton;
    public int accountId;
    public int teacherId;
    public Snackbar snackbar;
    /**
     * Tracks whether the indefinite snackbar is on screen, so that onError shows it only once and
     * onConnected dismisses it only once.
     */
    public boolean snackbarShown;
    /**
     * Set in onDestroy. onDisconnected and onError check it so that a destroyed fragment neither
     * refreshes pages nor schedules reconnects.
     */
    public boolean stopped;


    /**
     * Reassigned from GroupSocketClient.getInstance in onResume, onActivityResult and onDestroy,
     * each time with the same app and teacherInfo.
     */
    public GroupSocketClient chatSocket;

    public AccountDao accountDao;
    public LeaveRecord account;

    public GroupPagerAdapter pagerAdapter;
    public int oneToOneMode = 0; // 0 - no one to one chat, 1 - one to one chat enabled
    public MyApplication app;
    public Activity2 teacherInfo;
    public String groupTabTitle;
    public String individualTabTitle;
    public String connectingText;


    /**
     * onCreate(Bundle) reads these arguments back under the same "AppAccountID" and "AppTeacherID" keys,
     * so the keys must be changed together.
     */
    public static GroupMessageFragment newInstance(int accountId, int teacherId) {
        GroupMessageFragment fragment = new GroupMessageFragment();
        Bundle args = new Bundle();
        args.putInt("AppAccountID", accountId);
        args.putInt("AppTeacherID", teacherId);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupMessageFragment() {
        // Required empty public constructor
    }

    /**
     * A static entry point that only forwards to the given instance's openCreateGroup.
     */
    public static void startCreateGroup(GroupMessageFragment currentInstance) {
        currentInstance.openCreateGroup();
    }

    /**
     * Request code 110 must match the check in onActivityResult. teacherInfo must already be
     * loaded by onCreate(Bundle), or recordId cannot be read.
     */
    public final void openCreateGroup(){
        Intent intent = new Intent(getActivity(), CreateNewGroupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("appUserInfoID",teacherInfo.recordId);
        bundle.putInt("appAccountID", accountId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 110, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a group is created, the group list is re-sent over an open connection; otherwise a
        // connection is started instead.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            chatSocket = GroupSocketClient.getInstance(app, teacherInfo);
            if(chatSocket.connected){
                chatSocket.sendGroupList();
            }else{
                chatSocket.connect();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        // The instance is fetched again here because chatSocket is assigned only in onResume or
        // onActivityResult.
        chatSocket = GroupSocketClient.getInstance(app, teacherInfo);
        // Post to the connection's handler only while a socket is open
        SocketClient connection = chatSocket.socketClient;
        if (connection.socket != null) {
            connection.handler.post(new DisconnectRunnable(connection));
        }
        // The listener is cleared only if it still points at this fragment, so a listener
        // registered by another fragment is left in place.
        if (chatSocket.listener == this) {
            chatSocket.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        // Without arguments, accountId and teacherId stay 0 and the lookups below use 0.
        if (bundle != null) {
            accountId = bundle.getInt("AppAccountID");
            teacherId = bundle.getInt("AppTeacherID");
        }

        app = (MyApplication) getActivity().getApplicationContext();
        accountDao = new AccountDao(app);
        account = accountDao.getAccount(accountId);

        SchoolFlagDao schoolDao = new SchoolFlagDao(app);
        String flag = schoolDao.getFlag(account.endDate, "GroupMessage_ShowOneToOne");
        // A missing flag leaves oneToOneMode at its default of 0. Only the exact string "1"
        // enables the second page; "0" or any other value sets it to 0.
        if (flag != null) {
            if (flag.equals("1")) {
                oneToOneMode = 1;
            } else {
                oneToOneMode = 0;
            }
        }

        GroupDatabase dao = new GroupDatabase(getActivity());
        teacherInfo = dao.getUserInfoByTeacherId(teacherId);
        // Tab titles and the connecting text are resolved once here, so getPageTitle and the
        // socket callbacks read these fields instead of resources.
        groupTabTitle = getActivity().getString(R.string.group);
        individualTabTitle = getActivity().getString(R.string.individual);

        connectingText = getActivity().getString(R.string.connecting);
        // Reset here because onDestroy sets stopped to true.
        stopped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(14, 0);
        // pagerAdapter was created in onCreateView. Notifying it on resume makes getItemPosition
        // run for every page, which reloads each list's groups.
        pagerAdapter.notifyDataSetChanged();

        chatSocket = GroupSocketClient.getInstance(app, teacherInfo);
        // Registering here routes socket callbacks to this fragment; onDestroy removes the
        // registration.
        chatSocket.listener = this;

        if (!chatSocket.connected) {
            chatSocket.reconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_message_view_pager, container, false);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.container_layout);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        tabs = view.findViewById(R.id.tabs);
        newChatButton = view.findViewById(R.id.new_chat_button);

        // Disable 1-1 Chat
        if (oneToOneMode != 1) {
            tabs.setVisibility(View.GONE);
        }

        toolbar.setTitle(getString(R.string.group_message));
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        AppUtils.setupToolbar(activity, toolbar, R.drawable.ic_menu_white_24dp, true);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        // LENGTH_INDEFINITE keeps the snackbar up until onConnected dismisses it. It is built once
        // here and shown later by onError.
        snackbar = Snackbar.make(coordinatorLayout, connectingText, Snackbar.LENGTH_INDEFINITE).setAction("Action", null);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbarShown = false;

        // Page 0 is selected at start, and onPageSelected shows the button only on page 1.
        newChatButton.hide();
        newChatButton.setOnClickListener(new ClickDelegate(this));

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 exist, so no other case is handled.
        switch (position) {
            case 0:
                newChatButton.hide();
                break;
            case 1:
                newChatButton.show();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the drawer and consumes the event; returning false for other items
            // leaves them to other handlers.
            case android.R.id.home:
                ((MainActivity) getActivity()).closeDrawer();
                return true;
            default:
                return false;
        }
    }

    public class GroupPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public GroupPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new list fragment and tells it which page it is on through the
            // "Page" argument, together with the teacher's record ID.
            int teacherInfoId = teacherInfo.recordId;
            Fragment fragment = null;
            GroupMessageListFragment groupMessageListFragment = new GroupMessageListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("AppUserInfoID", teacherInfoId);
            bundle.putInt("Page", position);
            groupMessageListFragment.setArguments(bundle);
            fragment = groupMessageListFragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages are offered when the school flag was "1" and one otherwise, which keeps
            // this count consistent with the hidden tab strip.
            if (oneToOneMode == 1) {
                return 2;
            }

            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return groupTabTitle;
                case 1:
                    return individualTabTitle;
            }
            // Any position other than 0 or 1 gets an empty title.
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // notifyDataSetChanged calls this for each existing page, so every refresh in this
            // class makes each list fragment run loadGroups.
            if (object instanceof GroupMessageListFragment) {
                ((GroupMessageListFragment) object).loadGroups();
            }
            // Every page is always reported as changed
            return -1;
        }
    }

    @Override
    public void onActiveChanged(Boolean on) {
        // Refreshes the pages, which reloads each list's groups through getItemPosition.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected() {
        // The snackbar is a view, so it is touched only on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbarShown) {
                    snackbar.dismiss();
                    snackbarShown = false;
                }
            }
        });
    }

    @Override
    public void onDisconnected(int code, String reason) {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, and no UI work can be posted
        // then.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stopped is checked inside the runnable because onDestroy may run between posting
                // it and running it.
                if (!stopped) {
                    pagerAdapter.notifyDataSetChanged();
                    // Requests a reconnect with the same argument of 3 that onError uses.
                    chatSocket.scheduleReconnect(3);
                }
            }
        });
    }

    @Override
    public void onError(Exception ex) {
        // Checked here to skip all work, and checked again inside the runnable in case onDestroy
        // runs before it does.
        if (!stopped) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            pagerAdapter.notifyDataSetChanged();
                            if (!snackbarShown) {
                                snackbar.show();
                                snackbarShown = true;
                            }
                        }
                    }
                });
            }
            // The error is logged and a reconnect is scheduled even when no activity is available,
            // as long as the fragment is not stopped.
            new GroupMessageSync(teacherInfo, app).logErrorToServer(ex.toString());
            chatSocket.scheduleReconnect(3);
        }
    }

    @Override
    public void onConnectionChanged(Boolean on) {
        // Like onActiveChanged, this refreshes every page, which makes each list reload its
        // groups.
        pagerAdapter.notifyDataSetChanged();
    }
}
