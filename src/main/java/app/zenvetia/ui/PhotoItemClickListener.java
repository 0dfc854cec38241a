/*
 * Handles a tap on a photo list cell: it reads the adapter's listener at tap time and, if one is
 * set, casts it to PhotoListHandler to open the viewer for this cell's photo.
 */
package app.zenvetia.ui;

import android.view.View;

import app.model.Photo;

public class PhotoItemClickListener implements View.OnClickListener
{
    public final Photo item;
    public final PhotoListAdapter adapter;

    public PhotoItemClickListener(PhotoListAdapter adapter, Photo item)
    {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v)
    {
        PhotoListAdapter.ItemClickListener listener = adapter.itemClickListener;

        if (listener != null) {
            ((PhotoListHandler) listener).openPhotoViewer(item);
        }
    }
}
