/*
 * Shows a teacher's stored notices in a filterable, pull-to-refresh list and opens a web fragment
 * for the tapped notice. onCreate resolves the account and school records from the fragment
 * arguments. onCreateView wires the three filter buttons, the list and the refresh control.
 * loadNotices then fills the shared notices list from the local database for the filter held in
 * filterType. A swipe calls onRefresh, which posts a request; its success and error listeners both
 * end by calling loadNotices again, so the list is drawn from the database rather than from the
 * server response.
 */
package app.calnolix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.util.FileUtils;
import com.android.volley.toolbox.JsonObjectRequest;
import app.model.Notice;
import app.model.StudentProfile;
import app.model.School;
import app.database.AccountDao;
import app.database.NoticeDao;
import app.database.TeacherDao;
import app.database.CustFlagStore;
import app.crypto.AesJsonCipher;
import app.api.request.EClassRequestBuilder;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

/**
 * A fragment representing a list of lanteRo-S list.
 */
public class LanteRoListFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	public int teacherId;
	public int accountId;
	public AccountDao teacherDb;
	public TeacherDao accountDb;
	public View rootView;
	public SwipeRefreshLayout swipeRefresh;
	public ListView noticeList;
	public ArrayList<Notice> notices;
	public NoticeAdapter adapter;
	public Button allButton;
	public Button processingButton;
	public Button completedButton;
	public CustFlagStore settingsDb;
	public View emptyView;
	public MyApplication application;
	public AesJsonCipher responseParser;
	public EClassRequestBuilder requestBuilder;
	public NoticeDao noticeDb;
	/**
	 * Loaded once in onCreate; onRefresh needs it to build the request body.
	 */
	public StudentProfile account;
	/**
	 * Loaded once in onCreate; onRefresh takes the server base address from its intranetUrl.
	 */
	public School teacher;
	/**
	 * 0 means all, 1 processing, 2 completed. It is kept here so the listeners and SaveNoticesTask
	 * reload the same filter the user last chose.
	 */
	public int filterType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onOptionsItemSelected would not receive the toolbar's home button.
		setHasOptionsMenu(true);  
        application = (MyApplication) getActivity().getApplicationContext();
        // The cipher is built once from the application's key. onRefresh passes it to the request
        // builder, and LanteRoResponseListener uses it to decrypt the reply.
        responseParser = new AesJsonCipher(application.getAesKey());
        teacherDb = new AccountDao(getActivity());
        noticeDb = new NoticeDao(getActivity());
        accountDb = new TeacherDao(application);
        
        requestBuilder = new EClassRequestBuilder();
        
		Bundle bundle = this.getArguments();
		// With no arguments both IDs stay 0, and the lookups below run with 0.
		if (bundle != null) {
			accountId = bundle.getInt("AppAccountID");
			teacherId = bundle.getInt("AppTeacherID");
		}
		// account is looked up by accountId first because teacher is looked up by account.room.
		// teacher.intranetUrl later supplies the server base in onRefresh.
		account = accountDb.getTeacherByAccountId(accountId);
		teacher = teacherDb.getSchoolByCode(account.room);
		filterType = 0;
		notices = new ArrayList<Notice>();
		// The view is inflated here, before any list exists, because onCreateView adds it as the
		// list footer and updateEmptyView toggles a child inside it.
		emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_list_item, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_lantero_s, container, false);
		
		allButton = (Button) rootView.findViewById(R.id.b_enotices_all);
		processingButton = (Button) rootView.findViewById(R.id.b_enotices_processing);
		completedButton = (Button) rootView.findViewById(R.id.b_enotices_completed);
		
		// set up toolbar
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.lantero_s);
		AppUtils.setupToolbar((AppCompatActivity)getActivity(), 
					toolbar, 
					R.drawable.ic_menu_white_24dp, 
					true);
		
		// "All" starts highlighted to match filterType 0, which onCreate sets.
		allButton.setBackgroundResource(R.color.light_grey);
		allButton.setTextColor(getResources().getColor(R.color.black));
		allButton.setOnClickListener(this);
		processingButton.setOnClickListener(this);
		completedButton.setOnClickListener(this);
		
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.notices_swipe_refresh);
		noticeList = (ListView) rootView.findViewById(R.id.lv_enotices_list);
		final View emptyHeader = getActivity().getLayoutInflater().inflate(R.layout.list_empty_header, null);
		// The header cannot be selected and shifts every adapter position by one; onItemClick has
		// to undo that shift.
		noticeList.addHeaderView(emptyHeader, null, false);
		noticeList.addFooterView(emptyView, null, false);
		noticeList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh stays enabled only while the first child's top is at or below
				// the list's top edge. For example, a row top of -40 disables it, so a downward
				// pull scrolls the list back instead of starting a refresh.
				int topRowVerticalPosition = (noticeList == null || noticeList.getChildCount() == 0) ? 0 : noticeList.getChildAt(0).getTop();
				swipeRefresh.setEnabled(topRowVerticalPosition >= 0);

			}
		});

		// The adapter keeps this same notices list, so the clear and addAll calls in loadNotices
		// update it in place.
		adapter = new NoticeAdapter(notices);
		noticeList.setAdapter(adapter);

		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
			String time = Long.valueOf(System.currentTimeMillis() / 1000).toString();
			
			Bundle args = new Bundle();
			
			// Positions count the header row. Tapping the first notice gives arg2 = 1, which maps
			// to notices index 0.
			String signUrl = notices.get(arg2-1).signUrl;
			// The language parameter is joined with "&", so the stored SignURL is expected to
			// carry a query string already.
			args.putString("SignURL", signUrl + "&parLang=" + FileUtils.getLanguage());
			args.putInt("AppNoticeID", notices.get(arg2-1).noticeId);
			args.putInt("AppAccountID", accountId);
			args.putInt("AppTeacherID", teacherId);
			Fragment fragment = new LanteRoWebFragment();
			fragment.setArguments(args);
			
			String cookieTag = "lantero_s_webview";
			application.setSessionCookie(cookieTag);
			
			androidx.fragment.app.FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
		    FileUtils.setupTransaction(fragmentManager);
		    // The web fragment is added rather than replacing this one, so with the back-stack
		    // entry, Back returns to this list with its state intact.
		    fragmentManager.add(R.id.fl_main_container, fragment, null);
		    fragmentManager.addToBackStack((String) null);
		    fragmentManager.commit();

			}
		});
		
		// The first load reads only the local database; nothing in this class contacts the server
		// until the user swipes.
		loadNotices(0);
		
		swipeRefresh.setOnRefreshListener(this);
	    swipeRefresh.setColorSchemeResources(R.color.loading_color_1, 
	                R.color.loading_color_2,
	                R.color.loading_color_3,
	                R.color.loading_color_4);
		updateEmptyView();
		return rootView;
	}

	/**
	 * Rebuilds the shown list from the local notices table for one filter type, then refreshes the
	 * adapter, the spinner and the empty marker. It runs on the calling thread, and the shown
	 * callers all run on the main thread.
	 */
	public final void loadNotices(int type) {
		// The list is cleared before the query, so a type other than 0 to 2 (no query) leaves the
		// list empty.
		notices.clear();
		ArrayList<Notice> newNotices = new ArrayList<Notice>();
		String query = null;
		switch (type) {
			case 0:																// All
				query = AppUtils.concat("SELECT * FROM notices WHERE AppTeacherID = ", teacherId,
						" ORDER BY DateStart DESC,Title ASC ");
				break;
			case 1:																// Processing
				query = AppUtils.concat("SELECT * FROM notices WHERE AppTeacherID = ", teacherId,
						"  AND AllStudents != SignedStudents ORDER BY DateStart DESC,Title ASC ");
				break;
			case 2:																// Completed
				// The Completed filter excludes AllStudents = -1. For example, 30/30 counts as
				// completed, 30/28 counts as processing, and -1/-1 matches neither filter.
				query = AppUtils.concat("SELECT * FROM notices WHERE AppTeacherID = ", teacherId,
						" AND AllStudents = SignedStudents AND AllStudents!=-1  ORDER BY DateStart DESC,Title ASC ");
				break;
			default:
				break;
		}
		if (query != null) {
			// The database is opened with the stored key for each load and closed again below, so
			// no connection stays open between loads.
			noticeDb.openDatabase(noticeDb.encryptionKey);
			Cursor cursor = noticeDb.database.rawQuery(query, null);
			// moveToFirst returns false when no rows match, which skips the loop and leaves
			// newNotices empty.
			if (cursor.moveToFirst()) {
				do {
					int appNoticeId = cursor.getInt(cursor.getColumnIndex("AppNoticeID"));
					int intranetNoticeId = cursor.getInt(cursor.getColumnIndex("IntranetNoticeID"));
					int appTeacherId = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
					String title = AppUtils.getColumnString(cursor, "Title");
					String noticeNumber = AppUtils.getColumnString(cursor, "NoticeNumber");
					String signUrl = AppUtils.getColumnString(cursor, "SignURL");
					Timestamp dateStart = AppUtils.getTimestamp(cursor, "DateStart");
					Timestamp dateEnd = AppUtils.getTimestamp(cursor, "DateEnd");
					int allStudents = cursor.getInt(cursor.getColumnIndex("AllStudents"));
					int signedStudents = cursor.getInt(cursor.getColumnIndex("SignedStudents"));
					newNotices.add(new Notice(appNoticeId, title, noticeNumber, appTeacherId, intranetNoticeId,
							dateStart, dateEnd, signUrl, allStudents, signedStudents));
				} while (cursor.moveToNext());
			}
			cursor.close();
			noticeDb.closeDatabase();
		}
		notices.addAll(newNotices);
		adapter.notifyDataSetChanged();
		// This stops the refresh spinner. It is done here because loadNotices is the final step of
		// both the success path and the error path that start in onRefresh.
		swipeRefresh.setRefreshing(false);
		updateEmptyView();
	}
	
	@Override
	public void onRefresh() {
		
		// The session ID for this account is fetched again on each refresh.
		String sessionId = MyApplication.getSessionId(accountId, application);
		
		JSONObject jsonParam = new JSONObject();
		
		jsonParam = requestBuilder.getNoticesRequest(account, responseParser, sessionId);
		
		// teacher.intranetUrl is used as the server base, so it must end with a path separator for this
		// join.
		String baseUrl = teacher.intranetUrl + "eclassappapi/index.php";
		
		String url = baseUrl;
		
		// In Volley, method code 1 is POST. The response is handled by LanteRoResponseListener and
		// a failure by LanteRoErrorListener.
		JsonObjectRequest request = new JsonObjectRequest
						(	1,
							url,
							jsonParam, 
							new LanteRoResponseListener(this), 
							new LanteRoErrorListener(this));
		
		// The first attempt times out after 20 000 ms and one retry is allowed. Volley grows the
		// timeout by timeout × multiplier, so the retry waits 40 000 ms.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 1, 1.0F));
		AppUtils.addToRequestQueue(application, request);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCheckedMenuItem(7, 0);
    }
	
	/**
	 * The empty marker lives inside the list footer, so it appears below the header only when no
	 * notice is loaded.
	 */
	public void updateEmptyView() {
		View emptyItem = emptyView.findViewById(R.id.empty_list_item);
		if (notices.isEmpty()) {
			emptyItem.setVisibility(View.VISIBLE);
		}
		else {
			emptyItem.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch(item.getItemId()){
	   	  // The home button, which setupToolbar set up with the menu icon, closes the activity's
	   	  // drawer instead of navigating up.
	   	  case android.R.id.home:
		  	((MainActivity) getActivity()).closeDrawer();
		  	return true;
	   }
	   // Returning false lets other handlers process any remaining menu items.
	   return false;
	}

	/**
	 * Caches one row's view lookups. getView stores it in the row's tag so that reused rows skip
	 * findViewById.
	 */
	public class NoticeViewHolder {
		public TextView titleView;
		public TextView numberView;
		public TextView timeView;
		public TextView allStudentsView;
		public TextView signedStudentsView;
		public TextView countView;
		public RelativeLayout rowLayout;
	}

	public class NoticeAdapter extends BaseAdapter {

		/**
		 * Java runs the field initializer below before this body, so items ends up as the list
		 * that was passed in, held by reference.
		 */
		public NoticeAdapter(ArrayList<Notice> items) {
			this.items = items;
		}

		public ArrayList<Notice> items = new ArrayList<Notice>();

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
			// Each row's ID is simply its position, so IDs are not stable once a reload changes
			// the order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			NoticeViewHolder holder;
			// convertView is null only for a newly created row; otherwise the recycled row's
			// holder is reused, and every field below must be reset.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.lantero_s_list_item, parent, false);
				holder = new NoticeViewHolder();
				holder.numberView = (TextView) convertView.findViewById(R.id.tv_enotices_item_number);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_enotices_item_title);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_enotices_item_time);
				ImageView bell = (ImageView) convertView.findViewById(R.id.tv_enotices_icon_deadline);
				holder.allStudentsView = (TextView) convertView.findViewById(R.id.tv_enotices_allstudents);
				holder.signedStudentsView = (TextView) convertView.findViewById(R.id.tv_enotices_signedstudents);
				holder.countView = (TextView) convertView.findViewById(R.id.textView1);
				holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl_enotices_item_layout);
				convertView.setTag(holder);
			} else {
				holder = (NoticeViewHolder) convertView.getTag();
			}
			
			holder.numberView.setText(items.get(position).noticeNumber);
			holder.titleView.setText(items.get(position).label);
			// Only the end date is shown, in the form 2024-05-31.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			holder.timeView.setText(formatter.format(items.get(position).endDate));
			int student = items.get(position).allStudents;
			int signed = items.get(position).signedStudents;
			
			// AllStudents = -1 hides all three count views, for example for a notice stored with
			// no student totals.
			if (student == -1) {
				holder.allStudentsView.setVisibility(View.GONE);
				holder.signedStudentsView.setVisibility(View.GONE);
				holder.countView.setVisibility(View.GONE);
			} else {
				holder.allStudentsView.setVisibility(View.VISIBLE);
				holder.signedStudentsView.setVisibility(View.VISIBLE);
				holder.countView.setVisibility(View.VISIBLE);
				holder.allStudentsView.setText("" + student);
				holder.signedStudentsView.setText("" + signed);
			}
			// A count pair that differs, such as 30 total and 12 signed, gets red styling. A
			// matching pair, such as 30/30, gets black and gray.
			if (signed != student) {
				holder.signedStudentsView.setBackgroundResource(R.drawable.enotices_signedstudents);
				holder.signedStudentsView.setTextColor(getResources().getColor(R.color.red));
				holder.timeView.setTextColor(getResources().getColor(R.color.red));
				holder.rowLayout.setBackgroundResource(R.drawable.onclick_effect_selector);
			} else {
				holder.signedStudentsView.setBackgroundResource(R.drawable.enotices_allstudents);
				holder.signedStudentsView.setTextColor(getResources().getColor(R.color.black));
				holder.timeView.setTextColor(getResources().getColor(R.color.gray));
				holder.rowLayout.setBackgroundResource(R.drawable.onclick_effect_selector_enotices);
			}
			
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// A null entry makes its row unclickable; any other entry falls back to the default.
			if ((Notice) items.get(position) == null)
				return false;
			else
				return super.isEnabled(position);
		}
	}

	@Override
	public void onClick(View v) {
		// All three tabs are first reset to the unselected style so that only the clicked one is
		// highlighted afterwards.
		allButton.setBackgroundResource(R.color.actionbar_color);
		allButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
		processingButton.setBackgroundResource(R.color.actionbar_color);
		processingButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
		completedButton.setBackgroundResource(R.color.actionbar_color);
		completedButton.setTextColor(getResources().getColor(R.color.tab_text_blue));
		v.setBackgroundResource(R.color.light_grey);
		((Button) v).setTextColor(getResources().getColor(R.color.black));
		// Any other view ID leaves filterType unchanged, and the current filter is reloaded.
		switch (v.getId()) { 
		case R.id.b_enotices_all:
			filterType = 0;
			break;
		case R.id.b_enotices_processing:
			filterType = 1;
			break;
		case R.id.b_enotices_completed:
			filterType = 2;
			break;
	   }
	   loadNotices(filterType);
	   adapter.notifyDataSetChanged();
	   updateEmptyView();
	}
	
	
}
