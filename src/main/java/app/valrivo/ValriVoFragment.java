/*
 * Shows a teacher's caring records (bowel, sleep and log entries per student) in a list with two
 * modes: mode 0 lists all stored records for the teacher, and mode 1 lists those between a start
 * and end date, newest first. onCreate resolves the account, school and session from the arguments
 * and the app's DAOs, and onCreateView wires the views and fills the list through loadRecords.
 * onResume posts an encrypted request to the school's intranet API, whose handlers receive this
 * fragment. Tapping a row opens ValriVoWebFragment on that record's URL, and the calendar icon
 * opens ValriVoDateFragment. The mode, the date strings and the shared records list tie these
 * paths together, and updateEmptyView must follow each loadRecords to keep the empty footer in
 * step.
 */
package app.valrivo;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;
import app.data.queue.VolleyManager;
import app.database.AccountDao;
import app.database.CustFlagStore;
import app.database.ValriVoDao;
import app.database.TeacherDao;
import app.model.BaseRecord;
import app.model.BehaviourRecord;
import app.model.StudentProfile;
import app.model.School;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the date picker, pull-to-refresh, tab and icon clicks, and dialog
 * buttons, so the handlers below share the fragment's fields directly.
 */
@SuppressLint("NewApi")
public class ValriVoFragment extends Fragment implements DatePickerDialog.OnDateSetListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DialogInterface.OnClickListener{
	
	public View rootView;
	public RelativeLayout toPayTab;
	public TextView newTabText;
	public Button historyTab;
	public ListView listView;
	
	/**
	 * The same list instance is handed to RecordAdapter, so loadRecords only clears and refills it
	 * and then notifies the adapter; assigning a new list object here would leave the adapter
	 * showing the old one.
	 */
	public ArrayList<BaseRecord> records;
	public StudentProfile account;
	public RecordAdapter recordAdapter;
	public View emptyFooter;
	
	public TeacherDao teacherRepository;
	public String sessionKey;
	public AesJsonCipher payloadWrapper;
	public MyApplication app;
	public SwipeRefreshLayout refreshLayout;
	public ValriVoDao valriVoDao;
	public EClassRequestBuilder requestBuilder;

	public AccountDao dbHelper;

	/**
	 * Read from the "AppAccountID" and "AppTeacherID" arguments; with no arguments both stay 0 and
	 * the account lookup runs with 0.
	 */
	public int teacherId, accountId;
	
	public PickerDialogFragment pickerHelper;
	/**
	 * Last button reported through onClick(DialogInterface, int); onDateSet applies a picked date
	 * only when this is BUTTON_NEGATIVE or BUTTON_NEUTRAL, and only BUTTON_NEUTRAL also validates
	 * the range and reloads.
	 */
	public int dialogChoice;
	/**
	 * Which date the next onDateSet writes: 0 for the start date, 1 for the end date, -1 for
	 * neither; onDateSet resets it to -1 after applying a date.
	 */
	public int pendingDateField = -1;
	public String startDate,endDate;
	/**
	 * When non-empty, onCreateView uses these instead of the default range computed in onCreate.
	 */
	public String savedStartDate = "", savedEndDate = "";
	public TextView startDateText, endDateText;
	public ImageView calendarIcon;
	
	/**
	 * 0 lists all stored records and 1 lists the date-filtered history; the value is passed on to
	 * the web and date screens under "CURRENT".
	 */
	public int mode;
	public RelativeLayout datePickerLayout;
	/**
	 * Supplies intranetUrl, the base for the API endpoint in onRefresh and the URL handed to the
	 * SSO dialog.
	 */
	public School intranetInfo;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		requestBuilder = new EClassRequestBuilder();

		// The application context is cast to MyApplication, whose AES key builds the cipher that
		// wraps each outgoing request in onRefresh.
		app = (MyApplication) getActivity().getApplicationContext();
		this.payloadWrapper = new AesJsonCipher(app.getAesKey());
		dbHelper = new AccountDao(app);
		valriVoDao = new ValriVoDao(app);
		
		// Gets the shared Volley queue for the app context; onRefresh later adds its request
		// through AppUtils.addToRequestQueue.
		VolleyManager vm = VolleyManager.getInstance(getActivity().getApplicationContext());
		vm.getRequestQueue();
		
		teacherRepository = new TeacherDao(app);
		new CustFlagStore(app);
		
