/*
 * Lets the teacher loaded from teacherId apply for leave, either over a whole-day date range or
 * slot by slot on one date, and sends the result to the school's eclassappapi endpoint. onCreate
 * reads the account, teacher and optional date, then loadLeaveRecords fetches that day's reasons
 * and time slots. Its response picks a time mode, and setTimeMode turns the mode into an array of
 * field codes. reloadForm detaches and re-attaches the fragment, so onCreateView rebuilds the form
 * from those codes, and changes of mode or leave type take the same path. showSelectionDialog
 * feeds applySelection and onDateSet, which edit the shared state fields, and onClick sends that
 * state as a full-day or per-slot request.
 */
package app.leave;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.database.AccountDao;
import app.database.TeacherDao;
import app.model.School;
import app.model.StudentProfile;
import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;
import app.util.FileUtils;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listeners so button clicks and date picker results are handled by this fragment.
 */
public final class ApplyLeaveFragment extends Fragment implements OnClickListener, DatePickerDialog.OnDateSetListener
{
	public MyApplication app;
	/**
	 * Read from the AppAccountID argument; it is only used to look up the session ID sent with
	 * each request.
	 */
	public int accountId;
	public int teacherId;
	public EClassRequestBuilder requestBuilder;
	/**
	 * Built from the application's AES key; it encrypts the records request and decrypts its
	 * reply.
	 */
	public AesJsonCipher cipher;
  public AccountDao schoolRepository;
	public TeacherDao staffRepository;
	/**
	 * Resolved from the teacher's room value; its intranetUrl is the base of both requests.
	 */
	public School school;
	public StudentProfile staff;

	/**
	 * Value views of the current form. Each is reassigned whenever onCreateView rebuilds the form,
	 * and stays null until a field of that kind has been built.
	 */
	public TextView timeModeText;
	public TextView leaveTypeText;
	public TextView reasonText;
	public TextView remarkField;
	public TextView startDateText;
	public TextView endDateText;
	public TextView singleDateText;

	public SubmittingDialog loadingProgress;

	/**
	 * Replaced by each loadLeaveRecords response: reasons is offered when leaveType is 4,
	 * outingReasons when it is 5, and timeSlots is indexed by field code minus 8.
	 */
	public ArrayList<LeaveReason> reasons;
	public ArrayList<LeaveReason> outingReasons;
	public ArrayList<TimeSlot> timeSlots;

	public androidx.fragment.app.FragmentManager fm;
	public Calendar cal;
	/**
	 * Dates are kept as year-month-day text separated by hyphens; onDateSet writes the month and
	 * day without zero padding.
	 */
	public String todayDate;
	public String startDate;
	public String endDate;
	public String singleDate;
	/**
	 * timeMode 0 means no mode yet, so the form shows no fields; 1 is full day and 2 is time
	 * slots. leaveType 0, 4 and 5 are shown as on duty, on leave and out for work. reasonId 0
	 * means no reason is chosen.
	 */
	public int timeMode;
	public int leaveType;
	public int reasonId;
	public String remark;

	/**
	 * Field-code rows built by setTimeMode and read by onCreateView; they stay empty until the
	 * first records response arrives.
	 */
	public int[][] fullDayLayout;
	public int[][] timeSlotLayout;

	/**
	 * Kept so onDateSet can tell by identity which picker reported a date.
	 */
	public DatePickerDialog startPicker;
	public DatePickerDialog endPicker;
	public DatePickerDialog singlePicker;

	public Button cancelButton;
	public Button submitButton;

	/**
	 * Option texts in dialog order; applySelection maps a chosen index back to a value by finding
	 * the matching string here.
	 */
	public List timeModeOptions;
	public List leaveTypeOptions;

	/**
	 * Attached as the root view's tag; holds the container that the generated field rows go into.
	 */
	public class ViewHolder {
		public RelativeLayout layout;
	}

	public class LeaveReason {

		public int reasonId;
		public String reason;
		// The same two values under the names LeaveDetailFragment reads; both are set only here.
		public int id;
		public String name;

		/**
		 * Both key lookups throw JSONException if ReasonID or Reason is missing, and
		 * loadLeaveRecords handles that by leaving the screen.
		 */
		public LeaveReason(JSONObject reasonObject) throws JSONException {
			this.reasonId = reasonObject.getInt("ReasonID");
			this.reason = reasonObject.getString("Reason");
			this.id = this.reasonId;
			this.name = this.reason;
		}
	}

	public class TimeSlot {

		public int slotId;
		public String slotName;
		public String slotStart;
		public String slotEnd;
		public int leaveType;
		public int reasonId;
		public String remark;

