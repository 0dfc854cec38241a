package app.zenvetia.ui;

import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.AesJsonCipher;
import app.database.AlbumPhotoDatabase;
import app.model.LeaveRecord;
import app.model.Photo;
import app.model.StudentProfile;
import app.model.School;

import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONObject;

/**
 * 數碼頻道 Controller（ZenveTiaController）
 * -----------------------------------------------
 * 保存相簿／相片回呼共用的物件：本地資料庫 {@link AlbumPhotoDatabase}、
 * 回應解密器、回應解析器，以及目前帳號與老師的資訊。
 */
public class ZenveTiaController
{
    // ============== 依賴與狀態 ==============

    /** 應用程式級別單例 */
    public MyApplication app;

    /** 帳號資訊（studentId 作為 AppTeacherID 使用） */
    public StudentProfile accountInfo;

    /** 老師／學校資訊 */
    public School teacherInfo;

    /** 本地 SQLite 操作（分類、相簿、相片） */
    public AlbumPhotoDatabase database;

    /** 以 app.getAesKey() 建立，用於解開後端回應的 JSON */
    public AesJsonCipher apiClient;

    public EClassRequestBuilder cache;

    /**
     * Despite its name, this is the ResponseParser. AlbumSyncCallback uses it to turn the JSON
     * lists into Course, Album and Photo objects.
     */
    public ResponseParser photoCache;

    public String accessKey;

    /**
     * The names DigitalChannelFragment builds the album sync request with: the same objects as
     * cache, apiClient, accessKey, teacherInfo (the school) and accountInfo (the teacher).
     */
    public EClassRequestBuilder requestBuilder;
    public AesJsonCipher requestEncryptor;
    public String token;
    public School school;
    public StudentProfile teacher;

    // ============== 事件介面 ==============

    /**
     * 相簿回呼對象（由 DigitalChannelFragment 實作）
     */
    public interface AlbumListener
    {
    }

    /** 相簿回呼對象 */
    public AlbumListener albumListener;

    /**
     * 相片回呼對象（由 PhotoViewFragment 實作）
     */
    public interface PhotoListener
    {
    }

    /** 相片回呼對象 */
    public PhotoListener photoListener;

    /**
     * 建構子
     * @param app 應用程式 Context（用全域單例）
     * @param sessionInfo 用於取得 accessKey
     * @param teacherInfo 老師／學校資訊
     * @param accountInfo 帳號資訊
     */
    public ZenveTiaController(MyApplication app, LeaveRecord sessionInfo, School teacherInfo, StudentProfile accountInfo)
    {
        this.app = app;

        // The cipher is built once from the application AES key. Callbacks reach it through
        // getApiClient.
        String aesKey = app.getAesKey();
        this.apiClient = new AesJsonCipher(aesKey);
        this.cache = new EClassRequestBuilder();
        this.database = new AlbumPhotoDatabase(app);
        this.photoCache = new ResponseParser();

        this.teacherInfo = teacherInfo;
        this.accountInfo = accountInfo;
        // sessionInfo is used only here: its status becomes the access key through
        // MyApplication.getSessionId.
        this.accessKey = MyApplication.getSessionId(sessionInfo.status,app);

        this.requestBuilder = this.cache;
        this.requestEncryptor = this.apiClient;
        this.token = this.accessKey;
        this.school = teacherInfo;
        this.teacher = accountInfo;
    }

    /**
     * Sends DigitalChannelPhotoLike, which likes the photo or takes the like back.
     * PhotoFavoriteCallback applies the reply.
     */
    public void togglePhotoFavorite(Photo photo)
    {
        JSONObject requestJson = requestBuilder.digitalChannelPhotoLikeRequest(teacher.grade, token, photo.photoId);
        sendRequest(requestJson, new PhotoFavoriteCallback(this, photo), new PhotoFavoriteErrorCallback(this));
    }

    /**
     * Sends DigitalChannelPhotoView for the photo; the reply is ignored.
     */
    public void updatePhotoViewCount(Photo photo)
    {
        JSONObject requestJson = requestBuilder.digitalChannelPhotoViewRequest(teacher.grade, token, photo.photoId);
        sendRequest(requestJson, new EmptySuccessCallback(this), new EmptyErrorCallback(this));
    }

    /**
     * Encrypts the request and posts it to school.intranetUrl followed by "eclassappapi/index.php", as
     * the album sync does.
     */
    public void sendRequest(JSONObject requestJson, Response.Listener listener, Response.ErrorListener errorListener)
    {
        JSONObject encryptedJson = requestEncryptor.encryptRequest(requestJson.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, school.intranetUrl + "eclassappapi/index.php", encryptedJson, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        AppUtils.addToRequestQueue(app, request);
    }

    /**
     * Static access used by the sync and like callbacks to decrypt responses.
     */
    public static AesJsonCipher getApiClient(ZenveTiaController controller)
    {
        return controller.apiClient;
    }
}
