/*
 * Lists a teacher's albums from the local AlbumPhotoDatabase in a sectioned RecyclerView, showing
 * either all albums (categoryId -1) or one category. onCreate reads ids from the arguments, looks
 * up the school (whose intranetUrl prefixes cover images) and creates an empty adapter.
 * onCreateView attaches that adapter, and onViewCreated calls reloadAlbums, which refills the
 * shared albums list and replaces the single section. The change_category menu item opens a popup
 * of "all albums" and each category with album counts, and picking one sets categoryId and
 * reloads. Tapping an album starts DC2AlbumActivity with its ids.
 */
package app.zenvetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.PopupMenu;
import app.util.FileUtils;

import com.android.volley.toolbox.ImageLoader;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.data.queue.VolleyManager;
import app.model.Album;
import app.model.Course;
import app.model.School;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia2.DC2AlbumActivity;
import com.ralravik.eclassteacher.zenvetia2.NoPhotoView;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;

public class AlbumListFragment extends Fragment {
    public MyApplication app;
    public ImageLoader imageLoader;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;
    public NoPhotoView noPhotoView;
    public SectionedRecyclerViewAdapter adapter;

    public AccountDao accountStore;
    public AlbumPhotoDatabase albumStore;
    public TeacherDao teacherStore;

    /**
     * Left at 0 when the fragment has no arguments.
     */
    public int accountId = 0;
    public int teacherId = 0;
    /**
     * -1 means all albums and any other value is a category record id; set from the optional
     * AppCategoryID argument (default -1) and later by the category popup.
     */
    public int categoryId;

    public School schoolInfo;
    /**
     * One list instance for the fragment's life; reloadAlbums refills it in place and every new
     * AlbumListAdapter gets this same reference.
     */
    public ArrayList<Album> albums;
    /**
     * The localized all_albums string plus a colon, used as the section tag and as the all-albums
     * header.
     */
    public String allAlbumsTitle;

    public AlbumListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bind Views
        View rootView = inflater.inflate(R.layout.fragment_dc2_recycler_view, container, false);
        noPhotoView = (NoPhotoView) rootView.findViewById(R.id.no_photo_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Setup RecycerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created in onCreate, which runs before onCreateView, so it is non-null
        // here; it has no sections until reloadAlbums runs.
        recyclerView.setAdapter(adapter);

        // Hide No Photos View
        noPhotoView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Initialize Variables
        app = (MyApplication) getActivity().getApplicationContext();
        accountStore = new AccountDao(getActivity());
        teacherStore = new TeacherDao(getActivity());
        albumStore = new AlbumPhotoDatabase(getActivity());

        // Load Account Data
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountId = bundle.getInt("AppAccountID");
            teacherId = bundle.getInt("AppTeacherID");
            int pageStatus = bundle.getInt("PageStatus");
            // Optional: Category ID
            categoryId = bundle.getInt("AppCategoryID", -1);
        }

        // Get School Info
        String schoolCode = accountStore.getAccount(accountId).endDate;
        // The school code is read from the account's endDate field; the School found supplies
        // intranetUrl as the image prefix and schoolType for the menu rule below.
        schoolInfo = accountStore.getSchoolByCode(schoolCode);

        // Get Teacher Info
        teacherStore.getTeacherById(teacherId);

        // Setup Fragment Data
        albums = new ArrayList<>();
        imageLoader = VolleyManager.getInstance(getActivity().getApplicationContext()).imageLoader;
        adapter = new SectionedRecyclerViewAdapter();

        // Translate All Albums String
        allAlbumsTitle = getString(R.string.all_albums) + ":";

        // Check whether Digital Channels is enabled
        CustFlagStore settingsStore = new CustFlagStore(app);
        String categoryAlbumsFlag = settingsStore.findUrl(teacherId, "ZenveTiaEnable");
        // Only the exact string "1" enables it; a missing value (null) counts as disabled.
        boolean categoryEnabled = (categoryAlbumsFlag != null && categoryAlbumsFlag.equals("1"));

        // Options menu depends on school type and flag
        if (schoolInfo.schoolType.equals("K") && !categoryEnabled) {
            // The menu is withheld only for school type "K" with the flag off; every other
            // combination shows change_category.
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setHasOptionsMenu(false);
    }

