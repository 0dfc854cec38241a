/*
 * Shows a teacher's digital channel or photo album screen as a tabbed pager, and starts a sync of
 * the photo list from the school server. onCreate loads the account, school, teacher and a custom
 * flag. It then chooses two tabs (Photos, Albums) or three (Recommended first) and posts an
 * encrypted request through Volley. onCreateView builds the toolbar and pager from those choices,
 * so it relies on onCreate having run first. The inner adapter picks each page's fragment by its
 * title, and notifyDataSetChanged makes the live pages reload their data in place instead of being
 * recreated.
 */
package app.zenvetia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.Album;
import app.model.LeaveRecord;
import app.model.Photo;
import app.model.StudentProfile;
import app.model.School;

import app.util.FileUtils;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hosts the tabs Recommended, Photos and Albums. Only Photos and Albums are shown for a
 * photo-album school whose ZenveTiaEnable flag is not "1".
 */
public class DigitalChannelFragment extends Fragment implements ZenveTiaController.AlbumListener {

    /**
     * Read from the arguments in onCreate and passed on to each tab page in its bundle; they stay
     * 0 when no arguments are given.
     */
    public int accountId;
    public int teacherId;

    public ViewPager viewPager;
    public DigitalChannelTabAdapter tabAdapter;

    public ZenveTiaController presenter;
    public MyApplication app;

    public String[] tabTitles;
    public String recommendedTabTitle;
    public String photosTabTitle;
    public String albumTabTitle;

    public AccountDao accountRepository;
    public TeacherDao teacherRepository;
    public AlbumPhotoDatabase albumRepository;

