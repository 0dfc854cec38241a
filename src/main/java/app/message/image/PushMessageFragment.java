/*
 * Lists one teacher's stored push messages under a header with the teacher's name and school
 * badge, and keeps read flags in step with the server. onCreate loads the account, school and
 * teacher that onCreateView and every later step rely on, so it must run first. A swipe refresh
 * posts an encrypted request through Volley; PushResponseListener either hands new items to
 * saveNewPushMessages or, like PushErrorListener, calls reloadList. reloadList re-reads the store
 * into the messages list that the adapter also holds, then runs syncReadStatus, stops the spinner
 * and updates the empty view. syncReadStatus runs on a background task, marking rows read and
 * reporting their read flags to the server.
 */
package app.message.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import app.lantero.LanteroWebFragment;
import app.calnolix.LanteRoWebFragment;
import app.login.BannerLoader;
import app.data.queue.VolleyManager;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.PushMessageDao;
import app.database.TeacherDao;
import app.model.LeaveRecord;
import app.model.PushMessage;
import app.model.StudentProfile;
import app.model.School;
import app.schoolnews.AnnouncementDetailFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import cz.msebera.android.httpclient.client.ClientProtocolException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one teacher's push messages from the local store. onRefresh() fetches messages newer than the last
 * stored retrieve time, saves the new ones, then reloads the list.
 */
