/*
 * Carries one digital_channel_photo row as public fields, filled only by the single constructor,
 * which stores each argument as given.
 */
package app.model;

/**
 * A digital_channel_photo row. id is the local AppDigitalChannelPhotoID, photoId the server
 * PhotoID and style the photo type.
 */
public class DigitalChannelPhoto {
    public int id;
    public int albumId;
    public int commentTotal;
    public int favoriteTotal;
    public String filePath;
    public String originalFilePath;
    public String description;
    public int photoId;
    public String style;
    public String title;
    public int viewTotal;
    public int appTeacherId;

    /**
     * Unlike Album and Photo, there is no constructor that leaves the local id out, so every
     * instance is built with an id supplied by the caller.
     */
    public DigitalChannelPhoto(int id, int albumId, int commentTotal, int favoriteTotal, String filePath, String originalFilePath, String description, int photoId, String style, String title, int viewTotal, int appTeacherId) {
        this.id = id;
        this.albumId = albumId;
        this.commentTotal = commentTotal;
        this.favoriteTotal = favoriteTotal;
        this.filePath = filePath;
        this.originalFilePath = originalFilePath;
        this.description = description;
        this.photoId = photoId;
        this.style = style;
        this.title = title;
        this.viewTotal = viewTotal;
        this.appTeacherId = appTeacherId;
    }
}
