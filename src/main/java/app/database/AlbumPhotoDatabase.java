/*
 * Stores and reads teacher albums, categories and photos in an SQLCipher-encrypted SQLite
 * database, using the tables dc2_album, dc2_category and dc2_photo. Each public method opens the
 * database through the shared DatabaseManager with the key in encryptionKey, does its work, and
 * then releases it, so calls nest: the ensure methods call the album getters, the batch inserts
 * call the single inserts, and the photo filters call the special-album getters, each with its own
 * open and release pair. Rows become Album, Course and Photo objects column by column. Dates are
 * stored as "yyyy-MM-dd HH:mm:ss" text and flags as 1 or 0, and the readers turn them back with a
 * parse and an == 1 test.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.Album;
import app.model.Course;
import app.model.Photo;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class AlbumPhotoDatabase {

  /**
   * Handle from the latest openDatabase call. Every query and insert below reads it, and each
   * method reassigns it, including the nested calls.
   */
  public SQLiteDatabase database;
  /**
   * Helper built in the constructor and handed to DatabaseManager, which opens and closes the
   * database through it.
   */
  public DatabaseHelper dbHelper;
  /**
   * Key passed to every openDatabase call. The constructor sets it to a fixed literal, so every
   * instance opens with the same key.
   */
  public String encryptionKey;

  /**
   * SQLCipher's native libraries must be loaded before any encrypted database is opened, which is
   * why loadLibs runs before the helper is built and registered.
   */
  public AlbumPhotoDatabase(Context context) {
    MyApplication.getAesKeyTableName();
    encryptionKey = "AESKEY";
    SQLiteDatabase.loadLibs(context);

    dbHelper = new DatabaseHelper(context);
    // Registers the helper with DatabaseManager so that the getInstance calls in openDatabase and
    // releaseDatabase have a helper to open and close.
    DatabaseManager.initializeInstance2(dbHelper);
  }

  /**
   * Replaces the database field with the handle the manager returns for this key. Every query in
   * this class reads that field, so each method calls this before touching the database.
   */
  public void openDatabase(String encryptionKey) {
    database = DatabaseManager.getInstance().openDatabase(encryptionKey);
  }

  /**
   * Ends one open through the manager. Each method pairs one releaseDatabase call with its own
   * openDatabase call.
   */
  public void releaseDatabase() {
    DatabaseManager.getInstance().closeDatabase();
  }

  /**
   * Creates the teacher's recommended album row only when getRecommendedAlbum finds none, so
   * repeated calls leave a single row. The new row sets only AppTeacherID, the flag and DateInput,
   * and every other column takes the table's default. getRecommendedAlbum opens and releases on
   * its own inside this method's pair.
   */
  public void ensureRecommendedAlbum(int appTeacherID) {
    openDatabase(encryptionKey);

    Album album = getRecommendedAlbum(appTeacherID);
    if (album == null) {
      // Same pattern that the getters parse with. A different format here would make those parses
      // fail and leave the album date null.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String reportDate = format.format(new Date());

      ContentValues values = new ContentValues();
      values.put("AppTeacherID", appTeacherID);
      values.put("IsRecommendedAlbum", 1);
      values.put("DateInput", reportDate);

      // insertOrThrow raises an SQLException when the insert fails, instead of returning -1 the
      // way insert does.
      database.insertOrThrow("dc2_album", null, values);
    }
    releaseDatabase();
  }

  /**
   * Works the same way as ensureRecommendedAlbum, but checks and sets IsFavoriteAlbum. A call for
   * a teacher who already has a favorite row inserts nothing.
   */
  public void ensureFavoriteAlbum(int appTeacherID) {
    openDatabase(encryptionKey);

    Album album = getFavoriteAlbum(appTeacherID);
    if (album == null) {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String reportDate = format.format(new Date());

      ContentValues values = new ContentValues();
      values.put("AppTeacherID", appTeacherID);
      values.put("IsFavoriteAlbum", 1);
      values.put("DateInput", reportDate);

      database.insertOrThrow("dc2_album", null, values);
    }
    releaseDatabase();
  }

  /**
   * Writes one album row from the object's fields. AppAlbumID is not put, so the row gets that
   * value from the table definition, and the getters later read it back as the album's local id.
   */
  public void insertAlbum(Album album) {
    openDatabase(encryptionKey);

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The date is written as text in the same pattern that the getters parse back into a Date.
    String reportDate = format.format(album.date);

    ContentValues values = new ContentValues();
    values.put("AlbumID", album.albumId);
    values.put("CoverPhotoPath", album.coverPhotoPath);
    values.put("DateInput", reportDate);
    // Booleans are stored as 1 or 0. The readers treat only 1 as true, and the list queries filter
    // on the special-album flags being 0.
    values.put("IsFavoriteAlbum", album.isFavoriteAlbum ? 1 : 0);
    values.put("IsRecommendedAlbum", album.isRecommendedAlbum ? 1 : 0);
    values.put("IsUserReadable", album.isUserReadable ? 1 : 0);
    values.put("OrderIndex", album.orderIndex);
    values.put("Title", album.title);
    values.put("AppCategoryID", album.appCategoryId);

    values.put("AppTeacherID", album.appTeacherId);
    // The finally block releases the database even when insertOrThrow throws, keeping the open and
    // release calls balanced.
    try {
      database.insertOrThrow("dc2_album", null, values);
    } finally {
      releaseDatabase();
    }
  }

  /**
   * Inserts the whole list inside one transaction. If any insertAlbum throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back the rows already inserted.
   * Each insertAlbum opens and releases on its own inside this method's pair. An empty list
   * commits an empty transaction.
   */
  public void insertAlbums(ArrayList<Album> albums) {
    openDatabase(encryptionKey);

    // The transaction begins on the handle opened just above. The inner insertAlbum calls reassign
    // the database field through openDatabase before each insert.
    database.beginTransaction();
    try {
      for (int i = 0; i < albums.size(); i++) {
        Album album = albums.get(i);

        insertAlbum(album);
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    releaseDatabase();
  }

  /**
   * Maps Course fields onto category columns: name to CategoryID, description to DescriptionCh,
   * category to DescriptionEn, active to IsGeneralCategory, capacity to OrderIndex and sequence to
   * AppTeacherID. The getters read these columns back through the seven-argument Course
   * constructor.
   */
  public void insertCategory(Course course) {
    openDatabase(encryptionKey);

    ContentValues values = new ContentValues();
    values.put("CategoryID", course.name);
    values.put("DescriptionCh", course.description);
    values.put("DescriptionEn", course.category);
    // Because active is stored as IsGeneralCategory, a course inserted with active true is left
    // out of getCategoriesByTeacher, which keeps only rows where the flag is 0.
    values.put("IsGeneralCategory", course.active ? 1 : 0);
    values.put("OrderIndex", course.capacity);

    values.put("AppTeacherID", course.sequence);
    database.insertOrThrow("dc2_category", null, values);
    releaseDatabase();
  }

  /**
   * Same transaction pattern as insertAlbums. A failure in any insertCategory rolls back every
   * category row from this call.
   */
  public void insertCategories(ArrayList<Course> categories) {
    openDatabase(encryptionKey);

    database.beginTransaction();
    try {
      for (int i = 0; i < categories.size(); i++) {
        Course category = categories.get(i);

        insertCategory(category);
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    releaseDatabase();
  }

  /**
   * Writes one photo row. AppPhotoID is not put, so the table assigns it, and updatePhoto and
   * getPhoto later use that value to find the row.
   */
  public void insertPhoto(Photo photo) {
    openDatabase(encryptionKey);

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String reportDate = format.format(photo.date);

    ContentValues values = new ContentValues();
    values.put("PhotoID", photo.photoId);
    values.put("CanComment", (photo.canComment) ? 1 : 0);
    values.put("CanFavorite", (photo.canFavorite) ? 1 : 0);
    values.put("CommentTotal", photo.commentTotal);
    // SQLite column names are not case sensitive, so "dateInput" fills the same column that the
    // readers fetch as "DateInput".
    values.put("dateInput", reportDate);

    values.put("FavoriteTotal", photo.favoriteTotal);
    values.put("FilePath", photo.filePath);
    values.put("HideInAlbum", (photo.hideInAlbum) ? 1 : 0);
    values.put("OrderIndex", photo.orderIndex);
    values.put("OriginalFilePath", photo.originalFilePath);

    values.put("PhotoDescription", photo.photoDescription);
    values.put("Title", photo.title);
    values.put("Type", photo.type);
    values.put("ViewTotal", photo.viewTotal);
    values.put("AppAlbumID", photo.appAlbumId);

    values.put("AppTeacherID", photo.appTeacherId);

    database.insertOrThrow("dc2_photo", null, values);
    releaseDatabase();
  }

  /**
   * Same transaction pattern as insertAlbums. Any insertPhoto that throws rolls back all photos
   * inserted in this call.
   */
  public void insertPhotos(ArrayList<Photo> photos) {
    openDatabase(encryptionKey);

    database.beginTransaction();
    try {
      for (int i = 0; i < photos.size(); i++) {
        Photo photo = photos.get(i);
        insertPhoto(photo);
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    releaseDatabase();
  }

  /**
   * Overwrites every listed column of the row whose AppPhotoID equals photo.appPhotoId, PhotoID
   * included. The count of changed rows is not checked, so an id with no matching row changes
   * nothing and reports nothing.
   */
  public void updatePhoto(Photo photo) {
    openDatabase(encryptionKey);

    // The date is reformatted from photo.date, so the stored DateInput always follows the object's
    // date and never keeps the old value.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String reportDate = format.format(photo.date);

    ContentValues values = new ContentValues();
    values.put("PhotoID", photo.photoId);
    values.put("CanComment", photo.canComment ? 1 : 0);
    values.put("CanFavorite", photo.canFavorite ? 1 : 0);
    values.put("CommentTotal", photo.commentTotal);
    values.put("dateInput", reportDate);

    values.put("FavoriteTotal", photo.favoriteTotal);
    values.put("FilePath", photo.filePath);
    values.put("HideInAlbum", photo.hideInAlbum ? 1 : 0);
    values.put("OrderIndex", photo.orderIndex);
    values.put("OriginalFilePath", photo.originalFilePath);

    values.put("PhotoDescription", photo.photoDescription);
    values.put("Title", photo.title);
    values.put("Type", photo.type);
    values.put("ViewTotal", photo.viewTotal);
    values.put("AppAlbumID", photo.appAlbumId);

    values.put("AppTeacherID", photo.appTeacherId);

    // The int id is joined straight into the where clause, for example appPhotoId 42 gives
    // "AppPhotoID = 42".
    database.update("dc2_photo", values, "AppPhotoID = " + photo.appPhotoId, null);
    releaseDatabase();
  }

  /**
   * Returns the teacher's album with IsFavoriteAlbum = 1, or null when there is none. The loop
   * overwrites album on each row, so if several rows match, the last one in cursor order is
   * returned.
   */
  public Album getFavoriteAlbum(int appTeacherId) {
    openDatabase(encryptionKey);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Album album = null;

    Cursor cursor =
        database.query(
            "dc2_album",
            null,
            "AppTeacherID = " + appTeacherId + " AND IsFavoriteAlbum = 1",
            null,
            null,
            null,
            null);

    // moveToFirst returns false on an empty cursor, so the do-while body runs only when at least
    // one row matched.
    if (cursor.moveToFirst()) {
      do {
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int albumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));

        Date date = null;
        try {
          // A DateInput that does not match the pattern is logged, and the album is built with a
          // null date rather than failing the lookup.
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        boolean isFavoriteAlbum = (cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1);
        boolean isRecommendedAlbum =
            (cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1);
        boolean isUserReadable = (cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        album =
            new Album(
                appAlbumID,
                albumId,
                coverPhotoPath,
                date,
                isFavoriteAlbum,
                isRecommendedAlbum,
                isUserReadable,
                orderIndex,
                title,
                appCategoryID,
                tmpAppTeacherID);

      } while (cursor.moveToNext());
    }
    // The cursor is closed before the release, so nothing still reads from the handle when the
    // manager closes it.
    cursor.close();
    releaseDatabase();
    return album;
  }

  /**
   * Same lookup as getFavoriteAlbum, but filtered on IsRecommendedAlbum = 1. It returns null when
   * no such row exists, and ensureRecommendedAlbum relies on that to decide whether to insert.
   */
  public Album getRecommendedAlbum(int appTeacherId) {
    openDatabase(encryptionKey);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Album album = null;

    Cursor cursor =
        database.query(
            "dc2_album",
            null,
            "AppTeacherID = " + appTeacherId + " AND IsRecommendedAlbum = 1",
            null,
            null,
            null,
            null);

    if (cursor.moveToFirst()) {
      do {
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int albumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        boolean isFavoriteAlbum = (cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1);
        boolean isRecommendedAlbum =
            (cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1);
        boolean isUserReadable = (cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        album =
            new Album(
                appAlbumID,
                albumId,
                coverPhotoPath,
                date,
                isFavoriteAlbum,
                isRecommendedAlbum,
                isUserReadable,
                orderIndex,
                title,
                appCategoryID,
                tmpAppTeacherID);

      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return album;
  }

  /**
   * Returns the photo whose local AppPhotoID matches, or null when none matches. If the id somehow
   * matched several rows, the last row read would be kept.
   */
  public Photo getPhoto(int appPhotoId) {
    openDatabase(encryptionKey);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Photo photo = null;

    Cursor cursor =
        database.query(
            "dc2_photo", null, "AppPhotoID = " + appPhotoId, null, null, null, null);

    if (cursor.moveToFirst()) {
      do {
        int appPhotoID = cursor.getInt(cursor.getColumnIndex("AppPhotoID"));
        int photoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
        boolean canComment = (cursor.getInt(cursor.getColumnIndex("CanComment")) == 1);
        boolean canFavorite = (cursor.getInt(cursor.getColumnIndex("CanFavorite")) == 1);
        int commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));
        int favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        boolean hideInAlbum = (cursor.getInt(cursor.getColumnIndex("HideInAlbum")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String originalFilePath = cursor.getString(cursor.getColumnIndex("OriginalFilePath"));
        String photoDescription = cursor.getString(cursor.getColumnIndex("PhotoDescription"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        int viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int appTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Date date = null;
        try {
          // A bad or non-matching date string leaves date null, and the photo is still returned.
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        photo =
            new Photo(
                appPhotoID,
                photoId,
                canComment,
                canFavorite,
                commentTotal,
                date,
                favoriteTotal,
                filePath,
                hideInAlbum,
                orderIndex,
                originalFilePath,
                photoDescription,
                title,
                type,
                viewTotal,
                appAlbumID,
                appTeacherID);

      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return photo;
  }

  /**
   * Lists the teacher's ordinary albums, leaving out any row flagged favorite or recommended,
   * sorted by OrderIndex ascending. For example, rows with OrderIndex 3, 1 and 2 come back in the
   * order 1, 2, 3. The result is an empty list, never null, when nothing matches.
   */
  public ArrayList<Album> getAlbumsByTeacher(int appTeacherId) {
    openDatabase(encryptionKey);

    ArrayList<Album> allData = new ArrayList<Album>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Cursor cursor =
        database.query(
            "dc2_album",
            null,
            "AppTeacherID = "
                + appTeacherId
                + " AND IsFavoriteAlbum = 0 AND IsRecommendedAlbum = 0",
            null,
            null,
            null,
            "OrderIndex ASC");

    if (cursor.moveToFirst()) {
      do {
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int albumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        boolean isFavoriteAlbum = (cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1);
        boolean isRecommendedAlbum =
            (cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1);
        boolean isUserReadable = (cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Album album =
            new Album(
                appAlbumID,
                albumId,
                coverPhotoPath,
                date,
                isFavoriteAlbum,
                isRecommendedAlbum,
                isUserReadable,
                orderIndex,
                title,
                appCategoryID,
                tmpAppTeacherID);

        allData.add(album);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }

  /**
   * Lists the teacher's categories whose IsGeneralCategory is 0, sorted by OrderIndex ascending.
   * The result is an empty list when none match.
   */
  public ArrayList<Course> getCategoriesByTeacher(int appTeacherId) {
    openDatabase(encryptionKey);

    ArrayList<Course> allData = new ArrayList<Course>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Cursor cursor =
        database.query(
            "dc2_category",
            null,
            "AppTeacherID = " + appTeacherId + " AND IsGeneralCategory = 0",
            null,
            null,
            null,
            "OrderIndex ASC");

    if (cursor.moveToFirst()) {
      do {
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        String categoryID = cursor.getString(cursor.getColumnIndex("CategoryID"));
        String descriptionCh = cursor.getString(cursor.getColumnIndex("DescriptionCh"));
        String descriptionEn = cursor.getString(cursor.getColumnIndex("DescriptionEn"));
        // Only 1 counts as true here. Because of the where clause, every row returned by this
        // query yields false.
        boolean isGeneralCategory = (cursor.getInt(cursor.getColumnIndex("IsGeneralCategory")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Course category =
            new Course(
                appCategoryID,
                categoryID,
                descriptionCh,
                descriptionEn,
                isGeneralCategory,
                orderIndex,
                tmpAppTeacherID);

        allData.add(category);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }

  /**
   * Fetches one category by its local AppCategoryID, whatever its IsGeneralCategory flag. It
   * returns null when no row matches.
   */
  public Course getCategory(int appCategoryId) {
    openDatabase(encryptionKey);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Course category = null;

    Cursor cursor =
        database.query(
            "dc2_category", null, "AppCategoryID = " + appCategoryId, null, null, null, null);

    if (cursor.moveToFirst()) {
      do {
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        String categoryID = cursor.getString(cursor.getColumnIndex("CategoryID"));
        String descriptionCh = cursor.getString(cursor.getColumnIndex("DescriptionCh"));
        String descriptionEn = cursor.getString(cursor.getColumnIndex("DescriptionEn"));
        boolean isGeneralCategory = (cursor.getInt(cursor.getColumnIndex("IsGeneralCategory")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        category =
            new Course(
                appCategoryID,
                categoryID,
                descriptionCh,
                descriptionEn,
                isGeneralCategory,
                orderIndex,
                tmpAppTeacherID);

      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return category;
  }

  /**
   * Finds the teacher's album by its AlbumID column. Unlike the list queries it does not exclude
   * the favorite or recommended rows, so a matching special album can be returned. It returns null
   * when nothing matches, and the last row wins when several match.
   */
  public Album findAlbum(int appTeacherId, int albumId) {
    openDatabase(encryptionKey);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Album album = null;

    // Both ids are ints joined into the clause, for example teacher 7 and album 30 give
    // "AppTeacherID = 7 AND AlbumID = 30".
    Cursor cursor =
        database.query(
            "dc2_album",
            null,
            "AppTeacherID = " + appTeacherId + " AND AlbumID = " + albumId,
            null,
            null,
            null,
            null);

    if (cursor.moveToFirst()) {
      do {
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int tmpAlbumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        boolean isFavoriteAlbum = (cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1);
        boolean isRecommendedAlbum =
            (cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1);
        boolean isUserReadable = (cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        int appCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        album =
            new Album(
                appAlbumID,
                tmpAlbumId,
                coverPhotoPath,
                date,
                isFavoriteAlbum,
                isRecommendedAlbum,
                isUserReadable,
                orderIndex,
                title,
                appCategoryID,
                tmpAppTeacherID);

      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return album;
  }

  /**
   * Lists the ordinary albums in one category by AppCategoryID, leaving out favorite and
   * recommended rows, sorted by OrderIndex. The teacher is not part of the filter, so the category
   * id alone selects the rows.
   */
  public ArrayList<Album> getAlbumsByCategory(int appCategoryId) {
    openDatabase(encryptionKey);

    ArrayList<Album> allData = new ArrayList<Album>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Cursor cursor =
        database.query(
            "dc2_album",
            null,
            "AppCategoryID = "
                + appCategoryId
                + " AND IsFavoriteAlbum = 0 AND IsRecommendedAlbum = 0",
            null,
            null,
            null,
            "OrderIndex ASC");

    if (cursor.moveToFirst()) {
      do {
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int albumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        boolean isFavoriteAlbum = (cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1);
        boolean isRecommendedAlbum =
            (cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1);
        boolean isUserReadable = (cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        int tmpAppCategoryID = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
        int appTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Album album =
            new Album(
                appAlbumID,
                albumId,
                coverPhotoPath,
                date,
                isFavoriteAlbum,
                isRecommendedAlbum,
                isUserReadable,
                orderIndex,
                title,
                tmpAppCategoryID,
                appTeacherID);

        allData.add(album);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }

  // Visible photos of the teacher outside the favorite and recommended albums.
  public ArrayList<Photo> getPhotosExcludingSpecialAlbums(int appTeacherId) {
    // Both special albums are looked up first, each with its own open and release. The code
    // expects both to exist, as ensureFavoriteAlbum and ensureRecommendedAlbum provide. If either
    // getter returned null, reading its appAlbumId below would throw a NullPointerException.
    openDatabase(encryptionKey);

    Album favoriteAlbum = getFavoriteAlbum(appTeacherId);
    Album recommendedAlbum = getRecommendedAlbum(appTeacherId);
    ArrayList<Photo> allData = new ArrayList<Photo>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // The three ? placeholders are bound in order from selectionArgs. For example, teacher 7,
    // favorite album 12 and recommended album 13 select the teacher-7 photos whose AppAlbumID is
    // neither 12 nor 13 and that are not hidden.
    String selection =
        "AppTeacherID = ? AND AppAlbumID NOT IN (?, ?) AND HideInAlbum = 0";
    String[] selectionArgs =
        new String[] {
          String.valueOf(appTeacherId),
          String.valueOf(favoriteAlbum.appAlbumId),
          String.valueOf(recommendedAlbum.appAlbumId)
        };

    // Results are sorted by OrderIndex ascending across all the teacher's remaining albums, not
    // grouped by album.
    Cursor cursor =
        database.query(
            "dc2_photo", null, selection, selectionArgs, null, null, "OrderIndex ASC");

    if (cursor.moveToFirst()) {
      do {
        int appPhotoID = cursor.getInt(cursor.getColumnIndex("AppPhotoID"));
        int photoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
        boolean canComment = (cursor.getInt(cursor.getColumnIndex("CanComment")) == 1);
        boolean canFavorite = (cursor.getInt(cursor.getColumnIndex("CanFavorite")) == 1);
        int commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));
        int favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        boolean hideInAlbum = (cursor.getInt(cursor.getColumnIndex("HideInAlbum")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String originalFilePath = cursor.getString(cursor.getColumnIndex("OriginalFilePath"));
        String photoDescription = cursor.getString(cursor.getColumnIndex("PhotoDescription"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        int viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        Photo photo =
            new Photo(
                appPhotoID,
                photoId,
                canComment,
                canFavorite,
                commentTotal,
                date,
                favoriteTotal,
                filePath,
                hideInAlbum,
                orderIndex,
                originalFilePath,
                photoDescription,
                title,
                type,
                viewTotal,
                appAlbumID,
                tmpAppTeacherID);

        allData.add(photo);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }

  /**
   * Lists the unhidden photos of one album by its local AppAlbumID, sorted by OrderIndex
   * ascending. The result is an empty list when the album has none or does not exist.
   */
  public ArrayList<Photo> getPhotosByAlbum(int appAlbumId) {
    openDatabase(encryptionKey);

    ArrayList<Photo> allData = new ArrayList<Photo>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Cursor cursor =
        database.query(
            "dc2_photo",
            null,
            "AppAlbumID = " + appAlbumId + " AND HideInAlbum = 0",
            null,
            null,
            null,
            "OrderIndex ASC");

    if (cursor.moveToFirst()) {
      do {
        int appPhotoID = cursor.getInt(cursor.getColumnIndex("AppPhotoID"));
        int photoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
        boolean canComment = (cursor.getInt(cursor.getColumnIndex("CanComment")) == 1);
        boolean canFavorite = (cursor.getInt(cursor.getColumnIndex("CanFavorite")) == 1);
        int commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));
        int favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        boolean hideInAlbum = (cursor.getInt(cursor.getColumnIndex("HideInAlbum")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String originalFilePath = cursor.getString(cursor.getColumnIndex("OriginalFilePath"));
        String photoDescription = cursor.getString(cursor.getColumnIndex("PhotoDescription"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        int viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        Photo photo =
            new Photo(
                appPhotoID,
                photoId,
                canComment,
                canFavorite,
                commentTotal,
                date,
                favoriteTotal,
                filePath,
                hideInAlbum,
                orderIndex,
                originalFilePath,
                photoDescription,
                title,
                type,
                viewTotal,
                appAlbumID,
                tmpAppTeacherID);

        allData.add(photo);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }

  // Looks the photo up in the teacher's favorite album.
  public Photo findPhoto(int photoId, int appTeacherId) {
    // This method needs the favorite album row to exist. getFavoriteAlbum runs with its own open
    // and release, and its appAlbumId is dereferenced directly when the clause is built.
    openDatabase(encryptionKey);

    Album favoriteAlbum = getFavoriteAlbum(appTeacherId);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Photo photo = null;

    // Four conditions must all hold: the given PhotoID, the teacher, the favorite album's
    // AppAlbumID and HideInAlbum = 0. For example, photo 55, teacher 7 and favorite album 12 match
    // only an unhidden copy of photo 55 inside album 12. It returns null when there is no such
    // copy.
    Cursor cursor =
        database.query(
            "dc2_photo",
            null,
            "PhotoID = "
                + photoId
                + " AND AppTeacherID = "
                + appTeacherId
                + " AND AppAlbumID = "
                + favoriteAlbum.appAlbumId
                + " AND HideInAlbum = 0",
            null,
            null,
            null,
            null);

    if (cursor.moveToFirst()) {
      do {
        int appPhotoID = cursor.getInt(cursor.getColumnIndex("AppPhotoID"));
        int tmpPhotoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
        boolean canComment = (cursor.getInt(cursor.getColumnIndex("CanComment")) == 1);
        boolean canFavorite = (cursor.getInt(cursor.getColumnIndex("CanFavorite")) == 1);
        int commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));
        int favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        boolean hideInAlbum = (cursor.getInt(cursor.getColumnIndex("HideInAlbum")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String originalFilePath = cursor.getString(cursor.getColumnIndex("OriginalFilePath"));
        String photoDescription = cursor.getString(cursor.getColumnIndex("PhotoDescription"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        int viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        photo =
            new Photo(
                appPhotoID,
                tmpPhotoId,
                canComment,
                canFavorite,
                commentTotal,
                date,
                favoriteTotal,
                filePath,
                hideInAlbum,
                orderIndex,
                originalFilePath,
                photoDescription,
                title,
                type,
                viewTotal,
                appAlbumID,
                tmpAppTeacherID);

      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return photo;
  }

  /**
   * Returns every row of this teacher with the given PhotoID, in any album, hidden or not. One
   * PhotoID can appear as several rows, for example once in an ordinary album and once in the
   * favorite album. No order is requested, so rows come back in whatever order SQLite produces.
   */
  public ArrayList<Photo> getPhotosByPhotoId(int photoId, int appTeacherId) {
    openDatabase(encryptionKey);

    ArrayList<Photo> allData = new ArrayList<Photo>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Cursor cursor =
        database.query(
            "dc2_photo",
            null,
            "PhotoID = " + photoId + " AND AppTeacherID = " + appTeacherId,
            null,
            null,
            null,
            null);

    if (cursor.moveToFirst()) {
      do {
        int appPhotoID = cursor.getInt(cursor.getColumnIndex("AppPhotoID"));
        int tmpPhotoId = cursor.getInt(cursor.getColumnIndex("PhotoID"));
        boolean canComment = (cursor.getInt(cursor.getColumnIndex("CanComment")) == 1);
        boolean canFavorite = (cursor.getInt(cursor.getColumnIndex("CanFavorite")) == 1);
        int commentTotal = cursor.getInt(cursor.getColumnIndex("CommentTotal"));
        String dateInputString = cursor.getString(cursor.getColumnIndex("DateInput"));
        int favoriteTotal = cursor.getInt(cursor.getColumnIndex("FavoriteTotal"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        boolean hideInAlbum = (cursor.getInt(cursor.getColumnIndex("HideInAlbum")) == 1);
        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
        String originalFilePath = cursor.getString(cursor.getColumnIndex("OriginalFilePath"));
        String photoDescription = cursor.getString(cursor.getColumnIndex("PhotoDescription"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        int viewTotal = cursor.getInt(cursor.getColumnIndex("ViewTotal"));
        int appAlbumID = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
        int tmpAppTeacherID = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));

        Date date = null;
        try {
          date = sdf.parse(dateInputString);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        // Each matching row becomes its own Photo, so the list has one entry per stored copy. The
        // list is empty when none match.
        Photo photo =
            new Photo(
                appPhotoID,
                tmpPhotoId,
                canComment,
                canFavorite,
                commentTotal,
                date,
                favoriteTotal,
                filePath,
                hideInAlbum,
                orderIndex,
                originalFilePath,
                photoDescription,
                title,
                type,
                viewTotal,
                appAlbumID,
                tmpAppTeacherID);

        allData.add(photo);
      } while (cursor.moveToNext());
    }

    cursor.close();
    releaseDatabase();
    return allData;
  }
}