		requestBuilder = new EClassRequestBuilder();
	
		
		Bundle b = this.getArguments();
		if ( b != null ){
			accountId = b.getInt("AppAccountID");
			teacherId = b.getInt("AppTeacherID");
		}
		// The teacher profile and school are loaded once here, with account.room used as the
		// school code, and both are reused by every refresh and by the add menu.
		account = teacherRepository.getTeacherByAccountId(accountId);
		intranetInfo = dbHelper.getSchoolByCode(account.room);
		// Inflated once and later added as a non-selectable footer, so its inner empty_list_item
		// view can be toggled without touching the adapter.
		emptyFooter = getActivity().getLayoutInflater().inflate(R.layout.empty_list_item, null);
		sessionKey = MyApplication.getSessionId(accountId, getActivity().getApplicationContext());
	    
		records = new ArrayList<BaseRecord>();
		
		// Default history range is yesterday to today in yyyy-MM-dd form: endDate is formatted
		// from the current time, then the calendar steps back one day of year for startDate, which
		// also crosses month and year boundaries.
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		endDate =  df.format(c.getTime());
		c.setTime(date);
		c.add(Calendar.DAY_OF_YEAR, -1);
		startDate = df.format(c.getTime());
		
		
		// The picker helper reports picked dates to onDateSet and button presses to
		// onClick(DialogInterface, int) on this fragment.
		pickerHelper = new PickerDialogFragment();
        pickerHelper.dateSetListener = this;
        pickerHelper.cancelListener = this;
        
