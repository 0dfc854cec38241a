/*
 * Builds org.json request objects for a remote API, one builder method per server call. Most
 * builders put call-specific fields into an inner "Request" object, then place it beside
 * "RequestMethod", often "SessionID" and "RequestID", and an "APIKey" read from the static
 * MyApplication.encryptionSeed, all under a top-level "eClassRequest" key. A few builders (school
 * list version, public key, group list, chatroom) return a flat object with no wrapper. The
 * notice, circular and announcement builders can pass the finished envelope through
 * AesJsonCipher.encryptRequest, and getMultipleRequestResultRequest nests other builders' plain
 * envelopes inside one combined call.
 */
package app.api.request;

import android.util.Base64;

import app.util.FileUtils;

import app.model.Activity2;
import app.model.LeaveRecord;
import app.model.MessageGroup;
import app.model.StudentProfile;
import app.crypto.AesJsonCipher;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so instance methods behave the same on any instance; the only shared state they
 * read is MyApplication.encryptionSeed, sampled at build time, so a value changed later is not
 * seen by objects already built.
 */
public class EClassRequestBuilder {

    /**
     * Static, so it can be called without an instance; unlike most session calls it sets no
     * "RequestID", and a JSONException from any put propagates to the caller instead of being
     * caught.
     */
    public static JSONObject getNoticeUrlRequest(int TargetUserID, int CurrentUserID, int NoticeID, String SessionID, String ModuleName) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();

        jsonRequestString.put("TargetUserID", TargetUserID);
        jsonRequestString.put("CurrentUserID", CurrentUserID);
        jsonRequestString.put("IntranetNoticeID", NoticeID);
        jsonRequestString.put("ModuleName", ModuleName);

