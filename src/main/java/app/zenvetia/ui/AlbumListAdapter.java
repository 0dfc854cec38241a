/*
 * Supplies one headed section of album rows for a SectionedRecyclerViewAdapter. The header shows
 * headerTitle, and each row shows an album's title, its date as yyyy-MM-dd and a cover image
 * loaded through the Volley ImageLoader. A tap on a row goes to listener. Rows are read by
 * position from the albums list the caller passes in, so the owner of that list changes it and
 * then notifies the outer adapter. The footer methods create a plain holder and bind nothing.
 */
package app.zenvetia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import app.model.Album;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AlbumListAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection {
    /**
     * Held by reference, not copied; getContentItemsTotal and each bind read its current contents.
     */
    public ArrayList<Album> albums;
    public ImageLoader imageLoader;
    public MyApplication app;
    public String headerTitle;
    /**
     * Prefix joined directly to each coverPhotoPath, with no separator added.
     */
    public String titlePrefix;
    public OnAlbumClickListener listener;

    /**
     * titlePrefix is prepended to each album's coverPhotoPath to form the image URL. headerTitle
     * appears only in the header row.
     */
    public AlbumListAdapter(int headerResId, int itemResId, ArrayList<Album> albums,
                            String titlePrefix, ImageLoader imageLoader,
                            String headerTitle, MyApplication app) {
        // Custom Constructor
        super(itemResId);
        // Setting headerResourceId and hasHeader on the StatelessSection base turns on the header
        // row that getHeaderViewHolder and onBindHeaderViewHolder serve.
        this.headerResourceId = headerResId;
        this.hasHeader = true;
        this.albums = albums;
        this.titlePrefix = titlePrefix;
        this.imageLoader = imageLoader;
        this.headerTitle = headerTitle;
        this.app = app;
    }

    // Bind Cell Data
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because item rows are created by getItemViewHolder; position is the index
        // within this section and is used directly on albums.
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

        // Setup Date Formatter
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Extract Album Data
        final Album album = albums.get(position);
        String cellTitle = album.title;
        // yyyy-MM-dd gives a zero-padded year-month-day string.
        String date = dateFormat.format(album.date);
        // Example: prefix "P/" and coverPhotoPath "c.jpg" give "P/c.jpg".
        String url = titlePrefix + album.coverPhotoPath;

        // Update Cell Values
        albumViewHolder.titleText.setText(cellTitle);
        albumViewHolder.dateText.setText(date);

        // Load Image
        albumViewHolder.albumImage.setImageUrl(url, imageLoader);

        // Setup Click Handler
        albumViewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle Click Event
                if (listener != null) {
                    // listener is read at click time, so one assigned after binding still gets
                    // clicks; with none set, taps do nothing.
                    listener.onAlbumClick(album);
                }
            }
        });
    }

    // Bind Header Data
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
        headerViewHolder.titleText.setText(headerTitle);
    }

    // Assign Total Cells
    @Override
    public int getContentItemsTotal() {
        // The row count follows the list size at call time, so an empty list yields a section with
        // only its header.
        return albums.size();
    }

    // Assign Footer
    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        FooterViewHolder footerViewHolder = new FooterViewHolder(view);
        return footerViewHolder;
    }

    // Bind Footer Data
    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
    }

    // Assign Header
    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        HeaderViewHolder headerViewHolder = new HeaderViewHolder(view);
        return headerViewHolder;
    }

    // Assign Cell View
    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // Setup
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(view);
        return albumViewHolder;
    }

    // Assign Cell IDs
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout containerLayout;
        public final FadeInNetworkImageView albumImage;
        public final TextView titleText;
        public final TextView dateText;
        public final ImageView arrowImage;

        // Constructor
        public AlbumViewHolder(View view) {
            super(view);
            // Each holder looks its views up once; the item layout must contain these five ids
            // with the view types cast here.
            containerLayout = (RelativeLayout) view.findViewById(R.id.container_layout);
            albumImage = (FadeInNetworkImageView) view.findViewById(R.id.image_view);
            titleText = (TextView) view.findViewById(R.id.title_text_view);
            dateText = (TextView) view.findViewById(R.id.subtitle_text_view);
            arrowImage = (ImageView) view.findViewById(R.id.arrow_image_view);
        }
    }

    // Assign Header IDs
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;

        // Constructor
        public HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text_view);
        }
    }

    // Footer
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    // Public Click Interface
    public interface OnAlbumClickListener {
        /**
         * Implemented by the section's owner to react to a tapped album.
         */
        void onAlbumClick(Album album);
    }
}
