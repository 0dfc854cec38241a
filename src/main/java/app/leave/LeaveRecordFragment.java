/*
 * Shows a teacher's leave records as a pull-to-refresh list and opens an apply-leave form from it.
 * onCreate resolves the teacher and school from local storage using the ids in the arguments.
 * onViewCreated and each swipe then call loadLeaveRecords, which posts an encrypted JSON request
 * and passes the parsed rows to updateList. updateList refills the shared leaveRecords list in
 * place, which the adapter reads directly, then stops the spinner and toggles the empty-state
 * footer. Each row groups the leave details of one record, and enabled rows open
 * ApplyLeaveFragment for that record's date.
 */
package app.leave;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.TeacherDao;
import app.model.DailyLeaveRecords;
import app.model.LeaveDetail;
import app.model.StudentProfile;
import app.model.School;
import app.util.AppUtils;

import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveRecordFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	public SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * One list instance shared with the adapter. It is only cleared and refilled, never
	 * reassigned, so the adapter always sees the current rows.
	 */
	ArrayList<DailyLeaveRecords> leaveRecords;
	LeaveRecordAdapter adapter;
	View rootView; 
	ListView listView;
	TeacherDao staffDao;
	AccountDao appDatabase;
	MyApplication application;
	EClassRequestBuilder leaveStore;
	AesJsonCipher requestCodec;
	StudentProfile staffInfo;
	School accountInfo;
	FragmentManager fragmentManager;

	private int accountId;
	private int teacherId;
	/**
	 * Date string built once in onCreate. The adapter compares it with each record date to decide
	 * which rows accept clicks.
	 */
	private String today;
	private Calendar calendar;

	/**
	 * Footer view that holds the empty-state message.
	 */
	private View emptyView;
	public LeaveRecordFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Without arguments both ids stay 0, and the teacher lookup below runs with id 0.
		Bundle args = getArguments();
		if (args != null) {
			accountId = args.getInt("AppAccountID");
			teacherId = args.getInt("AppTeacherID");
		}
		
		application = (MyApplication) getActivity().getApplicationContext();
		leaveStore = new EClassRequestBuilder();
		requestCodec = new AesJsonCipher(application.getAesKey());
		appDatabase = new AccountDao(application);
		staffDao = new TeacherDao(getActivity());
		staffInfo = staffDao.getTeacherById(teacherId);
		// The school, which supplies the request base URL, is looked up by the teacher's room
		// value, so staffInfo must be loaded first.
		accountInfo = appDatabase.getSchoolByCode(staffInfo.room);
		fragmentManager = getActivity().getSupportFragmentManager();
		leaveRecords = new ArrayList<>();
		calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, and it is passed to FileUtils.toDateString unchanged.
		today = FileUtils.toDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		String newSession = MyApplication.getSessionId(accountId, getActivity().getApplicationContext());
		LayoutInflater layoutInflater=getActivity().getLayoutInflater();
		// Inflated here rather than in onCreateView because onCreateView adds it as a footer and
		// updateEmptyView reads it.
		emptyView=layoutInflater.inflate(R.layout.empty_list_item, null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_apply_leave_record, container, false);
		//Set up Action bar
		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.applyLeave);
		AppUtils.setupToolbar((AppCompatActivity)getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		swipeRefreshLayout = rootView.findViewById(R.id.leave_record_swipe_refresh);
		listView = rootView.findViewById(R.id.lv_leave_record_list);
		LayoutInflater layoutInflater=getActivity().getLayoutInflater();
		View listHeader =layoutInflater.inflate(R.layout.list_empty_header, null);
		// The non-selectable header takes list position 0, so every click position is one ahead of
		// its leaveRecords index.
		listView.addHeaderView(listHeader,null,false);
		// Added as a non-selectable footer. updateEmptyView shows or hides its inner view instead
		// of using ListView.setEmptyView.
		listView.addFooterView(emptyView,null,false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe refresh is enabled only while the first visible child's top is at or below
				// the list's top, so a pull gesture mid-list scrolls instead of refreshing. With
				// no children the value is 0, which keeps refresh enabled.
				int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
						0 : listView.getChildAt(0).getTop();
				swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});
		adapter = new LeaveRecordAdapter(leaveRecords);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Fragment frag = new ApplyLeaveFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("AppAccountID", accountId);
				bundle.putInt("AppTeacherID", teacherId);
				// Subtracting 1 undoes the header offset. For example, tapping list position 1
				// reads leaveRecords.get(0). Only rows the adapter reports as enabled reach this
				// handler.
				bundle.putString("SelectedDate", leaveRecords.get(position -1).recordDate);
				frag.setArguments(bundle);

				FragmentTransaction ft = fragmentManager.beginTransaction();
				// add keeps this fragment underneath, and the back stack entry lets Back remove
				// the form and return here.
				ft.add(R.id.fl_main_container, frag,"NewApplyLeaveFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
			
		});
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.loading_color_1,R.color.loading_color_2,R.color.loading_color_3, R.color.loading_color_4);
		// leaveRecords is still empty at this point, so the empty-state message shows until the
		// first load finishes.
		updateEmptyView();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The first load starts only after the view exists, because the response handlers use
		// adapter and swipeRefreshLayout.
		loadLeaveRecords();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				((MainActivity)getActivity()).closeDrawer();
				return true;
			case R.id.new_leave_apply:
				if(item.isEnabled()) {
					// Opens the form without a SelectedDate, unlike a row click, which passes the
					// tapped record's date.
					Fragment frag = new ApplyLeaveFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("AppAccountID", accountId);
					bundle.putInt("AppTeacherID", teacherId);
					frag.setArguments(bundle);

					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.add(R.id.fl_main_container, frag, "NewApplyLeaveFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
				return true;
			default:
				return false;
		}
		
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.apply_leave_menu, menu);
	}
	
	/**
	 * Builds the envelope {eClassRequest: {SessionID, RequestMethod, APIKey, Request: {StaffID}}},
	 * encrypts its text when a cipher exists, and posts it with Volley. Each handled outcome ends
	 * in updateList, so the refresh spinner is cleared.
	 */
	private void loadLeaveRecords() {
		String sessionId = MyApplication.getSessionId(accountId, application);
		JSONObject requestParams = new JSONObject();
		// The StaffID sent is the teacher's grade field from local storage.
		int staffId = staffInfo.grade;
		AesJsonCipher cipher = requestCodec;


		JSONObject eClassRequest = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			content.put("StaffID", staffId);

			eClassRequest.put("SessionID", sessionId);
			eClassRequest.put("RequestMethod", "GetStaffAttendanceLeaveRecords");
			eClassRequest.put("APIKey", MyApplication.encryptionSeed);
			eClassRequest.put("Request", content);

			requestParams.put("eClassRequest", eClassRequest);
		} catch (JSONException e) {

			// A JSONException is only logged, and the partly built object is still sent.
			e.printStackTrace();
		}
		if(cipher != null){
			// The encrypted object replaces the plain one entirely as the POST body.
			requestParams = cipher.encryptRequest(requestParams.toString());
		}
		// The URL is accountInfo.intranetUrl with "eclassappapi/index.php" appended.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, accountInfo.intranetUrl + "eclassappapi/index.php",
				requestParams,

					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							JSONArray respResultList = new JSONArray();
							try {

								// The reply is decrypted before reading. Each element of its
								// Result array becomes one DailyLeaveRecords tagged with this
								// teacher's id.
								JSONObject Result = requestCodec.decryptResponse(response);
								respResultList = Result.getJSONArray("Result");
								// Rows are collected in tmp first, so a parse error partway
								// through leaves the displayed list untouched.
								ArrayList<DailyLeaveRecords> tmp = new ArrayList<>();
								for (int i = 0; i < respResultList.length(); i++) {
									
									JSONObject currentLeaveRecord = respResultList.getJSONObject(i);
									tmp.add(new DailyLeaveRecords(teacherId, currentLeaveRecord));
								}

								updateList(tmp);

							} catch (JSONException e) {

								e.printStackTrace();
								// On a malformed reply the current rows are re-posted. This keeps
								// them on screen while still stopping the spinner and refreshing
								// the empty view.
								updateList(leaveRecords);
							}
							adapter.notifyDataSetChanged();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network errors also keep the current rows, and only stop the
							// spinner.
							updateList(leaveRecords);

						}
					});
			// Uses a 20000 ms timeout with Volley's default retry count and backoff multiplier.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppUtils.addToRequestQueue(application, jsonRequest);

	}
	
	/**
	 * Holds the list it is given by reference, so in-place changes from updateList appear after
	 * notifyDataSetChanged.
	 */
	public class LeaveRecordAdapter extends BaseAdapter {
		ArrayList<DailyLeaveRecords> records = new ArrayList<DailyLeaveRecords>();
		
		public LeaveRecordAdapter(ArrayList<DailyLeaveRecords> records) {
			
			this.records = records;
		}
		
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row on each call. It stacks one detail block per LeaveDetail inside the
		 * row's RelativeLayout using BELOW rules.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder listViewHolder;

			
			records.get(position).toString();
			MyApplication.isDebugBuild();
			listViewHolder = new ItemViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			convertView = inflater.inflate(R.layout.leave_record_list_item, parent, false);
			convertView.setTag(listViewHolder);
			listViewHolder.dateText = convertView.findViewById(R.id.tv_leave_item_time);
			listViewHolder.detailContainer = convertView.findViewById(R.id.rl_record_item_detail);
			
			// Set Date
			String date = records.get(position).recordDate;
			date += " (";

			// recordDate is parsed as yyyy-MM-dd. If parsing fails, c keeps the current time and
			// today's weekday is shown.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(sdf.parse(records.get(position).recordDate));

			} catch (ParseException e) {
				e.printStackTrace();
			}
			int day = c.get(Calendar.DAY_OF_WEEK);
			Context appCtx = application;
			// The label becomes recordDate followed by the localized weekday in parentheses.
			switch (day) {
			case Calendar.SUNDAY:
				date += appCtx.getResources().getString(R.string.sunday);
				break;
			case Calendar.MONDAY:
				date += appCtx.getResources().getString(R.string.monday);
				break;
			case Calendar.TUESDAY:
				date += appCtx.getResources().getString(R.string.tuesday);
				break;
			case Calendar.WEDNESDAY:
				date += appCtx.getResources().getString(R.string.wednesday);
				break;
			case Calendar.THURSDAY:
				date += appCtx.getResources().getString(R.string.thursday);
				break;
			case Calendar.FRIDAY:
				date += appCtx.getResources().getString(R.string.friday);
				break;
			case Calendar.SATURDAY:
				date += appCtx.getResources().getString(R.string.saturday);
				break;
			}
			
			date += ")";
			
			listViewHolder.dateText.setText(date);
			
			// Set Detail
			View previousView = null;
			for (int i = 0; i < records.get(position).records.size(); i++) {
				LeaveDetail detail = records.get(position).records.get(i);
				final DetailViewHolder detailHolder = new DetailViewHolder();
				View recordItem= LayoutInflater.from(getActivity()).inflate(R.layout.leave_record_list_detail_item, parent, false);
				// Ids 1, 2, 3 and so on give each block an anchor for the next block's BELOW rule.
				// They only need to be unique within this row's container.
				recordItem.setId(i+1);
				recordItem.setTag(detailHolder);
				detailHolder.statusBackground = recordItem.findViewById(R.id.rl_leave_item_detail_status_background);
				detailHolder.statusText = recordItem.findViewById(R.id.tv_leave_item_detail_status);
				detailHolder.titleText = recordItem.findViewById(R.id.tv_leave_item_detail_title);
				detailHolder.icon = recordItem.findViewById(R.id.iv_accepted_check_icon);
				detailHolder.acceptedText = recordItem.findViewById(R.id.tv_accepted_status_item);
				TextView reasonTitle = recordItem.findViewById(R.id.tv_leave_item_detail_reason_title);
				detailHolder.reasonText = recordItem.findViewById(R.id.tv_leave_item_detail_reason_content);
				detailHolder.remarkTitle = recordItem.findViewById(R.id.tv_leave_item_detail_reamrk_title);
				detailHolder.remarkText = recordItem.findViewById(R.id.tv_leave_item_detail_reamrk_content);
				
				// An empty reason removes both reason views, so later layout rules must not anchor
				// to them.
				if(detail.reason.length() > 0){
					detailHolder.reasonText.setText(detail.reason);
				}
				else{
					
					View subUnit = recordItem.findViewById(R.id.tv_leave_item_detail_reason_title);
					((ViewGroup)subUnit.getParent()).removeView(subUnit);
					subUnit = recordItem.findViewById(R.id.tv_leave_item_detail_reason_content);
					((ViewGroup)subUnit.getParent()).removeView(subUnit);
				}
				
				if(detail.remark.length() > 0){
					detailHolder.remarkText.setText(detail.remark);
					// With the reason views removed, the remark title is re-anchored directly
					// below the slot title.
					if(detail.reason.length() <= 0){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailHolder.remarkTitle.getLayoutParams();
						params.addRule(RelativeLayout.BELOW, R.id.tv_leave_item_detail_title);
						detailHolder.remarkTitle.setLayoutParams(params);
					}
				}
				else{
					View subUnit = recordItem.findViewById(R.id.tv_leave_item_detail_reamrk_title);
					((ViewGroup)subUnit.getParent()).removeView(subUnit);
					subUnit = recordItem.findViewById(R.id.tv_leave_item_detail_reamrk_content);
					((ViewGroup)subUnit.getParent()).removeView(subUnit);
					// Without a remark, the approval icon is anchored below the last remaining
					// text: the title when there is no reason, otherwise the reason content.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailHolder.icon.getLayoutParams();
					if(detail.reason.length() <= 0){
					params.addRule(RelativeLayout.BELOW, R.id.tv_leave_item_detail_title);
				
				}else{
					params.addRule(RelativeLayout.BELOW, R.id.tv_leave_item_detail_reason_content);
				}
					detailHolder.icon.setLayoutParams(params);
				}
				
				// A full-day detail shows a single label. Otherwise the title is the slot name, a
				// line break, then "start - end".
				if(detail.fullDay){
					recordItem.setBackgroundResource(R.drawable.onclick_effect_selector);
					detailHolder.titleText.setText(R.string.all_day);
				}
				else{
					String title = detail.slotName + "\n";
					title += detail.slotStart + " - " + detail.slotEnd;
					detailHolder.titleText.setText(title);
				}

				// Type 4 shows the on-leave status and type 5 the out-for-work status. Any other
				// type keeps the layout's default status view.
				if(detail.leaveType == 4){
					detailHolder.statusBackground.setBackgroundResource(R.drawable.leave_record_detail_leave_status_background);
					detailHolder.statusText.setText(getResources().getString(R.string.on_leave));
				}
				else if(detail.leaveType == 5){
					detailHolder.statusBackground.setBackgroundResource(R.drawable.leave_record_detail_outing_status_background);
					detailHolder.statusText.setText(getResources().getString(R.string.out_for_work));
				}
				
				if(detail.approved){
					detailHolder.icon.setBackgroundResource(R.drawable.icon_approve);
					detailHolder.acceptedText.setTextColor(getResources().getColor(R.color.signed_color));
					detailHolder.acceptedText.setText(getResources().getString(R.string.leave_apply_accepted));
				}
				else{
					detailHolder.icon.setBackgroundResource(R.drawable.icon_waiting);
					detailHolder.acceptedText.setTextColor(getResources().getColor(R.color.unsigned_color));
					detailHolder.acceptedText.setText(getResources().getString(R.string.leave_apply_tobe_accept));
				}
				
				
				// The first block has no BELOW rule and sits at the container's top. Each later
				// block goes under previousView with a 10 px top margin.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 10, 0, 0);
				if(previousView != null){
					params.addRule(RelativeLayout.BELOW, previousView.getId());
				}
           		recordItem.setLayoutParams(params);
				
           		listViewHolder.detailContainer.addView(recordItem);
           		previousView = recordItem;
			}
			
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The position here already excludes the header, because ListView wraps this adapter
			// and subtracts the header count before calling isEnabled.
			String date = records.get(position).recordDate;
			// Rows are clickable only when FileUtils.isValidDateOrder(today, date) holds. ListView ignores clicks on
			// disabled rows, so this check also gates onItemClick.
			if(FileUtils.isValidDateOrder(today,date)){
				return true;
			}
			else{
				return false;
			}
		}
	}

	/**
	 * Shows the footer's empty message only while leaveRecords has no rows. It runs after the view
	 * is built and after each update.
	 */
	public void updateEmptyView() {

		int emptyViewVisibility = leaveRecords.isEmpty() ? View.VISIBLE : View.GONE;
		emptyView.findViewById(R.id.empty_list_item).setVisibility(emptyViewVisibility);

	}
	/**
	 * Holds a row's date text and the container that the detail blocks are added to.
	 */
	private class ItemViewHolder {
	    TextView dateText;
	    RelativeLayout detailContainer;
	}
	
	/**
	 * Holds the views of one detail block, looked up right after the block is inflated.
	 */
	private class DetailViewHolder{
		RelativeLayout statusBackground;
		TextView statusText;
		TextView titleText;
		ImageView icon;
		TextView acceptedText;
		TextView reasonText;
		TextView remarkTitle;
		TextView remarkText;
	}
	
	@Override
	public void onClick(View v) {
		
		
	}

	@Override
	public void onRefresh() {
		// The spinner is cleared in updateList once the request succeeds or fails.
		loadLeaveRecords();
		
	
	}
	
	/**
	 * Refills leaveRecords in place rather than reassigning it, because the adapter holds the same
	 * list object.
	 */
	private void updateList(ArrayList<DailyLeaveRecords> update){
		// Copy first, since the current list itself may be passed in
		ArrayList<DailyLeaveRecords> newRecords = new ArrayList<>(update);
		leaveRecords.clear();
		leaveRecords.addAll(newRecords);

		// Update client
		
		adapter.notifyDataSetChanged();
		swipeRefreshLayout.setRefreshing(false);
		updateEmptyView();
	}

}
