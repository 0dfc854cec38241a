package app.zenvetia.ui;

import app.model.Photo;

/**
 * A photo list's item click listener that opens the tapped photo in the viewer.
 */
public interface PhotoListHandler
{
    void openPhotoViewer(Photo photo);
}