public class PushMessageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Application object cast from the activity; its AES key builds apiClient, which encrypts the
	 * requests sent by onRefresh and syncReadStatus and decrypts their replies.
	 */
	public MyApplication app;
	public AesJsonCipher apiClient;
	public AccountDao dbHelper;
	public TeacherDao teacherDao;
	public View rootView;
	public School school;
	public LeaveRecord account;
	public StudentProfile teacherInfo;
	/**
	 * messages is the list object the adapter shares and is only changed in place after
	 * onCreateView; displayedMessages is replaced by a fresh store read on each reload, and its
	 * first element gives the MessageID limit that syncReadStatus marks read.
	 */
	public ArrayList<PushMessage> messages, displayedMessages;
	/**
	 * Read from the fragment arguments; with no arguments both stay 0. openDetail passes them on
	 * to the detail screens.
	 */
	public int accountId, teacherId;
	public SwipeRefreshLayout refreshLayout;
	public ListView listView;
    public MessageAdapter adapter;
    public PushMessageDao pushMessageDao;
	/**
	 * Assigned only in onRefresh, so saveNewPushMessages, which writes the new retrieve time
	 * through it, depends on a refresh having started first.
	 */
	public SharedPreferences prefs;
	public ImageLoader imageLoader;
	public View emptyView;
	/**
	 * Header image that SchoolBadgeListener fills in once BannerLoader returns.
	 */
	public NetworkImageView schoolBadge;
	public String schoolCode, TAG = "PushMessageFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			bundle.getInt("pushNotificationID");
			accountId=bundle.getInt("AppAccountID");
			teacherId=bundle.getInt("AppTeacherID");
		}
		
		// The cast requires the application class to be MyApplication, and getActivity() requires
		// the fragment to be attached at this point.
		app = (MyApplication) getActivity().getApplicationContext();
		apiClient = new AesJsonCipher(app.getAesKey());
		dbHelper = new AccountDao(app);
		pushMessageDao = new PushMessageDao(app);
		teacherDao = new TeacherDao(app);
		// One shared Volley image loader serves both the row attachments and the header badge.
		imageLoader = VolleyManager.getInstance(app).imageLoader;
		
		account = dbHelper.getAccount(accountId);
		// The account's endDate serves as the school code here. It is also the suffix of the
		// retrieve-time key built in onRefresh().
		schoolCode = account.endDate;
		// school.intranetUrl is the base of the API URL built in both onRefresh and
		// syncReadStatus.
		school = dbHelper.getSchoolByCode(schoolCode);
		// teacherInfo.studentId is the value the store queries use as AppTeacherID, both for
		// listing messages and for finding unsent read flags.
		teacherInfo = teacherDao.getTeacherById(teacherId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_push_message,
				container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.push_message));
		FileUtils.styleToolbar(app,toolbar);
		// The home button gets the menu icon; its press reaches onOptionsItemSelected as
		// android.R.id.home.
		AppUtils.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);
		
		// messages must be loaded before syncReadStatus, which reads its size and, inside the
		// task, the first entry of displayedMessages.
		displayedMessages = messages = pushMessageDao.getPushMessages(teacherInfo.studentId);
		syncReadStatus();
		displayedMessages = messages;
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pushmessage_swipe_refresh);
		listView = (ListView) rootView.findViewById(R.id.lv_push_message_list);
        emptyView = rootView.findViewById(R.id.rl_no_push_message_view);
        // Runs after emptyView is found; the placeholder shows only when the loaded list is empty.
        updateEmptyView();
		
		// The header is inflated without a parent and added before setAdapter, the order older
		// ListView versions require for header views.
		View header = getActivity().getLayoutInflater().inflate(R.layout.push_message_teacher_info_view, null);
		TextView teacherName = (TextView) header.findViewById(R.id.tv_teacher_name);
		schoolBadge = (NetworkImageView) header.findViewById(R.id.iv_school_badge);
		teacherName.setText(teacherInfo.getName());
		BannerLoader bannerLoader = new BannerLoader(account, school, app);
		// The callback must be set before loadBanner starts, or the banner result has nowhere to
		// go.
		bannerLoader.callback = new SchoolBadgeListener(PushMessageFragment.this);
		bannerLoader.loadBanner();
		listView.addHeaderView(header);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int b) {}
			
			@Override
			public void onScroll(AbsListView absListView, int first, 
				int b, int c) {
				// Pull-to-refresh is enabled only while the first visible child is not pushed
				// above the list top: a top of -12 disables it, 0 enables it, and a list with no
				// children leaves it enabled.
				int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
				refreshLayout.setEnabled(top >= 0);
			}
		});

        // The adapter holds the same list object as messages, which is why reloadList clears and
        // refills messages instead of assigning a new list.
        adapter = new MessageAdapter(messages);
		listView.setAdapter(adapter);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
                R.color.loading_color_1,
				R.color.loading_color_2,
                R.color.loading_color_3,
				R.color.loading_color_4
        );
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the screen runs one more sync so messages seen here are marked read and
		// reported; the task reads account, school and teacherInfo, which stay set after the view
		// is gone.
		syncReadStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(1, 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled here; returning false lets other menu items reach other
		// handlers.
		switch (item.getItemId()) {
			case android.R.id.home:
				((MainActivity) getActivity()).closeDrawer();
				return true;
		}
		return false;
	}
	
	@Override
	public void onRefresh() {
		MyApplication.isDebugBuild();
		MyApplication.isDebugBuild();
		prefs = app.getSharedPreferences(
		"MyPrefsFile", Context.MODE_PRIVATE);
	
		// The key is scoped by login and school code. Base64.DEFAULT ends the
		// output with a newline, e.g. "abcd" becomes "YWJjZA==\n". If UTF-8 encoding fails, the
		// plain concatenation is used.
		String endDate = account.reference+account.endDate;
		try {
			endDate = Base64.encodeToString(endDate.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String key = "PushMessageLatestRetrieveTime" + endDate;
		// Null until a save has stored a time; JSONObject.put with a null value leaves
		// LastRetrieveTime out of the request.
		String lastRetrieveTime = prefs.getString(key, null);
		JSONObject requestJson = new JSONObject();
		LeaveRecord mAccount = account;
		JSONObject eClassRequest = new JSONObject();
		JSONObject request = new JSONObject();
		// A JSONException is only printed; the request is still sent with whatever fields were put
		// before it.
		try {
		request.put("UserLogin", mAccount.reference);
		request.put("LastRetrieveTime", lastRetrieveTime);

		// The shape is {"eClassRequest": {method, API key, session, "Request": {UserLogin,
		// LastRetrieveTime}}}, and the whole string is encrypted before sending.
		eClassRequest.put("Request", request);
		eClassRequest.put("RequestID", "RequestID");
		eClassRequest.put("RequestMethod", "GetLatestPushNotificationDataByTs");
		eClassRequest.put("APIKey", MyApplication.apiKey);
		eClassRequest.put("SessionID", "SessionID");
		eClassRequest.put("GetLatestPushNotificationDataByTs", "1");
		
		requestJson.put("eClassRequest", eClassRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// intranetUrl is joined without a separator, so it must end with a slash for the path to
		// come out right.
		String targetUrl = new StringBuilder().append(school.intranetUrl).append("eclassappapi/index.php").toString();
		JSONObject requestData = apiClient.encryptRequest(requestJson.toString());
		// Method 1 is Volley's POST; the key is handed to PushResponseListener so the new retrieve
		// time is saved under the same key, and both listeners end in a list reload.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            1, // POST
            targetUrl, 
            requestData,
            new PushResponseListener(PushMessageFragment.this, key),
            new PushErrorListener(PushMessageFragment.this)
        );
		// One retry is allowed: the first attempt times out after 20000 ms and, with multiplier
		// 1.0, the retry after 40000 ms.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
		AppUtils.addToRequestQueue(app, jsonObjectRequest);
	}
	
	/**
	 * Does nothing when messages is empty. Otherwise a background task first marks rows read, then
	 * sends read flags for this teacher's rows that are read but not yet reported, and records
	 * them as sent only on an "ACK" reply; a failed or rejected send leaves them for the next
	 * call.
	 */
	public final void syncReadStatus() {
		if (messages.size() > 0) {
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... arg0) {
					if (getDisplayedMessages(PushMessageFragment.this).size() > 0) {
						// mark every message up to the newest one shown as read
						int latestMessageId = ((PushMessage) getDisplayedMessages(PushMessageFragment.this).get(0)).rank;
						// Each phase opens the encrypted database with the DAO's key and closes it
						// again before the next one starts.
						pushMessageDao.openDatabase(pushMessageDao.encryptionKey);
						// This matches rows whose isRead still holds PushMessage.defaultIsRead, the
						// value saveNewPushMessages stores there for new messages. Only rows with
						// a MessageID up to the newest shown one change.
						String updateSql = "UPDATE push_message SET isRead = 1 WHERE isRead = " + PushMessage.defaultIsRead
								+ " AND MessageID <=" + latestMessageId;
						pushMessageDao.database.execSQL(updateSql);
						pushMessageDao.closeConnection();
					}
					// read messages whose read status has not been sent yet
					int appTeacherId = teacherInfo.studentId;
					pushMessageDao.openDatabase(pushMessageDao.encryptionKey);
					ArrayList<PushMessage> unreadPushMessage = new ArrayList<PushMessage>();
					// Limited to this teacher's rows, newest first.
					String query = AppUtils.concat("SELECT * FROM push_message WHERE isReadStatusSent = 0 AND isRead = 1 AND AppTeacherID = ",
							appTeacherId, " ORDER BY TimeStamp DESC");
					Cursor cursor = pushMessageDao.database.rawQuery(query, null);
					if (cursor.moveToFirst()) {
						do {
							int messageId = cursor.getInt(cursor.getColumnIndex("MessageID"));
							String messageSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
							int appAccountId = cursor.getInt(cursor.getColumnIndex("AppAccountID"));
							int intranetReferenceId = cursor.getInt(cursor.getColumnIndex("IntranetReferenceID"));
							String title = FileUtils.fromDbValue(cursor.getString(cursor.getColumnIndex("Title")));
							String content = FileUtils.fromDbValue(cursor.getString(cursor.getColumnIndex("Content")));
							// Timestamp.valueOf needs the stored text in yyyy-mm-dd hh:mm:ss[.f]
							// form; any other text throws IllegalArgumentException, which nothing
							// here catches.
							Timestamp timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("TimeStamp")));
							int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
							int isReadStatusSent = cursor.getInt(cursor.getColumnIndex("isReadStatusSent"));
							String fromModule = cursor.getString(cursor.getColumnIndex("FromModule"));
							String moduleRecordId = cursor.getString(cursor.getColumnIndex("ModuleRecordID"));
							String attachmentUrl = cursor.getString(cursor.getColumnIndex("AttachmentUrl"));
							// Full rows are rebuilt so markMessagesAsSent receives complete
							// PushMessage objects.
							unreadPushMessage.add(new PushMessage(messageId, appAccountId, appTeacherId, messageSchoolCode,
									intranetReferenceId, title, content, timestamp, isRead, isReadStatusSent,
									fromModule, moduleRecordId, attachmentUrl));
						} while (cursor.moveToNext());
					}
					cursor.close();
					pushMessageDao.closeConnection();
					int count = unreadPushMessage.size();
					if(count>0){
						LeaveRecord mAccount = account;
						String url = school.intranetUrl + "eclassappapi/index.php";
						String tag = TAG;
						JSONObject jObject = new JSONObject(), eClassRequest, request;
						eClassRequest = new JSONObject();
						request = new JSONObject();
						String IntranetReferenceIDList = "";
						// Joins reference ids with commas and no trailing comma: ids 7, 5, 3 give
						// "7," then "7,5," in the loop and "7,5,3" after it. The count > 0 check
						// makes get(count-1) valid.
						for(int k = 0; k < count-1; k++) {
						   IntranetReferenceIDList = AppUtils.concat(IntranetReferenceIDList, 
							unreadPushMessage.get(k).referenceId, ",");
						}
						IntranetReferenceIDList = IntranetReferenceIDList + unreadPushMessage
							.get(count-1).referenceId;
						try {
							request.put("UserLogin",
							mAccount.reference);
							request.put("IntranetReferenceIdList", 
							IntranetReferenceIDList);
							eClassRequest.put("RequestMethod",
								"UpdatePushMessageReadStatus");
							eClassRequest.put("APIKey", MyApplication.apiKey);
							eClassRequest.put("SessionID", "sessionID");
							eClassRequest.put("Request", request);
							jObject.put("eClassRequest", eClassRequest);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						MyApplication.isDebugBuild();
						JSONObject requestData = apiClient.encryptRequest(jObject.toString());
						try {
							// A blocking post is made here, which doInBackground allows because it
							// runs off the main thread.
							JSONObject response = FileUtils.postJson(url, requestData);
							JSONObject json = apiClient.decryptResponse(response);
							MyApplication.isDebugBuild();
							JSONObject result = json.getJSONObject("Result");
							String statusReturn=result.getString("Status");
							// Only a Result.Status of "ACK" marks the rows sent; any other status
							// or a caught exception leaves them unsent for the next sync.
							if(statusReturn.equals("ACK")){
								pushMessageDao.markMessagesAsSent(unreadPushMessage);
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Rows cannot be selected because isEnabled returns false; interaction happens only through
	 * each row's attachment image and details button. Item ids are the messages' rank values.
	 */
	public class MessageAdapter extends BaseAdapter {
		public ArrayList<PushMessage> items = new ArrayList<PushMessage>();

		public MessageAdapter(ArrayList<PushMessage> items) {
			super();
			this.items = items;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).rank;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder viewHolder;
			// Only new rows are inflated and their children looked up; recycled rows reuse the
			// ViewHolder in the tag, so each branch below must reset whatever it changes.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(
						R.layout.push_message_list_item, viewgroup, false);

				viewHolder = new ViewHolder();
				viewHolder.background = (RelativeLayout) view
						.findViewById(R.id.rl_push_message_background);
				viewHolder.dot = (ImageView) view
						.findViewById(R.id.iv_push_message_dot);
				viewHolder.content = (TextView) view
						.findViewById(R.id.tv_push_message_content);
				viewHolder.time = (TextView) view
						.findViewById(R.id.tv_push_message_time);
				viewHolder.title = (TextView) view
						.findViewById(R.id.tv_push_message_title);
				viewHolder.image = (NetworkImageView) view
						.findViewById(R.id.iv_push_message_image);
				viewHolder.divider=(View) view.findViewById(R.id.v_breakline);
				viewHolder.detailsButton=(Button) view.findViewById(R.id.b_view_details_button);		
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// Any isRead value other than 1 shows the unread dot and background.
			if (items.get(i).isRead != 1) {
				viewHolder.dot.setImageDrawable(
					getResources().getDrawable(R.drawable.icon_unread));
				viewHolder.background
						.setBackgroundResource(R.drawable.msg_bg_unread);
			} else {
				viewHolder.dot.setImageDrawable(
					getResources().getDrawable(R.drawable.icon_read));
				viewHolder.background
						.setBackgroundResource(R.drawable.msg_bg_read);
			}
			
			final String attachmentUrl = items.get(i).attachmentUrl;
			// The literal text "null" is rejected too, since Android's JSONObject.getString turns
			// a JSON null into that string.
			if (attachmentUrl != null
					&& !attachmentUrl.equals("") && !attachmentUrl.equals("null")) {
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.image.setImageUrl(attachmentUrl, imageLoader);
				// The image fragment is added over this one and put on the back stack, so Back
				// returns to the list.
				viewHolder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putString("AttachmentUrl", attachmentUrl);

						Fragment pushImageFrag = new PushImageFragment();
						pushImageFrag.setArguments(bundle);
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						ft.add(R.id.fl_main_container, pushImageFrag, null);
						ft.addToBackStack((String) null);
						ft.commit();
					}
				});
			} else {
				viewHolder.image.setVisibility(View.GONE);
				// Cleared because a recycled row may still carry the listener of an earlier
				// message that had an image.
				viewHolder.image.setOnClickListener(null);
			}
			
			final String moduleRecordId = items.get(i).moduleRecordId;
			final String fromModule = items.get(i).fromModule;
			// fromModule must be non-null here; saveNewPushMessages stores "" when the field is
			// missing. moduleRecordId must also be numeric, since the click parses it with
			// Integer.parseInt.
			if (moduleRecordId != null
					&& !moduleRecordId.equals("") && !moduleRecordId.equals("null") && !fromModule.equals("")) {
				viewHolder.divider.setVisibility(View.VISIBLE);
				viewHolder.detailsButton.setText(R.string.view_details);
				viewHolder.detailsButton.setVisibility(View.VISIBLE);
				viewHolder.detailsButton.setEnabled(true);
				viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int parsedModuleRecordId = Integer.parseInt(moduleRecordId);
						openDetailFor(PushMessageFragment.this, fromModule, parsedModuleRecordId);
					}
				});
			} 
			else {
			    viewHolder.divider.setVisibility(View.GONE);
				viewHolder.detailsButton.setVisibility(View.GONE);
				viewHolder.detailsButton.setEnabled(false);
			}
			
			if(MyApplication.isDebugBuild()){
				String message = "the current position is:" + i;
			}
			viewHolder.content.setText(items.get(i).detail);
			viewHolder.title.setText(items.get(i).label);
			viewHolder.time.setText(FileUtils.formatTimestamp(items.get(i).timestamp, getActivity(), true, true));
			if (items.get(i).isRead == 1) {
				if(MyApplication.isDebugBuild()){
					String message = new StringBuilder("Notification ")
						.append((long) items.get(i).rank).append(" isRead").toString();
				}
			}
				
			return view;
		}
	}
	/**
	 * Per-row cache of child views, kept in the row's tag by getView.
	 */
	public class ViewHolder {
		public RelativeLayout background;
		public ImageView dot;
		public TextView content;
		public TextView time;
		public TextView title;
		public NetworkImageView image;
		public View divider;
		public Button detailsButton;
	}
	
	/**
	 * Only "eCircular", "SchoolNews" and "lanteRoS" open a screen; any other source does nothing.
	 * eCircular passes the id as "IntranetNoticeID", and the other two pass it as
	 * "moduleRecordId".
	 */
	public final void openDetail(String source, int referenceId) {
		Fragment nextFragment = null;

		if(source.equals("eCircular")){
			Bundle bundle = new Bundle();
			bundle.putInt("IntranetNoticeID", referenceId);
			bundle.putInt("AppAccountID", accountId);
			bundle.putInt("AppTeacherID", teacherId);
			nextFragment=new LanteroWebFragment();
			nextFragment.setArguments(bundle);
		}
		
		if(source.equals("SchoolNews")){
			Bundle bundle = new Bundle();
			bundle.putInt("moduleRecordId", referenceId);
			bundle.putInt("AppAccountID", accountId);
			bundle.putInt("AppTeacherID", teacherId);
			nextFragment=new AnnouncementDetailFragment();
			nextFragment.setArguments(bundle);
		}

		if(source.equals("lanteRoS")){
			Bundle bundle = new Bundle();
			bundle.putInt("moduleRecordId", referenceId);
			bundle.putInt("AppAccountID", accountId);
			bundle.putInt("AppTeacherID", teacherId);
			nextFragment=new LanteRoWebFragment();
			nextFragment.setArguments(bundle);
		}
		
		if (nextFragment != null) {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			FileUtils.setupTransaction(fragmentTransaction);
			// add rather than replace keeps the list underneath, and the back-stack entry lets
			// Back close the detail screen.
			fragmentTransaction.add(
					R.id.fl_main_container, nextFragment,
					null);
			fragmentTransaction.addToBackStack((String) null);
			fragmentTransaction.commit();
				
		}
	}

	/**
	 * In the background, keeps only messages whose referenceId is not stored yet for this teacher,
	 * saves them in one batch, stores the last item's notifyDateTime under the given prefs key,
	 * then reloads the list on the main thread. messageCount must not exceed the array length.
	 */
	public void saveNewPushMessages(
	int messageCount, JSONArray message, String prefsLatestRetrievetime) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... aurl) {
				try {
					ArrayList<PushMessage> newMessage = new ArrayList<PushMessage>();
					for (int i = 0; i < messageCount; i++) {
						JSONObject messageInfo = message.getJSONObject(i);
						String content = messageInfo.getString("content");
						String title = messageInfo.getString("title");
						int intranetReferenceId = messageInfo.getInt("referenceId");
						// Same timestamp format rule as in syncReadStatus; a bad value throws
						// IllegalArgumentException, which the JSONException catch below does not
						// handle.
						Timestamp notifyDateTime = Timestamp.valueOf(
							messageInfo.getString("notifyDateTime"));
						
						int defaultIsRead = PushMessage.defaultIsRead, 
							defaultIsReadStatusSent = PushMessage.defaultIsReadStatusSent;
						
						// These three fields default to "". One catch covers all three, so the
						// first missing one stops the rest: with fromModule present but
						// moduleRecordID missing, fromModule is kept and the other two stay empty.
						String fromModule="", moduleRecordId="", attachmentUrl="";
						try {
						    fromModule = messageInfo.getString("fromModule");
							moduleRecordId = messageInfo.getString("moduleRecordID");
							attachmentUrl = messageInfo.getString("attachmentUrl");
						}
						catch(JSONException e){
                                		  e.printStackTrace();
                                		}

						// Stored rows with this reference id for this teacher; 0 means the message
						// is new. This local hides the messageCount parameter only inside the loop
						// body.
						long messageCount = pushMessageDao.countPushMessages(
							intranetReferenceId, teacherInfo.studentId);
						if (messageCount == 0) {
							// New messages take PushMessage.defaultIsRead and
							// PushMessage.defaultIsReadStatusSent as their read and read-sent values.
							PushMessage item = new PushMessage(
								account.status, teacherInfo.studentId, account.endDate, intranetReferenceId, title, content,
								notifyDateTime, defaultIsRead, defaultIsReadStatusSent, fromModule, moduleRecordId, attachmentUrl);
							newMessage.add(item);
						}
					}
					if (!newMessage.isEmpty()) {
						pushMessageDao.savePushMessages(newMessage);
					}
					// The last array entry gives the next LastRetrieveTime, e.g. element 2 of 3,
					// so the server's order decides which time is kept.
					JSONObject lastMessage = message.getJSONObject(messageCount-1);
					String newTimeStamp = lastMessage.getString("notifyDateTime");
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString(prefsLatestRetrievetime, newTimeStamp).commit();
				} catch (JSONException e) {
					// A JSONException in the loop skips both the batch save and the retrieve-time
					// update, so the next refresh asks from the same time again.
					e.printStackTrace();
				}
				return null;
			}

			// Runs on the main thread after doInBackground, also after a caught JSONException, so
			// the list is reloaded and the spinner stopped.
			@Override
			protected void onPostExecute(String bitmap) {
				super.onPostExecute(bitmap);
				MyApplication.isDebugBuild();
				PushMessageFragment.reloadList(PushMessageFragment.this);
			}
		}.execute();

	}

	/**
	 * Shared by the response, error and save paths to show the store's current rows. It also calls
	 * syncReadStatus, which never calls back here, so the two do not loop.
	 */
	public static void reloadList(PushMessageFragment fragment) {
		fragment.displayedMessages = fragment.pushMessageDao.getPushMessages(
		fragment.teacherInfo.studentId);
		// The in-place refill keeps the adapter's shared list current before notifyDataSetChanged.
		fragment.messages.clear();
		fragment.messages.addAll(fragment.displayedMessages);
		
		fragment.adapter.notifyDataSetChanged();
		fragment.syncReadStatus();
		fragment.refreshLayout.setRefreshing(false);
		fragment.updateEmptyView();
	}

	/**
	 * Raw ArrayList accessor used from the sync task, which casts elements to PushMessage.
	 */
	public static ArrayList getDisplayedMessages(PushMessageFragment fragment) {
		return fragment.displayedMessages;
	}

	public static void openDetailFor(PushMessageFragment fragment, String source, int referenceId) {
		fragment.openDetail(source, referenceId);
	}

	/**
	 * INVISIBLE rather than GONE keeps the placeholder's space in the layout when messages exist.
	 */
	public final void updateEmptyView() {
        emptyView.setVisibility(
			messages.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }
}
