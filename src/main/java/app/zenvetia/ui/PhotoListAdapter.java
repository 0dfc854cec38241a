/*
 * Supplies RecyclerView rows for a list of photos. onCreateViewHolder inflates each row, and
 * PhotoViewHolder looks up its views once. onBindViewHolder then fills them for each position with
 * the title, a yyyy-MM-dd date, an image loaded through the shared ImageLoader from baseUrl plus
 * filePath, and a play icon for videos. Each bind attaches a new PhotoItemClickListener to the
 * image, which reaches back into itemClickListener when tapped.
 */
package app.zenvetia.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Photo;

import com.android.volley.toolbox.ImageLoader;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder>
{
    /**
     * Backing list read directly by getItemCount and binding, so changes to it only show after the
     * adapter is notified.
     */
    public ArrayList<Photo> items;
    /**
     * This prefix is joined directly to each filePath.
     */
    public String baseUrl;
    public ImageLoader imageLoader;
    /**
     * Has no methods. PhotoItemClickListener casts whatever is stored in itemClickListener to
     * PhotoListHandler, so the stored object must be one for taps to open the viewer.
     */
    public interface ItemClickListener
    {

    }

    /**
     * Null means taps on images do nothing. It is read at tap time, so it can be set after rows
     * are bound.
     */
    public ItemClickListener itemClickListener;
    public MyApplication app;

    public PhotoListAdapter(ArrayList<Photo> items, String baseUrl, ImageLoader imageLoader, MyApplication app)
    {
        this.items = items;
        this.baseUrl = baseUrl;
        this.imageLoader = imageLoader;
        this.app = app;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        public FadeInNetworkImageView image;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView playIcon;

        public PhotoViewHolder(View itemView)
        {
            super(itemView);

            image = itemView.findViewById(R.id.image_view);
            titleView = itemView.findViewById(R.id.title_text_view);
            subtitleView = itemView.findViewById(R.id.subtitle_text_view);
            playIcon = itemView.findViewById(R.id.play_icon_image_view);

        }

        public static FadeInNetworkImageView getImage(PhotoViewHolder holder) {
            return holder.image;
        }

        public static TextView getTitle(PhotoViewHolder holder) {
            return holder.titleView;
        }

        public static TextView getSubtitle(PhotoViewHolder holder) {
            return holder.subtitleView;
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = inflater.inflate(R.layout.dc2_photo_list_item, parent, false);

        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position)
    {
        Photo photo = items.get(position);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String title = photo.title;
        String subtitle = formatter.format(photo.date);
        String url = baseUrl + photo.filePath;
        // type must be non-null, and only the exact string "Video" shows the play icon.
        boolean isVideo = photo.type.equals("Video");

        PhotoViewHolder.getImage(holder).setImageUrl(url, imageLoader);
        PhotoViewHolder.getTitle(holder).setText(title);
        PhotoViewHolder.getSubtitle(holder).setText(subtitle);
        // INVISIBLE rather than GONE keeps the icon's space in the row layout for photos.
        holder.playIcon.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);

        // Set on every bind so that a recycled holder's image opens the photo it now shows, not
        // the one it last showed.
        PhotoViewHolder.getImage(holder).setOnClickListener(new PhotoItemClickListener(this, photo));
    }
}
