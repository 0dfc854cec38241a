/*
 * Reads and updates stored photos. digital_channel_photo holds each teacher's photo rows, and
 * digital_channel_photo_type links PhotoIDs to a type such as FavPhoto. For album photos,
 * getPhotos queries the album directly. For other types, it first collects the linked ids through
 * getPhotoTypeIds and then reorders the fetched photos to follow that list. Every method opens and
 * closes through DatabaseManager, which the constructor initializes.
 */
package app.database;

import android.content.Context;

import app.model.DigitalChannelPhoto;
import app.util.FileUtils;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PhotoDao {
    public SQLiteDatabase db;
    public DatabaseHelper helper;
    public String dbKey;

    public PhotoDao(Context context) {
        MyApplication.getAesKeyTableName();
        dbKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    public void openDatabase(String dbKey) {
        db = DatabaseManager.getInstance().openDatabase(dbKey);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the linked PhotoIDs joined by commas, newest link first, or an empty string when
     * there are none. A photoId of -1 drops the PhotoID filter. For example, links with ids 12
     * then 9 give "12,9".
     */
    public String getPhotoTypeIds(int studentID, String type, int photoId) {
        openDatabase(dbKey);
        String photoTypeIDs = "";
        String idSQL = photoId != -1 ? " And PhotoID= " + photoId : "";
        String sql = "Select * from digital_channel_photo_type where AppTeacherID =" + studentID + " AND photoType = ?" + idSQL + " ORDER BY AppDigitalChannelPhotoTypeID DESC";
        Cursor reader = db.rawQuery(sql, new String[]{type});
        if (reader.moveToFirst()) {
            do {
                int id = reader.getInt(reader.getColumnIndex("PhotoID"));
                if (MyApplication.isDebugBuild()) {
                    String s = " PhotoID is:" + id;
                }
                photoTypeIDs = photoTypeIDs + id;
                // isLast stops a trailing comma after the final id.
                if (!reader.isLast()) {
                    photoTypeIDs = photoTypeIDs + ",";
                }
            } while (reader.moveToNext());
        }
        reader.close();
        closeDatabase();
        if (MyApplication.isDebugBuild()) {
            String s = "photoTypeIDs :" + photoTypeIDs;
        }
        return photoTypeIDs;
    }

    /**
     * Removes only the FavPhoto link for this photo; links of other types and the photo row itself
     * remain.
     */
    public void deletePhotoType(int studentID, int photoId) {
        openDatabase(dbKey);
        String sql = "DELETE FROM digital_channel_photo_type WHERE AppTeacherID = " + studentID + " And PhotoID= " + photoId + " and photoType='FavPhoto'";
        if (MyApplication.isDebugBuild()) {
            String s = "delete photo:" + sql;
        }
        db.execSQL(sql);
        closeDatabase();
    }

    /**
     * Overwrites the three counters on the row whose AppDigitalChannelPhotoID equals photo.id.
     */
    public void updatePhotoCounts(DigitalChannelPhoto photo) {
        openDatabase(dbKey);
        String updateSQL = "UPDATE  digital_channel_photo SET ViewTotal=" + photo.viewTotal + ",FavoriteTotal =" + photo.favoriteTotal + ",CommentTotal=" + photo.commentTotal + " Where AppDigitalChannelPhotoID=" + photo.id;
        MyApplication.isDebugBuild();
        db.execSQL(updateSQL);
        closeDatabase();
    }


    /**
     * The type "AlbumPhoto" selects photos by album in local id order, and albumId is used only in
     * that case. Any other type selects photos through their type links.
     */
    public ArrayList<DigitalChannelPhoto> getPhotos(int studentID, int albumId, String type) {
        String PhotoIDs = "";
        String sql;
        String[] ids = null;
        ArrayList<DigitalChannelPhoto> allPhotos = new ArrayList<DigitalChannelPhoto>();
        if (type.equals("AlbumPhoto")) {
            sql = "Select * from digital_channel_photo where AppTeacherID = " + studentID + " AND AlbumID = " + albumId + " ORDER BY AppDigitalChannelPhotoID asc";
        } else {
            // getPhotoTypeIds opens and closes its own session before this method opens, so the
            // two are not nested.
            PhotoIDs = getPhotoTypeIds(studentID, type, -1);
            ids = PhotoIDs.split(",");
            sql = "Select * from digital_channel_photo where AppTeacherID = " + studentID + " AND PhotoID IN(" + PhotoIDs + ")" + "  ORDER BY PhotoID asc";
        }
        if (MyApplication.isDebugBuild()) {
            String s= "getPhotoOfStuent sql is:" + sql;
        }
        openDatabase(dbKey);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int i_id = cursor.getInt(cursor.getColumnIndex("AppDigitalChannelPhotoID"));
                int i_commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
                int i_favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
                String i_filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
                if (MyApplication.isDebugBuild()) {
                    String s= "filePath is:" + i_filePath;
                }
                String i_originalFilePath = FileUtils.fromDbValue(cursor.getString(cursor.getColumnIndex("OriginalFilePath")));
                String i_description = cursor.getString(cursor.getColumnIndex("Description"));
                int i_photoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
                String i_photoType = cursor.getString(cursor.getColumnIndex("Type"));
                String i_title = cursor.getString(cursor.getColumnIndex("Title"));
                int i_viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
                int i_album = cursor.getInt(cursor.getColumnIndex("AlbumID"));

                DigitalChannelPhoto photo = new DigitalChannelPhoto(i_id, i_album, i_commentTotal, i_favoriteTotal, i_filePath, i_originalFilePath, i_description, i_photoId, i_photoType, i_title, i_viewTotal, studentID);
                allPhotos.add(photo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        if (MyApplication.isDebugBuild()) {
            String s = "digitalChannelPhotos is:" + allPhotos.size();
        }

        // Put the photos in the order of the photo type IDs
        ArrayList<DigitalChannelPhoto> digitalChannelPhotos = new ArrayList<>();
        // ids is null only in the album branch, so album results keep their query order. For type
        // lists, with ids "12,9" and a query returning photo 9 then 12, the output is 12 then 9.
        // An id listed twice adds its photo twice.
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                for (int j = 0; j < allPhotos.size(); j++) {
                    if (Integer.parseInt(ids[i]) == allPhotos.get(j).photoId) {
                        digitalChannelPhotos.add(allPhotos.get(j));
                    }
                }

            }
        } else {
            digitalChannelPhotos = allPhotos;
        }
        return digitalChannelPhotos;
    }
}