    /**
     * Albums are loaded once the view exists because reloadAlbums toggles noPhotoView.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Show Albums
        reloadAlbums();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    // Load the albums of the current category
    public void reloadAlbums() {
        // categoryId -1 selects all of the teacher's albums; any other value selects one
        // category's albums.
        if (categoryId == -1) {
            // Load All Albums
            ArrayList<Album> tempAlbums = albumStore.getAlbumsByTeacher(teacherId);
            // Refilled in place rather than replaced, so the list the section holds stays the same
            // object.
            albums.clear();
            albums.addAll(tempAlbums);
            // All sections are removed before one is added, so the adapter holds a single section
            // after each reload.
            adapter.removeAllSections();
            AlbumListAdapter albumListAdapter = new AlbumListAdapter(
                    R.layout.dc2_photo_grid_section_header,
                    R.layout.dc2_album_list_item,
                    albums,
                    schoolInfo.intranetUrl,
                    imageLoader,
                    allAlbumsTitle,
                    app);
            albumListAdapter.listener = new AlbumListAdapter.OnAlbumClickListener() {
                @Override
                public void onAlbumClick(Album album) {
                    // Start Activity
                    Intent intent = new Intent(getActivity(), DC2AlbumActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    bundle.putInt("AppAlbumID", album.appAlbumId);
                    bundle.putInt("AlbumID", album.albumId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1, null);
                }
            };
            adapter.addSection(allAlbumsTitle, albumListAdapter);
        } else {
            // Load Category Albums
            Course category = albumStore.getCategory(categoryId);
            FileUtils.getLanguage();
            // The category's description is its display name; the header becomes that name plus
            // ":".
            String categoryName = category.description;
            ArrayList<Album> tempAlbums = albumStore.getAlbumsByCategory(categoryId);
            albums.clear();
            albums.addAll(tempAlbums);
            adapter.removeAllSections();
            AlbumListAdapter albumListAdapter = new AlbumListAdapter(
                    R.layout.dc2_photo_grid_section_header,
                    R.layout.dc2_album_list_item,
                    albums,
                    schoolInfo.intranetUrl,
                    imageLoader,
                    categoryName + ":",
                    app);
            albumListAdapter.listener = new AlbumListAdapter.OnAlbumClickListener() {
                @Override
                public void onAlbumClick(Album album) {
                    // Start Activity
                    Intent intent = new Intent(getActivity(), DC2AlbumActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    bundle.putInt("AppAlbumID", album.appAlbumId);
                    bundle.putInt("AlbumID", album.albumId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1, null);
                }
            };
            // The section tag is allAlbumsTitle here too; only the header text shows the category.
            adapter.addSection(allAlbumsTitle, albumListAdapter);
        }

        // Refresh Adapter
        adapter.notifyDataSetChanged();

        // Show Empty Message
        if (albums.size() > 0) {
            // Example: a category with 0 albums shows NoPhotoView, while 1 or more hides it.
            noPhotoView.setVisibility(View.INVISIBLE);
        } else {
            noPhotoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // resultCode is compared with the literal 1, not Activity.RESULT_OK (which is -1), and
            // the refresh happens only when this fragment sits inside a DigitalChannelFragment.
            if (resultCode == 1) {
                if (this.getParentFragment() instanceof DigitalChannelFragment) {
                    DigitalChannelFragment fragment = (DigitalChannelFragment) this.getParentFragment();
                    fragment.tabAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Called only while setHasOptionsMenu(true) is in effect, as set at the end of onCreate.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.dc2_album_list_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle Toolbar Click
            case android.R.id.home:
                ((MainActivity) getActivity()).closeDrawer();
                return true;

            case R.id.change_category:
                // Open Category Menu
                View menuItemView = getActivity().findViewById(R.id.change_category);
                // The popup is anchored to the change_category item's view found in the activity.
                PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);

                // Add Dynamic All Category Albums and Normal Options
                ArrayList<Album> tempAlbums = albumStore.getAlbumsByTeacher(teacherId);
                int albumCount = tempAlbums.size();
                String categoryTitle = getString(R.string.all_albums);
                categoryTitle += " (" + albumCount + ")";

                // Item id -1 with order 0 puts all albums first, and -1 is the same value
                // reloadAlbums treats as all albums, so the click listener can store the id
                // directly.
                MenuItem menuItem = popupMenu.getMenu().add(0, -1, 0, categoryTitle);

                // Apply Color to All Albums Option
                if (categoryId == -1) {
                    // The current choice is marked by recoloring its whole title with
                    // actionbar_color.
                    SpannableString spannableString = new SpannableString(categoryTitle);
                    int color = getResources().getColor(R.color.actionbar_color);
                    spannableString.setSpan(
                            new ForegroundColorSpan(color),
                            0,
                            spannableString.length(),
                            0);
                    menuItem.setTitle(spannableString);
                }

                // Add Dynamic Category Options
                ArrayList<Course> categories = albumStore.getCategoriesByTeacher(teacherId);
                // Each category runs its own album query for its count, so building the popup
                // costs one query per category.
                for (int i = 0; i < categories.size(); i++) {
                    Course category = categories.get(i);

                    // Prepare Category Title w/Album Count
                    albumCount = albumStore.getAlbumsByCategory(category.recordId).size();
                    FileUtils.getLanguage();
                    String title = category.description;
                    title += " (" + albumCount + ")";
                    // Example: the first category (i 0) with recordId 7 and 3 albums becomes item
                    // id 7, order 1, with " (3)" after its name; choosing it sets categoryId to 7.
                    MenuItem categoryItem = popupMenu.getMenu().add(0, category.recordId, i + 1, title);

                    // Apply Color to Current Category Option
                    if (categoryId != -1 &&
                            category.recordId == categoryId) {
                        SpannableString spannableString = new SpannableString(title);
                        int color = getResources().getColor(R.color.actionbar_color);
                        spannableString.setSpan(
                                new ForegroundColorSpan(color),
                                0,
                                spannableString.length(),
                                0);
                        categoryItem.setTitle(spannableString);
                    }
                }

                // Setup Option Click Listeners
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item id is the category record id, or -1 for all albums, so it is
                        // stored as is before reloading.
                        categoryId = item.getItemId();
                        reloadAlbums();
                        return true;
                    }
                });
                popupMenu.show();
                return true;

            default:
                return false;
        }
    }
}
