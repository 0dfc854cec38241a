/*
 * Hosts a WebView for a lesson-video site. It signs in to the site by POSTing an encoded form
 * built from the stored teacher, account and school records, then fetches subject and classroom
 * lists from the school intranet and pushes them into the page as JavaScript calls. onCreate
 * builds nLoginPostData and nLoginManager, which onCreateView and isSessionValid later use. Both
 * Volley loads and onPageFinished call injectVideoLibData, so the lists reach the add-video page
 * whichever of them finishes last. The page talks back through special URLs caught in
 * shouldOverrideUrlLoading, one of which carries a lesson plan that createLessonPlan sends to the
 * intranet; an ErrorCode of 5 in a response makes isSessionValid log in again and then resend the
 * plan or reload both lists.
 */
package accountdialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.RsaCipher;
import app.database.AccountDao;
import app.database.CustFlagStore;
import app.database.PowerLessonDao;
import app.database.TeacherDao;
import app.login.LoginController;
import app.login.LoginType;
import app.model.CourseCredit;
import app.model.LeaveRecord;
import app.model.StudentProfile;
import app.model.Subject;
import app.model.School;
import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerLessonFragment extends Fragment {
   
    /**
     * Created in onCreateView; every JavaScript injection and the login POST go through this view,
     * so onCreate must run before it is used.
     */
    public WebView nWebView;
    public ProgressBar nProgressBar;
    public MyApplication nApp;
    public int nAccountId;
    public int nTeacherId;
    /**
     * Guards against starting a second re-login while one is in flight, for example when the
     * subject and classroom loads both report an expired session.
     */
    public boolean nIsLoggingIn = false;
    public StudentProfile nTeacher;
    public LeaveRecord nAccount;
    public School nSchool;
    public String nLoginPostData;
    public EClassRequestBuilder nRequestBuilder;
    /**
     * Filled by the Volley responses; they are only assigned when the server returns a valid
     * session, so they stay null until the first good response.
     */
    public ArrayList<CourseCredit> nSubjects;
    public ArrayList<Subject> nClassrooms;
    public ResponseParser nClassroomParser;
    /**
     * JSON text pasted as a literal argument into set_category_data and set_classroom_data; null
     * means nothing has loaded yet, and injectVideoLibData then skips that type.
     */
    public String nSubjectJson;
    public String nClassroomJson;
    public View _rootView;
    /**
     * Pending WebView upload callbacks: nFilePathCallback takes an array of URIs and
     * mUploadMessage a single URI. Each must be answered exactly once and then cleared, or the
     * page's file input stays blocked.
     */
    public ValueCallback<Uri[]> nFilePathCallback;
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Request code for the picker or camera activity whose result feeds the pending upload
     * callback.
     */
    private final static int FILE_TO_OPEN=1;
    /**
     * Request code whose result carries the chosen upload option in the "position" extra.
     */
    private final static int ADD_FROM_CHOICE=-1;
    //path and uri of the recorded video
    public String nVideoFilePath;
    public Uri nVideoUri;
    public AccountDao nAccountStore;
    public TeacherDao nTeacherStore;
    public PowerLessonDao nCourseStore;
    public LoginController nLoginManager;
    public CustFlagStore nSettingsStore;
	/**
	 * Set when a lesson plan request came back with an expired session, so the re-login callback
	 * resends nLessonPlanJson instead of reloading the lists.
	 */
	public boolean nIsPendingLessonPlan = false;
	public JSONObject nLessonPlanJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments must hold AppAccountID and AppTeacherID; a null bundle throws here, and a
        // missing key makes getInt return 0.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        nApp = ((MyApplication) getActivity().getApplicationContext());
        nAccountStore = new AccountDao(nApp);
        nTeacherStore = new TeacherDao(nApp);
        nCourseStore = new PowerLessonDao(nApp);
        nSettingsStore = new CustFlagStore(nApp);
        nAccountId = bundle.getInt("AppAccountID");
        nTeacherId = bundle.getInt("AppTeacherID");
        nRequestBuilder = new EClassRequestBuilder();
        nClassroomParser = new ResponseParser();
        nTeacher = nTeacherStore.getTeacherById(nTeacherId);
        nAccount = nAccountStore.getAccount(nAccountId);
        
        String nTeacherEmail = nTeacher.getDate ();
        MyApplication.logDebug();
        
        // The school is looked up by the teacher record's getRoom value; nSchool supplies the
        // intranet base URL for every Volley request below.
        nSchool = nAccountStore.getSchoolByCode(nTeacher.getRoom());
        nLoginManager = new LoginController (nAccount,nSchool,new RsaCipher(),nApp,LoginType.LOGINTYPE_OLDLOGIN);
        
        
      //---build login post data(base64)---
        String post_data = "";
        try {
            // Each value is URL-encoded as UTF-8 with '+' turned into %20, because URLEncoder
            // encodes spaces as '+'. SysLang is "en" only when FileUtils reports English and "b5"
            // for any other language.
            post_data = "SysLang" + "=" + URLEncoder.encode(!"en".equals(FileUtils.getLanguage()) ? "b5" : "en", "UTF-8").replace("+", "%20");
            post_data += "&" + "SchoolCode" + "=" + URLEncoder.encode(nSchool.getSchoolCode (), "UTF-8").replace("+", "%20");
            post_data += "&" + "eClassUserType" + "=" + URLEncoder.encode("T", "UTF-8").replace("+", "%20");
            // eClassUserID is appended without encoding, unlike the other text fields.
            post_data += "&" + "eClassUserID" + "=" + nTeacher.getGrade ();
            post_data += "&" + "UserNameChi" + "=" + urlEncode(nTeacher.getName ());
            post_data += "&" + "UserNameEng" + "=" + urlEncode(nTeacher.getCode ());
            post_data += "&" + "ClassLevel" + "=" + urlEncode(nTeacher.getEndTime ());
            post_data += "&" + "ClassName" + "=" + urlEncode(nTeacher.getStartTime ());
            post_data += "&" + "ClassNumber" + "=" + urlEncode(nTeacher.getClassName ());
            post_data += "&" + "LoginPlatform" + "=" + URLEncoder.encode("Teacher_App(iOS)_v1.25", "UTF-8").replace("+", "%20");
	        post_data += "&" + "UserEmail" + "=" + urlEncode(nTeacher.getDate ());
	        post_data += "&" + "SchoolAddress" + "=" + urlEncode(nSchool.getIntranetUrl ());
	        String schoolAddress = nSchool.getIntranetUrl ();
	        MyApplication.logDebug();
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, post_data keeps whatever was built so far and is still encoded
            // below.
            e.printStackTrace();
        }
        
        StringBuilder sb=new StringBuilder();
        sb.append("enc=");
        
        
        byte[] encodeByte=Base64.encode(post_data.getBytes(),Base64.DEFAULT);  //base64 encode the whole post data
        String encodeFirstStringString=new String(encodeByte);
        
        // Integer division runs before Math.ceil, so parti is half the length rounded down. For a
        // 9-character string, part1 is 4 characters, part2 is 5, and string1 becomes part2 + part1
        // + "=5". Android's Base64.DEFAULT adds line breaks, and these count in the lengths.
        int parti=(int)Math.ceil(encodeFirstStringString.length()/2);     //divide it into 2 parts
        String part1=encodeFirstStringString.substring(0,parti);
        String part2=encodeFirstStringString.substring(parti);
        
        int lenOfPart1=parti;
        int lenOfAll=encodeFirstStringString.length();
        int lenOfPart2=lenOfAll-lenOfPart1;
        
        String string1=part2+part1+"="+lenOfPart2;        //swap part1 and part2 and append the length of part2
        byte[] bytes=string1.getBytes();
        byte[] result=Base64.encode(bytes,Base64.DEFAULT);       //base64 encode the swapped string again
        
        sb.append(new String(result));

        // Final body is "enc=" followed by the twice-encoded text; onCreateView sends it as the
        // body of the login POST.
        nLoginPostData = sb.toString();       
        
    }
    
    @Override
    public void onResume() {
        // The cast requires the host activity to be MainActivity.
        super.onResume();
        ((MainActivity)getActivity()).setCheckedMenuItem(15,0);
    }

    
    /**
     * Returns "" for a null value or a failed encoding, so a missing teacher field becomes an
     * empty form value instead of the text "null".
     */
    public String urlEncode(String value)
    {
        String str = "";
        if (value != null) {
            try
            {
                str = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return "";
            }
        }
        return str;
    }
 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflation, view lookup and WebView setup all happen here; the login POST and both list
        // loads start at the end, once the view exists.
        _rootView = inflater.inflate(R.layout.fragment_powerlesson_webview,container,false);
        nWebView = (WebView) _rootView.findViewById(R.id.wv_powerlesson_webview);
        nProgressBar = (ProgressBar) _rootView.findViewById(R.id.pb_powerlesson_progressbar);
        
        Toolbar toolbar = (Toolbar) _rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.flipped_channel);
        // The toolbar's home button is handled in onOptionsItemSelected, which closes the drawer.
        AppUtils.setupToolbar((AppCompatActivity)getActivity(), toolbar,R.drawable.ic_menu_white_24dp,true);
        
        this.nWebView.requestFocus();
        nWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                nProgressBar.setVisibility(View.GONE);
                // Both kinds of data are pushed on each finished page; injectVideoLibData ignores
                // pages that are not the add-video page and data that has not arrived yet.
                injectVideoLibData(url,"S");
                injectVideoLibData(url,"C");
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Each URL is loaded in this WebView and true is returned, so no link ever leaves
                // the app; the two special schemes below are handled without loading.
                nProgressBar.setVisibility(View.VISIBLE);
                MyApplication.logDebug();
                
                 if (url.indexOf("appvideolib") != -1)
                 {
            		 nWebView.stopLoading();
            		 
            		 // The 13 skipped characters are the length of "json_encoded="; what follows
            		 // is Base64 text, decoded to the lesson plan JSON.
            		 int start = url.indexOf("json_encoded=") + 13;
            		 url = url.substring(start, url.length());
                	 byte[] decoded_html = null;
                	 byte[] url_byte = url.getBytes();
                	 decoded_html = Base64.decode(url_byte, Base64.DEFAULT);
                	 url = new String (decoded_html);
            		 
            		 try
                     {
            			 // The plan is kept in a field so that isSessionValid's re-login callback
            			 // can rebuild the request with a new session id.
            			 nLessonPlanJson = new JSONObject(url);
            			 nLessonPlanJson.toString();
	                 	 JSONObject json = nRequestBuilder.createLessonPlanRequest (nTeacher, MyApplication.getSessionId (nAccountId,nApp),nLessonPlanJson);
	         			 json.toString();
	                 	 createLessonPlan(json);
                     }
            		 catch (JSONException e)
 					{
 						// Malformed plan JSON is only printed; no request is sent and the page
 						// gets no completion call.
 						e.printStackTrace();
 					}
            		 return true;
                 }

            	 
	             if (url.indexOf("appclosethickbox://?js_encoded=") != -1)
	             {
	            	 nWebView.stopLoading();
	            	 // The close signal steps back one history entry, and only when there is one.
	            	 if (nWebView.canGoBack()) nWebView.goBack();
	                 return true;
	             }
	             	             
                 view.loadUrl(url);
                 return true;

            }
        });
        
        
        // ChromeClient is this fragment's inner WebChromeClient; this anonymous subclass adds
        // progress display and the file chooser.
        nWebView.setWebChromeClient(new ChromeClient()
        {
            @Override
            public void onProgressChanged(WebView webView, int progress)
            {
                super.onProgressChanged(webView, progress);
                // The bar hides at 100; onPageFinished also hides it.
                if (progress < 100)
                    nProgressBar.setProgress(progress);
                else
                    nProgressBar.setVisibility(View.GONE);
            }
            
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Release any pending callback before taking the new one
                ValueCallback<Uri []> tmpFilePathCallback = nFilePathCallback;
                // The old callback is cleared before it is answered with null, so the page's
                // earlier chooser ends as cancelled and the new request is not blocked.
                nFilePathCallback = null;
                if( tmpFilePathCallback != null ) {
                    tmpFilePathCallback.onReceiveValue( null );
                }
                nFilePathCallback = filePathCallback;
                
                final SelectVideoOptionDialog dialog = new SelectVideoOptionDialog();
                // The listener is an empty subclass of ChromeClient.VideoOptionListener, whose
                // parentCallback links the dialog back to this client.
                dialog.setOptionListener(new ChromeClient.VideoOptionListener ()
                {
                });
                dialog.show(getActivity().getSupportFragmentManager(), null);
                
                // Returning true tells WebView the app owns the chooser, so nFilePathCallback must
                // be answered later in onActivityResult.
                return true;
            }
        });
        
        nWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the page cancels a pending single-URI upload with null; returning
                // false lets the touch reach the WebView as usual.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                return false;
            }
        });
        
        // JavaScript must be enabled for the javascript: URLs used by injectVideoLibData and
        // createLessonPlan.
        this.nWebView.getSettings().setJavaScriptEnabled(true);
        this.nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.nWebView.getSettings().setDomStorageEnabled(true);
        this.nWebView.getSettings().setAllowFileAccess(true);
        this.nWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.nWebView.setVerticalScrollBarEnabled(true);
        this.nWebView.setHorizontalScrollBarEnabled(true);
        final String pref_url_key = "flippedChannelsCentralServerUrl";
        // The stored base URL is prefixed with no separator added, so it has to end with '/' for
        // the login path to be correct.
        String url = nSettingsStore.findUrl(nTeacherId,pref_url_key);
        url += "content/login.php";
        MyApplication.logDebug();

        this.nWebView.postUrl(url, nLoginPostData.getBytes());
        
        // Both loads are asynchronous; their results are injected whenever the responses arrive,
        // independent of page loading.
        loadSubjects ();
        loadClassrooms ();
        
        return _rootView;
    }
    
    /**
     * POSTs a classroom request for the teacher and current session. On success it saves the
     * classrooms and reshapes them into the JSON that the page's set_classroom_data expects.
     */
    public void loadClassrooms()
    {
    	//---classroom request ---
        
        JSONObject classroomRequestJson = nRequestBuilder.getClassroomRequest (nTeacher, MyApplication.getSessionId(nAccountId, nApp));
        String requestLog = "classroomRequestJson :" + classroomRequestJson.toString();
        MyApplication.logDebug();
        JsonObjectRequest classroomRequest = new JsonObjectRequest(Request.Method.POST,
        		 
     		this.nSchool.getIntranetUrl() + "webserviceapi/index.php?reqtype=json",
                classroomRequestJson,
                new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
	                    String responseLog = "getClassroomListFromServer response:" + response.toString();
	                    MyApplication.logDebug();
		
						try {
	                        // A ReturnResult other than "Y", or an expired session, leaves
	                        // nClassrooms and nClassroomJson as they were; for an expired session,
	                        // isSessionValid starts a re-login that reloads the lists.
	                        if (response.getString ("ReturnResult").equals ("Y"))
	                        {
	                            JSONObject jResponse = response.getJSONObject("Result");
	                            if (isSessionValid(jResponse)) {
		                            JSONObject classroomObject = jResponse.getJSONObject ("Classrooms");
		                            JSONArray groupArray = classroomObject.getJSONArray ("Classroom");
		                            // An empty result skips the save and the injection, so
		                            // nClassroomJson keeps its previous value, or null.
		                            nClassrooms = nClassroomParser.parseClassrooms (nTeacherId, groupArray);
		
		                            //save to database
		                            if (nClassrooms.size () > 0)
		                            {
		                                nCourseStore.saveClassrooms (nClassrooms, nTeacherId);
		
		                                JSONArray resultJsonArray = new JSONArray ();
		                                for (int i = 0; i < nClassrooms.size (); i++)
		                                {
		                                    Subject classroom = nClassrooms.get (i);
		
		                                    JSONObject eachClassroom = new JSONObject ();
		                                    // The page keys come from Subject getters as they
		                                    // stand: getCount for the course id, getCode for the
		                                    // name, and getYear for the subject id, which is left
		                                    // out when it is -1.
		                                    eachClassroom.put ("ClassroomCourseID", classroom.getCount ());
		                                    eachClassroom.put ("ClassroomName", classroom.getCode ());
		                                    if (classroom.getYear () != -1)
		                                        eachClassroom.put ("ClassroomSubjectID", classroom.getYear ());
		                                    resultJsonArray.put (eachClassroom);
		                                }
		
		                                nClassroomJson = resultJsonArray.toString ();
			                            injectVideoLibData (nWebView.getUrl (), "C");
		                            }
	                            }
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }

					}
                },
                new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError nError){

					}
             });

		// 20-second timeout, one retry, backoff multiplier 1.0, so a dead server is given up after
		// about two attempts.
		classroomRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		
		AppUtils.addToRequestQueue(nApp, classroomRequest);
    }
    
    
    /**
     * Same flow as loadClassrooms against the eclassappapi endpoint, except that the server's
     * SubjectList array is stored and injected unchanged.
     */
    public void loadSubjects()
    {
    	//---subject request ---
        JSONObject subjectRequestJson = nRequestBuilder.getSubjectListRequest (MyApplication.getSessionId(nAccountId, nApp));
        String requestLog = "subjectRequestJson :" + subjectRequestJson.toString();
        MyApplication.logDebug();
        JsonObjectRequest subjectRequest = new JsonObjectRequest(Request.Method.POST,
        		 
     		this.nSchool.getIntranetUrl() + "eclassappapi/index.php",
                subjectRequestJson,
                new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
	
	                    String responseLog = "GetSubjectListFromServer response:" + response.toString();
	                    MyApplication.logDebug();
		
						try {
	                        if (response.getString ("ReturnResult").equals ("Y"))
	                        {
	                            JSONObject jResponse = response.getJSONObject("Result");
	                            if (isSessionValid(jResponse)) {
		                            JSONArray groupArray = jResponse.getJSONArray ("SubjectList");
		                            nSubjects = nClassroomParser.parseSubjects (nTeacherId, groupArray);
		
		                            //save to database
		                            if (nSubjects.size () > 0) {
		                                nCourseStore.saveSubjects (nSubjects, nTeacherId);
		
		                                // The raw server array becomes nSubjectJson, so the page
		                                // receives exactly the fields the server sent.
		                                nSubjectJson = groupArray.toString ();
		                                String urlLog = "getOriginalUrl:" + nWebView.getUrl ();
			                            MyApplication.logDebug();
		
		                                injectVideoLibData (nWebView.getUrl (), "S");
		                            }
	                            }
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }

					}
                },
                new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError nError){
                        nError.printStackTrace();
					}
       });
		subjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		AppUtils.addToRequestQueue(nApp, subjectRequest);
		
    }
    
   
    
    /**
     * type "S" sends subjects and "C" sends classrooms; any other value does nothing. It acts only
     * when the current URL contains content/add_video.php, and only for data already loaded.
     */
    public void injectVideoLibData(String url,String type){
    	 String dataLog = "APP_VIDEOLIB:   " + nSubjectJson;
    	 MyApplication.logDebug();
    	 
    	 String typeLog = "TYPE IS: " + type + " AND URL:    " + url;
    	 MyApplication.logDebug();
    	 if (url != null && url.indexOf("content/add_video.php") != -1)
         {
        	 //see if can push the subject to webview
        	 if (type.equals("S")){
        		 if (nSubjectJson != null){
            		 String subjectLog = "APP_VIDEOLIB:" + nSubjectJson;
            		 MyApplication.logDebug();
            		 // The JSON text is pasted in as a JavaScript object literal, so it must stay
            		 // valid JSON.
            		 String javeScript = "javascript:" + "set_category_data("+nSubjectJson+")";

            		 nWebView.loadUrl(javeScript);
            	 }
        	 }
        	
        	 if (type.equals("C")){
        		 if (nClassroomJson != null){
            		 String classroomLog = "APP_VIDEOLIB:" + nClassroomJson;
            		 MyApplication.logDebug();
            		 String javeScript = "javascript:" + "set_classroom_data("+nClassroomJson+");";
            		 
            		 nWebView.loadUrl(javeScript);
            	 }
        	 }
         }
    	
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both callback styles are served from one result: the single-URI mUploadMessage takes
    	// priority, and the array callback is used only when mUploadMessage is null.
    	if (requestCode == FILE_TO_OPEN){ //picked file or captured video
    		if (mUploadMessage != null) {
    			Uri result;
    			if (resultCode == Activity.RESULT_OK) {
    				result = null;
		            try {
			            // A null intent with RESULT_OK means the camera wrote to nVideoUri, which
			            // was passed as EXTRA_OUTPUT when the capture intent was built.
			            if (data != null) {  //choose file from exists
			            	result = data.getData ();
			            }
			            else {
				            MyApplication.logDebug();
				            if (nVideoUri != null) {
				            	result = nVideoUri;
				            	// scan the newly captured video file into the media store
				            	nApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				            } else {
				            	result = null;
				            }
						}
		            }
		            catch (Exception e) {
			            MyApplication.logDebug();
		            }
    			} else {
    				result = null;
    			}
	            // Each path answers the callback and then clears it; cancelled or failed picks
	            // deliver null.
	            mUploadMessage.onReceiveValue(result);
	            mUploadMessage = null;
    		}
    		else if (nFilePathCallback != null) {
	            Uri[] results = null;
	            // Check that the response is a good one
	            if (resultCode == Activity.RESULT_OK) {
	                // Without intent data, the recorded video's URI string stored in
	                // nVideoFilePath is used; if that was never set, results stays null.
	                if (data == null || data.getDataString() == null) {
	                    // If there is no data, then we may have recorded a video
	                    if (nVideoFilePath != null)
	                    {
	                        results = new Uri[] {Uri.parse(nVideoFilePath)};
	                    }
	                }
	                else {
	                	String dataString = data.getDataString();
	                	
		                if (dataString != null) results = new Uri[] {Uri.parse(dataString)};
	                }
	            }
	            nFilePathCallback.onReceiveValue(results);
	            nFilePathCallback = null;
    		}
        }
        
        else if (requestCode == ADD_FROM_CHOICE)
        {
			// position 0 means record a new video; any other value, including the default 1 when
			// the extra is missing, keeps the plain video file picker.
			int position = data.getIntExtra ("position",1);
			
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			
	        //--set file select type ---
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("video/*");
			
			String positionLog = "choose postition is:" + position;
			MyApplication.logDebug();
            // The chooser wraps a GET_CONTENT request limited to openable video files.
            Intent mediaChooserIntent = Intent.createChooser(i, "File Chooser");
			if (position == 0) {  //record a new video with the camera
				File dir = new File (Environment.getExternalStoragePublicDirectory (
						Environment.DIRECTORY_PICTURES), "eClassTeacherApp");
				Intent intent;
				// If the folder neither exists nor can be created, intent stays null and no
				// capture intent is set up.
				if (!dir.exists () && !dir.mkdirs ()) {
					MyApplication.logDebug();
					intent = null;
				} else {
					File file = new File (
							dir + File.separator + "VID_" + System.currentTimeMillis ()
							+ ".3gp");
					String fileLog = "create file is" + file.toString ();
					MyApplication.logDebug();
					// The FileProvider authority is the package name plus ".fileprovider", so it
					// must match a provider declared for the app; the URI grants the camera app
					// write access to the new file.
					nVideoUri = FileProvider.getUriForFile (nApp, nApp.getPackageName () + ".fileprovider",file);

					// Despite its name, nVideoFilePath holds the content URI text, so Uri.parse in
					// the array-callback branch gives back the same URI.
					nVideoFilePath  = nVideoUri.toString();

					intent = new Intent (MediaStore.ACTION_VIDEO_CAPTURE);
					
					// 將 uri 加到 extras 中
					intent.putExtra (MediaStore.EXTRA_OUTPUT, nVideoUri);
					intent.putExtra (MediaStore.EXTRA_VIDEO_QUALITY,1);
				}
				// createChooser stores its target under EXTRA_INTENT, so this replaces the file
				// picker with the capture intent and the chooser offers the camera instead.
				mediaChooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
			}

            // Whatever is picked or recorded comes back under FILE_TO_OPEN and goes to the pending
            // callback.
            startActivityForResult(mediaChooserIntent, FILE_TO_OPEN, null);
        }
}
    
	/**
	 * Returns false only when the Result object has an Error whose ErrorCode is "5"; any other
	 * error, or none, counts as valid. On false it also starts a re-login.
	 */
	public Boolean isSessionValid (JSONObject jResponse) throws JSONException {
		Boolean isSessionValid = true;
		
		if (jResponse.has ("Error") && jResponse.getJSONObject("Error") != null && jResponse.getJSONObject("Error").getString ("ErrorCode").equals ("5"))
        {
            isSessionValid = false;
			MyApplication.logDebug();
			// The listener is replaced on each call; the latest one decides what happens after
			// login, and either outcome clears nIsLoggingIn.
			nLoginManager.listener = new LoginController.LoginCallback() {
				
				@Override
				public void onFailure (int _e, int _state)
				{
					nIsLoggingIn = false;
				}
				
				@Override
				public void onStatus (final int _account_id, int resultCode, int _state)
				{   
					String reloginLog = "IsInvalidSessionID relogin success" + MyApplication.getSessionId (_account_id, nApp);
					nIsLoggingIn = false;

					// After a new session is issued, a lesson plan held back by an expired session
					// is rebuilt with the new session id and resent; otherwise both lists are
					// fetched again.
					if (nIsPendingLessonPlan && nLessonPlanJson != null) {
						JSONObject json = nRequestBuilder.createLessonPlanRequest (
								nTeacher, MyApplication.getSessionId (_account_id, nApp), nLessonPlanJson
						);

						createLessonPlan (json);
					} else {
						loadSubjects();
						loadClassrooms();
					}
				}
			};
			// Only the first caller starts the login; later callers during the same attempt just
			// swap the listener above.
			if(!nIsLoggingIn) {
				nIsLoggingIn=true;
				nLoginManager.checkApiVersion ();
			}
        }
		
		return isSessionValid;
		
	}
	
	/*
	 * Create Lesson Plan For PowerLesson
	 */

	public void createLessonPlan(JSONObject json)
	{
	    JsonObjectRequest request = new JsonObjectRequest (Request.Method.POST,
	    		nSchool.getIntranetUrl () + "webserviceapi/index.php?reqtype=json"
		    , json,
            new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse (JSONObject response) {
			        String responseLog = "response:" + response.toString ();
			        MyApplication.logDebug();
			
			        try {
				        if (response.getString ("ReturnResult").equals ("Y"))
                        {
                            JSONObject jResponse = response.getJSONObject("Result");
                            // An expired session sets the pending flag right after isSessionValid
                            // starts the re-login, so onStatus can resend the plan once login
                            // succeeds.
                            if (isSessionValid(jResponse)) {
	                            nIsPendingLessonPlan = false;
	                            MyApplication.logDebug();
	                            nWebView.loadUrl ("javascript:create_lesson_plan_complete(true);");
                            } else {
		                        nIsPendingLessonPlan = true;
		                        MyApplication.logDebug();
	                        }
				        } else {
					        // A ReturnResult other than "Y" is a final failure: nothing is retried
					        // and the page is told false.
					        nIsPendingLessonPlan = false;
					        MyApplication.logDebug();
					        nWebView.loadUrl ("javascript:create_lesson_plan_complete(false);");
				        }
			        } catch (JSONException e) {
				        e.printStackTrace();
			        }
		        }
	        },
	        new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse (VolleyError nError) {
			        MyApplication.logDebug();
			        // Network errors and timeouts also report false to the page, so its wait
			        // always ends.
			        nWebView.loadUrl ("javascript:create_lesson_plan_complete(false);");
		        }
	        }
        );
		
		// Lesson plans get a 60-second timeout, three times the list requests, with one retry.
		request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
		
	    AppUtils.addToRequestQueue(nApp, request);
	
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        // Only the home button is handled; returning false for other items leaves them to the
        // activity or other fragments.
        switch (_item.getItemId()) {
            case android.R.id.home:
                ((MainActivity)getActivity()).closeDrawer ();
                return true;
            default:
                return false;
        }
    }

    /**
     * The page's chrome client. Its VideoOptionListener marks a video option dialog opened by
     * this client; on cancel the dialog reaches this fragment through parentCallback.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * Lets code that holds only the chrome client reach the fragment that owns it.
         */
        public final PowerLessonFragment fragment = PowerLessonFragment.this;

        public class VideoOptionListener implements SelectVideoOptionDialog.OptionListener {
            public final ChromeClient parentCallback = ChromeClient.this;
        }
    }

    /**
     * Replaces the pending array callback without answering the previous one, unlike
     * onShowFileChooser.
     */
    public static void setFilePathCallback(PowerLessonFragment fragment, ValueCallback<Uri[]> callback) {
        fragment.nFilePathCallback = callback;
    }
}
