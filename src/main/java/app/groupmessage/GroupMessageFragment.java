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
import chat.CloseTask;
import chat.SocketConnection;
import common.ui.ToolbarHelper;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.groupmessage.CreateNewGroupActivity;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts the group and individual message pages and listens to the shared GroupSocketClient for
 * connection events. Most work depends on teacherInfo and pagerAdapter, so b(Bundle) and
 * onCreateView must run before any socket callback arrives.
 */
public class GroupMessageFragment extends Fragment implements GroupSocketClient.ConnectionListener, ViewPager.OnPageChangeListener {
    public CoordinatorLayout coordinatorLayout;
    public TabLayout tabs;
    public FloatingActionButton newChatButton;
    public int accountId;
    public int teacherId;
    public Snackbar snackbar;
    public boolean snackbarShown;
    public boolean stopped;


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
     * b(Bundle) reads these arguments back under the same "AppAccountID" and "AppTeacherID" keys,
     * so the keys must be changed together.
     */
    public static GroupMessageFragment newInstance(int accountId, int teacherId) {
        GroupMessageFragment fragment = new GroupMessageFragment();
        Bundle args = new Bundle();
        args.putInt("AppAccountID", accountId);
        args.putInt("AppTeacherID", teacherId);
        fragment.k(args);
        return fragment;
    }

    public GroupMessageFragment() {
        // Required empty public constructor
    }

    public static void startCreateGroup(GroupMessageFragment currentInstance) {
        currentInstance.openCreateGroup();
    }

    /**
     * Request code 110 must match the check in onActivityResult. teacherInfo must already be
     * loaded by b(Bundle), or recordId cannot be read.
     */
    public final void openCreateGroup(){
        Intent intent = new Intent(k(), CreateNewGroupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("appUserInfoID",teacherInfo.recordId);
        bundle.putInt("appAccountID", accountId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 110, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once a group has been created, the group list is sent over an open socket. Otherwise a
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
    public void a0() {
        // stopped is set before the socket is closed, so later onDisconnected and onError calls
        // skip rescheduling a reconnect.
        F = true;
        stopped = true;
        chatSocket = GroupSocketClient.getInstance(app, teacherInfo);
        // Post to the connection's handler only while a socket is open
        SocketConnection connection = chatSocket.connection;
        if (connection.socket != null) {
            connection.handler.post(new CloseTask(connection));
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        c(true);
        Bundle bundle = this.g;
        // Without arguments, both IDs stay 0 and the lookups below use 0.
        if (bundle != null) {
            accountId = bundle.getInt("AppAccountID");
            teacherId = bundle.getInt("AppTeacherID");
        }

        app = (MyApplication) k().getApplicationContext();
        accountDao = new AccountDao(app);
        account = accountDao.getAccount(accountId);

        SchoolFlagDao schoolDao = new SchoolFlagDao(app);
        String flag = schoolDao.getFlag(account.endDate, "GroupMessage_ShowOneToOne");
        // Only the flag value "1" enables one-to-one mode. Any other value gives 0, and a null
        // flag keeps the default of 0.
        if (flag != null) {
            if (flag.equals("1")) {
                oneToOneMode = 1;
            } else {
                oneToOneMode = 0;
            }
        }

        GroupDatabase dao = new GroupDatabase(k());
        teacherInfo = dao.getUserInfoByTeacherId(teacherId);
        groupTabTitle = k().getString(R.string.group);
        individualTabTitle = k().getString(R.string.individual);

        connectingText = k().getString(R.string.connecting);
        stopped = false;
    }

    @Override
    public void l0() {
        // The listener is registered again on every call, and a reconnect happens only when the
        // socket is not connected. pagerAdapter comes from onCreateView, so that must have run
        // first.
        F = true;
        ((MainActivity) k()).setCheckedMenuItem(14, 0);
        pagerAdapter.c();

        chatSocket = GroupSocketClient.getInstance(app, teacherInfo);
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

        toolbar.setTitle(c(R.string.group_message));
        b.b.k.j_2 activity = (b.b.k.j_2) k();
        ToolbarHelper.setupToolbar(activity, toolbar, R.drawable.ic_menu_white_24dp, true);
        pagerAdapter = new GroupPagerAdapter(q());
        viewPager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.a(this);

        // The snackbar is built once per view. snackbarShown keeps onConnected and onError from
        // acting on it twice in a row.
        snackbar = Snackbar.make(coordinatorLayout, connectingText, Snackbar.LENGTH_INDEFINITE).setAction("Action", null);
        ((TextView) snackbar.d().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbarShown = false;

        newChatButton.b();
        newChatButton.setOnClickListener(new ClickDelegate(this));

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void b(int position) {
        // Only position 0 exists when one-to-one mode is off.
        switch (position) {
            case 0:
                newChatButton.b();
                break;
            case 1:
                newChatButton.f();
                break;
        }
    }

    @Override
    public void a(int state) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) k()).closeDrawer();
                return true;
            default:
                return false;
        }
    }

    /**
     * Each page is a new GroupMessageListFragment that receives its own index as "Page". There are
     * 2 pages in one-to-one mode and 1 otherwise.
     */
    public class GroupPagerAdapter extends b.j.a.p {

        public GroupPagerAdapter(b.j.a.i_2 fm) {
            super(fm);
        }

        @Override
        public Fragment b(int position) {
            int teacherInfoId = teacherInfo.recordId;
            Fragment fragment = null;
            GroupMessageListFragment groupMessageListFragment = new GroupMessageListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("AppUserInfoID", teacherInfoId);
            bundle.putInt("Page", position);
            groupMessageListFragment.k(bundle);
            fragment = groupMessageListFragment;
            return fragment;
        }

        @Override
        public int a() {
            if (oneToOneMode == 1) {
                return 2;
            }

            return 1;
        }

        @Override
        public CharSequence a(int position) {
            switch (position) {
                case 0:
                    return groupTabTitle;
                case 1:
                    return individualTabTitle;
            }
            // Positions other than 0 and 1 get an empty title.
            return "";
        }

        @Override
        public int a(Object object) {
            // Existing list fragments reload their data before the changed result is returned.
            if (object instanceof GroupMessageListFragment) {
                ((GroupMessageListFragment) object).reload();
            }
            // Every page is always reported as changed
            return -1;
        }
    }

    @Override
    public void onActiveChanged(Boolean on) {
        pagerAdapter.c();
    }

    @Override
    public void onConnected() {
        // This touches the snackbar, so it is posted to the UI thread.
        k().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbarShown) {
                    snackbar.a();
                    snackbarShown = false;
                }
            }
        });
    }

    @Override
    public void onDisconnected(int code, String reason) {
        k().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a0 has set stopped, a disconnect leaves the socket closed.
                if (!stopped) {
                    pagerAdapter.c();
                    chatSocket.scheduleReconnect(3);
                }
            }
        });
    }

    /**
     * On an error while not stopped, the connecting snackbar is raised once, the error text is
     * logged through GroupMessageSync, and a reconnect is scheduled.
     */
    @Override
    public void onError(Exception ex) {
        if (!stopped) {
            pagerAdapter.c();
            if (!snackbarShown) {
                snackbar.k();
                snackbarShown = true;
            }
            new GroupMessageSync(teacherInfo, app).logError(ex.toString());
            chatSocket.scheduleReconnect(3);
        }
    }

    @Override
    public void onConnectionChanged(Boolean on) {
        pagerAdapter.c();
    }
}
