/*
 * Receives the outcome of a banner load. On success, the title and body URLs go to their two image
 * views, and both images are fetched through the same Volley ImageLoader. On error, nothing is
 * set, so the views keep whatever they already showed; the activity argument is not stored.
 */
package app.main.handlers;

import com.android.volley.toolbox.ImageLoader;

import app.login.BannerLoader;

import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;
import com.ralravik.eclassteacher.main.MainActivity;

public class DualImageCallback implements BannerLoader.BannerCallback {

    public final FadeInNetworkImageView titleImage;
    public final ImageLoader loader;
    public final FadeInNetworkImageView bodyImage;

    public DualImageCallback(MainActivity activity, FadeInNetworkImageView titleImage, ImageLoader loader, FadeInNetworkImageView bodyImage) {
        this.titleImage = titleImage;
        this.loader = loader;
        this.bodyImage = bodyImage;
    }

    @Override
    public void onBannerLoaded(String titleUrl, String bodyUrl) {
        titleImage.setImageUrl(titleUrl, loader);
        bodyImage.setImageUrl(bodyUrl, loader);
    }

    @Override
    public void onBannerError() {
        MyApplication.isDebugBuild();
    }
}
