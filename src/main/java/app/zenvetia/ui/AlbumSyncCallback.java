/*
 * Handles the reply to the album sync request. It decrypts the response through the controller's
 * cipher. On a "Y" result without an "Error" key, it replaces the teacher's local categories,
 * ordinary albums and photos with the server lists. Categories are stored first so their names can
 * be mapped to local record ids, then albums, whose server-to-local id map is used to attach each
 * photo. The favorite and recommended albums are kept, and their local ids are passed to the photo
 * parser. The DigitalChannelFragment listener reloads its tabs on success, or refreshes them on an
 * error result or a JSON failure.
 */
package app.zenvetia.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.model.Album;
import app.model.Course;
import app.model.Photo;

/**
 * Volley success listener that reaches the database, parser, cipher, account and listener through
 * the controller.
 */
public class AlbumSyncCallback implements com.android.volley.Response.Listener
{
    public final ZenveTiaController controller;

    public AlbumSyncCallback(ZenveTiaController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onResponse(Object response)
    {
        JSONObject response2 = (JSONObject) response;
        // Every field read below comes from the decrypted object, not from the raw response2.
        JSONObject decrypted = ZenveTiaController.getApiClient(controller).decryptResponse(response2);
        // Categories are used unless schoolType is "K" and the ZenveTiaEnable flag is not "1".
        // An absent flag counts as disabled.
        boolean isTypeK = controller.teacherInfo.schoolType.equals("K");
        String flagValue = new CustFlagStore(controller.app).findUrl(controller.accountInfo.studentId, "ZenveTiaEnable");
        // Starts true so albums are parsed without categories, and becomes false only once
        // categories have been stored.
        boolean skipCategories = true;
        boolean channelsEnabled = flagValue != null && flagValue.equals("1");

        try
        {
            // getString throws JSONException when ReturnResult is missing, which lands in the
            // catch and refreshes the tabs.
            if(decrypted.getString("ReturnResult").equals("Y"))
            {
                JSONObject result = decrypted.getJSONObject("Result");
                // An error reply leaves local data as it was, because the deletes below have not
                // run yet.
                if(result.has("Error"))
                {
                    if(controller.albumListener != null)
                    {
                        ((DigitalChannelFragment)controller.albumListener).refreshAlbumTabs();
                    }

                    return;
                }

                // 清除此老師在本地的分類、一般相簿（保留最愛／推薦相簿）及相片
                AlbumPhotoDatabase categoryDb = controller.database;
                int categoryTeacherId = controller.accountInfo.studentId;
                // Each delete opens and releases the database on its own, and all three blocks
                // work on the same controller.database object.
                categoryDb.openDatabase(categoryDb.encryptionKey);
                SQLiteDatabase sqliteDb = categoryDb.database;
                // The teacher id is concatenated into the SQL, so the where clause carries no bind
                // arguments.
                String whereClause = "AppTeacherID = " + categoryTeacherId;
                Map<String, Integer> categoryIds = null;
                sqliteDb.delete("dc2_category", whereClause, (String[])null);
                categoryDb.releaseDatabase();
                AlbumPhotoDatabase albumDb = controller.database;
                int albumTeacherId = controller.accountInfo.studentId;
                albumDb.openDatabase(albumDb.encryptionKey);
                // Rows flagged as favorite or recommended survive, so those albums keep their
                // local AppAlbumID across syncs.
                albumDb.database.delete("dc2_album", "AppTeacherID = " + albumTeacherId + " AND IsFavoriteAlbum = 0 AND IsRecommendedAlbum = 0", (String[])null);
                albumDb.releaseDatabase();
                AlbumPhotoDatabase photoDb = controller.database;
                int photoTeacherId = controller.accountInfo.studentId;
                photoDb.openDatabase(photoDb.encryptionKey);
                photoDb.database.delete("dc2_photo", "AppTeacherID = " + photoTeacherId, (String[])null);
                photoDb.releaseDatabase();
                // CategoryList and PhotoTypeList are optional and become null when absent, while
                // AlbumList and PhotoList are required and throw JSONException if missing.
                JSONArray categoryList = result.has("CategoryList") ? result.getJSONArray("CategoryList") : null;
                JSONArray albumList = result.getJSONArray("AlbumList");
                JSONArray photoList = result.getJSONArray("PhotoList");
                JSONObject photoTypeList = result.has("PhotoTypeList") ? result.getJSONObject("PhotoTypeList") : null;

                // The two ensure calls run before the lookups, and the albums read back supply the
                // local ids that parsePhotos receives for favorite and recommended photos.
                controller.database.ensureFavoriteAlbum(controller.accountInfo.studentId);
                controller.database.ensureRecommendedAlbum(controller.accountInfo.studentId);
                Album favoriteAlbum = controller.database.getFavoriteAlbum(controller.accountInfo.studentId);
                Album recommendedAlbum = controller.database.getRecommendedAlbum(controller.accountInfo.studentId);
                int favoriteAlbumId = favoriteAlbum.appAlbumId;
                int recommendedAlbumId = recommendedAlbum.appAlbumId;
                if(!isTypeK || channelsEnabled)
                {
                    // Categories go into the database and are read back so each name maps to the
                    // stored recordId. For example, a category named "Art" stored with recordId 7
                    // gives {"Art"=7}.
                    ArrayList<Course> categories = controller.photoCache.parseCategories(controller.accountInfo.studentId, categoryList);
                    controller.database.insertCategories(categories);
                    ArrayList<Course> storedCategories = controller.database.getCategoriesByTeacher(controller.accountInfo.studentId);
                    categoryIds = new HashMap<>();
                    for(Course course : storedCategories)
                    {
                        // When two categories share a name, the recordId of the later one in the
                        // stored list is kept.
                        categoryIds.put(course.getName(), course.recordId);
                    }

                    skipCategories = false;
                }

                // When categories are off, categoryIds is still null and skipCategories is true.
                ArrayList<Album> albums = controller.photoCache.parseAlbums(controller.accountInfo.studentId, albumList, categoryIds, skipCategories);
                controller.database.insertAlbums(albums);
                // Stored albums are read back to learn the local AppAlbumID assigned to each
                // server AlbumID.
                ArrayList<Album> storedAlbums = controller.database.getAlbumsByTeacher(controller.accountInfo.studentId);
                // AlbumID -> AppAlbumID
                Map<Integer, Integer> albumIds = new HashMap<>();
                for(Album album : storedAlbums)
                {
                    int serverAlbumId = album.albumId;
                    int localAlbumId = album.appAlbumId;
                    // Example: server album 512 stored as local album 3 gives {512=3}; a repeated
                    // server id keeps the later row.
                    albumIds.put(serverAlbumId, localAlbumId);
                }

                ArrayList<Photo> photos = controller.photoCache.parsePhotos(controller.accountInfo.studentId, photoList, photoTypeList, albumIds, favoriteAlbumId, recommendedAlbumId);
                controller.database.insertPhotos(photos);
                // Only success reloads the tabs; every failure path calls refreshAlbumTabs
                // instead.
                if(controller.albumListener != null)
                {
                    ((DigitalChannelFragment)controller.albumListener).reloadAlbumTabs();
                }

                return;
            }

            // Reached when ReturnResult is anything other than "Y".
            if(controller.albumListener != null)
            {
                ((DigitalChannelFragment)controller.albumListener).refreshAlbumTabs();
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            if(controller.albumListener != null)
            {
                ((DigitalChannelFragment)controller.albumListener).refreshAlbumTabs();
            }
        }

    }
}
