/*
 * Checks the digital channel screen against the school server's photo data, opening it through
 * Channel, which waits for each GetDigitalChannelPhotoList reply. Tests read both the lists on
 * screen, through rows and titles, and the local AlbumPhotoDatabase that the sync fills. The
 * second test edits the server data, reopens the channel and waits by the running count of handled
 * calls, 2 and then 3. The last test marks the school as a kindergarten in the accounts database
 * before opening, so the channel is built without recommendations, favourites or categories.
 */
package app.zenvetia.ui;

import static app.zenvetia.ui.Channel.choose;
import static app.zenvetia.ui.Channel.follow;
import static app.zenvetia.ui.Channel.hosted;
import static app.zenvetia.ui.Channel.popup;
import static app.zenvetia.ui.Channel.rows;
import static app.zenvetia.ui.Channel.tap;
import static app.zenvetia.ui.Channel.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.appcompat.widget.Toolbar;

import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.model.Album;

import com.ralravik.eClassTeacherTW.R;

import fixture.SignedInTeacher;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the digital channel's albums and photos, synced from the school (GetDigitalChannelPhotoList). */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

    @Test
    public void theChannelShowsTheSchoolsPhotosInItsTabsAndAnAlbumOpensItsPhotoGrid() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        assertEquals(Arrays.asList("Recommended", "Photos", "Albums"), Arrays.asList(c.screen.tabTitles));
        assertEquals("the recommended photos show first", 0, c.screen.viewPager.getCurrentItem());
        RecommendedAlbumFragment recommended = c.tab(R.string.recommended_tab_title);
        // The Recommended tab lists the server's recommended photos by title.
        assertEquals(Arrays.asList("Volcano model", "School band"), rows(recommended.recyclerView));

        AlbumListFragment albums = c.tab(R.string.album_tab_title);
        // A header row first, then the albums in server order, so row 1 is Sports Day.
        assertEquals(Arrays.asList("All Albums:", "Sports Day", "Science Week", "Spring Concert"), rows(albums.recyclerView));
        tap(albums.recyclerView, 1, R.id.container_layout);
        PhotoGridFragment grid = hosted(follow(c.main));
        // The grid's header joins category and album; each photo cell has no title view and shows
        // as "#".
        assertEquals(Arrays.asList("學校活動 > Sports Day:", "#", "#"), rows(grid.recyclerView));
        assertEquals(Arrays.asList("Relay race", "Long jump"), titles(grid.allPhotosList));
    }

    @Test
    public void eachOpeningReplacesAlbumsAndPhotosKeepsTheFavouriteAndRecommendedAlbumsAndARefusalChangesNothing() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        AlbumPhotoDatabase store = c.screen.albumRepository;
        int teacher = c.t.teacherId;
        // Read before the resync, to check afterwards that both special albums keep their local
        // ids.
        Album favourites = store.getFavoriteAlbum(teacher);
        Album recommended = store.getRecommendedAlbum(teacher);
        // the school drops Science Week and its photo, recommends the band only; the teacher's like is gone
        JSONObject photos = c.t.server.data.getJSONObject("photos");
        photos.getJSONArray("Albums").remove(1);
        photos.getJSONArray("Photos").remove(2);
        // Recommended becomes a list of one photo id, replacing the previous list.
        photos.put("Recommended", new JSONArray().put(9005));
        c.photo(9001).getJSONArray("FavouredBy").remove(0);

        c.reopen();
        // Counts reach 2 because the constructor's opening made the first call.
        c.untilHandled("GetDigitalChannelPhotoList", 2);
        assertEquals(Arrays.asList("Sports Day", "Spring Concert"),
                store.getAlbumsByTeacher(teacher).stream().map(a -> a.title).collect(Collectors.toList()));
        assertEquals(favourites.appAlbumId, store.getFavoriteAlbum(teacher).appAlbumId);
        assertEquals(recommended.appAlbumId, store.getRecommendedAlbum(teacher).appAlbumId);
        assertEquals(Arrays.asList("School band"), titles(store.getPhotosByAlbum(recommended.appAlbumId)));
        // The favourites album empties once the teacher is gone from the photo's FavouredBy.
        assertEquals(Arrays.asList(), titles(store.getPhotosByAlbum(favourites.appAlbumId)));

        // With the server's sessions cleared the third sync is refused; the albums, the photos
        // outside the special albums and the first tab must stay as the second sync left them.
        c.t.server.sessions.clear();
        c.reopen();
        c.untilHandled("GetDigitalChannelPhotoList", 3);
        assertEquals(2, store.getAlbumsByTeacher(teacher).size());
        assertEquals(Arrays.asList("Relay race", "Long jump", "Choir", "School band", "Finale"),
                titles(store.getPhotosExcludingSpecialAlbums(teacher)));
        assertEquals(0, c.screen.viewPager.getCurrentItem());
    }

    @Test
    public void theAlbumsTabShowsTheAlbumsOfTheCategoryChosen() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        AlbumListFragment albums = c.tab(R.string.album_tab_title);
        c.main.findViewById(R.id.change_category).performClick();
        // The category popup shows each category with its album count; choosing one filters the
        // tab and renames its header.
        assertEquals(Arrays.asList("All Albums (3)", "學校活動 (2)", "課堂點滴 (1)"), popup());
        choose("學校活動 (2)");
        assertEquals(Arrays.asList("學校活動:", "Sports Day", "Spring Concert"), rows(albums.recyclerView));

        tap(albums.recyclerView, 2, R.id.container_layout);
        PhotoGridFragment grid = hosted(follow(c.main));
        assertEquals(Arrays.asList("學校活動 > Spring Concert:", "#", "#", "#"), rows(grid.recyclerView));

        c.main.findViewById(R.id.change_category).performClick();
        choose("All Albums (3)");
        // Choosing All Albums brings back the header and all three albums.
        assertEquals(4, rows(albums.recyclerView).size());
    }

    @Test
    public void aKindergartenWithoutTheChannelsFlagHasAPhotoAlbumWithoutRecommendationsFavouritesOrCategories() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("kleung");
        // the school list named the school a kindergarten
        AccountDao accounts = new AccountDao(RuntimeEnvironment.getApplication());
        accounts.openDatabase(AccountDao.dbKey);
        // Written before Channel opens the screen, so the channel reads the kindergarten type when
        // it builds its tabs.
        accounts.db.execSQL("UPDATE school_info SET SchoolType = ?", new Object[] {"K"});
        accounts.closeDatabase();
        Channel c = new Channel(t);
        assertEquals(Arrays.asList("Photos", "Albums"), Arrays.asList(c.screen.tabTitles));
        assertEquals("Photo Album", ((Toolbar) c.screen.requireView().findViewById(R.id.toolbar)).getTitle());

        PhotoGridFragment photos = c.tab(R.string.photos_tab_title);
        assertEquals("no Favorites section, though the teacher likes a photo", "All Photos:", rows(photos.recyclerView).get(0));
        // A header and six photo cells, with no favourites section.
        assertEquals(7, rows(photos.recyclerView).size());
        AlbumPhotoDatabase store = c.screen.albumRepository;
        // The liked photo is still stored in the favourite album; only the screen leaves the
        // section out.
        assertEquals(Arrays.asList("School band"), titles(store.getPhotosByAlbum(store.getFavoriteAlbum(t.teacherId).appAlbumId)));
        AlbumListFragment albums = c.tab(R.string.album_tab_title);
        assertFalse(albums.hasOptionsMenu());
        assertNull(c.main.findViewById(R.id.change_category));
        assertEquals(Arrays.asList("All Albums:", "Sports Day", "Science Week", "Spring Concert"), rows(albums.recyclerView));
        // No categories are stored for this school.
        assertEquals(0, store.getCategoriesByTeacher(t.teacherId).size());
    }
}