		/**
		 * LeaveType and ReasonID are read as text because they may arrive empty or as JSON null,
		 * which getString returns as the text "null". Both cases become 0, meaning on duty and no
		 * reason. Any other text must be an integer.
		 */
		public TimeSlot(JSONObject slotObject) throws JSONException
		{
			String strLeaveType;
			String strReason;

			this.slotId = slotObject.getInt("SlotID");
			this.slotName = slotObject.getString("SlotName");
			this.slotStart = slotObject.getString("SlotStart");
			this.slotEnd = slotObject.getString("SlotEnd");

			strLeaveType = slotObject.getString("LeaveType");
			if (strLeaveType.length() > 0 && !"null".equals(strLeaveType)) {
				this.leaveType = Integer.parseInt(strLeaveType);
			} else {
				this.leaveType = 0;
			}

			strReason = slotObject.getString("ReasonID");
			if (strReason.length() > 0 && !"null".equals(strReason)) {
				this.reasonId = Integer.parseInt(strReason);
			} else {
				this.reasonId = 0;
			}

			// Taken as is; onClick only sends a remark whose length is above zero.
			this.remark = slotObject.getString("Remark");
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	Bundle bundle;
    	String selectedDate;

		super.onCreate(savedInstanceState);

		// Without arguments the ids stay 0 and every date falls back to today.
		bundle = this.getArguments();

		if (bundle != null) {
			this.accountId = bundle.getInt("AppAccountID");
			this.teacherId = bundle.getInt("AppTeacherID");
			selectedDate = bundle.getString("SelectedDate");
		} else {
			selectedDate = "";
		}

		this.app = (MyApplication) this.getActivity().getApplicationContext();
		this.requestBuilder = new EClassRequestBuilder();
		this.cipher = new AesJsonCipher(this.app.getAesKey());
		this.schoolRepository = new AccountDao(this.app);
		this.staffRepository = new TeacherDao(this.getActivity());
		// The teacher record must exist for teacherId, because its room value picks the school
		// whose intranetUrl all requests use.
		this.staff = this.staffRepository.getTeacherById(this.teacherId);
		this.school = this.schoolRepository.getSchoolByCode(this.staff.room);

		// List order sets both the dialog order and the indexes applySelection maps: time mode 0
		// is all day and 1 is time slot; leave type 0 is on duty, 1 on leave and 2 out for work.
		this.timeModeOptions = Arrays.asList(this.getResources().getString(R.string.all_day), this.getResources().getString(R.string.time_slot));
		this.leaveTypeOptions = Arrays.asList(this.getResources().getString(R.string.on_duty), this.getResources().getString(R.string.on_leave), this.getResources().getString(R.string.out_for_work));

		// Empty layouts make the first onCreateView show only the toolbar and buttons, until
		// loadLeaveRecords calls setTimeMode.
		this.fullDayLayout = new int[][] {};
		this.timeSlotLayout = new int[][] {};

		this.cal = Calendar.getInstance();
		this.todayDate = FileUtils.toDateString(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		this.singleDate = this.todayDate;
		this.endDate = this.todayDate;
		this.startDate = this.todayDate;

		// A non-empty SelectedDate replaces today for all three dates, so the records request
		// below is made for that date.
		if (!"".equals(selectedDate) && selectedDate != null) {
			this.singleDate = selectedDate;
			this.endDate = selectedDate;
			this.startDate = selectedDate;
		}

		this.fm = this.getActivity().getSupportFragmentManager();
		// Started here rather than in onCreateView, so it runs on creation and not on every form
		// rebuild; its response rebuilds the view through setTimeMode.
		this.loadLeaveRecords();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent. The toolbar is set as the activity's action bar again on each
		// rebuild.
		View layout = inflater.inflate(R.layout.apply_leave_form, null);
		ViewHolder viewHolder = new ViewHolder();
		Toolbar toolbar;

		layout.setTag(viewHolder);

		viewHolder.layout = (RelativeLayout) layout.findViewById(R.id.apply_leave_form_content);

		toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.leave_apply);
		((androidx.appcompat.app.AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);

		this.cancelButton = (Button) layout.findViewById(R.id.cancel);
		this.submitButton = (Button) layout.findViewById(R.id.submit);

		this.cancelButton.setOnClickListener(this);
		this.submitButton.setOnClickListener(this);

		// Any mode other than 1 or 2 yields no rows.
		final int[][] layoutMap;
		if (this.timeMode == 1) {
			layoutMap = this.fullDayLayout;
		} else if (this.timeMode == 2) {
			layoutMap = this.timeSlotLayout;
		} else {
			layoutMap = new int[][] {};
		}

		int[] layoutRow;
		int fieldId = 1;
		RelativeLayout fieldView;
		RelativeLayout lastRow = null;

		// Each row starts with a separator view, then one view per code. Every view gets the next
		// id from fieldId and is placed below the previous one, so all rows and codes stack in one
		// column. Example: with three slots the layout {{1, 7}, {8, 9, 10}, {}} gives ids 1 to 8:
		// separator, time mode, date, separator, three slots, separator.
		for (int row = 0; row < layoutMap.length; row++) {
			layoutRow = layoutMap[row];

			fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_seperator_field, null);
			fieldView.setId(fieldId++);
			this.addFieldView(fieldView, viewHolder.layout, lastRow);
			lastRow = fieldView;

			for (int col = 0; col < layoutRow.length; col++) {
				// Final so the click listeners below can capture the code.
				final int colType = layoutRow[col];

				if (colType == 1) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_selection_field, null);
					final TextView typeText = (TextView) fieldView.findViewById(R.id.selection_type_text);
					this.timeModeText = (TextView) fieldView.findViewById(R.id.selection_value_text);

					typeText.setText(this.getResources().getString(R.string.leave_time_slot_request));
					if (this.timeMode == 1) {
						this.timeModeText.setText(this.getResources().getString(R.string.all_day));
					} else if (this.timeMode == 2) {
						this.timeModeText.setText(this.getResources().getString(R.string.time_slot));
					}

					this.timeModeText.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, colType);
						}
					});
				} else if (colType == 2) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_selection_field, null);
					TextView typeText = (TextView) fieldView.findViewById(R.id.selection_type_text);
					this.leaveTypeText = (TextView) fieldView.findViewById(R.id.selection_value_text);

					typeText.setText(this.getResources().getString(R.string.leave_type));

					// Any leaveType other than 4 or 5 is shown as on duty.
					if (leaveType == 4) {
						this.leaveTypeText.setText(this.getResources().getString(R.string.on_leave));
					} else if (leaveType == 5) {
						this.leaveTypeText.setText(this.getResources().getString(R.string.out_for_work));
					} else {
						this.leaveTypeText.setText(this.getResources().getString(R.string.on_duty));
					}

					this.leaveTypeText.setOnClickListener(new OnClickListener() {

						public void onClick(View v)
						{
							ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, colType);
						}
					});
				} else if (colType == 3) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_selection_field, null);
					TextView typeText = (TextView) fieldView.findViewById(R.id.selection_type_text);
					this.reasonText = (TextView) fieldView.findViewById(R.id.selection_value_text);

					typeText.setText(this.getResources().getString(R.string.reason));
					// The shown reason is looked up by id in the list that matches leaveType; with
					// no match the value text keeps its layout default.
					if (this.reasonId > 0) {
						ArrayList<LeaveReason> reasons = null;
						if (this.leaveType == 4) {
							reasons = this.reasons;
						} else if (this.leaveType == 5) {
							reasons = this.outingReasons;
						}
						for (LeaveReason reasonOption : reasons) {
							if (reasonOption.reasonId == this.reasonId) {
								this.reasonText.setText(reasonOption.reason);
							}
						}
					} else {
						this.reasonText.setText("--");
					}

					this.reasonText.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, 3);
						}
					});
				} else if (colType == 4) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_text_field, null);
					this.remarkField = (TextView) fieldView.findViewById(R.id.text_field);
					// Refilled from remark, which the full-day records response or the last
					// full-day submit sets.
					this.remarkField.setText(this.remark);
				} else if (colType == 5 || colType == 6) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_date_field, null);
					final TextView titleText = (TextView) fieldView.findViewById(R.id.date_title);
					if (colType == 5) {
						titleText.setText(this.getResources().getString(R.string.from));
						this.startDateText = (TextView) fieldView.findViewById(R.id.date_text);
						this.startDateText.setText(formatDate(this.startDate));
						this.startDateText.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, colType);
							}
						});
					} else {
						titleText.setText(this.getResources().getString(R.string.to));
						this.endDateText = (TextView) fieldView.findViewById(R.id.date_text);
						this.endDateText.setText(formatDate(this.endDate));
						this.endDateText.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, colType);
							}
						});
					}
				} else if (colType == 7) {
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_date_field, null);
					final TextView titleText = (TextView) fieldView.findViewById(R.id.date_title);
					titleText.setText(this.getResources().getString(R.string.date));
					this.singleDateText = (TextView) fieldView.findViewById(R.id.date_text);
					this.singleDateText.setText(formatDate(this.singleDate));
					this.singleDateText.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							ApplyLeaveFragment.showSelectionDialog(ApplyLeaveFragment.this, colType);
						}
					});
				} else if (colType < 8) {
					continue;
				} else {
					// Codes from 8 up index timeSlots: code 8 is the first slot and 10 the third.
					int timeSlotIdx = colType - 8;
					final TimeSlot timeSlot = this.timeSlots.get(timeSlotIdx);
					fieldView = (RelativeLayout) inflater.inflate(R.layout.apply_leave_form_timeslot_field, null);
					TextView slotTitleText = (TextView) fieldView.findViewById(R.id.timeslot_title_text);
					TextView slotInfoText = (TextView) fieldView.findViewById(R.id.timeslot_detail_text);
					TextView slotSelecteditText = (TextView) fieldView.findViewById(R.id.timeslot_selected_text);
					slotTitleText.setText(timeSlot.slotName);
					slotInfoText.setText(timeSlot.slotStart + " - " + timeSlot.slotEnd);
					if (timeSlot.leaveType == 4) {
						slotSelecteditText.setText(this.getResources().getString(R.string.on_leave));
					} else if (timeSlot.leaveType == 5) {
						slotSelecteditText.setText(this.getResources().getString(R.string.out_for_work));
					} else {
						slotSelecteditText.setText(this.getResources().getString(R.string.on_duty));
					}
					// Opens LeaveDetailFragment over the main container for this slot, passing its
					// index, title, type, reason and remark; it is put on the back stack so Back
					// returns to this form.
					slotSelecteditText.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							TimeSlot leaveRecord = ApplyLeaveFragment.this.timeSlots.get(colType - 8);
							Fragment leaveDetailFragment = new LeaveDetailFragment();
							Bundle leaveDetail = new Bundle();
							leaveDetail.putInt("TimeSlotIndex", colType - 8);
							leaveDetail.putString("TimeSlotTitle", leaveRecord.slotName);
							leaveDetail.putInt("LeaveType", leaveRecord.leaveType);
							leaveDetail.putInt("LeaveReason", leaveRecord.reasonId);
							leaveDetail.putString("LeaveRemarks", leaveRecord.remark);
							leaveDetailFragment.setArguments(leaveDetail);
							androidx.fragment.app.FragmentTransaction ft = ApplyLeaveFragment.this.fm.beginTransaction();
							ft.add(R.id.fl_main_container, leaveDetailFragment, "NEW_APPLY_LEAVE_DETAIL");
							ft.addToBackStack((String) null);
							ft.commit();
						}
					});
				}

				// Reached only for codes that built a field; the id lets the next view be placed
				// below this one.
				fieldView.setId(fieldId++);
				this.addFieldView(fieldView, viewHolder.layout, lastRow);
				lastRow = fieldView;
			}
		}

		return layout;
	}

    @Override
	public void onClick(View v)
	{
		// Hidden first so the remark keyboard closes before the dialog appears or the screen is
		// left.
		hideKeyboard();

		JSONObject jsonObject = null;

		switch (v.getId()) {
		    case R.id.submit:
		    	String sessionId = MyApplication.getSessionId(accountId, app);
		        if (timeMode == 1) {
		        	// Leave type 0 has no remark row in the full-day layout, so the remark is
		        	// cleared instead of read from a field that may be stale or absent.
		        	if (leaveType == 0) {
						remark = "";
					} else {
		        		remark = this.remarkField.getText().toString();
					}
					// Full-day requests carry the leave type, date range, reason and remark, with
					// the single date and every slot collection left empty.
					jsonObject = EClassRequestBuilder.updateLeaveRecordRequest(staff, true, leaveType, this.startDate, this.endDate, reasonId, remark, "", new JSONArray(), new JSONArray(), new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject(), sessionId);
				} else if (timeMode == 2) {
					// Per-slot requests group slot ids by type: type 4 goes to onLeaveSlots with
					// reasons and remarks, type 5 to onDutySlots with dReasons and dRemarks, and
					// slots of any other type are left out. Reasons and remarks are keyed by slot
					// id as text and added only when set. Example: slot 3 on leave with reason 2
					// and no remark gives onLeaveSlots [3] and reasons {"3": 2}.
					JSONArray onLeaveSlots = new JSONArray();
					JSONArray onDutySlots = new JSONArray();
					JSONObject reasons = new JSONObject();
					JSONObject dReasons = new JSONObject();
					JSONObject remarks = new JSONObject();
					JSONObject dRemarks = new JSONObject();
					for (TimeSlot slot : this.timeSlots) {
						if (slot.leaveType == 4) {
							onLeaveSlots.put(slot.slotId);
							try {
								if (slot.reasonId > 0) {
									reasons.put(String.valueOf(slot.slotId), slot.reasonId);
								}
								if (slot.remark.length() > 0) {
									remarks.put(String.valueOf(slot.slotId), slot.remark);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (slot.leaveType == 5) {
							onDutySlots.put(slot.slotId);
							try {
								if (slot.reasonId > 0) {
									dReasons.put(String.valueOf(slot.slotId), slot.reasonId);
								}
								if (slot.remark.length() > 0) {
									dRemarks.put(String.valueOf(slot.slotId), slot.remark);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The argument order puts the type-5 collections before the type-4 ones.
					jsonObject = EClassRequestBuilder.updateLeaveRecordRequest(staff, false, 0, "", "", 0, "", this.singleDate, onDutySlots, onLeaveSlots, dReasons, reasons, dRemarks, remarks, sessionId);
					jsonObject.toString();
					MyApplication.isDebugBuild();
				}

				// The reply goes to LeaveSubmitResponseListener or LeaveSubmitErrorListener, and
				// both are given this fragment.
				JsonObjectRequest submitRequest = new JsonObjectRequest(Request.Method.POST, school.intranetUrl + "eclassappapi/index.php", jsonObject, new LeaveSubmitResponseListener(this), new LeaveSubmitErrorListener(this));
				// The first attempt times out after 20 seconds and there is one retry. Volley
				// grows that retry's timeout by the 1.0 multiplier to 40 seconds. loadLeaveRecords
				// uses the same policy.
				submitRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
				this.app.getRequestQueue().add(submitRequest);

				// The button is disabled and covered by SubmittingDialog so the request is not
				// sent twice while it runs.
				submitButton.setEnabled(false);
				loadingProgress = new SubmittingDialog();
				loadingProgress.show(this.getActivity().getSupportFragmentManager(), null);
				break;
		    case R.id.cancel:
		        // Cancel leaves the screen through the activity's back handling.
		        this.getActivity().onBackPressed();
		        break;
		}
	}

	public final void loadLeaveRecords()
	{
		// Reads singleDate, so onDateSet sets it before calling this method again.
		String sessionId = MyApplication.getSessionId(this.accountId, this.app);
		StudentProfile s = this.staff;
		String targetDate = this.singleDate;
		JSONObject jsonObject = new JSONObject();
		JSONObject requestObject = new JSONObject();
		JSONObject paramObject = new JSONObject();

		// Builds the envelope {eClassRequest: {SessionID, RequestMethod, APIKey, Request:
		// {StaffID, TargetDate}}}, taking StaffID from the teacher record's grade value.
		try {
			paramObject.put("StaffID", s.grade);
			paramObject.put("TargetDate", targetDate);
			requestObject.put("SessionID", sessionId);
			requestObject.put("RequestMethod", "GetStaffAttendanceOneDayLeaveRecords");
			requestObject.put("APIKey", MyApplication.apiKey);
			requestObject.put("Request", paramObject);
			jsonObject.put("eClassRequest", requestObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// When a cipher exists, the whole envelope is replaced by its encrypted form.
		if (cipher != null) {
			jsonObject = cipher.encryptRequest(jsonObject.toString());
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, school.intranetUrl + "eclassappapi/index.php", jsonObject, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				JSONObject jsonResponse = (JSONObject) response;
				try {
					JSONObject result = cipher.decryptResponse(jsonResponse);
					JSONObject jsonObject;
					JSONArray reasonArray;

					// Result must hold IsFullDay and the LeaveReasons, OutingReasons and
					// TimeSlotRecords arrays; any missing key throws and the screen is closed.
					JSONObject resultMap = result.getJSONObject("Result");
					final boolean isFullDay = resultMap.getBoolean("IsFullDay");
					reasonArray = resultMap.getJSONArray("LeaveReasons");
					reasons = new ArrayList<>();
					for (int i = 0; i < reasonArray.length(); i++) {
						jsonObject = reasonArray.getJSONObject(i);
						reasons.add(new LeaveReason(jsonObject));
					}
					reasonArray = resultMap.getJSONArray("OutingReasons");
					outingReasons = new ArrayList<>();
					for (int i = 0; i < reasonArray.length(); i++) {
						jsonObject = reasonArray.getJSONObject(i);
						outingReasons.add(new LeaveReason(jsonObject));
					}
					reasonArray = resultMap.getJSONArray("TimeSlotRecords");
					// All three lists are replaced rather than appended to, so a reload for
					// another date drops the previous date's slots.
					timeSlots = new ArrayList<>();
					for (int i = 0; i < reasonArray.length(); i++) {
						jsonObject = reasonArray.getJSONObject(i);
						timeSlots.add(new TimeSlot(jsonObject));
					}

					// A mode already set, such as after the single date changes in slot mode, is
					// kept and only its layout is rebuilt with the new slots. Otherwise IsFullDay
					// chooses. Full day takes leave type, reason and remark from the first
					// FullDayRecords entry, or uses leave type 4 when there is no entry. Any other
					// day opens in slot mode.
					if (timeMode > 0) {
						setTimeMode(timeMode);
					} else if (isFullDay) {
						reasonArray = resultMap.getJSONArray("FullDayRecords");
						if (reasonArray.length() > 0) {
							jsonObject = reasonArray.getJSONObject(0);
							leaveType = jsonObject.getInt("LeaveType");
							String reason = jsonObject.getString("ReasonID");
							int reasonID = 0;
							if (reason.length() > 0 && !"null".equals(reason)) {
								reasonID = Integer.parseInt(reason);
							}
							// A zero or missing ReasonID keeps whatever reasonId is already held.
							if (reasonID > 0) {
								reasonId = reasonID;
							}
							remark = jsonObject.getString("Remark");
						} else {
							leaveType = 4;
						}

						setTimeMode(1);
					} else {
						setTimeMode(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ApplyLeaveFragment.this.getActivity().onBackPressed();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ApplyLeaveFragment.this.getActivity().onBackPressed();
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
		this.app.getRequestQueue().add(request);
	}

	/**
	 * Static, but it always acts on the fragment passed in. Types 1 to 3 open a single-choice list
	 * and send the tapped index to applySelection. Types 5 to 7 open a date picker whose result
	 * returns through onDateSet. Type 4 opens nothing.
	 */
	public static void showSelectionDialog(final ApplyLeaveFragment fragment, final int type)
	{
		fragment.hideKeyboard();

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getActivity());
		ArrayAdapter<String> listAdapter = new ArrayAdapter<>(fragment.getActivity(), android.R.layout.select_dialog_singlechoice);
		String str;
		String[] dateStrings;
		int year;
		List list;
		// -1 leaves no item checked, which is what happens when the current value matches no
		// option.
		int currentIndex = -1;
		ArrayList<LeaveReason> reasonList;

		switch(type) {
			case 1:
				str = fragment.getResources().getString(R.string.leave_time_slot_request);
				builder.setTitle(str);
				listAdapter.addAll(fragment.timeModeOptions);
				if (fragment.timeMode == 1) {
					list = fragment.timeModeOptions;
					currentIndex = list.indexOf(fragment.getResources().getString(R.string.all_day));
				} else if (fragment.timeMode == 2) {
					list = fragment.timeModeOptions;
					currentIndex = list.indexOf(fragment.getResources().getString(R.string.time_slot));
				}
				break;
			case 2:
				str = fragment.getResources().getString(R.string.leave_type);
				builder.setTitle(str);
				listAdapter.addAll(fragment.leaveTypeOptions);
				if (fragment.leaveType == 4) {
					list = fragment.leaveTypeOptions;
					currentIndex = list.indexOf(fragment.getResources().getString(R.string.on_leave));
				} else if (fragment.leaveType == 5) {
					list = fragment.leaveTypeOptions;
					currentIndex = list.indexOf(fragment.getResources().getString(R.string.out_for_work));
				} else if (fragment.leaveType == 0) {
					list = fragment.leaveTypeOptions;
					currentIndex = list.indexOf(fragment.getResources().getString(R.string.on_duty));
				}
				break;
			case 3:
				str = fragment.getResources().getString(R.string.reason);
				builder.setTitle(str);
				// A leaveType other than 4 or 5 keeps this empty list, so the dialog lists no
				// reasons.
				reasonList = new ArrayList<>();
				if (fragment.leaveType == 4) {
					reasonList = fragment.reasons;
				} else if (fragment.leaveType == 5) {
					reasonList = fragment.outingReasons;
				}
				for (int i = 0; i < reasonList.size(); i++) {
					LeaveReason reasonOption = reasonList.get(i);
					listAdapter.add(reasonOption.reason);
					if (reasonOption.reasonId == fragment.reasonId) {
						currentIndex = i;
					}
				}
				break;
			case 5:
			case 6:
			case 7:
				// The start and end pickers both open at the start date
				dateStrings = (type == 7 ? fragment.singleDate : fragment.startDate).split("-");
				// The month is parsed 1-based and made 0-based for the picker, the reverse of
				// onDateSet.
				year = Integer.parseInt(dateStrings[0]);
				int month = Integer.parseInt(dateStrings[1]) - 1;
				int date = Integer.parseInt(dateStrings[2]);
				if (type == 5) {
					// The year range covers the picker's opening year and the next one.
					fragment.startPicker = DatePickerDialog.newInstance(fragment, year, month, date, true);
					fragment.startPicker.setVibrate(true);
					fragment.startPicker.setCloseOnSingleTapDay(false);
					fragment.startPicker.setYearRange(year, year + 1);
					fragment.startPicker.show(fragment.getActivity().getSupportFragmentManager(), "start_date_picker");
				} else if (type == 6) {
					fragment.endPicker = DatePickerDialog.newInstance(fragment, year, month, date, true);
					fragment.endPicker.setVibrate(true);
					fragment.endPicker.setCloseOnSingleTapDay(false);
					fragment.endPicker.setYearRange(year, year + 1);
					fragment.endPicker.show(fragment.getActivity().getSupportFragmentManager(), "end_date_picker");
				} else {
					fragment.singlePicker = DatePickerDialog.newInstance(fragment, year, month, date, true);
					fragment.singlePicker.setVibrate(true);
					fragment.singlePicker.setCloseOnSingleTapDay(false);
					fragment.singlePicker.setYearRange(year, year + 1);
					fragment.singlePicker.show(fragment.getActivity().getSupportFragmentManager(), "target_date_picker");
				}
				break;
		}

		// Only list dialogs get buttons and are shown here; the date pickers were shown above.
		if (type <= 3) {
			builder.setNegativeButton(fragment.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which)
				{
					fragment.applySelection(type, which);
					dialog.dismiss();
				}
			};
			builder.setSingleChoiceItems(listAdapter, currentIndex, listener);
			builder.show();
		}
	}

	/**
	 * which is the index in the dialog list, so it maps back through the same list order. Example:
	 * in the leave type dialog, index 0 sets on duty (0), 1 sets on leave (4) and 2 sets out for
	 * work (5).
	 */
	public final void applySelection(int type, int which)
	{
		ArrayList<LeaveReason> reasons;
		switch (type) {
			case 1:
				// The mode only changes when it differs, which avoids a needless form reload.
				if (which == this.timeModeOptions.indexOf(this.getResources().getString(R.string.all_day)) && this.timeMode != 1) {
					this.setTimeMode(1);
				} else if (which == this.timeModeOptions.indexOf(this.getResources().getString(R.string.time_slot)) && this.timeMode != 2) {
					this.setTimeMode(2);
				}
				break;
			case 2:
				if (which == this.leaveTypeOptions.indexOf(this.getResources().getString(R.string.on_leave))) {
					this.setLeaveType(4);
				} else if (which == this.leaveTypeOptions.indexOf(this.getResources().getString(R.string.out_for_work))) {
					this.setLeaveType(5);
				} else if (which == this.leaveTypeOptions.indexOf(this.getResources().getString(R.string.on_duty))) {
					this.setLeaveType(0);
				}
				break;
			case 3:
				// Picks the reason list by the same leaveType rule the dialog used, so which
				// indexes the list the user saw.
				reasons = new ArrayList<>();
				if (this.leaveType == 4) {
					reasons = this.reasons;
				} else if (this.leaveType == 5) {
					reasons = this.outingReasons;
				}
				this.setReason(reasons.get(which).reasonId);
				break;
		}
	}

	/**
	 * Stores the mode, rebuilds that mode's field-code layout and reloads the form; the other
	 * mode's array keeps its last contents.
	 */
	public final void setTimeMode(int mode)
	{
		this.timeMode = mode;

		// Each row lists field codes: 1 time mode, 2 leave type, 3 reason, 4 remark,
		// 5/6 from/to date, 7 single date, 8 and above a time slot (index + 8)
		if (this.timeMode == 1) {
			// Reason and remark rows appear only for a non-zero leave type.
			if (this.leaveType > 0) {
				this.fullDayLayout = new int[][] {{1}, {2, 3}, {4}, {5, 6}, {}};
			} else {
				this.fullDayLayout = new int[][] {{1}, {2}, {5, 6}, {}};
			}
		} else if (this.timeMode == 2) {
			// The middle row is sized to the slot count, so timeSlots must be loaded before slot
			// mode is set; the empty last row only adds a closing separator.
			this.timeSlotLayout = new int[][] {{1, 7}, {}, {}};

			this.timeSlotLayout[1] = new int[this.timeSlots.size()];

			for (int i = 0; i < this.timeSlots.size(); i++) {
				this.timeSlotLayout[1][i] = i + 8;
			}
		}

		this.reloadForm();
	}

	/**
	 * An unchanged id does nothing. The reason text is updated in place without a reload, so
	 * reasonText must belong to the current form; an id found in neither list leaves the text as
	 * it was.
	 */
	public final void setReason(int reasonId)
	{
		if (reasonId != this.reasonId) {
			this.reasonId = reasonId;
			if (this.reasonId > 0) {
				ArrayList<LeaveReason> reasons = new ArrayList<>();
				if (this.leaveType == 4) {
					reasons = this.reasons;
				} else if (this.leaveType == 5) {
					reasons = this.outingReasons;
				}
				for (LeaveReason reasonOption : reasons) {
					if (reasonOption.reasonId == this.reasonId) {
						this.reasonText.setText(reasonOption.reason);
					}
				}
			} else {
				this.reasonText.setText("--");
			}
		}
	}

	public final void setLeaveType(int type)
	{
		// A new type clears the reason, since reason ids come from a list chosen by type. The
		// layout is then rebuilt so the reason and remark rows match the type.
		if (type != this.leaveType) {
			this.leaveType = type;
			this.setReason(0);
			this.setTimeMode(this.timeMode);
		}
	}

	/**
	 * Works on the fragment found under the tag NewApplyLeaveFragment, so the form rebuilds only
	 * when this fragment was added with that tag.
	 */
	public final void reloadForm()
	{
		// Detach and re-attach this fragment so its form view is rebuilt
		Fragment newFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("NewApplyLeaveFragment");
		androidx.fragment.app.FragmentTransaction ftr = this.getActivity().getSupportFragmentManager().beginTransaction();

		ftr.detach(newFragment);
		// Since androidx Fragment 1.3 a detach and attach in one transaction cancel out and keep
		// the old view: the detach goes first, on its own.
		ftr.commitNow();
		ftr = this.getActivity().getSupportFragmentManager().beginTransaction();
		ftr.attach(newFragment);
		// The attach is committed asynchronously; onCreateView then runs again and reads the
		// layout arrays set just before.
		ftr.commit();
	}

	/**
	 * Width fills the parent (-1) and height wraps the content (-2). The BELOW rule needs
	 * lastField to have an id already, which onCreateView sets before each call. The first field
	 * gets default parameters and sits at the top.
	 */
	public final void addFieldView(View newField, RelativeLayout container, RelativeLayout lastField)
	{
		if (lastField != null) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1, -2);
			param.addRule(RelativeLayout.BELOW, lastField.getId());
			container.addView(newField, param);
		} else {
			container.addView(newField);
		}
	}

	public final void hideKeyboard()
	{
		// Nothing is hidden when no view has focus.
		View currentFocus = this.getActivity().getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void onDateSet(DatePickerDialog fragment, int year, int month, int day)
	{
		String dateString;
		// The picker month is 0-based, hence the +1; the month and day are not zero-padded.
		if (fragment == this.startPicker) {
			dateString = year + "-" + (month + 1) + "-" + day;
			// A start date must pass the check against today. If the end date then fails against
			// the new start, it is moved to the start date.
			if (FileUtils.isValidDateOrder(this.todayDate, dateString)) {
				this.startDate = dateString;
				this.startDateText.setText(formatDate(this.startDate));
				if (!FileUtils.isValidDateOrder(this.startDate, this.endDate)) {
					this.endDate = this.startDate;
					this.endDateText.setText(formatDate(this.endDate));
				}
			} else {
				Toast.makeText(this.getActivity(), this.getString(R.string.invalid_start_date), Toast.LENGTH_SHORT).show();
			}
		}
		// These are separate if statements rather than else-if, but only one stored picker can
		// match.
		if (fragment == this.endPicker) {
			dateString = year + "-" + (month + 1) + "-" + day;
			if (FileUtils.isValidDateOrder(this.startDate, dateString)) {
				this.endDate = dateString;
				this.endDateText.setText(formatDate(this.endDate));
			} else {
				Toast.makeText(this.getActivity(), this.getString(R.string.invalid_date), Toast.LENGTH_SHORT).show();
			}
		}
		if (fragment == this.singlePicker) {
			dateString = year + "-" + (month + 1) + "-" + day;
			// A valid single date reloads that day's records; the response rebuilds the form, so
			// singleDateText is not updated here.
			if (FileUtils.isValidDateOrder(this.todayDate, dateString)) {
				this.singleDate = dateString;
				this.loadLeaveRecords();
			} else {
				Toast.makeText(this.getActivity(), this.getString(R.string.invalid_start_date), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the FileUtils.formatTimestamp output followed by the short weekday in parentheses,
	 * or an empty string if parsing fails. The numeric parse accepts the unpadded month and day
	 * that onDateSet produces.
	 */
	public final String formatDate(String dateString) {
		SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat newDateFormat = new SimpleDateFormat("(E)");

		Date date;
		String formatedDate = "";

		try {
			date = oldDateFormat.parse(dateString);
			formatedDate = FileUtils.formatTimestamp(new Timestamp(date.getTime()), app, false, false);
			formatedDate += newDateFormat.format(date);
		} catch (ParseException e) {}

		return formatedDate;
	}
}
