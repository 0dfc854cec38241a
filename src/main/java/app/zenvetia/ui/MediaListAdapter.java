/*
 * Binds a list of photos and videos as one titled section of a sectioned RecyclerView, with a
 * title header, one image cell per item and an empty footer. Image URLs are built from a base URL
 * plus each item's file path, and taps on an image are passed to the listener.
 */
package app.zenvetia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import app.model.Photo;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

/**
 *  相簿項目清單
 */
public class MediaListAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection {

    public MyApplication app;

    public ArrayList<Photo> items;
    public ImageLoader imageLoader;
    public String imageBaseUrl;
    public String title;
    public ItemClickListener listener;

    /**
     * Has no methods; the click handler only checks that a listener is set and then casts it to
     * PhotoGridFragment.
     */
    public interface ItemClickListener {

    }

    public MediaListAdapter(final int spanCount, final int headerSpanCount, final ArrayList items, final String imageBaseURL, final ImageLoader imageLoader, final String title, final MyApplication app) {
        // headerSpanCount goes to the superclass constructor and spanCount is stored as
        // headerResourceId; setting hasHeader to true makes the section show its title header.
        super(headerSpanCount);

        this.headerResourceId = spanCount;
        this.hasHeader = true;
        this.items = items;
        this.imageBaseUrl = imageBaseURL;
        this.imageLoader = imageLoader;
        this.title = title;
        this.app = app;

    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Photo photo = items.get(position);
        // Plain concatenation with no separator, so the base URL must end exactly where filePath
        // begins.
        final String imageURL = imageBaseUrl + photo.filePath;
        final String mediaType = photo.type;

        MediaViewHolder photoHolder = (MediaViewHolder) holder;
        photoHolder.image.setImageUrl(imageURL, imageLoader);
        // Only a type equal to exactly "Video" shows the play icon; INVISIBLE hides it for other
        // types while keeping its space in the cell.
        if (mediaType.equals("Video")) {
            photoHolder.playIcon.setVisibility(View.VISIBLE);
        } else {
            photoHolder.playIcon.setVisibility(View.INVISIBLE);
        }

        // A new click listener is set on each bind, so a recycled holder opens the photo it
        // currently shows.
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
    public RecyclerView.ViewHolder getHeaderViewHolder(final View view) {
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
        final TitleViewHolder titleHolder = (TitleViewHolder) holder;
        titleHolder.titleView.setText(title);
    }

    /**
     * Counts the list held in items, so the section has no item cells when that list is empty.
     */
    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(final View view) {
        return new BlankViewHolder(view);
    }

    /**
     * The footer is bound to an empty holder and nothing is drawn into it.
     */
    @Override
    public void onBindFooterViewHolder(final RecyclerView.ViewHolder holder) {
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
