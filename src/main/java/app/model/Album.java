/*
 * Carries one dc2_album row as public fields with no checks. The first constructor rebuilds a
 * stored row, and the second builds an album not yet saved.
 */
package app.model;

import java.util.Date;

/**
 * A dc2_album row. appAlbumId is the local AppAlbumID, albumId the server AlbumID.
 */
public class Album {
    public int appAlbumId;
    public int albumId;
    public String coverPhotoPath;
    public Date date;
    public boolean isFavoriteAlbum;
    public boolean isRecommendedAlbum;
    public boolean isUserReadable;
    public int orderIndex;
    public String title;
    public int appCategoryId;
    public int appTeacherId;

    /**
     * Arguments follow the field order and are stored as given, so a null coverPhotoPath, date or
     * title stays null.
     */
    public Album(int appAlbumId, int albumId, String coverPhotoPath, Date date, boolean isFavoriteAlbum, boolean isRecommendedAlbum, boolean isUserReadable, int orderIndex, String title, int appCategoryId, int appTeacherId) {
        this.appAlbumId = appAlbumId;
        this.albumId = albumId;
        this.coverPhotoPath = coverPhotoPath;
        this.date = date;
        this.isFavoriteAlbum = isFavoriteAlbum;
        this.isRecommendedAlbum = isRecommendedAlbum;
        this.isUserReadable = isUserReadable;
        this.orderIndex = orderIndex;
        this.title = title;
        this.appCategoryId = appCategoryId;
        this.appTeacherId = appTeacherId;
    }

    /**
     * appAlbumId stays 0; the table assigns it on insert.
     */
    public Album(int albumId, String coverPhotoPath, Date date, boolean isFavoriteAlbum, boolean isRecommendedAlbum, boolean isUserReadable, int orderIndex, String title, int appCategoryId, int appTeacherId) {
        // Apart from appAlbumId, the fields are set exactly as in the constructor above, so a new
        // field must be added to both.
        this.albumId = albumId;
        this.coverPhotoPath = coverPhotoPath;
        this.date = date;
        this.isFavoriteAlbum = isFavoriteAlbum;
        this.isRecommendedAlbum = isRecommendedAlbum;
        this.isUserReadable = isUserReadable;
        this.orderIndex = orderIndex;
        this.title = title;
        this.appCategoryId = appCategoryId;
        this.appTeacherId = appTeacherId;
    }
}
