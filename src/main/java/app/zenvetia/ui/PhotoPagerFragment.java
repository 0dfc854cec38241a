/*
 * Pages through a set of photos one full-screen view at a time, starting at a requested photo.
 * onCreate reads the ids from the arguments, and onCreateView sets up the pager over an empty
 * list. onViewCreated then fills that same list from the database and jumps to the initial photo:
 * favorites plus other photos for the Photos tab, or else a single album. Each time a page is
 * selected, its PhotoViewFragment is told to count a view and is resumed.
 */
package app.zenvetia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.AlbumPhotoDatabase;
import app.model.Album;
import app.model.Photo;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;

public class PhotoPagerFragment extends Fragment {

    public ViewPager viewPager;
    public PhotoPagerAdapter pagerAdapter;
    public AlbumPhotoDatabase albumRepository;
    /**
     * Created once in onCreate and handed to the adapter by reference; it is only cleared and
     * refilled, never replaced, so the adapter reads the current photos.
     */
    public ArrayList<Photo> photos;
    public int accountId;
    public int teacherId;
    public int initialPhotoId;
    /**
     * The argument ids default to -1 when missing; an initialPhotoId of -1 means the pager starts
     * at the first photo.
     */
    public int albumId = -1;
    public boolean isPhotosTab;
    public int appAlbumId;

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            try {
                // instantiateItem returns the fragment for the current page; photos.get(position)
                // must then index the same list the adapter uses.
                final PhotoViewFragment viewFragment = (PhotoViewFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                viewFragment.updateViewCount(photos.get(position));

                // Marks the newly shown page as visible and calls its onResume directly, on top of
                // the normal lifecycle calls.
                viewFragment.setUserVisibleHint(true);
                viewFragment.onResume();

            } catch (Exception e) {
                // Any failure, such as an index error on an empty list or a page of another type,
                // is only printed, and the page change goes on.
                e.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            this.isPhotosTab = bundle.getBoolean("IsPhotosTab", false);
            this.appAlbumId = bundle.getInt("AppAlbumID", -1);
            this.albumId = bundle.getInt("AlbumID", -1);
            this.accountId = bundle.getInt("AppAccountID", -1);
            this.teacherId = bundle.getInt("AppTeacherID", -1);
            this.initialPhotoId = bundle.getInt("InitialPhotoID", -1);
        }

        albumRepository = new AlbumPhotoDatabase(getActivity());
        photos = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_dc2_photo_view_pager, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager(), photos);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so those
        // PhotoViewFragments are created before they are shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Initialize the first view
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // ViewPager does not report the first page as selected, so this posted call runs
                // the selection logic once after layout, for whichever page is current at that
                // time.
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Local list for the album query only; this.photos is the list the adapter reads.
        ArrayList<Photo> photos = null;
        if (this.isPhotosTab) {
            // Photos Tab
            final Album favoriteAlbum = albumRepository.getFavoriteAlbum(this.teacherId);
            // Favorites come first, then the teacher's photos outside the special albums, so the
            // pager follows that order; getFavoriteAlbum must return an album here.
            final ArrayList<Photo> favoritePhotos = albumRepository.getPhotosByAlbum(favoriteAlbum.appAlbumId);
            final ArrayList<Photo> photoAlbumPhotos = albumRepository.getPhotosExcludingSpecialAlbums(this.teacherId);
            this.photos.clear();
            this.photos.addAll(favoritePhotos);
            this.photos.addAll(photoAlbumPhotos);

        } else {
            // Photo Album
            final Album album = albumRepository.findAlbum(teacherId, this.albumId);
            // When the found album's albumId differs from appAlbumId, that album's appAlbumId is
            // queried; otherwise, or when no album is found, the appAlbumId from the arguments is
            // used.
            if (album != null && album.albumId != appAlbumId) {
                photos = albumRepository.getPhotosByAlbum(album.appAlbumId);
            } else {
                photos = albumRepository.getPhotosByAlbum(appAlbumId);
            }
            this.photos.clear();
            this.photos.addAll(photos);

        }
        // Must run before setCurrentItem, because ViewPager clamps the target index to the
        // adapter's count, which would still be 0 for the empty list.
        pagerAdapter.notifyDataSetChanged();

        // Scroll to the initial photo, or to the first one if it is not found
        if (initialPhotoId != -1) {
            // Linear search by photoId: if initialPhotoId matches the fourth entry, the pager
            // opens at index 3 and the method returns.
            for (int i = 0; i < this.photos.size(); i++) {
                if (this.photos.get(i).photoId == initialPhotoId) {
                    this.viewPager.setCurrentItem(i, false);
                    return;
                }
            }
        }
        this.viewPager.setCurrentItem(0, false);
    }

    public class PhotoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public ArrayList<Photo> photos;

        public PhotoPagerAdapter(final androidx.fragment.app.FragmentManager fragmentManager, final ArrayList<Photo> photos) {
            super(fragmentManager);
            this.photos = photos;
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page gets the photo's appPhotoId, while the search in onViewCreated matches on
            // photoId.
            final Photo photo = photos.get(position);
            final Fragment fragment = new PhotoViewFragment();

            final Bundle bundle = new Bundle();

            bundle.putInt("AppAccountID", accountId);
            bundle.putInt("AppTeacherID", teacherId);
            bundle.putInt("AppPhotoID", photo.appPhotoId);

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
