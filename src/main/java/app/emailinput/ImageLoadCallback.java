/*
 * Takes banner results and shows a loaded banner in the given FadeInNetworkImageView by handing
 * its URL and Volley's ImageLoader to setImageUrl. A failed banner changes nothing on screen.
 */
package app.emailinput;

import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import app.login.BannerLoader;

import com.android.volley.toolbox.ImageLoader;

public class ImageLoadCallback implements BannerLoader.BannerCallback {
    public final FadeInNetworkImageView imageView;
    public final ImageLoader imageLoader;

    public ImageLoadCallback(AttendanceCardAdapter mHeaderViewHolder, FadeInNetworkImageView imageView, ImageLoader imageLoader) {
        this.imageView = imageView;
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBannerLoaded(String bannerUrl, String linkUrl) {
        imageView.setImageUrl(bannerUrl, imageLoader);
    }

    @Override
    public void onBannerError() {
        MyApplication.isDebugBuild();
    }
}
