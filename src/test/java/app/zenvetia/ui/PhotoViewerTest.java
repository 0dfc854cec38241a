/*
 * Robolectric tests for the album photo viewer, run through a Channel built on a signed-in
 * teacher. Each test opens DC2ViewPhotoActivity, either with c.viewer(album, photo) or by tapping
 * the Photos grid. It then reads the hosted PhotoPagerFragment and the PhotoViewFragment page it
 * currently shows. Before any server counter or AlbumPhotoDatabase row is read, c.untilHandled is
 * called with the running count of requests of that method name. The tests cover view counting,
 * liking and unliking, video playback, the download menu, and a school whose switches hide these
 * features.
 */
package app.zenvetia.ui;

import static app.zenvetia.ui.Channel.choose;
import static app.zenvetia.ui.Channel.follow;
import static app.zenvetia.ui.Channel.hosted;
import static app.zenvetia.ui.Channel.page;
import static app.zenvetia.ui.Channel.popup;
import static app.zenvetia.ui.Channel.tap;
import static app.zenvetia.ui.Channel.titles;
import static fixture.SignedInTeacher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import app.database.AlbumPhotoDatabase;
import app.download.DownloadReceiver;
import app.image.ImageUtil;

import com.google.android.exoplayer2.Player;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia2.DC2ViewPhotoActivity;

