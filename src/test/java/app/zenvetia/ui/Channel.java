package app.zenvetia.ui;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.data.queue.VolleyManager;
import app.model.Photo;

import com.google.android.material.tabs.TabLayout;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;
import com.ralravik.eclassteacher.zenvetia2.DC2ViewPhotoActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import schoolserver.Req;

/** The digital channel opened from the drawer, and the hand that goes through its screens. */
class Channel {
    final SignedInTeacher t;
    final MainActivity main;
    final DigitalChannelFragment screen;
    /** The RequestMethods of the app's encrypted calls whose replies it has handled, in order. */
    final List<String> handled = Collections.synchronizedList(new ArrayList<>());

    Channel(SignedInTeacher t) throws Exception {
        this.t = t;
        main = MainScreen.open(t);
        VolleyManager.instance.requestQueue.addRequestFinishedListener(request -> {
            try {
                String body = new JSONObject(new String(request.getBody())).getString("eClassRequestEncrypted");
                handled.add(new JSONObject(Req.decrypt(t.passphrase, body)).getJSONObject("eClassRequest").getString("RequestMethod"));
            } catch (Exception e) {
                // not an encrypted call (an image)
            }
        });
        screen = (DigitalChannelFragment) MainScreen.drawerItem(main, R.id.nav_digital_channels);
        untilHandled("GetDigitalChannelPhotoList", 1);
    }

    /** Goes to another screen of the drawer (school info) and opens the channel again. */
    void reopen() throws InterruptedException {
        MainScreen.drawerItem(main, R.id.nav_school_info);
        MainScreen.drawerItem(main, R.id.nav_digital_channels);
    }

    /** Runs the main looper until the app has handled the reply to its n-th call of this method. */
    void untilHandled(String method, long n) throws InterruptedException {
        idleUntil(() -> handled.stream().filter(method::equals).count() >= n);
        idle();
    }

    /** Taps the tab of this title, and returns its page. */
    <T extends Fragment> T tab(int title) {
        int i = Arrays.asList(screen.tabTitles).indexOf(screen.getString(title));
        ((TabLayout) screen.requireView().findViewById(R.id.tab_layout)).getTabAt(i).select();
        idle();
        @SuppressWarnings("unchecked")
        T page = (T) screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + screen.viewPager.getId() + ":" + i);
        return page;
    }

    /** Opens the album at this row of the Albums tab, then the photo at this row of its grid. */
    DC2ViewPhotoActivity viewer(int albumRow, int photoRow) throws ClassNotFoundException {
        AlbumListFragment albums = tab(R.string.album_tab_title);
        tap(albums.recyclerView, albumRow, R.id.container_layout);
        PhotoGridFragment grid = hosted(follow(main));
        tap(grid.recyclerView, photoRow, R.id.image_view);
        return follow(grid.requireActivity());
    }

    /** The page the viewer shows (its pager also keeps an unshown copy of the first page). */
    static PhotoViewFragment page(DC2ViewPhotoActivity viewer) {
        PhotoPagerFragment pager = hosted(viewer);
        Photo shown = pager.photos.get(pager.viewPager.getCurrentItem());
        return pager.getChildFragmentManager().getFragments().stream().map(PhotoViewFragment.class::cast)
                .filter(f -> f.getView() != null && f.getView().isLaidOut() && f.photoItem.appPhotoId == shown.appPhotoId)
                .findFirst().get();
    }

    /** Taps the view of a list's row (the headers of sections count as rows). */
    static void tap(RecyclerView list, int row, int view) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(view).performClick();
        idle();
    }

    /** The texts of a list's rows, headers included. */
    static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title_text_view);
            texts.add(title != null ? title.getText().toString() : "#");
        }
        return texts;
    }

    static List<String> titles(List<Photo> photos) {
        return photos.stream().map(p -> p.title).collect(Collectors.toList());
    }

    /** Starts the next activity the app asked for, as Android does, and returns it. */
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return next;
    }

    /** The first fragment of an activity (the one its layout hosts). */
    static <T extends Fragment> T hosted(FragmentActivity activity) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().getFragments().get(0);
        return fragment;
    }

    /** The titles of the popup menu on top. */
    static List<String> popup() {
        ListAdapter items = popupItems().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the item with this title of the popup menu on top. */
    static void choose(String title) {
        int i = popup().indexOf(title);
        popupItems().performItemClick(null, i, i);
        idle();
    }

    static ListView popupItems() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The stand-in's record of a photo. */
    JSONObject photo(int photoId) throws JSONException {
        for (int i = 0; ; i++) {
            JSONObject p = t.server.data.getJSONObject("photos").getJSONArray("Photos").getJSONObject(i);
            if (p.getInt("PhotoID") == photoId) {
                return p;
            }
        }
    }
}
