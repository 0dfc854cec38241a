/*
 * Lists the photos of one album, by default the teacher's recommended album, in a vertical
 * RecyclerView, and shows a no-photo view when the album is empty. onCreate resolves the school to
 * get the image base URL and builds the adapter over a list that is then refilled in place.
 * reloadPhotos fills that list; it runs after the view is created and again whenever the parent
 * DigitalChannelFragment refreshes its tabs. Tapping a photo opens DC2ViewPhotoActivity, and a
 * result of 1 from it makes the parent refresh its tabs.
 */
package app.zenvetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.TeacherDao;
import app.data.queue.VolleyManager;
import app.model.Album;
import app.model.LeaveRecord;
import app.model.Photo;
import app.model.School;

import com.android.volley.toolbox.ImageLoader;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia2.DC2ViewPhotoActivity;
import com.ralravik.eclassteacher.zenvetia2.NoPhotoView;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

public class RecommendedAlbumFragment extends Fragment implements PhotoListAdapter.ItemClickListener, PhotoListHandler {


    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public PhotoListAdapter adapter;

    public MyApplication app;
    /**
     * Held by reference in the adapter; reloadPhotos clears and refills it, so the adapter sees
     * the new photos.
     */
    public ArrayList<Photo> photos;
    public NoPhotoView noPhotoView;

    public AccountDao accountRepository;
    public TeacherDao teacherRepository;
    public AlbumPhotoDatabase albumRepository;

    public int accountId;
    public int teacherId;
    public School school;

    /**
     * Starts as the AppAlbumID argument or -1; for the recommended album it is replaced on each
     * reload when that album is found.
     */
    public int albumId;
    public boolean isRecommendedAlbum;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyApplication) getActivity().getApplicationContext();
        accountRepository = new AccountDao(getActivity());
        teacherRepository = new TeacherDao(getActivity());
        albumRepository = new AlbumPhotoDatabase(getActivity());

        final Bundle bundle = getArguments();
        if (bundle != null) {
            this.accountId = bundle.getInt("AppAccountID");
            this.teacherId = bundle.getInt("AppTeacherID");
            bundle.getInt("PageStatus");
            this.albumId = bundle.getInt("AppAlbumID", -1);
            isRecommendedAlbum = bundle.getBoolean("IsRecommendedAlbum");
        }

        final LeaveRecord account = accountRepository.getAccount(accountId);
        final String newSchoolID = account.endDate;
        // The account's endDate is used as the school code; the school's intranetUrl then serves
        // as the base for image URLs.
        school = accountRepository.getSchoolByCode(newSchoolID);
        teacherRepository.getTeacherById(teacherId);

        photos = new ArrayList<>();
        final ImageLoader imageLoader = VolleyManager.getInstance(getActivity().getApplicationContext()).imageLoader;
        // The adapter reports taps back through this fragment as its ItemClickListener.
        adapter = new PhotoListAdapter(photos, school.intranetUrl, imageLoader, app);
        adapter.itemClickListener = this;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_dc2_recycler_view, container, false);

        noPhotoView = (NoPhotoView) view.findViewById(R.id.no_photo_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Hidden until reloadPhotos finds the list empty.
        noPhotoView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        reloadPhotos();
    }

    /**
     * Looks the recommended album up again on each call, so it picks up changes from a sync; if
     * the album is not found, the previous albumId is kept.
     */
    public void reloadPhotos() {
        if (isRecommendedAlbum) {
            final Album recommendedAlbum = albumRepository.getRecommendedAlbum(this.teacherId);
            if (recommendedAlbum != null) {
                this.albumId = recommendedAlbum.appAlbumId;
            }
        }
        final ArrayList<Photo> photos = albumRepository.getPhotosByAlbum(this.albumId);
        this.photos.clear();
        this.photos.addAll(photos);
        adapter.notifyDataSetChanged();
        // Example: zero photos shows the no-photo view, and one or more hides it.
        if (this.photos.size() > 0) {
            noPhotoView.setVisibility(View.INVISIBLE);
        } else {
            noPhotoView.setVisibility(View.VISIBLE);
        }
    }

    public void openPhotoViewer(final Photo photo) {
        final Intent intent = new Intent(getActivity(), DC2ViewPhotoActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("AppAccountID", this.accountId);
        bundle.putInt("AppTeacherID", this.teacherId);
        // InitialPhotoID carries photoId and AppAlbumID carries the current album, so the viewer
        // can open at that photo.
        bundle.putInt("InitialPhotoID", photo.photoId);
        bundle.putInt("AppAlbumID", this.albumId);
        intent.putExtras(bundle);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1, null);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request 1 with result code 1 triggers a refresh; the parent's notifyDataSetChanged
        // makes each tab page, this one included, reload through getItemPosition.
        if (requestCode == 1 && resultCode == 1) {
            if (getParentFragment() instanceof DigitalChannelFragment) {
                ((DigitalChannelFragment) getParentFragment()).tabAdapter.notifyDataSetChanged();
            }
        }
    }
}
