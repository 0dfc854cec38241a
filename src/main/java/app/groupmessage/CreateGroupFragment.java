package app.groupmessage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AccountDao;
import app.database.GroupDatabase;
import app.model.Activity2;
import app.model.Announcement;
import app.model.Assessment;
import app.model.MessageGroup;
import app.model.School;

import app.util.FileUtils;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

// used to show target user categories
public class CreateGroupFragment extends Fragment implements GroupMessageSync.LoadCallback,
        TargetCategoryAdapter.TargetSelectListener, GroupMessageSync.ActionCallback {

    public Activity2 currentUser;
    /**
     * items is the list shown by the adapter and is edited in place. allItems is an unfiltered
     * copy used to rebuild results when searching.
     */
    public ArrayList<Object>
            items,
            allItems;
    public int userInfoId, accountId;
    public TargetCategoryAdapter adapter;
    public GroupDatabase dbHelper;
    public AccountDao accountDb;
    public School account;
    public GroupMessageSync presenter;
    public MyApplication app;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_message_list_menu_item, menu);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        SearchView.SearchAutoComplete autoComplete = searchView.findViewById(R.id.search_src_text);
        autoComplete.setHint(app.getResources().getString(R.string.search));
        autoComplete.setHintTextColor(app.getResources().getColor(R.color.white));
        autoComplete.setTextColor(app.getResources().getColor(R.color.white));
        autoComplete.setCursorVisible(true);
        try {
            // Sets TextView's private cursor drawable field so the search cursor uses the app
            // color. Any failure is swallowed and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(autoComplete, R.drawable.lantero_search_cursor_color);
        } catch (Exception ignore) {
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MyApplication.isDebugMode();
                // nothing to filter until the target list has loaded
                if (allItems == null) {
                    return true;
                }
                // reset the list of message groups
                items.clear();

                // loop through the list of all groups to find groups with matching title
                for (Object object : allItems) {
                    // check for groups' type
                    if (object instanceof Announcement) {
                        Announcement announcement = (Announcement) object;
                        // check for group match
                        FileUtils.getLanguage();
                        // Case-insensitive title match. Category headers (Strings) are always
                        // kept, so a header can remain with no targets under it.
                        if (!announcement.getTitle().toLowerCase().contains(query.toLowerCase())) {
                            continue;
                        }
                    } else if (!(object instanceof String)) {
                        continue;
                    }
                    // add the group to the list
                    items.add(object);
                }
                // update the list
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs only on submit; submitting an empty query matches every title and
                // brings back the full list.
                return false;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            userInfoId = bundle.getInt("appUserInfoID");
            accountId = bundle.getInt("appAccountID");
        }

        // get the app context
        app = (MyApplication) getContext().getApplicationContext();
        dbHelper = new GroupDatabase(app);
        accountDb = new AccountDao(app);

        // get the current logged in user
        currentUser = dbHelper.getUserInfoByUserId(userInfoId);
        // get the account used for api requests
        account = accountDb.getSchoolByCode(currentUser.owner);
        // get the message group sync object
        presenter = new GroupMessageSync(currentUser, app);
        presenter.loadCallback = this;
        presenter.actionCallback = this;

        // Created here, before onCreateView hands it to the adapter. Later updates clear and
        // refill this same list instead of replacing it.
        items = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_new_group, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        toolbar.setTitle(getString(R.string.create_new_group));
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp,
                true);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(lm);
        adapter = new TargetCategoryAdapter(items);
        adapter.listener = CreateGroupFragment.this;
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fetch starts once the adapter exists, so the loadGroups callback has a list and
        // adapter to update.
        String sessionId = MyApplication.getSessionId(accountId, app);
        presenter.fetchTargetableUsers(app, currentUser, sessionId, account);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // case the back arrow is clicked
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.search) {
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void loadGroups(ArrayList<Announcement> announcements) {
        items.clear();

        // group the announcements by their owner (target category)
        ArrayList<Object> list = getGroupByUser(announcements);
        items.addAll(list);
        adapter.notifyDataSetChanged();

        // A copy, so clearing items during a search leaves the full list intact.
        allItems = new ArrayList<>(items);
    }


    @Override
    public void onTargetCreateChat(final Object target, final RecyclerView.ViewHolder holder,
                                   final int position, ArrayList<Object> items) {

        String sessionId = MyApplication.getSessionId(accountId, app);

        ArrayList<Integer> userIds = new ArrayList<>();

        int userId;

        boolean hasPermission = true;

        // Reads the fragment's list at the bind-time position rather than the items argument; the
        // adapter was given this same list.
        final Announcement announcement = (Announcement) this.items.get(position);
        userId = announcement.recordId;
        // check if has chat room, if not, create one

        // check what chats does this user have
        ArrayList<MessageGroup> groups = dbHelper.getMessageGroups(userInfoId, 1);
        ArrayList<Assessment> members;

        // loop through every group and check their members
        for (MessageGroup group : groups) {
            // get group members
            members = dbHelper.getGroupMembers(group.recordId, true, userInfoId);

            // only one-to-one chats are checked
            if (members.size() != 1) {
                continue;
            }

            // otherwise, check if the user is in the chat room
            Assessment member = members.get(0);
            // return the actual user, not the UserRecord
            Activity2 tempUser = dbHelper.getUserInfoByUserId(member.score);
            // A one-to-one group whose single returned member matches this target means the chat
            // exists, so creation is refused.
            if (tempUser.level == userId) {
                hasPermission = false;
            }
        }

        // if does not have chat room, create one
        if (hasPermission) {
            userIds.add(userId);
            presenter.createChatroom(sessionId, userIds, account);
            // Disables the row so a second tap cannot send another create request; nothing here
            // re-enables it.
            holder.itemView.setClickable(false);

        } else {
            Snackbar.make(getView(), R.string.chatroom_already_exist, Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void resetState() {

    }

    /**
     * Groups announcements by owner into [owner, its announcements..., next owner, ...]. Input
     * order is kept within a group, but HashMap key order is unspecified, so group order may
     * change between loads. Example: owners class, club, class give "class", a1, a3, "club", a2,
     * with the two groups possibly swapped.
     */
    private ArrayList<Object> getGroupByUser(ArrayList<Announcement> announcements) {
        ArrayList<Object> list = new ArrayList<>();
        ArrayList<Announcement> groupList;
        String temp;

        HashMap<String, ArrayList<Announcement>>
                hashMap = new HashMap<>(); // to save the grouped announcements
        for (Announcement announcement : announcements) {
            // find the group (by their owner)
            temp = announcement.owner;

            // check if there is a array of the group in the hash map
            if (hashMap.containsKey(temp)) {
                // found one, then get them and add the announcement
                groupList = hashMap.get(temp);
                groupList.add(announcement);
            } else {
                // no, create one and add the announcement
                groupList = new ArrayList<>();
                groupList.add(announcement);

                hashMap.put(temp, groupList);
            }
        }
        // then, arrange the array back to the announcement list

        // add them to the list (from key set)
        for (String key : hashMap.keySet()) {
            // add group categories first
            list.add(key);

            // add the users
            for (Announcement announcement : hashMap.get(key)) {
                list.add(announcement);
            }
        }

        return list;
    }
}