import fixture.SignedInTeacher;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the photo viewer (DigitalChannelPhotoView, DigitalChannelPhotoLike, the video player, download). */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    @Test
    public void aPhotoOfAnAlbumOpensInAViewerThatSwipesThroughTheAlbumCountingEachView() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        // The second argument picks the album's second photo, so "Long jump" is the current page
        // of the two titles.
        DC2ViewPhotoActivity viewer = c.viewer(1, 2);
        PhotoPagerFragment pager = hosted(viewer);
        assertEquals(Arrays.asList("Relay race", "Long jump"), titles(pager.photos));
        PhotoViewFragment page = page(viewer);
        assertEquals("Long jump", page.titleView.getText().toString());
        assertEquals("0 favorites 0 comments", page.subtitleView.getText().toString());
        // The image address is the school URL plus photos/<album id>/<photo id>.png, here album
        // 501 and photo 9002.
        assertEquals(c.t.server.schoolUrl() + "photos/501/9002.png", page.photoView.imageContainer.getRequestUrl());
        // Opening the page sends the first DigitalChannelPhotoView, and the server's Views for
        // photo 9002 reads 6 only after it is handled.
        c.untilHandled("DigitalChannelPhotoView", 1);
        assertEquals(6, c.photo(9002).getInt("Views"));

        // Swiping back to index 0 shows another photo, so a second view request goes out, this
        // time for photo 9001.
        pager.viewPager.setCurrentItem(0);
        c.untilHandled("DigitalChannelPhotoView", 2);
        assertEquals("Relay race", page(viewer).titleView.getText().toString());
        assertEquals(13, c.photo(9001).getInt("Views"));
    }

    @Test
    public void theStarLikesThePhotoOrTakesTheLikeBackUpdatingCountsAndTheFavouritesAlbum() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        PhotoGridFragment photos = c.tab(R.string.photos_tab_title);
        // Tapping grid position 4 opens the pager on index 2, which is the first "Long jump" in
        // the list below.
        tap(photos.recyclerView, 4, R.id.image_view);
        DC2ViewPhotoActivity viewer = follow(c.main);
        PhotoPagerFragment pager = hosted(viewer);
        // "Relay race" appears twice because the Photos tab lists the favourites album ahead of
        // the other albums.
        assertEquals("the favourites first, as the Photos tab shows them",
                Arrays.asList("Relay race", "Relay race", "Long jump", "Volcano model", "Choir", "School band", "Finale"), titles(pager.photos));
        assertEquals(2, pager.viewPager.getCurrentItem());
        PhotoViewFragment page = page(viewer);
        AlbumPhotoDatabase store = page.dataStore;
        // The favourites album id is read from the page's own store, so album membership can be
        // checked locally after each like.
        int favourites = store.getFavoriteAlbum(c.t.teacherId).appAlbumId;

        page.favoriteButtonLayout.performClick();
        c.untilHandled("DigitalChannelPhotoLike", 1);
        assertEquals("1 favorites 0 comments", page.subtitleView.getText().toString());
        assertEquals(R.drawable.star_filled_yellow, shadowOf(page.favoriteImageView.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Relay race", "Long jump"), titles(store.getPhotosByAlbum(favourites)));
        // Photo 9002 has one local row for each album it is in, and every one of them must show
        // the new total.
        assertTrue(store.getPhotosByPhotoId(9002, c.t.teacherId).stream().allMatch(p -> p.favoriteTotal == 1));
        assertEquals("the tabs reload when the viewer closes", 1, shadowOf(viewer).getResultCode());

        page.favoriteButtonLayout.performClick();
        c.untilHandled("DigitalChannelPhotoLike", 2);
        assertEquals("0 favorites 0 comments", page.subtitleView.getText().toString());
        assertEquals(R.drawable.star, shadowOf(page.favoriteImageView.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Relay race"), titles(store.getPhotosByAlbum(favourites)));

        // With every session cleared, the server refuses the third like; it still counts as
        // handled request 3, but the count and the album stay as they were.
        c.t.server.sessions.clear();
        page.favoriteButtonLayout.performClick();
        c.untilHandled("DigitalChannelPhotoLike", 3);
        assertEquals("a refused like changes nothing", "0 favorites 0 comments", page.subtitleView.getText().toString());
        assertEquals(Arrays.asList("Relay race"), titles(store.getPhotosByAlbum(favourites)));
    }

    @Test
    public void aVideoPlaysFromTheSchoolOrFromTheHttpsAddressItHas() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        // Album 3, photo 1 is the video "Choir", so the photo view is hidden and the ExoPlayer is
        // bound to the video view.
        DC2ViewPhotoActivity viewer = c.viewer(3, 1);
        PhotoViewFragment page = page(viewer);
        assertEquals("Choir", page.photoItem.title);
        assertEquals(View.GONE, page.photoView.getVisibility());
        assertSame(page.player, page.videoView.getPlayer());
        assertEquals(Uri.parse(c.t.server.schoolUrl() + "photos/503/9004.mp4"), page.player.getCurrentMediaItem().localConfiguration.uri);
        // A state other than STATE_IDLE shows the player was prepared when the page opened, before
        // play was tapped.
        assertNotEquals("prepared", Player.STATE_IDLE, page.player.getPlaybackState());
        page.playButtonView.performClick();
        idle();
        assertTrue(page.player.getPlayWhenReady());
        assertEquals(View.GONE, page.playButtonView.getVisibility());

        ((PhotoPagerFragment) hosted(viewer)).viewPager.setCurrentItem(2);
        idle();
        PhotoViewFragment finale = page(viewer);
        assertEquals(Uri.parse("https://videos.example/concert/finale.mp4"), finale.player.getCurrentMediaItem().localConfiguration.uri);
        // The page that was swiped away releases its player, and its field becomes null.
        assertEquals("the page swiped away gives up its player", null, page.player);
    }

    @Test
    public void downloadSavesThePhoto() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        PhotoViewFragment page = page(c.viewer(1, 2));
        page.moreImageView.performClick();
        // The more button opens a popup with these two entries; choosing "Download" enqueues the
        // request.
        assertEquals(Arrays.asList("Download", "More Info"), popup());
        choose("Download");
        Application app = RuntimeEnvironment.getApplication();
        // The DownloadReceiver registered on the application holds the id of the enqueued
        // download, which is used to look up the request in the DownloadManager shadow.
        DownloadReceiver receiver = (DownloadReceiver) shadowOf(app).getRegisteredReceivers().stream()
                .map(r -> r.broadcastReceiver).filter(DownloadReceiver.class::isInstance).findFirst().get();
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(receiver.downloadId);
        assertEquals(Uri.parse(c.t.server.schoolUrl() + "photos/501/9002.png"), shadowOf(request).getUri());
        // The file is saved in ImageUtil's image directory under the photo title plus ".png".
        assertEquals(Uri.fromFile(new File(ImageUtil.getImageDir(app), "Long jump.png")), shadowOf(request).getDestination());
    }

    @Test
    public void aTeacherWhoseSchoolDisablesDownloadsHasNoMenuAndWithoutZenveTiaEnableCountsNoViews() throws Exception {
        // This teacher's school turns off downloads and ZenveTiaEnable, so the more button is
        // hidden.
        Channel c = new Channel(SignedInTeacher.signIn("kleung"));
        PhotoViewFragment page = page(c.viewer(1, 2));
        assertEquals(View.GONE, page.moreImageView.getVisibility());
        page.favoriteButtonLayout.performClick();
        // The like request is awaited first, so any view request sent when the page opened would
        // already be logged before the log is checked.
        c.untilHandled("DigitalChannelPhotoLike", 1);
        assertFalse(c.t.server.log.contains("DigitalChannelPhotoView"));
    }
}
