/*
 * Receives BannerLoader results for the push-message header: on success it sets the fragment's
 * schoolBadge to the large banner URL and then the small one through the shared image loader; on
 * error it changes nothing on screen.
 */
package app.message.image;

import app.login.BannerLoader;

import com.ralravik.eclassteacher.includes.MyApplication;

public class SchoolBadgeListener implements BannerLoader.BannerCallback {
    public final PushMessageFragment fragment;

    public SchoolBadgeListener(PushMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBannerLoaded(String largeBannerUrl, String smallBannerUrl) {
        fragment.schoolBadge.setImageUrl(largeBannerUrl, fragment.imageLoader);
        fragment.schoolBadge.setImageUrl(smallBannerUrl, fragment.imageLoader);
    }

    @Override
    public void onBannerError() {
        MyApplication.isDebugBuild();
    }
}
