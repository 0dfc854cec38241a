/*
 * Turns JSON from server responses into lists of model objects: push messages, announcements,
 * albums, photos, schools, categories, classrooms and subjects. Each parser walks its array in
 * index order and usually builds one object per element, though albums can be skipped and one
 * photo can yield up to three entries. Most parsers log a bad element and carry on, while
 * parseSchools and parseCategories throw on the first one. The class keeps no state, and
 * parseNotifications is the only method that queries storage, through the DAO the caller passes
 * in.
 */
package app.api.request;

import app.database.PushMessageDao;
import app.model.Album;
import app.model.Course;
import app.model.CourseCredit;
import app.model.PushMessage;
import app.model.Photo;
import app.model.ScheduleEntry;
import app.model.Subject;
import app.model.School;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Throws JSONException when "EncryptedAESKey" is absent, so callers must handle a response
     * without it.
     */
    public String parseEncryptedKey(JSONObject object) throws JSONException {
        return object.getString("EncryptedAESKey");
    }

    /**
     * Builds messages that are not yet stored, using the DAO only to count existing rows. The
     * duplicate check reads stored rows alone and does not compare elements of this array with
     * each other. An element with a missing required field or a badly formed date is logged and
     * left out.
     */
    public ArrayList<PushMessage> parseNotifications(int accountId, int teacherId, String schoolCode, JSONArray array, PushMessageDao pushMessageDao) {
        ArrayList<PushMessage> messages = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++){
            try {
                JSONObject object = array.getJSONObject(i);
                String content = object.getString("content");
                String title = object.getString("title");
                int referenceId = object.getInt("referenceId");
                // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with optional fractional
                // seconds. Any other form throws IllegalArgumentException, which the outer catch
                // handles by dropping the whole element.
                Timestamp notifyDateTime = Timestamp.valueOf(object.getString("notifyDateTime"));
                int isRead = PushMessage.defaultIsRead;
                int isReadStatusSent = PushMessage.defaultIsReadStatusSent;
                String fromModule = "";
                String moduleRecordId = "";
                String attachmentUrl = "";
                // The three optional fields share one try, so reading stops at the first one that
                // is missing. For example, if fromModule is present but moduleRecordID is absent,
                // fromModule keeps its value while the other two stay "". The message is still
                // kept.
                try {
                    fromModule = object.getString("fromModule");
                    moduleRecordId = object.getString("moduleRecordID");
                    attachmentUrl = object.getString("attachmentUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //Check Duplicate
                if(pushMessageDao.countPushMessages(referenceId, teacherId) == 0) {
                    PushMessage message = new PushMessage(accountId, teacherId, schoolCode, referenceId, title, content, notifyDateTime, isRead, isReadStatusSent, fromModule, moduleRecordId, attachmentUrl);
                    messages.add(message);
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    /**
     * Unlike the other parsers, this one adds exactly one entry per array element, so the result's
     * size always equals array.length().
     */
    public ArrayList<ScheduleEntry> parseAnnouncements(int schoolId, JSONArray array) {
        ArrayList<ScheduleEntry> announcements = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++){
            int AnnouncementID = 0;
            String Title = "";
            String ContentURL = "";
            String PosterName = "";
            String TargetGroup = "";
            Timestamp AnnouncementDate = null;
            try {
                JSONObject object = array.getJSONObject(i);
                AnnouncementID = object.getInt("AnnouncementID");
                Title = object.getString("Title");
                ContentURL = object.getString("ContentURL");
                PosterName = object.getString("PosterName");
                TargetGroup = object.getString("TargetGroup");
                // A date string that is present but malformed becomes Timestamp(0), the epoch. If
                // the field is missing, the outer catch leaves the date null instead.
                try {
                    AnnouncementDate = Timestamp.valueOf(object.getString("AnnouncementDate"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    AnnouncementDate = new Timestamp(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The entry is built outside the try, so a partly read element is still added, with
            // defaults in every field after the one that failed. For example, a missing PosterName
            // leaves PosterName and TargetGroup as "" and the date null. An element that is not an
            // object gives ID 0 with all fields empty.
            ScheduleEntry entry =  new ScheduleEntry(AnnouncementID, schoolId,
                    Title, ContentURL, PosterName, TargetGroup, AnnouncementDate, 0);
            announcements.add(entry);
        }
        return announcements;
    }

    /**
     * Albums get category -1 when showAll is set or no map is given. Otherwise the CategoryID
     * string is looked up in categoryMap and albums with no mapping are skipped. The array index i
     * is stored as the position, so gaps remain. If element 1 is unmapped, the albums from
     * elements 0 and 2 keep positions 0 and 2.
     */
    public ArrayList<Album> parseAlbums(int schoolId, JSONArray array, Map<String, Integer> categoryMap, boolean showAll) {
        ArrayList<Album> albums = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(int i = 0; i < array.length(); i ++){
            try {
                JSONObject object = array.getJSONObject(i);
                String CategoryID = object.getString("CategoryID");
                int AlbumID = object.getInt("AlbumID");
                String CoverPhotoPath = object.getString("CoverPhotoPath");
                String DateString = object.getString("DateInput");
                Date date = null;
                try {
                    // A DateInput that does not match the pattern leaves the date null, but the
                    // album is still built.
                    date = format.parse(DateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = null;
                }
                String Description = object.getString("Description");
                String Title = object.getString("Title");
                boolean IsUserReadable = false;
                // IsUserReadable is optional and defaults to false. A value that getBoolean cannot
                // read throws, and the element is dropped.
                if(object.has("IsUserReadable")){
                    IsUserReadable = object.getBoolean("IsUserReadable");
                }
                int NumOfPhoto = object.getInt("NumOfPhoto");
                Album album = null;
                // showAll is tested first, so a non-null map is ignored whenever showAll is true.
                if(showAll || categoryMap == null) {
                    album = new Album(AlbumID, CoverPhotoPath, date, false, false,
                            IsUserReadable, i, Title, -1, schoolId);
                } else {
                    Integer categoryId = categoryMap.get(CategoryID);
                    if(categoryId != null) {
                        album = new Album(AlbumID, CoverPhotoPath, date, false, false,
                                IsUserReadable, i, Title, categoryId, schoolId);
                    } else {
                        continue;
                    }
                }
                albums.add(album);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return albums;
    }

    /**
     * One photo element can give up to three entries: one under its album's mapped category, one
     * under favoriteCategoryId and one under recommendedCategoryId. albumCourseMap must be
     * non-null, because get is called on it for every element without a guard.
     */
    public ArrayList<Photo> parsePhotos(int schoolId, JSONArray photoArray, JSONObject countObject,
                                        Map<Integer, Integer> albumCourseMap,
                                        int favoriteCategoryId, int recommendedCategoryId) {
        ArrayList<Photo> photos = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray favoriteArray = new JSONArray();
        JSONArray recommendedArray = new JSONArray();

        // A null countObject leaves both id lists empty, so no favourite or recommended copies are
        // made. The lists are read in order, so if FavPhotoID is present but RecPhotoID is
        // missing, the favourites are kept and the recommended list stays empty.
        if(countObject != null){
            try {
                favoriteArray = countObject.getJSONArray("FavPhotoID");
                recommendedArray = countObject.getJSONArray("RecPhotoID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(int i = 0; i < photoArray.length(); i ++) {
            try {
                JSONObject object = photoArray.getJSONObject(i);
                int AlbumID = object.getInt("AlbumID");
                String FilePath = object.getString("FilePath");
                String OriginalFilePath = object.getString("OriginalFilePath");
                String Description = object.getString("Description");
                int PhotoID = object.getInt("PhotoID");
                String Type = object.getString("Type");
                String Title = object.getString("Title");
                // -1 marks a total that the element does not carry.
                int CommentTotal = -1, FavoriteTotal = -1, ViewTotal = -1;
                if(object.has("CommentTotal")){
                    CommentTotal = object.getInt("CommentTotal");
                }
                if(object.has("FavoriteTotal")){
                    FavoriteTotal = object.getInt("FavoriteTotal");
                }
                if(object.has("ViewTotal")){
                    ViewTotal = object.getInt("ViewTotal");
                }
                String DateString = object.getString("DateInput");
                // DateInput is read as a decimal count of seconds. A non-numeric value makes
                // Integer.parseInt throw NumberFormatException, which neither catch here handles,
                // so it leaves this method.
                Date date = new Date();
                {
                    try {
                        Calendar c = Calendar.getInstance();
                        // The count starts from midnight on 1 January 1970 in the default time
                        // zone, not UTC. For example, "86400" gives 1970-01-02 00:00:00 local
                        // time. set() does not clear the millisecond field, which still holds the
                        // current time's milliseconds.
                        c.set(1970, 0, 1, 0, 0, 0);
                        c.add(Calendar.SECOND, Integer.parseInt(DateString));
                        // Formatting and then parsing again at one-second precision drops those
                        // leftover milliseconds, so the same DateInput always gives the same Date.
                        DateString = format.format(c.getTime());
                        date = format.parse(DateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // A photo whose album has no mapping gets no album entry, but it can still appear
                // under favourites or recommended below.
                Integer albumCategory = albumCourseMap.get(AlbumID);
                if(albumCategory != null) {
                    Photo photo = new Photo(PhotoID, true, true, CommentTotal, date, FavoriteTotal,
                            FilePath, false, i, OriginalFilePath, Description,Title, Type, ViewTotal, albumCategory,
                            schoolId);
                    photos.add(photo);
                }
                boolean isFavorite = false;
                boolean isRecommended = false;
                // This scans the whole id list for every photo, so the cost grows with photos
                // times ids. A non-numeric id throws JSONException after the album entry has
                // already been added, which drops only the favourite and recommended copies.
                for(int j = 0; j < favoriteArray.length(); j ++){
                    if(favoriteArray.getInt(j) == PhotoID){
                        isFavorite = true;
                    }
                }
                for(int j = 0; j < recommendedArray.length(); j ++){
                    if(recommendedArray.getInt(j) == PhotoID){
                        isRecommended = true;
                    }
                }
                // The favourite copy always sets both flags to true.
                if(isFavorite){
                    Photo photo = new Photo(PhotoID, true, true, CommentTotal, date, FavoriteTotal,
                            FilePath, false, i, OriginalFilePath, Description,Title, Type, ViewTotal, favoriteCategoryId,
                            schoolId);
                    photos.add(photo);
                }
                // The flags on the recommended copy depend on album mapping. A photo in a mapped
                // album gets true/true, and one whose album is unmapped gets false/false, even if
                // it is also a favourite.
                if(isRecommended){
                    if(albumCategory != null) {
                        isFavorite = true;
                        isRecommended = true;
                    } else {
                        isFavorite = false;
                        isRecommended = false;
                    }
                    Photo photo = new Photo(PhotoID, isFavorite, isRecommended, CommentTotal, date, FavoriteTotal,
                            FilePath, false, i, OriginalFilePath, Description,Title, Type, ViewTotal, recommendedCategoryId,
                            schoolId);
                    photos.add(photo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return photos;
    }

    /**
     * The first element with any of the six fields missing throws out of the method, and the
     * schools already parsed are lost.
     */
    public ArrayList<School> parseSchools(JSONArray array) throws JSONException {
        ArrayList<School> schools = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++){
            JSONObject object = array.getJSONObject(i);
            String SchoolCode = object.getString("SchoolCode");
            String NameEn = object.getString("NameEn");
            String NameCh = object.getString("NameCh");
            String SchoolType = object.getString("SchoolType");
            String Region = object.getString("Region");
            String IntranetURL = object.getString("IntranetURL");
            School school = new School(SchoolCode, NameEn, NameCh, SchoolType, Region, IntranetURL);
            schools.add(school);
        }
        return schools;
    }

    /**
     * This throws on the first bad element just as parseSchools does. CategoryID is kept as a
     * string, and the array index is stored as the position.
     */
    public ArrayList<Course> parseCategories(int schoolId, JSONArray array) throws JSONException {
        ArrayList<Course> categories = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++) {
            JSONObject object = array.getJSONObject(i);
            String CategoryID = object.getString("CategoryID");
            String DescriptionChi = object.getString("DescriptionChi");
            String DescriptionEn = object.getString("DescriptionEn");
            Course course = new Course(CategoryID, DescriptionChi, DescriptionEn, false, i, schoolId);
            categories.add(course);
        }
        return categories;
    }

    /**
     * A bad element is logged and skipped. SubjectID is optional and defaults to -1, while every
     * other field is required.
     */
    public ArrayList<Subject> parseClassrooms(int schoolId, JSONArray array) {
        ArrayList<Subject> classrooms = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String ClassroomTitle = object.getString("ClassroomTitle");
                int CourseID = object.getInt("CourseID");
                String Language = object.getString("Language");
                String MemberType = object.getString("MemberType");
                int SubjectID = -1;
                if(object.has("SubjectID")) {
                    SubjectID = object.getInt("SubjectID");
                }
                int UserCourseID = object.getInt("UserCourseID");
                Subject classroom = new Subject(ClassroomTitle, CourseID, Language, MemberType, SubjectID, UserCourseID, schoolId);
                classrooms.add(classroom);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return classrooms;
    }

    /**
     * An element missing SubjectID or either name is logged and skipped, and the rest of the array
     * is still parsed.
     */
    public ArrayList<CourseCredit> parseSubjects(int schoolId, JSONArray array) {
        ArrayList<CourseCredit> subjects = new ArrayList<>();
        for(int i = 0; i < array.length(); i ++) {
            try {
                JSONObject object = array.getJSONObject(i);
                int SubjectID = object.getInt("SubjectID");
                String SubjectNameEn = object.getString("SubjectNameEn");
                String SubjectNameCh = object.getString("SubjectNameCh");
                CourseCredit subject = new CourseCredit(SubjectNameEn, SubjectNameCh, SubjectID, schoolId);
                subjects.add(subject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return subjects;
    }
}
