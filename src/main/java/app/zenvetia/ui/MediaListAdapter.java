package app.zenvetia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import app.model.Photo;
import c.a.b.v.j_2;

import java.util.ArrayList;

/**
 *  相簿項目清單
 */
public class MediaListAdapter extends e.a.a.a.c_2 {

    public MyApplication app;

    public ArrayList<Photo> items;
    public j_2 imageLoader;
    public String imageBaseUrl;
    public String title;
    public ItemClickListener listener;

    public interface ItemClickListener {

    }

    /**
     * spanCount is stored in an inherited field, while headerSpanCount goes to the superclass
     * constructor.
     */
    public MediaListAdapter(final int spanCount, final int headerSpanCount, final ArrayList items, final String imageBaseURL, final j_2 imageLoader, final String title, final MyApplication app) {
        super(headerSpanCount);

        this.e_4 = spanCount;
        this.c_4 = true;
        this.items = items;
        this.imageBaseUrl = imageBaseURL;
        this.imageLoader = imageLoader;
        this.title = title;
        this.app = app;

    }

    @Override
    public RecyclerView.ViewHolder d(final View view) {
        return new MediaViewHolder(view);
    }

    @Override
    public void a(final RecyclerView.ViewHolder holder, final int position) {
        final Photo photo = items.get(position);
        // The path is joined to the base URL with no separator added, so the base must already end
        // where the path starts.
        final String imageURL = imageBaseUrl + photo.imagePath;
        final String mediaType = photo.mediaType;

        MediaViewHolder photoHolder = (MediaViewHolder) holder;
        photoHolder.image.setImageUrl(imageURL, imageLoader);
        // Only the exact, case-sensitive value "Video" shows the play icon. INVISIBLE rather than
        // GONE keeps the icon's space, so every tile has the same layout.
        if (mediaType.equals("Video")) {
            photoHolder.playIcon.setVisibility(View.VISIBLE);
        } else {
            photoHolder.playIcon.setVisibility(View.INVISIBLE);
        }

        // The listener is set again on each bind because holders are reused. This way the captured
        // photo always matches the current position. Clicks do nothing while listener is null.
        photoHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    ((PhotoGridFragment) listener).openPhotoViewer(photo);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder c(final View view) {
        return new TitleViewHolder(view);
    }

    @Override
    public void c(final RecyclerView.ViewHolder holder) {
        final TitleViewHolder titleHolder = (TitleViewHolder) holder;
        titleHolder.titleView.setText(title);
    }

    @Override
    public int a() {
        // Only the photo items are counted here.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder b(final View view) {
        return new BlankViewHolder(view);
    }

    /**
     * Blank cells have nothing to bind.
     */
    @Override
    public void b(final RecyclerView.ViewHolder holder) {
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        public TitleViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title_text_view);
        }
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        public final FadeInNetworkImageView image;
        public final ImageView playIcon;

        public MediaViewHolder(final View itemView) {
            super(itemView);
            this.image = (FadeInNetworkImageView) itemView.findViewById(R.id.image_view);
            this.playIcon = (ImageView) itemView.findViewById(R.id.play_icon_image_view);
        }
    }

    public class BlankViewHolder extends RecyclerView.ViewHolder {

        public BlankViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
