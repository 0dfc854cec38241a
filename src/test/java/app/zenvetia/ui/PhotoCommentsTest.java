/*
 * Opens a photo in the viewer through Channel.viewer (album row 2, photo row 1) and checks the web
 * pages it launches. The comment test follows the started comment activity and fires
 * onPageFinished so the page answers through the android interface. The comment activity's result
 * is then handed to the viewer by hand, since Robolectric delivers no result between activities.
 * The more-info test picks the popup entry and reads the info page's URL.
 */
package app.zenvetia.ui;

import static app.zenvetia.ui.Channel.choose;
import static app.zenvetia.ui.Channel.follow;
import static app.zenvetia.ui.Channel.hosted;
import static app.zenvetia.ui.Channel.page;
import static fixture.SignedInTeacher.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralravik.eclassteacher.zenvetia2.DC2CommentActivity;
import com.ralravik.eclassteacher.zenvetia2.DC2ViewPhotoActivity;

import fixture.SignedInTeacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a photo's comment and more-info pages (the school's web pages, and the comment page's onData bridge). */
@RunWith(RobolectricTestRunner.class)
public class PhotoCommentsTest {

    @Test
    public void theCommentPageOfThePhotoSendsItsTotalsBackToTheViewer() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        DC2ViewPhotoActivity viewer = c.viewer(2, 1);
        PhotoViewFragment page = page(viewer);
        assertEquals("3 favorites 2 comments", page.subtitleView.getText().toString());
        page.commentButtonLayout.performClick();
        // Peeking leaves the intent queued for follow and keeps it as the request the result is
        // returned to.
        Intent asked = shadowOf(viewer).peekNextStartedActivity();
        DC2CommentActivity comments = follow(viewer);
        WebView web = ((PhotoCommentFragment) hosted(comments)).webView;
        String url = "http://school.example/app/digital_channel/photo_comment.php?UserID=1201&photoID=9003&parLang=zh";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // When the page finishes, the fragment calls the page's script, whose answer comes back
        // through onData.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("javascript:android.onData(get_Comment_Fav_Data())", shadowOf(web).getLastLoadedUrl());
        ((PhotoCommentFragment) shadowOf(web).getJavascriptInterface("android")).onData("CommentTotal=3&FavoriteTotal=4&Lang&ViewTotal=31");
        // onData's totals reach the viewer only through this result; the key without a value
        // (Lang) must not stop the others from being read.
        comments.finish();
        shadowOf(viewer).receiveResult(asked, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        idle();
        assertEquals("4 favorites 3 comments", page.subtitleView.getText().toString());
        // The new comment total is also saved in the local store, not just shown.
        assertEquals(3, page.dataStore.getPhoto(page.photoId).commentTotal);
    }

    @Test
    public void moreInfoOpensThePhotosInfoPage() throws Exception {
        Channel c = new Channel(SignedInTeacher.signIn("tchan"));
        DC2ViewPhotoActivity viewer = c.viewer(2, 1);
        // More Info is an entry of the popup menu that the more button opens.
        page(viewer).moreImageView.performClick();
        choose("More Info");
        PhotoInfoFragment info = hosted(follow(viewer));
        assertEquals("http://school.example/app/digital_channel/photo_info.php?UserID=1201&photoID=9003&parLang=zh",
                shadowOf(info.webView).getLastLoadedUrl());
    }
}