        jsonEClassRequest.put("SessionID", SessionID);
        jsonEClassRequest.put("RequestMethod", "GetNoticeUrlForApp");
        jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
        jsonEClassRequest.put("Request", jsonRequestString);
        jsonRequest.put("eClassRequest", jsonEClassRequest);
        return jsonRequest;
    }

    /**
     * Maps the LeaveRecord fields as they stand: "UserName" comes from credentials.reference and
     * "Password" from credentials.title. No SessionID is sent, and "RequestID" is the literal text
     * "RequestID", as in the other builders that set it.
     */
    public JSONObject loginRequest(LeaveRecord credentials) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();

        jsonRequestString.put("UserName", credentials.reference);
        jsonRequestString.put("Password", credentials.title);

        jsonEClassRequest.put("RequestID", "RequestID");
        jsonEClassRequest.put("RequestMethod", "Login");
        jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
        jsonEClassRequest.put("Request", jsonRequestString);
        jsonRequest.put("eClassRequest", jsonEClassRequest);
        return jsonRequest;
    }

    /**
     * Also called by getMultipleRequestResultRequest with profile.grade as TargetUserID; because
     * it declares JSONException, a failure here ends that combined build inside its catch block.
     */
    public JSONObject getStaffAttendanceTodayRequest(int TargetUserID, String sessionID) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();

        jsonRequestString.put("TargetUserID", TargetUserID);

        jsonEClassRequest.put("Request", jsonRequestString);
        jsonEClassRequest.put("SessionID", sessionID);
        jsonEClassRequest.put("RequestMethod", "GetStaffAttendanceTodayRecord");
        jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
        jsonEClassRequest.put("RequestID", "RequestID");
        jsonRequest.put("eClassRequest", jsonEClassRequest);
        return jsonRequest;
    }

    /**
     * The envelope carries only "RequestMethod": no APIKey, SessionID or Request body.
     */
    public JSONObject apiKeyVersionRequest() throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        jsonEClassRequest.put("RequestMethod", "ApiKeyVersion");
        jsonRequest.put("eClassRequest", jsonEClassRequest);
        return jsonRequest;
    }

    /**
     * Returns a flat object with no "eClassRequest" wrapper and no APIKey; only the version number
     * varies, while app name, OS and region are fixed strings.
     */
    public JSONObject schoolListVersionRequest(int version) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("RequestMethod", "getSchoolListVersionWithNewSchoolData");
        jsonRequest.put("AppSchoolListVersion", version);
        jsonRequest.put("AppName", "TeacherApp");
        jsonRequest.put("AppOS", "Android");
        jsonRequest.put("AppRegion", "TW");

        return jsonRequest;
    }

    /**
     * A JSONException is printed and swallowed; since the outer "eClassRequest" put runs last, a
     * failure before it returns an empty object. A null loginRecord throws NullPointerException,
     * which this catch does not handle.
     */
    public JSONObject getLatestPushNotificationRequest(LeaveRecord loginRecord, String timeStamp) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        try{
            jsonRequestString.put("UserLogin", loginRecord.reference);
            jsonRequestString.put("LastRetrieveTime", timeStamp);
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("RequestMethod", "GetLatestPushNotificationDataByTs");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            // SessionID is a fixed string here rather than a parameter, and the envelope also
            // carries a "GetLatestPushNotificationDataByTs" flag of "1" beside the method name.
            jsonEClassRequest.put("SessionID",  "SessionID");
            jsonEClassRequest.put("GetLatestPushNotificationDataByTs", "1");
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Copies every key of the caller's json into the Request body after TeacherUserID, so a
     * "TeacherUserID" key in json overwrites profile.grade. Only JSONException is caught, so a
     * non-string title value raises ClassCastException to the caller.
     */
    public JSONObject createLessonPlanRequest(StudentProfile profile, String sessionID, JSONObject json) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        try {
            jsonRequestString.put("TeacherUserID", profile.grade);
            Iterator<String> iterator= json.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                // titles are sent Base64-encoded, all other fields as they are
                if(key.equals("LessonPlanTitle") || key.equals("VideoTitle")) {
                    // Base64.DEFAULT appends a line break, so for the title "Hi" the bytes 0x48
                    // 0x69 encode to "SGk=" followed by a newline, and that newline is part of the
                    // sent value; getBytes uses the platform default charset.
                    byte[] data = Base64.encode(((String) json.get(key)).getBytes(), Base64.DEFAULT);
                    jsonRequestString.put(key, new String(data));
                }else{
                    jsonRequestString.put(key, json.get(key));
                }
            }

            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("RequestMethod", "AppCreateLessonPlanWithVideoKey");
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Sends the user ID under lowercase "userID", and the three filter flags go as the strings
     * "1", "T" and "1", not as numbers or booleans.
     */
    public JSONObject getClassroomRequest (StudentProfile profile, String sessionID) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        try {
            jsonRequestString.put("userID", profile.grade);
            jsonRequestString.put("PowerLessonOnly", "1");
            jsonRequestString.put("withMemberType", "T");
            jsonRequestString.put("noWWSClassroom", "1");

            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("RequestMethod", "AppGetClassroom");
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("APIKey", "YOUR_API_KEY");
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new StringBuilder("eclass_request").append(jsonRequest.toString()).toString();
        MyApplication.isDebugBuild();
        return jsonRequest;
    }

    /**
     * Declares JSONException instead of catching it; getMultipleRequestResultRequest calls it only
     * when includeMedicalInfo is true.
     */
    public JSONObject getValriVoRequest (StudentProfile profile, String sessionID) throws JSONException {
        JSONObject jsonRequestString = new JSONObject();
        jsonRequestString.put("IntranetUserID", profile.grade);

        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        jsonEClassRequest.put("Request", jsonRequestString);
        jsonEClassRequest.put("SessionID", sessionID);
        jsonEClassRequest.put("RequestMethod", "GetValriVoForTeacherApp");
        jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
        jsonRequest.put("eClassRequest", jsonEClassRequest);

        jsonRequest.toString();
        MyApplication.isDebugBuild();
        return jsonRequest;
    }

    /**
     * Static builder for a staff leave update. Unboxing a null isFullDay throws
     * NullPointerException, which the JSONException catch does not handle. The remaining arguments
     * are copied under their keys without checks.
     */
    public static JSONObject updateLeaveRecordRequest(StudentProfile profile, Boolean isFullDay, int leaveType, String startDate, String endDate, int reasonID, String remark, String targetDate,
                                                      JSONArray outingSlotAry, JSONArray leaveSlotAry,
                                                      JSONObject outingSlotToReasonAry, JSONObject leaveSlotToReasonAry,
                                                      JSONObject outingSlotToRemarkAry, JSONObject leaveSlotToRemarkAry, String sessionID) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        try {
            jsonRequestString.put("StaffID", profile.grade);
            // The Boolean becomes 1 or 0, so true is sent as the number 1.
            jsonRequestString.put("IsFullDay", isFullDay ? 1 : 0);
            // A non-positive leaveType yields null, and JSONObject.put with a null value removes
            // the key, so leaveType 0 sends no "LeaveType" at all while 3 sends 3; the same
            // applies to reasonID and to any null string, array or map argument below.
            jsonRequestString.put("LeaveType", leaveType > 0 ? leaveType : null);
            jsonRequestString.put("StartDate", startDate);
            jsonRequestString.put("EndDate", endDate);
            jsonRequestString.put("ReasonID", reasonID > 0 ? reasonID : null);
            jsonRequestString.put("Remark", remark);
            jsonRequestString.put("TargetDate", targetDate);
            jsonRequestString.put("OutingSlotIDAry", outingSlotAry);
            jsonRequestString.put("LeaveSlotIDAry", leaveSlotAry);
            jsonRequestString.put("OutingSlotIDToReasonIDAry", outingSlotToReasonAry);
            jsonRequestString.put("LeaveSlotIDToReasonIDAry", leaveSlotToReasonAry);
            jsonRequestString.put("OutingSlotIDToRemarkAry", outingSlotToRemarkAry);
            jsonRequestString.put("LeaveSlotIDToRemarkAry", leaveSlotToRemarkAry);

            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "UpdateStaffAttendanceApplyLeaveRecords");
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Flat object with only the public key and APIKey; there is no RequestMethod or envelope.
     */
    public JSONObject publicKeyRequest(String key) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("PublicKey", key);
        jsonRequest.put("APIKey", MyApplication.encryptionSeed);
        return jsonRequest;
    }

    /**
     * With a non-null decoder the serialized envelope is handed to encryptRequest and its result
     * is returned in place of the plain object; with null the plain envelope is returned, which is
     * what getMultipleRequestResultRequest relies on when it nests this request.
     */
    public JSONObject getNoticesRequest(StudentProfile profile, AesJsonCipher decoder, String sessionID) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        try{
            jsonRequestString.put("TargetUserID", profile.grade);
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestMethod", "GeteNoticeSForApp");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("SessionID", sessionID);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        jsonRequest.toString();
        MyApplication.isDebugBuild();

        if(decoder != null){
            return decoder.encryptRequest(jsonRequest.toString());
        }
        return jsonRequest;
    }

    /**
     * Same shape and encryption switch as getNoticesRequest; only RequestMethod differs.
     */
    public JSONObject getCircularListRequest(StudentProfile profile, AesJsonCipher decoder, String sessionID) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        try{
            jsonRequestString.put("TargetUserID", profile.grade);
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestMethod", "GeteCircularForApp");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("SessionID", sessionID);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        jsonRequest.toString();
        MyApplication.isDebugBuild();
        if(decoder != null){
            return decoder.encryptRequest(jsonRequest.toString());
        }
        return jsonRequest;
    }

    /**
     * Both TargetUserID and CurrentUserID come from profile.grade, and ParLang is always sent as
     * "zh_TW". The combined request passes "S" as targetGroup. As in the other list builders, a
     * non-null decoder replaces the result with the encrypted form.
     */
    public JSONObject getAnnouncementListRequest(StudentProfile profile, AesJsonCipher decoder, String session, String targetGroup) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        try{
            jsonEClassRequest.put("RequestMethod", "GetAnnouncementListForApp");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("SessionID", session);

            jsonRequestString.put("TargetUserID", profile.grade);
            jsonRequestString.put("CurrentUserID", profile.grade);
            jsonRequestString.put("TargetGroup", targetGroup);
            FileUtils.getLanguage();
            jsonRequestString.put("ParLang", "zh_TW");
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if(decoder != null){
            return decoder.encryptRequest(jsonRequest.toString());
        }
        return jsonRequest;
    }

    // bundles several requests into a single GetMultipleRequestResult call
    public JSONObject getMultipleRequestResultRequest(StudentProfile profile, String sessionID, LeaveRecord loginRecord, String timeStamp,
                                                  boolean includeCirculars, boolean includeAnnouncements, boolean includeNotices, boolean includeMedicalInfo) {
        // Here the names swap roles: jsonRequest is the envelope holding RequestMethod and APIKey,
        // jsonEClassRequest is its "Request" body, and myRequest is the top-level wrapper.
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        JSONObject jsonRequestString = new JSONObject();
        JSONObject myRequest = new JSONObject();

        try{
            // Each entry is keyed by the sub-call's RequestMethod name and holds that builder's
            // full "eClassRequest" object, so the result nests envelopes three levels deep:
            // eClassRequest, Request, JsonRequestString, then the method name. Attendance and
            // push-notification entries are always included.
            jsonRequestString.put("GetStaffAttendanceTodayRecord", getStaffAttendanceTodayRequest(profile.grade, sessionID));

            // Sub-builders get a null cipher so each nested value stays a plain JSONObject; the
            // four flags only add or omit their entries, for example only includeNotices true adds
            // one "GeteNoticeSForApp" key to the two fixed ones.
            if (includeCirculars)
                jsonRequestString.put("GeteCircularForApp", getCircularListRequest(profile, null, sessionID));
            if (includeAnnouncements)
                jsonRequestString.put("GetAnnouncementListForApp", getAnnouncementListRequest(profile, null, sessionID, "S"));
            if(includeNotices)
                jsonRequestString.put("GeteNoticeSForApp", getNoticesRequest(profile, null, sessionID));
            if(includeMedicalInfo)
                jsonRequestString.put("GetValriVoForTeacherApp", getValriVoRequest(profile, sessionID));

            jsonRequestString.put("GetLatestPushNotificationDataByTs", getLatestPushNotificationRequest(loginRecord, timeStamp));

            // If the attendance or ValriVo builder throws JSONException, control jumps to the
            // catch before these puts run, so the returned myRequest is empty.
            jsonEClassRequest.put("JsonRequestString", jsonRequestString);
            jsonRequest.put("RequestID", "RequestID");
            jsonRequest.put("RequestMethod", "GetMultipleRequestResult");
            jsonRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("SessionID", sessionID);
            jsonRequest.put("Request", jsonEClassRequest);
            myRequest.put("eClassRequest", jsonRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        myRequest.toString();
        MyApplication.isDebugBuild();

        return myRequest;
    }

    /**
     * No Request body is attached; the call is identified only by method, key and session.
     */
    public JSONObject getSubjectListRequest(String sessionID){
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonEClassRequest = new JSONObject();
        try{
            jsonEClassRequest.put("RequestMethod", "GetSubjectListForApp");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonEClassRequest.put("RequestID", "RequestID");
            jsonEClassRequest.put("SessionID", sessionID);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * currentPassword is sent as "OldPassword", and "LangSetting" is always "zh_TW". All puts are
     * inside one try, so a JSONException returns an empty object because the outer put runs last.
     */
    public JSONObject changePasswordRequest(int userID, String currentPassword, String newPassword, String sessionID, String userLogin) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("CurrentUserID", userID);
            jsonRequestString.put("NewPassword", newPassword);
            jsonRequestString.put("OldPassword", currentPassword);
            jsonRequestString.put("ParUserLogin", userLogin);
            FileUtils.getLanguage();
            jsonRequestString.put("LangSetting", "zh_TW");

            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "UserChangePassword");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Builds the same body as digitalChannelPhotoLikeRequest; only the RequestMethod string
     * differs between the two.
     */
    public JSONObject digitalChannelPhotoViewRequest(int userID, String sessionID, int photoID) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("PhotoID", photoID);
            jsonRequestString.put("CurrentUserID", userID);
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "DigitalChannelPhotoView");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Same photo and user fields as the view request, with method "DigitalChannelPhotoLike".
     */
    public JSONObject digitalChannelPhotoLikeRequest(int userID, String sessionID, int photoID) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("PhotoID", photoID);
            jsonRequestString.put("CurrentUserID", userID);
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "DigitalChannelPhotoLike");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Sends the email string unchanged; a null email removes the "Email" key, following
     * JSONObject.put null handling.
     */
    public JSONObject updateEmailRequest(int userID, String sessionID, String email) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("CurrentUserID", userID);
            jsonRequestString.put("Email", email);
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "UpdateEmailForDHL");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * TargetUserID is always an empty string, and only CurrentUserID carries the caller's ID;
     * ParLang is fixed to "zh_TW".
     */
    public JSONObject getDigitalChannelPhotoListRequest(int userID, String sessionID, String schoolType) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("TargetUserID", "");
            jsonRequestString.put("CurrentUserID", userID);
            jsonRequestString.put("SchoolType", schoolType);
            FileUtils.getLanguage();
            jsonRequestString.put("ParLang", "zh_TW");
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("SessionID", sessionID);
            jsonEClassRequest.put("RequestMethod", "GetDigitalChannelPhotoList");
            jsonEClassRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Carries neither SessionID nor APIKey, only the method and login ID.
     */
    public JSONObject forgetPasswordForDhlRequest(String login) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("LoginID", login);
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestMethod", "ForgetPasswordForDHL");
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Like forgetPasswordForDhlRequest, with the extra "UserEmail" and method "ForgetPasswordV2".
     */
    public JSONObject forgetPasswordV2Request(String login, String email) {
        JSONObject jsonRequest = new JSONObject();
        try{
            JSONObject jsonRequestString = new JSONObject();
            jsonRequestString.put("LoginID", login);
            jsonRequestString.put("UserEmail", email);
            JSONObject jsonEClassRequest = new JSONObject();
            jsonEClassRequest.put("Request", jsonRequestString);
            jsonEClassRequest.put("RequestMethod", "ForgetPasswordV2");
            jsonRequest.put("eClassRequest", jsonEClassRequest);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Flat object with no envelope: SchoolCode is read from activity.owner and IntranetUserID from
     * activity.level, and the per-group map is attached as given.
     */
    public JSONObject getAppGroupListRequest(Activity2 activity, JSONObject lastMessageTimestampAry) {
        JSONObject jsonRequest = new JSONObject();
        try{
            jsonRequest.put("RequestMethod", "getAppGroupListViewData");
            jsonRequest.put("SchoolCode", activity.owner);
            jsonRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("IntranetUserID", activity.level);
            jsonRequest.put("GroupLastMsgIDAry", lastMessageTimestampAry);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Catches any Exception, so a null group makes group.groupId throw NullPointerException, which
     * is printed, and the method returns an object holding only RequestMethod and APIKey.
     */
    public JSONObject leaveChatroomRequest(MessageGroup group) {
        JSONObject jsonRequest = new JSONObject();

        try{
            jsonRequest.put("RequestMethod", "leaveChatroom");
            jsonRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("GroupID", group.groupId);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return jsonRequest;
    }

    /**
     * Mirrors leaveChatroomRequest with method "enterChatroom", including the same null-group
     * result of RequestMethod and APIKey only.
     */
    public JSONObject enterChatroomRequest(MessageGroup group) {
        JSONObject jsonRequest = new JSONObject();

        try{
            jsonRequest.put("RequestMethod", "enterChatroom");
            jsonRequest.put("APIKey", MyApplication.encryptionSeed);
            jsonRequest.put("GroupID", group.groupId);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return jsonRequest;
    }

}
