/*
 * Runs a login response off the main thread: it decrypts the request through the controller's
 * cipher, turns the reply into an integer result code and, for a teacher login, persists
 * everything the reply carries. On success, steps run in a fixed order: the account row first,
 * then the teacher profile, whose returned id keys the module rights, user flags and group user
 * record, then the session and push-time preferences, then removal of every other stored account.
 * All shared state is read and written through static accessors on LoginController, so values set
 * early (account id, retry count) are what later steps read. onPostExecute then refreshes FCM
 * tokens where flagged and reports the code back to the controller.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import app.util.FileUtils;

import app.model.LeaveRecord;
import app.model.ClassCode;
import app.model.RoomInfo;
import app.model.StudentProfile;
import app.model.TextRecord;
import app.model.Activity2;

import app.database.AccountDao;
import app.database.GroupDatabase;
import app.database.ModuleAccessDao;
import app.database.PushMessageDao;
import app.database.SequenceDao;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Controller wrapper whose inner controller supplies every store, the application context and
     * the report callbacks used below.
     */
    public final LoginController owner;
    /**
     * Encrypted request payload; it is only decrypted inside login(), so it runs on the background
     * thread.
     */
    public final JSONObject request;

    /**
     * Keeps both references as given; the task holds no other state, so anything it changes lives
     * in the controller or in storage.
     */
    public LoginTask(LoginController owner, JSONObject request) {
        this.owner = owner;
        this.request = request;
    }

    /**
     * AsyncTask runs this on a worker thread, so login() must not touch views; its return value is
     * handed to onPostExecute on the main thread.
     */
    @Override
    public Integer doInBackground(Void[] params) {
        return login();
    }

    /**
     * Maps the decrypted reply to a result code: 1 for a "Y" reply with UserType "T", 7 for "Y"
     * with any other type, 2 or 4 for a "N" reply with error 401 or 402, and 3 for every other
     * case, including any JSONException thrown anywhere in the method. Only code 1 triggers the
     * storage steps.
     */
    public Integer login() {
        // The cipher comes from the controller, so this runs with whatever key and settings the
        // controller holds at that moment.
        JSONObject response = LoginController.getCipher(owner.controller).decryptResponse(request);
        int resultCode;
        String resultString, sessionID = "";
        try {
            resultString = response.getString("ReturnResult");
            JSONObject resultObject = response.getJSONObject("Result");

            if (resultString.equals("Y")) {
                String userType = resultObject.getString("UserType");

                sessionID = resultObject.getString("SessionID");
                String userLogin = resultObject.getString("UserLogin");

                // The login name is put on the in-memory account before the insert or update
                // below, so the stored row carries it; this also happens for non-teacher replies
                // that end with code 7.
                LoginController.getAccount(owner.controller).setReference(userLogin);

                // Only the exact string "T" counts as a teacher; "t", an empty value or any other
                // type gives 7 and skips the whole success block.
                if (userType.equals("T"))
                    resultCode = 1;// TEACHER LOGIN
                else
                    resultCode = 7;
            } else if (resultString.equals("N")) {
                // A "N" reply must carry Result.Error.ErrorCode; if either is missing the
                // JSONException ends in code 3 through the outer catch.
                JSONObject error = resultObject.getJSONObject("Error");
                // Example: ErrorCode 401 gives 2, 402 gives 4, and 500 or any other number falls
                // to 3.
                switch (error.getInt("ErrorCode")) {
                    case 401:
                        resultCode = 2;
                        break;
                    case 402:
                        resultCode = 4;
                        break;
                    default:
                        resultCode = 3; //UNKNOW
                        break;
                }
            } else// UNKNOW
                resultCode = 3;

            //region successfully login
            if (resultCode == 1) {
                if (LoginController.getLoginType(owner.controller) == LoginType.LOGINTYPE_NEWLOGIN) {
                    // resultCode is always 1 inside this block, so the account's days value is
                    // stored as 1.
                    LoginController.getAccount(owner.controller).setDays(resultCode);
                    LoginController.setAccountId(owner.controller, LoginController.getAccountStore(owner.controller).insertAccount(LoginController.getAccount(owner.controller), false));
                } else if (LoginController.getLoginType(owner.controller) == LoginType.LOGINTYPE_OLDLOGIN) {
                    LoginController.getAccount(owner.controller).setDays(resultCode);
                    LoginController.getAccountStore(owner.controller).updateAccount(LoginController.getAccount(owner.controller));
                }

                // These four fields are required: a missing one throws and the method returns 3,
                // although the account write above has already happened.
                String chineseName = resultObject.getString("ChineseName");
                String englishName = resultObject.getString("EnglishName");
                int userID = resultObject.getInt("UserID");
                String userEmail = resultObject.getString("UserEmail");

                // Optional fields default to an empty string when absent, so older replies without
                // them still succeed.
                String className = "";
                if (resultObject.has("ClassName"))
                    className = resultObject.getString("ClassName");

                String classNumber = "";
                if (resultObject.has("ClassNumber"))
                    classNumber = resultObject.getString("ClassNumber");

                String classLevel = "";
                if (resultObject.has("ClassLevel"))
                    classLevel = resultObject.getString("ClassLevel");

                String teacherTitleChinese = "";
                if (resultObject.has("TitleChinese"))
                    teacherTitleChinese = resultObject.getString("TitleChinese");

                String teacherTitleEnglish = "";
                if (resultObject.has("TitleEnglish"))
                    teacherTitleEnglish = resultObject.getString("TitleEnglish");

                String personalPhotoLink = "";
                if (resultObject.has("PersonalPhotoLink"))
                    personalPhotoLink = resultObject.getString("PersonalPhotoLink");

                StudentProfile studentProfile = new StudentProfile(chineseName, englishName, userID,
                        LoginController.getAccountId(owner.controller), LoginController.getUserSession(owner.controller).getSchoolCode(), classNumber, classLevel,
                        className, userEmail, teacherTitleEnglish, teacherTitleChinese,
                        personalPhotoLink);

                // The id from saveTeacher is kept as the controller's retry count, and that value
                // is the key for module rights, user flags and the group user record below.
                LoginController.setRetryCount(owner.controller, LoginController.getPushStore(owner.controller).saveTeacher(studentProfile));
                // fall back to the stored sequence when the insert gave no id
                if (LoginController.getRetryCount(owner.controller) == -1) {
                    SequenceDao sequenceDao = new SequenceDao(LoginController.getApp(owner.controller));
                    LoginController.setRetryCount(owner.controller, sequenceDao.getSequenceValue("teacher_info"));
                }

                // Stored under "SessionID" plus the account id, so each account keeps its own
                // session; commit writes synchronously, which is acceptable here since this runs
                // off the main thread.
                if (!sessionID.equals("")) {
                    LoginController.getApp(owner.controller).getSharedPreferences(MyApplication.getPrefsFileName(),
                            Context.MODE_PRIVATE).edit().putString("SessionID" + LoginController.getAccountId(owner.controller), sessionID).commit();
                }

                // getJSONObject throws when ModuleAccessRight is missing, which ends the whole
                // login in code 3 via the outer catch.
                JSONObject moduleAccess = resultObject.getJSONObject("ModuleAccessRight");
                if (moduleAccess != null) {
                    FileUtils.log("i", "moduleAccessRight", "start" + moduleAccess.toString());
                    // One status per module, each filled by its own try block below.
                    int iMailStatus, takeAttendanceStatus, schoolCalStatus, schoolNewsStatus, eCircularStatus, lanteRoSStatus,
                            teacherStatusStatus, studentStatusStatus, obreTixStatus, staffAttStatus, studentPerformanceStatus, groupMessageStatus,
                            schoolInfoStatus, flippedchannelStatus, zenveTiaStatus, eHWStatus, eHWImportStatus, valriVoStatus, eBookingStatus,
                            alreVexStatus, fireDrillEventStatus, hostelTakeAttStatus, applyLeaveStatus, galveRelTeacherStatus, iPfStatus, brilaLinStatus;

                    // Each module is read in a separate try so that one missing or malformed entry
                    // only zeroes that module instead of aborting the rest.
                    try {
                        iMailStatus = moduleAccess.getJSONObject("iMail").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        iMailStatus = 0;
                    }

                    try {
                        takeAttendanceStatus = moduleAccess.getJSONObject("takeAttendance").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        takeAttendanceStatus = 0;
                    }

                    try {
                        schoolCalStatus = moduleAccess.getJSONObject("schoolCal").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        schoolCalStatus = 0;
                    }

                    try {
                        schoolNewsStatus = moduleAccess.getJSONObject("schoolNews").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        schoolNewsStatus = 0;
                    }

                    try {
                        eCircularStatus = moduleAccess.getJSONObject("eCircular").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eCircularStatus = 0;
                    }

                    try {
                        lanteRoSStatus = moduleAccess.getJSONObject("lanteRoS").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lanteRoSStatus = 0;
                    }

                    try {
                        teacherStatusStatus = moduleAccess.getJSONObject("teacherStatus").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        teacherStatusStatus = 0;
                    }

                    try {
                        studentStatusStatus = moduleAccess.getJSONObject("studentStatus").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        studentStatusStatus = 0;
                    }

                    try {
                        obreTixStatus = moduleAccess.getJSONObject("obreTix").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obreTixStatus = 0;
                    }

                    // Unlike every other module, staffAtt falls back to 1 rather than 0 when its
                    // entry cannot be read.
                    try {
                        staffAttStatus = moduleAccess.getJSONObject("staffAtt").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        staffAttStatus = 1;
                    }

                    try {
                        studentPerformanceStatus = moduleAccess.getJSONObject("studentPerformance").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        studentPerformanceStatus = 0;
                    }

                    try {
                        groupMessageStatus = moduleAccess.getJSONObject("groupMessage").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        groupMessageStatus = 0;
                    }

                    try {
                        schoolInfoStatus = moduleAccess.getJSONObject("schoolInfo").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        schoolInfoStatus = 0;
                    }

                    try {
                        flippedchannelStatus = moduleAccess.getJSONObject("flippedchannel").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        flippedchannelStatus = 0;
                    }

                    try {
                        zenveTiaStatus = moduleAccess.getJSONObject("zenveTia").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        zenveTiaStatus = 0;
                    }

                    try {
                        eHWStatus = moduleAccess.getJSONObject("eHW").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eHWStatus = 0;
                    }

                    try {
                        eHWImportStatus = moduleAccess.getJSONObject("eHWImport").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eHWImportStatus = 0;
                    }

                    try {
                        valriVoStatus = moduleAccess.getJSONObject("valriVo").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        valriVoStatus = 0;
                    }

                    try {
                        eBookingStatus = moduleAccess.getJSONObject("eBooking").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eBookingStatus = 0;
                    }

                    try {
                        alreVexStatus = moduleAccess.getJSONObject("alreVex").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        alreVexStatus = 0;
                    }

                    try {
                        fireDrillEventStatus = moduleAccess.getJSONObject("fireDrillEvent").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fireDrillEventStatus = 0;
                    }

                    try {
                        hostelTakeAttStatus = moduleAccess.getJSONObject("HostelTakeAtt").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hostelTakeAttStatus = 0;
                    }

                    try {
                        applyLeaveStatus = moduleAccess.getJSONObject("applyLeave").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        applyLeaveStatus = 0;
                    }

                    try {
                        galveRelTeacherStatus = moduleAccess.getJSONObject("galveRelTeacher").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        galveRelTeacherStatus = 0;
                    }

                    try {
                        iPfStatus = moduleAccess.getJSONObject("iPf").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        iPfStatus = 0;
                    }

                    try {
                        brilaLinStatus = moduleAccess.getJSONObject("brilaLin").getInt("RecordStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        brilaLinStatus = 0;
                    }


                    // Each RoomInfo pairs the module name, its status and the retry-count id so
                    // every row belongs to the current teacher record. Adding a module needs a
                    // variable and try block above, a RoomInfo here and an add below.
                    ArrayList<RoomInfo> roomInfos = new ArrayList<>();
                    RoomInfo roomInfo_iMail = new RoomInfo("iMail", iMailStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_takeAttendance = new RoomInfo("takeAttendance", takeAttendanceStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_schoolCal = new RoomInfo("schoolCal", schoolCalStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_schoolNews = new RoomInfo("schoolNews", schoolNewsStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_eCircular = new RoomInfo("eCircular", eCircularStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_lanteRoS = new RoomInfo("lanteRoS", lanteRoSStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_teacherStatus = new RoomInfo("teacherStatus", teacherStatusStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_obreTix = new RoomInfo("obreTix", obreTixStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_studentStatus = new RoomInfo("studentStatus", studentStatusStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_staffAtt = new RoomInfo("staffAtt", staffAttStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_studentPerformance = new RoomInfo("studentPerformance", studentPerformanceStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_groupMessage = new RoomInfo("groupMessage", groupMessageStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_schoolInfo = new RoomInfo("schoolInfo", schoolInfoStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_flippedchannel = new RoomInfo("flippedchannel", flippedchannelStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_zenveTia = new RoomInfo("zenveTia", zenveTiaStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_eHW = new RoomInfo("eHW", eHWStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_eHWImport = new RoomInfo("eHWImport", eHWImportStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_valriVo = new RoomInfo("valriVo", valriVoStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_eBooking = new RoomInfo("eBooking", eBookingStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_alreVex = new RoomInfo("alreVex", alreVexStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_fireDrillEvent = new RoomInfo("fireDrillEvent", fireDrillEventStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_hostelTakeAtt = new RoomInfo("HostelTakeAtt", hostelTakeAttStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_applyLeave = new RoomInfo("applyLeave", applyLeaveStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_galveRelTeacher = new RoomInfo("galveRelTeacher", galveRelTeacherStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_iPf = new RoomInfo("iPf", iPfStatus, LoginController.getRetryCount(owner.controller));
                    RoomInfo roomInfo_brilaLin = new RoomInfo("brilaLin", brilaLinStatus, LoginController.getRetryCount(owner.controller));

                    // Insertion order decides the order saved; obreTix is added before
                    // studentStatus, unlike the parse order, which only changes list position.
                    roomInfos.add(roomInfo_iMail);
                    roomInfos.add(roomInfo_takeAttendance);
                    roomInfos.add(roomInfo_schoolCal);
                    roomInfos.add(roomInfo_schoolNews);
                    roomInfos.add(roomInfo_eCircular);
                    roomInfos.add(roomInfo_lanteRoS);
                    roomInfos.add(roomInfo_teacherStatus);
                    roomInfos.add(roomInfo_obreTix);
                    roomInfos.add(roomInfo_studentStatus);
                    roomInfos.add(roomInfo_staffAtt);
                    roomInfos.add(roomInfo_studentPerformance);
                    roomInfos.add(roomInfo_groupMessage);
                    roomInfos.add(roomInfo_schoolInfo);
                    roomInfos.add(roomInfo_flippedchannel);
                    roomInfos.add(roomInfo_zenveTia);
                    roomInfos.add(roomInfo_eHW);
                    roomInfos.add(roomInfo_eHWImport);
                    roomInfos.add(roomInfo_valriVo);
                    roomInfos.add(roomInfo_eBooking);
                    roomInfos.add(roomInfo_alreVex);
                    roomInfos.add(roomInfo_fireDrillEvent);
                    roomInfos.add(roomInfo_hostelTakeAtt);
                    roomInfos.add(roomInfo_applyLeave);
                    roomInfos.add(roomInfo_galveRelTeacher);
                    roomInfos.add(roomInfo_iPf);
                    roomInfos.add(roomInfo_brilaLin);
                    // Rows for this teacher id are deleted first, so the saved list of 26 modules
                    // is written only after the old rows for that id are cleared.
                    ModuleAccessDao moduleAccessDao = new ModuleAccessDao(LoginController.getApp(owner.controller));
                    moduleAccessDao.deleteModuleAccessRights(LoginController.getRetryCount(owner.controller));
                    moduleAccessDao.saveModuleAccessRights(roomInfos);
                }
                // userCustFlagAry is required; getJSONArray throws if it is absent, ending in code
                // 3 after the steps above have already been stored.
                FileUtils.log("i", "userCustFlagAry", "start");
                JSONArray userFlagArray = new JSONArray();
                userFlagArray = resultObject.getJSONArray("userCustFlagAry");
                ArrayList<ClassCode> userFlaglist = new ArrayList<>();
                // Each element must have string "key" and "value"; an empty array yields an empty
                // list, which is still passed to insertFlags.
                for (int i = 0; i < userFlagArray.length(); i++) {
                    JSONObject userFlagJson = userFlagArray.getJSONObject(i);
                    String key = userFlagJson.getString("key");
                    String value = userFlagJson.getString("value");
                    ClassCode userTeacherFlag = new ClassCode(LoginController.getRetryCount(owner.controller), key, value);
                    userFlaglist.add(userTeacherFlag);
                }
                LoginController.getSettingsStore(owner.controller).insertFlags(userFlaglist);
                FileUtils.log("i", "userCustFlagAry", "done flag is" + userFlaglist);

                FileUtils.log("i", "schoolCustFlagAry", "start");
                // School flags are keyed by the profile's room value instead of the teacher id,
                // and go to the prefs store rather than the settings store.
                JSONArray studentFlagArray = new JSONArray();
                studentFlagArray = resultObject.getJSONArray("schoolCustFlagAry");
                ArrayList<TextRecord> studentFlaglist = new ArrayList<>();
                for (int i = 0; i < studentFlagArray.length(); i++) {
                    JSONObject userFlagJson = studentFlagArray.getJSONObject(i);
                    String key = userFlagJson.getString("key");
                    String value = userFlagJson.getString("value");
                    TextRecord studentFlag = new TextRecord(studentProfile.getRoom(), key, value);
                    studentFlaglist.add(studentFlag);
                }
                LoginController.getPrefsStore(owner.controller).saveFlags(studentFlaglist);
                FileUtils.log("i", "schoolCustFlagAry", "done flag is" + studentFlaglist);

                // Updates or inserts the teacher's own entry in the group database, looked up by
                // the retry-count id.
                GroupDatabase groupDatabase = new GroupDatabase(LoginController.getApp(owner.controller));
                Activity2 user = groupDatabase.getUserInfoByTeacherId(LoginController.getRetryCount(owner.controller));
                // With no existing entry, a new one is built with both names, both titles, the
                // user id, category "T", the id and the school code.
                if (user == null) {
                    user = new Activity2(chineseName, englishName, teacherTitleChinese, teacherTitleEnglish, userID, "T",
                            LoginController.getRetryCount(owner.controller), LoginController.getUserSession(owner.controller).getSchoolCode());
                    ArrayList<Activity2> schoolUserInfos = new ArrayList<>();
                    schoolUserInfos.add(user);
                    groupDatabase.insertUserInfos(schoolUserInfos);
                } else {
                    user.setName(chineseName);
                    user.setDescription(englishName);
                    user.setLevel(userID);
                    user.setCategory("T");
                    user.setCount(LoginController.getRetryCount(owner.controller));
                    user.setOwner(LoginController.getUserSession(owner.controller).getSchoolCode());
                    groupDatabase.replaceUserInfo(user);
                }

                // the preference key holds the Base64 form of the account's reference and end date
                String psAccountToken = LoginController.getAccount(owner.controller).getReference() + LoginController.getAccount(owner.controller).getEndDate(),
                        psAccountKey = "PushMessageLatestRetrieveTime";
                try {
                    psAccountToken = Base64.encodeToString(psAccountToken.getBytes("UTF-8"), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                psAccountKey += psAccountToken;

                SharedPreferences psAccountSharePrefs = LoginController.getApp(owner.controller).getSharedPreferences(MyApplication.getPrefsFileName(), Context.MODE_PRIVATE);
                // The placeholder time is written only when the key has no value, so an account
                // that logs in again keeps its last retrieve time.
                if (psAccountSharePrefs.getString(psAccountKey, null) == null) {
                    psAccountSharePrefs.edit().putString(psAccountKey, "0000-00-00 00:00:00").apply();
                }

                // Every other stored account is removed, so after a teacher login only the current
                // account id remains.
                ArrayList<LeaveRecord> unwantedAccounts = LoginController.getAccountStore(owner.controller).getAccountsExcept(LoginController.getAccountId(owner.controller));
                FileUtils.log("i", "deleteAccount", "unwantedAccounts: " + unwantedAccounts.toString());
                for (LeaveRecord unwantedAccount : unwantedAccounts) {
                    // The account is first marked with status 5, both on the object and in the
                    // store, before its push registration is changed and the row is deleted.
                    unwantedAccount.setDays(5);
                    LoginController.getAccountStore(owner.controller).updateAccountStatus(unwantedAccount, 5);
                    FileUtils.log("i", "CHANGESERVICESTATUS", "DELETE THE LOCAL SIDE");
                    // Push registration for the removed account is set to 0 using its status and
                    // end date.
                    new PushMessageDao(LoginController.getApp(owner.controller)).updateRegistrationStatus(unwantedAccount.getStatus(), unwantedAccount.getEndDate(), 0);
                    ArrayList<LeaveRecord> accounts = new ArrayList<>();
                    accounts.add(unwantedAccount);
                    LoginController.getAccountStore(owner.controller).deleteAccounts(accounts);
                    String psAccountToken2 = unwantedAccount.getReference() + unwantedAccount.getEndDate(),
                            psAccountKey2 = "PushMessageLatestRetrieveTime";
                    try {
                        psAccountToken2 = Base64.encodeToString(psAccountToken2.getBytes("UTF-8"), Base64.DEFAULT);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    psAccountKey2 += psAccountToken2;
                    LoginController.getApp(owner.controller).getSharedPreferences(MyApplication.getPrefsFileName(), Context.MODE_PRIVATE)
                            .edit().remove(psAccountKey2).commit();
                }
            }
            //endregion successfully login
        } catch (JSONException e) {
            // Any JSON error in either branch or in the success block ends as code 3; storage
            // writes completed before the failure are not undone.
            e.printStackTrace();
            resultCode = 3; //UNKNOW
        }
        // Never null, so onPostExecute can unbox it safely.
        return resultCode;
    }

    /**
     * Runs on the main thread after login(); only code 1 refreshes tokens and reports success,
     * every other code goes to reportFailure with the account id.
     */
    @Override
    public void onPostExecute(Integer result) {
        if (result == 1) {
            //region update fcm token where required
            Context context = owner.controller.context;
            // Reads the stored accounts again, so after the cleanup above normally just the
            // current account is left.
            ArrayList<LeaveRecord> userAccounts = new AccountDao(context).getAccounts(false);
            for (LeaveRecord userAccount : userAccounts) {
                SharedPreferences sharedPref = context.getSharedPreferences(
                        MyApplication.getPrefsFileName(), Context.MODE_PRIVATE);
                // The flag defaults to true, so an account with no stored flag is treated as
                // needing an FCM token update.
                if (sharedPref.getBoolean("FCM_TOKEN_REQUIRE_UPDATE_" + userAccount.status, true)) {
                    // Called with 0 as its last argument for each flagged account; the loop does
                    // not wait on or check the result.
                    FileUtils.updateFcmToken(context, userAccount, 0);
                }
            }
            //endregion

            owner.controller.reportStatus(owner.controller.accountId, owner.controller.retryCount, result);
        } else
            owner.controller.reportFailure(owner.controller.accountId, result);
    }
}
