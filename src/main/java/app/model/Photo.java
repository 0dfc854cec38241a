/*
 * Carries one dc2_photo row as public fields. The full constructor delegates to the shorter one
 * and then sets appPhotoId, so the field assignments live in one place. Only favoriteTotal and
 * commentTotal have setters.
 */
package app.model;

import java.util.Date;

/**
 * A dc2_photo row. appPhotoId is the local AppPhotoID, photoId the server PhotoID.
 */
public class Photo {
    public int appPhotoId;
    public int photoId;
    public boolean canComment;
    public boolean canFavorite;
    public int commentTotal;
    public Date date;
    public int favoriteTotal;
    public String filePath;
    public boolean hideInAlbum;
    public int orderIndex;
    public String originalFilePath;
    public String photoDescription;
    public String title;
    public String type;
    public int viewTotal;
    public int appAlbumId;
    public int appTeacherId;

    /**
     * Java requires the this(...) call to come first, so appPhotoId is set after the other fields.
     * Its argument list drops appPhotoId and keeps the rest in order.
     */
    public Photo(int appPhotoId, int photoId, boolean canComment, boolean canFavorite, int commentTotal, Date date, int favoriteTotal, String filePath, boolean hideInAlbum, int orderIndex, String originalFilePath, String photoDescription, String title, String type, int viewTotal, int appAlbumId, int appTeacherId) {
        this(photoId, canComment, canFavorite, commentTotal, date, favoriteTotal, filePath, hideInAlbum, orderIndex, originalFilePath, photoDescription, title, type, viewTotal, appAlbumId, appTeacherId);
        this.appPhotoId = appPhotoId;
    }

    /**
     * appPhotoId stays 0; the table assigns it on insert.
     */
    public Photo(int photoId, boolean canComment, boolean canFavorite, int commentTotal, Date date, int favoriteTotal, String filePath, boolean hideInAlbum, int orderIndex, String originalFilePath, String photoDescription, String title, String type, int viewTotal, int appAlbumId, int appTeacherId) {
        // A field added to Photo is assigned here and passed on through the this(...) call above.
        this.photoId = photoId;
        this.canComment = canComment;
        this.canFavorite = canFavorite;
        this.commentTotal = commentTotal;
        this.date = date;
        this.favoriteTotal = favoriteTotal;
        this.filePath = filePath;
        this.hideInAlbum = hideInAlbum;
        this.orderIndex = orderIndex;
        this.originalFilePath = originalFilePath;
        this.photoDescription = photoDescription;
        this.title = title;
        this.type = type;
        this.viewTotal = viewTotal;
        this.appAlbumId = appAlbumId;
        this.appTeacherId = appTeacherId;
    }

    /**
     * Replaces the stored count rather than adding to it, so callers pass the new total.
     */
    public void setFavoriteTotal(int favoriteTotal) {
        this.favoriteTotal = favoriteTotal;
    }

    /**
     * Same as setFavoriteTotal, for the comment count.
     */
    public void setCommentTotal(int commentTotal) {
        this.commentTotal = commentTotal;
    }
}