		mode = 0;
		setHasOptionsMenu(true);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_medical_caring, container,false);
		
		
		toPayTab = (RelativeLayout) rootView.findViewById(R.id.rl_valrivo_topay);
		newTabText = (TextView) rootView.findViewById(R.id.tv_valrivo_new);
		historyTab = (Button) rootView.findViewById(R.id.b_valrivo_history);
		datePickerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_valrivo_date_picker);
		startDateText = (TextView) rootView.findViewById(R.id.tv_valrivo_start_date);
		endDateText = (TextView) rootView.findViewById(R.id.tv_valrivo_end_date);
		calendarIcon = (ImageView) rootView.findViewById(R.id.iv_valrivo_change_date_calendar);
		
		
		Toolbar tb = (Toolbar) rootView.findViewById(R.id.toolbar);
		tb.setTitle(R.string.medical_caring);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), tb, R.drawable.ic_menu_white_24dp, true);
		
		toPayTab.setOnClickListener(this);
		historyTab.setOnClickListener(this);
		calendarIcon.setOnClickListener(this);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.notices_swipe_refresh);
		
		recordAdapter = new RecordAdapter(records);
		// A non-empty saved range replaces the default yesterday-to-today range before the first
		// load.
		if (!savedStartDate.equals("")) {
		 	startDate = savedStartDate;
		 	endDate = savedEndDate;
		}


		// updateModeButtons and loadRecords use datePickerLayout, the date text views,
		// refreshLayout and recordAdapter, so they must run after those are assigned above.
		updateModeButtons();
		loadRecords(mode);
		
		listView = (ListView) rootView.findViewById(R.id.lv_valrivo_list);
		// The footer is added with isSelectable false, so tapping it fires no item click and item
		// positions still index directly into records.
		listView.addFooterView(emptyFooter, null, false);
		listView.setOnScrollListener( new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Takes the top edge of the first visible child, or 0 when the list is missing or
				// has no rows; pull-to-refresh is enabled only when that top is at or below the
				// list's top, so a downward drag inside a scrolled list scrolls it instead of
				// starting a refresh.
				int topRowVerticalPosition = (listView == null || listView
						.getChildCount() == 0) ? 0 : listView.getChildAt(0)
						.getTop();

				refreshLayout.setEnabled(topRowVerticalPosition >= 0);

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}
		});
		recordAdapter = new RecordAdapter(records);
		listView.setAdapter(recordAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				MyApplication.isDebugBuild();
				
				Bundle b = new Bundle();
				ValriVoWebFragment serviceWebFragment = new ValriVoWebFragment();
				// Each row's BehaviourRecord carries the page URL and student id; "&parLang=zh_TW"
				// is appended as a further query parameter, so the stored URL is expected to
				// already contain a query string.
				String medical_url= ((BehaviourRecord) records.get(position)).url;

				FileUtils.getLanguage();
				
				b.putString("ValriVoURL", medical_url +"&parLang=zh_TW");
				b.putInt("AppValriVoID", ((BehaviourRecord) records.get(position)).studentId);
				b.putInt("CURRENT", mode);
				// In history mode the current range is passed along, so the web screen receives
				// the range the list was built from.
				if (mode == 1) {
					b.putString("HistoryStartDate", startDate);
					b.putString("HistoryEndDate", endDate);
				}
				
			    serviceWebFragment.setArguments(b);
			    
			    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		        FileUtils.setupTransaction(ft);
				// The web fragment is added over this one in the main container and pushed on the
				// back stack, so Back removes it and returns to this list.
				ft.add(R.id.fl_main_container, serviceWebFragment, null);
				ft.addToBackStack((String) null);
				ft.commit();
				
				
			}
		});

		MyApplication.isDebugBuild();
		
		loadRecords(mode);
		
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.loading_color_1, R.color.loading_color_2, R.color.loading_color_3, R.color.loading_color_4);
		// Called after loading so the empty footer matches the list's contents on first display.
		updateEmptyView();
		return rootView;
	}

	/**
	 * Rebuilds the list from the local ValriVoDao, not the network: the list is cleared and the
	 * adapter notified first, then it is refilled for the given mode, the refresh spinner is
	 * stopped and the adapter notified again. A mode other than 0 or 1 leaves the list empty. The
	 * empty footer is not updated here, so callers follow with updateEmptyView.
	 */
	public void loadRecords(int mode) {
		
		this.records.clear();
		recordAdapter.notifyDataSetChanged();
		
		switch (mode) {
		
			case 0:
				
				datePickerLayout.setVisibility(View.GONE);
				this.records.addAll(valriVoDao.getValriVo(teacherId));
				break;
				
			case 1:
				
				datePickerLayout.setVisibility(View.VISIBLE);
				startDateText.setText(startDate);
				endDateText.setText(endDate);
				this.records.addAll(valriVoDao.getValriVoWithStartDateAndEndDate(teacherId,startDate,endDate));
				
				MyApplication.isDebugBuild();
				
				// History rows are ordered with TimestampDescComparator after the query; mode 0
				// keeps the order the DAO returns.
				Collections.sort(this.records, new TimestampDescComparator());
			
				break;
				
		}
		
		refreshLayout.setRefreshing(false);
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds one row's text views; getView stores it as the row's tag.
	 */
	public class RecordHolder{
		public TextView charactorText;
		public TextView studentText;
		public TextView detailText;
		public TextView recordDateText;
		public TextView recordTimeText;
	}
	
	
	
	

	/**
	 * Reads from the fragment's records list passed to the constructor and uses the list position
	 * as the item id.
	 */
	public class RecordAdapter extends BaseAdapter{
		
		public ArrayList<BaseRecord> records = new ArrayList<BaseRecord>();
		
		public RecordAdapter(ArrayList<BaseRecord> records){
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			RecordHolder holder = null;

			
			
			holder = new RecordHolder();
			
			View rowView;
			rowView = LayoutInflater.from(getActivity()).inflate(
					R.layout.medical_caring_list_item, parent, false);
			
			rowView.setTag(holder);
			holder.charactorText = (TextView) rowView
					.findViewById(R.id.tv_valrivo_item_charactor);
			holder.studentText = (TextView) rowView
					.findViewById(R.id.tv_valrivo_item_student);
			holder.detailText = (TextView) rowView
					.findViewById(R.id.tv_valrivo_item_detail);
			holder.recordDateText = (TextView) rowView
					.findViewById(R.id.tv_valrivo_item_recorddate);
			holder.recordTimeText = (TextView) rowView
					.findViewById(R.id.tv_valrivo_item_recordtime);

			ImageView recordTimeImageView = (ImageView) rowView.findViewById(R.id.iv_recordtime_icon);

			BehaviourRecord dataList = (BehaviourRecord) records.get(position);
				int colorValue;
				
				// The characteristic picks the label and a colour seed: "bowel" and any other
				// value use FileUtils.stringHash of a fixed word, while "sleep" uses 200 directly.
				if (dataList.characteristic.equals("bowel")) { 
					holder.charactorText.setText(R.string.bowel);
					colorValue = FileUtils.stringHash("bowel");
					
				} 
				else if (dataList.characteristic.equals("sleep")) { 
					holder.charactorText.setText(R.string.sleep);
					colorValue = 200;
				} 
				else { 
					holder.charactorText.setText(R.string.log);
					colorValue = FileUtils.stringHash("log");
				}

				int colorID = R.color.black;
				// The seed is reduced to 0..18 by taking the remainder by 19 and then its absolute
				// value, so a negative hash still lands on a case; for "sleep", 200 % 19 is 10,
				// which gives material_light_green_500.
				colorValue = Math.abs(colorValue % 19);
				
				MyApplication.isDebugBuild();
				
				switch (colorValue) {
				case 0:
					colorID = R.color.material_blue_500;
					break;
				case 1:
					colorID = R.color.material_pink_500;
					break;
				case 2:
					colorID = R.color.material_purple_500;
					break;
				case 3:
					colorID = R.color.material_deep_purple_500;
					break;
				case 4:
					colorID = R.color.material_indigo_500;
					break;
				case 5:
					colorID = R.color.material_red_500;
					break;
				case 6:
					colorID = R.color.material_light_blue_500;
					break;	
				case 7:
					colorID = R.color.material_cyan_500;
					break;	
				case 8:
					colorID = R.color.material_lime_500;
					break;	
				case 9:
					colorID = R.color.material_deep_orange_500;
					break;	
				case 10:
					colorID = R.color.material_light_green_500;
					break;	
				case 11:
					colorID = R.color.material_amber_500;
					break;	
				case 12:
					colorID = R.color.material_yellow_500;
					break;	
				case 13:
					colorID = R.color.material_teal_500;
					break;	
				case 14:
					colorID = R.color.material_orange_500;
					break;
				case 15:
					colorID = R.color.material_green_500;
					break;
				case 16:
					colorID = R.color.material_brown_500;
					break;
				case 17:
					colorID = R.color.material_blue_grey_500;
					break;
				case 18:
					colorID = R.color.material_grey_500;
					break;
				default:
					colorID = R.color.black;
					break;
				}
				
				
				holder.charactorText.setBackgroundResource(colorID);
				holder.studentText.setText(dataList.studentName+"("+dataList.className+")");
				holder.detailText.setText(dataList.label);
				
				SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm");
				String formattedTime="";
				try {
					// Parses recordTime as HH:mm and formats it back, so a value such as 08:30:15
					// is read up to its minutes and shown as 08:30; if parsing fails the stack
					// trace is printed and the time shows blank.
					formattedTime = timeFormat2.format(timeFormat2.parse(dataList.recordTime)).toString();
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
				
				holder.recordTimeText.setText(formattedTime);
				
				String formattedDate = ""; 
				
				// The date column is filled only in history mode and stays empty in mode 0;
				// parsing and formatting with yyyy-MM-dd normalises the stored date, and leaves it
				// blank if it cannot be parsed.
				if (mode == 1) {
					SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
					try {
						
						formattedDate = simpleFormat.format(simpleFormat.parse(dataList.recordDate)).toString();
						
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
				}

				holder.recordDateText.setText(formattedDate);
				return rowView;
		}
		

	}


	/**
	 * Builds the ValriVo request from the account and session id, encrypts it with the AES cipher
	 * and posts it to the school's eclassappapi/index.php; the reply goes to
	 * ValriVoResponseHandler and failures go to ValriVoErrorHandler, both given this fragment. If
	 * building the payload throws JSONException, an empty JSON object is encrypted and sent
	 * instead.
	 */
	@Override
	public void onRefresh() {
		
		JSONObject encodedPayload;
		JSONObject payload = new JSONObject();
		
		try {
			payload = requestBuilder.getValriVoRequest(account, sessionKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		encodedPayload = payloadWrapper.encryptRequest( payload.toString() );

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST,
				intranetInfo.intranetUrl + "eclassappapi/index.php",
				encodedPayload, new ValriVoResponseHandler(this) , new ValriVoErrorHandler(this));

		// 20000 ms timeout with one retry; with a backoff multiplier of 1.0, Volley doubles the
		// timeout for the retry to 40000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
		AppUtils.addToRequestQueue(app, jsObjRequest);
	
	}

	
	@Override
	public void onResume (){
		// Each resume starts a network refresh and marks this screen's entry in MainActivity's
		// navigation menu.
		super.onResume();
		onRefresh();
		((MainActivity)getActivity()).setCheckedMenuItem(18, 0);
		
	}
	

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.medical_caring_menu_item, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home closes the drawer through MainActivity and consumes the event; the add item opens
		// ValriVoSsoDialog with the school's intranet URL and the teacher id, but returns false
		// like unhandled items.
		switch (item.getItemId()){
			
			case android.R.id.home:
		
				((MainActivity) getActivity()).closeDrawer();
		        return true;
		
			case R.id.add_medical_caring:
					
					ValriVoSsoDialog cssFrag = new ValriVoSsoDialog();
					Bundle b = new Bundle();
					b.putString("IntranetURL", intranetInfo.intranetUrl);
					b.putInt("AppTeacherID", teacherId);
					cssFrag.setArguments(b);
					cssFrag.show(getActivity().getSupportFragmentManager(), null);
					return false;
			default:
					return false;
		

		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	
	}
	
	/**
	 * Swaps the background and text colours between the two tabs; any non-zero mode is styled like
	 * history and shows the date-range bar, while mode 0 hides it.
	 */
	public void updateModeButtons() {

		switch (mode) {
		
		case 0:
			toPayTab.setBackgroundResource(R.color.light_grey);
			newTabText.setBackgroundResource(R.color.light_grey);
			newTabText.setTextColor(getResources().getColor(R.color.black));
			historyTab.setBackgroundResource(R.color.actionbar_color);
			historyTab.setTextColor(getResources().getColor(R.color.tab_text_blue));
			datePickerLayout.setVisibility(View.GONE);
			break;
			
		default:
			toPayTab.setBackgroundResource(R.color.actionbar_color);
			newTabText.setBackgroundResource(R.color.actionbar_color);
			newTabText.setTextColor(getResources().getColor(R.color.tab_text_blue));
			datePickerLayout.setVisibility(View.VISIBLE);
			historyTab.setBackgroundResource(R.color.light_grey);
			historyTab.setTextColor(getResources().getColor(R.color.black));
			break;
			

		}
	}
	
	/**
	 * Shows the footer's empty message when records is empty and hides it otherwise; call it after
	 * each loadRecords, which does not touch the footer.
	 */
	public void updateEmptyView() {
        View emptyView = emptyFooter.findViewById(R.id.empty_list_item);
		MyApplication.isDebugBuild();
        
        if (records.isEmpty()) {
        	emptyView.setVisibility(View.VISIBLE);
        }
        else {
        	emptyView.setVisibility(View.GONE);
        }

    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			
			case R.id.b_valrivo_history:
			case R.id.rl_valrivo_topay:
				
				// Both tabs share one branch: the to-pay tab selects mode 0 and the history button
				// mode 1, followed by recolouring, reloading and the empty check, in that order.
				mode = v.getId() == R.id.rl_valrivo_topay ? 0 : 1;
				updateModeButtons();
				loadRecords(mode);
				updateEmptyView();

				break;

			case R.id.iv_valrivo_change_date_calendar:
	
				MyApplication.isDebugBuild();
				Fragment ValriVoDate = new ValriVoDateFragment();
				Bundle b = new Bundle();
				
				// The date screen receives the range as currently shown in the text views, plus
				// the mode and the account and teacher ids.
				b.putString("StartDateString",  startDateText.getText().toString());
				b.putString("EndDateString",  endDateText.getText().toString());
				b.putInt("CURRENT", mode);
				b.putInt("AppAccountID", accountId ); 
				b.putInt("AppTeacherID", teacherId ); 	
			    ValriVoDate.setArguments(b);
			     
				FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
				
				
				// open-fragment transition
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				
				transaction.add(R.id.fl_main_container, ValriVoDate, null);
				transaction.addToBackStack((String) null);
				
				transaction.commit();
				
				break;
			
			
			
			}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		String monthOfYearString, dayOfMonthString;
		

		// DatePicker months are 0-based, so 1 is added before padding; month 2 and day 5 become
		// "03" and "05", keeping the yyyy-MM-dd form used elsewhere on this screen.
		monthOfYearString = monthOfYear + 1 < 10 ? "0" +  (monthOfYear + 1) : ""+ (monthOfYear + 1);		
		dayOfMonthString = dayOfMonth >= 10 ? ""+dayOfMonth : "0"+dayOfMonth;
				
		String str = year+"-"+monthOfYearString+"-"+dayOfMonthString; 
		
		// The negative and neutral buttons both store the picked date in the field chosen by
		// pendingDateField and update its text; any other button leaves the dates untouched.
		if (dialogChoice == DialogInterface.BUTTON_NEGATIVE || dialogChoice == DialogInterface.BUTTON_NEUTRAL) 
		{ 
			
			if (pendingDateField == 0) {
					
				startDate = str;
				startDateText.setText(startDate);
				
			} 
			
			if (pendingDateField == 1) {
				
				endDate = str;
				endDateText.setText(endDate);
			} 
			
			pendingDateField = -1;

			
			MyApplication.isDebugBuild();



		if (dialogChoice == DialogInterface.BUTTON_NEUTRAL) 
		{ 
			String invalidDateMsg = "";
			
			
			
			boolean correctRange = true;
			
			// Each date text is split on "-" and each part is parsed as an int, so both views must
			// hold year-month-day with at least three numeric parts or this throws.
			int[] startDateNumbers = new int[startDateText.getText().toString().split("-").length];
				for(int i=0; i < startDateText.getText().toString().split("-").length; i++){
					startDateNumbers[i] = Integer.parseInt((startDateText.getText().toString().split("-")[i].trim()));
				}
				int startDateYear = startDateNumbers[0];
				int startDateMonth = startDateNumbers[1];
				int startDateDay = startDateNumbers[2];
				
			int[] endDateNumbers = new int[endDateText.getText().toString().split("-").length];
				for(int i=0; i < endDateText.getText().toString().split("-").length; i++){
					endDateNumbers[i] = Integer.parseInt((endDateText.getText().toString().split("-")[i].trim()));
				}
				int endDateYear = endDateNumbers[0];
				int endDateMonth = endDateNumbers[1];
				int endDateDay = endDateNumbers[2];
			
				
			// A later end year counts its months on from the start year's, as on the range screen
			// (ValriVoDateFragment), so December to January is one month apart. An end month before
			// the start month is invalid, and a gap of more than one month is over the limit.
			if (endDateYear > startDateYear) {
				endDateMonth += (endDateYear - startDateYear) * 12;
				endDateYear = startDateYear;
			}
			// After the year fold above, the year difference is 0 whenever the end year is not
			// before the start year; a negative difference means the end year is earlier, and the
			// range is rejected as invalid.
			int differenceYears = endDateYear - startDateYear;	
			if(differenceYears >= 0){
				if(differenceYears >0){
					invalidDateMsg = app.getString(R.string.mc_duration_over_limit);
					correctRange = false;

				}else{
					// Worked case: a start at month 12 day 15 and an end in January of the next
					// year fold to months 12 and 13, a difference of 1; end day 10 is accepted
					// because it is not after 15, while end day 20 is over the limit. Within the
					// same month, any end day not before the start day is accepted.
					int differenceMonths = endDateMonth - startDateMonth;
					if(differenceMonths>=0){
						if(differenceMonths>1){
							invalidDateMsg = app.getString(R.string.mc_duration_over_limit);
							correctRange = false;
							
						}else{
							if(differenceMonths==0){
								int differenceDays = endDateDay - startDateDay;
								if(differenceDays>=0){
									correctRange = true;
								}else{
									invalidDateMsg = app.getString(R.string.mc_invalid_duration);
									correctRange = false;
								}
							}else{
								int differenceDays = endDateDay - startDateDay;	
								if(differenceDays>0){
									invalidDateMsg = app.getString(R.string.mc_duration_over_limit);
									correctRange = false;
								}else{
									correctRange = true;
								}
							}
						}
					}else{
						invalidDateMsg = app.getString(R.string.mc_invalid_duration);
						correctRange = false;
					}
				}
			}else{
				invalidDateMsg = app.getString(R.string.mc_invalid_duration);
				correctRange = false;
			}
			// An invalid range only shows the toast: the dates already written above stay in the
			// fields and text views, but the list is not reloaded. A valid range reloads with the
			// current mode and refreshes the empty footer.
			if(correctRange==false){
				Toast.makeText(app, invalidDateMsg, Toast.LENGTH_LONG).show();
			}
			if(correctRange){
				loadRecords(mode);
				updateEmptyView();
			}
			
			} 
 
		}
		
	
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Only records the button; onDateSet reads it later to decide whether to apply and
		// validate the picked date.
		dialogChoice = which; 
		
	}


}