    public StudentProfile teacher;
    public School school;
    /**
     * Local id of the recommended album, set at the end of onCreate; it stays -1 when that album
     * is not found, and refreshAlbumTabs then queries photos for -1.
     */
    public int selectedAlbumId = -1;
    public ArrayList<Photo> photos;
    /**
     * Both flags are fixed in onCreate, and together they choose the toolbar title and whether the
     * Recommended tab exists.
     */
    public boolean isPhotoAlbum;
    public boolean zenveTiaEnabled;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.fragment_dc2_view_pager, container, false);

        viewPager = (ViewPager) fragmentView.findViewById(R.id.view_pager);
        final TabLayout tabLayout = (TabLayout) fragmentView.findViewById(R.id.tab_layout);

        final Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        // Same test as the two-tab case in onCreate, so the title reads photo album exactly when
        // the Recommended tab is left out.
        if (isPhotoAlbum && !zenveTiaEnabled) {
            toolbar.setTitle(getString(R.string.photo_album));
        } else {
            toolbar.setTitle(getString(R.string.digital_channel));
        }
        FileUtils.styleToolbar(this.app, toolbar);
        // The host activity must be an AppCompatActivity; the toolbar becomes its action bar, and
        // the home button shows a menu icon that onOptionsItemSelected handles.
        final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The adapter holds the same tabTitles array built in onCreate; the child fragment manager
        // keeps the tab pages owned by this fragment.
        tabAdapter = new DigitalChannelTabAdapter(getChildFragmentManager(), tabTitles, tabLayout);
        viewPager.setAdapter(tabAdapter);
        // Binding after setAdapter lets the tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is not called for the home button.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.accountId = bundle.getInt("AppAccountID");
            this.teacherId = bundle.getInt("AppTeacherID");
        }

        this.app = (MyApplication) getActivity().getApplicationContext();
        this.accountRepository = new AccountDao(getActivity());
        this.teacherRepository = new TeacherDao(getActivity());
        this.albumRepository = new AlbumPhotoDatabase(getActivity());

        final LeaveRecord account = accountRepository.getAccount(accountId);
        // The account's endDate field is used as the school code for the school lookup, and the
        // school found must be non-null because its schoolType is read below.
        final String schoolCode = account.endDate;
        this.school = accountRepository.getSchoolByCode(schoolCode);
        this.teacher = teacherRepository.getTeacherById(this.teacherId);

        this.recommendedTabTitle = getString(R.string.recommended_tab_title);
        this.photosTabTitle = getString(R.string.photos_tab_title);
        this.albumTabTitle = getString(R.string.album_tab_title);
        // A schoolType of exactly "K" marks photo-album mode.
        this.isPhotoAlbum = this.school.schoolType.equals("K");

        final CustFlagStore flagStore = new CustFlagStore(this.app);
        // The flag counts as on only when the stored value is exactly "1"; a missing (null) or any
        // other value leaves it off.
        final String enable = flagStore.findUrl(this.teacherId, "ZenveTiaEnable");
        this.zenveTiaEnabled = false;
        if (enable != null && enable.equals("1")) {
            this.zenveTiaEnabled = true;
        }

        // Example: schoolType "K" with the flag off gives [Photos, Albums]; any other schoolType,
        // or the flag on, gives [Recommended, Photos, Albums].
        if (isPhotoAlbum && !zenveTiaEnabled) {
            tabTitles = new String[]{photosTabTitle, albumTabTitle};
        } else {
            tabTitles = new String[]{recommendedTabTitle, photosTabTitle, albumTabTitle};
        }

        // Both calls run before getRecommendedAlbum is read at the end of this method.
        this.albumRepository.ensureFavoriteAlbum(this.teacherId);
        this.albumRepository.ensureRecommendedAlbum(this.teacherId);

        // The request is built from the teacher's user id, the token and the schoolType,
        // then encrypted. It is posted to school.intranetUrl followed by "eclassappapi/index.php".
        this.presenter = new ZenveTiaController(this.app, account, this.school, this.teacher);
        // Registers this fragment as the presenter's AlbumListener, the interface this class
        // implements.
        this.presenter.albumListener = this;
        final JSONObject requestJson = presenter.requestBuilder.getDigitalChannelPhotoListRequest(presenter.teacher.grade, presenter.token, presenter.school.schoolType);
        final JSONObject encryptedJson = presenter.requestEncryptor.encryptRequest(requestJson.toString());
        // The response goes to AlbumSyncCallback and any error to AlbumSyncErrorCallback, both
        // wrapping the presenter; the request runs asynchronously, so onCreate returns before
        // either is called.
        final com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, new StringBuilder().append(presenter.school.intranetUrl).append("eclassappapi/index.php").toString(), encryptedJson,
                new AlbumSyncCallback(presenter), new AlbumSyncErrorCallback(presenter));
        // Volley waits 20000 ms per attempt and retries once, and the backoff multiplier of 1.0
        // keeps the timeout unchanged for the retry.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 1, 1.0F));
        AppUtils.addToRequestQueue(presenter.app, request);
        // Read from the local database right away, so selectedAlbumId reflects stored data even
        // before the sync answers.
        final Album album = this.albumRepository.getRecommendedAlbum(this.teacherId);
        if (album != null) {
            this.selectedAlbumId = album.appAlbumId;
        }
    }

    @Override
    public void onResume() {
        // Casts the host to MainActivity and marks this screen's menu item as checked on every
        // resume.
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(16, 0);
    }

    /**
     * Re-reads the photos of selectedAlbumId and has the tab adapter refresh each live page
     * through getItemPosition.
     */
    public void refreshAlbumTabs() {
        this.photos = albumRepository.getPhotosByAlbum(this.selectedAlbumId);
        tabAdapter.notifyDataSetChanged();

        // No recommended photos: move away from the recommended tab
        if (tabTitles.length > 2 && tabTitles[0].equals(recommendedTabTitle) ) {
            if (photos.size() == 0) {
                // Passing tabTitles.length, one past the last index, lets ViewPager clamp it to
                // the last page: with three tabs the pager jumps to index 2, the Albums tab,
                // without animation.
                viewPager.setCurrentItem(tabTitles.length, false);
            }
        }
    }

    /**
     * Same steps as refreshAlbumTabs: reload the photos for selectedAlbumId, refresh the pages,
     * and leave the Recommended tab when it would be empty.
     */
    public void reloadAlbumTabs() {
        this.photos = albumRepository.getPhotosByAlbum(this.selectedAlbumId);
        tabAdapter.notifyDataSetChanged();

        // No recommended photos: move away from the recommended tab
        if (tabTitles.length > 2 && tabTitles[0].equals(recommendedTabTitle) ) {
            if (photos.size() == 0) {
                viewPager.setCurrentItem(tabTitles.length, false);
            }
        }
    }
    /**
     * The home icon closes the host MainActivity's drawer through closeDrawer; any other item
     * returns false, so it is left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                final MainActivity activity = (MainActivity) this.getActivity();
                activity.closeDrawer();
                return true;
        }
        return false;
    }

    /**
     * Builds tab pages by title and, on each data change, asks the existing pages to reload their
     * data while keeping them in place.
     */
    public class DigitalChannelTabAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public String[] tabTitles;
        public TabLayout tabLayout;

        public DigitalChannelTabAdapter(final androidx.fragment.app.FragmentManager fragmentManager, final String[] tabTitles, final TabLayout tabLayout) {
            super(fragmentManager);
            this.tabTitles = tabTitles;
            this.tabLayout = tabLayout;
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = null;
            Bundle bundle = null;

            // Choosing by title instead of by index lets the same code serve the two-tab and
            // three-tab layouts; a title that matches none of the three returns null.
            final String title = tabTitles[position];
            if (title.equals(recommendedTabTitle)) {

                fragment = new RecommendedAlbumFragment();
                bundle = new Bundle();

                bundle.putInt("AppAccountID", accountId);
                bundle.putInt("AppTeacherID", teacherId);
                // PageStatus carries the page index; the Recommended page is index 0 whenever it
                // exists.
                bundle.putInt("PageStatus", position);
                // IsRecommendedAlbum tells RecommendedAlbumFragment to look up the teacher's
                // recommended album itself.
                bundle.putBoolean("IsRecommendedAlbum", true);

            } else if (title.equals(photosTabTitle)) {

                fragment = new PhotoGridFragment();
                bundle = new Bundle();

                bundle.putInt("AppAccountID", accountId);
                bundle.putInt("AppTeacherID", teacherId);
                // Photos is index 0 in the two-tab layout and 1 in the three-tab one, so its
                // PageStatus differs between them.
                bundle.putInt("PageStatus", position);

            } else if (title.equals(albumTabTitle)) {

                fragment = new AlbumListFragment();
                bundle = new Bundle();

                bundle.putInt("AppAccountID", accountId);
                bundle.putInt("AppTeacherID", teacherId);
                bundle.putInt("PageStatus", position);

            } else {
                return null;
            }

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return tabTitles[position];
        }

        /**
         * notifyDataSetChanged calls this for each live page: the page reloads its own data, and
         * returning POSITION_UNCHANGED keeps it instead of destroying and recreating it.
         */
        @Override
        public int getItemPosition(final Object object) {
            if (object instanceof RecommendedAlbumFragment) {
                ((RecommendedAlbumFragment) object).reloadPhotos();
            } else if (object instanceof PhotoGridFragment) {
                ((PhotoGridFragment) object).refresh();
            } else if (object instanceof AlbumListFragment) {
                ((AlbumListFragment) object).reloadAlbums();
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public void finishUpdate(final ViewGroup container) {
            // After the pager finishes each update, FileUtils.updateTabs is applied to the tab
            // layout with the application object.
            super.finishUpdate(container);
            FileUtils.updateTabs(DigitalChannelFragment.this.app, this.tabLayout);

        }
    }
}
