/*
 * Lists a teacher's circular notices with pull-to-refresh and per-notice signing status.
 * onCreate(Bundle) loads the teacher and school from local tables, and onViewCreated first fills
 * the list from the local store through LoadNoticesTask, choosing which circulars by pageStatus.
 * When pageStatus is 0 it then fetches from the school's server in loadNotices, whose encrypted
 * response is decrypted and parsed. Non-empty results go to SaveNoticesTask for storage, and then
 * the parent pager, if it is a LanteroListFragment2, refreshes. Tapping a row opens
 * LanteroWebFragment with the notice's sign URL, and its callback refetches after signing.
 */
package app.lantero;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.FileUtils;

import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.crypto.AesJsonCipher;
import app.api.request.EClassRequestBuilder;
import app.database.AccountDao;
import app.database.CircularDao;
import app.database.TeacherDao;
import app.model.Circular;
import app.model.StudentProfile;
import app.model.School;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanteroListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	public MyApplication app;

	public EClassRequestBuilder apiClient;
	public AesJsonCipher jsonParser;
	public AccountDao dataHelper;
	public TeacherDao teacherDao;
	public CircularDao circularDao;

	public View rootView;
	public View emptyFooter;
	public SwipeRefreshLayout refreshLayout;
	public ListView listView;

	public int accountId;
	public int teacherId;
	public int pageStatus;

	public School school;
	public StudentProfile teacher;

	public ArrayList<Circular> notices;
	public NoticeAdapter adapter;

	/**
	 * Does nothing unless fragment.v is an LanteroListFragment2. Otherwise it refreshes that pager
	 * and re-syncs its tabs with it.
	 */
	public static void refreshParentList(LanteroListFragment fragment) {
		Fragment parent = fragment.getParentFragment();
		MyApplication.isDebugBuild();
		if (parent instanceof LanteroListFragment2) {
			MyApplication.isDebugBuild();
			LanteroListFragment2 frag = (LanteroListFragment2) parent;
			frag.pagerAdapter.refresh();
			FileUtils.updateTabs(frag.mContext, frag.tabLayout);
		}
	}

	public LanteroListFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lantero_new, container, false);

		refreshLayout = rootView.findViewById(R.id.circular_swipe_refresh);
		listView = rootView.findViewById(R.id.lv_lantero_list);
		View header = getActivity().getLayoutInflater().inflate(R.layout.list_empty_header, null);
		emptyFooter = getActivity().getLayoutInflater().inflate(R.layout.empty_list_item, null);
		// The header is not selectable and takes list position 0, so click positions run one ahead
		// of indexes into notices.
		listView.addHeaderView(header, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The top of the first visible child is 0 or more only when the list is scrolled
				// to its very top. Pull-to-refresh is enabled only then, so pulling down elsewhere
				// scrolls the list. An empty list counts as 0, which enables it.
				int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?  0 : listView.getChildAt(0).getTop();
				refreshLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});

		// The adapter holds the same list object as notices, not a copy. Loads must clear and
		// refill that list rather than replace it. notices is created in onCreate(Bundle), which must run
		// first.
		adapter = new NoticeAdapter(notices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Seconds since the epoch, truncated from milliseconds.
				String time = (Long.valueOf(System.currentTimeMillis()/1000)).toString();

				Bundle bundle = new Bundle();
				FileUtils.getLanguage();
				// Tapping the first notice gives i = 1 and reads notices.get(0), because of the
				// header. The URL gains "&parLang=zh_TW&time=" plus the seconds value.
				bundle.putString("SignURL", notices.get(i-1).signUrl + "&parLang=zh_TW&time=" + time);
				bundle.putInt("AppNoticeID", notices.get(i-1).circularId);
				bundle.putInt("AppAccountID", accountId);
				bundle.putInt("AppTeacherID", teacherId);

				LanteroWebFragment fragment = new LanteroWebFragment();
				fragment.setArguments(bundle);
                // After a notice is signed, the list is fetched again from the server so its
                // signed state is updated.
                fragment.callback = new LanteroWebFragment.SignCallback(){
                    @Override
                    public void onSigned() {
                        MyApplication.isDebugBuild();
                        loadNotices();
                    }
                };
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				FileUtils.setupTransaction(ft);
				// The web screen is added over the list rather than replacing it. With the back
				// stack entry, back returns to this list.
				ft.add(R.id.fl_main_container, fragment, "lanteRoWebViewFragment");
				ft.addToBackStack((String) null);
				ft.commit();
			}
		});
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.loading_color_1,
				R.color.loading_color_2,
				R.color.loading_color_3,
				R.color.loading_color_4);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplicationContext();
		// One cipher, keyed with the application's AES key, both builds the request and decrypts
		// the response in loadNotices.
		jsonParser = new AesJsonCipher(app.getAesKey());
		dataHelper = new AccountDao(getActivity());
		teacherDao = new TeacherDao(getActivity());
		circularDao = new CircularDao(getActivity());
		apiClient = new EClassRequestBuilder();

		Bundle bundle = getArguments();
		// Without arguments, the IDs and pageStatus stay 0. That selects all circulars and the
		// server fetch.
		if (bundle != null) {
			accountId = bundle.getInt("AppAccountID");
			teacherId = bundle.getInt("AppTeacherID");
			pageStatus = bundle.getInt("PageStatus");
		}
		teacher = teacherDao.getTeacherById(teacherId);
		// The teacher's room value is used as the school code; the school's intranet URL later
		// forms the API address.
		school = dataHelper.getSchoolByCode(teacher.room);

		notices = new ArrayList<Circular>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LoadNoticesTask loadTask = new LoadNoticesTask(this);
		// The local store is always read first so the list fills at once. Only pageStatus 0 also
		// goes to the server.
		loadTask.execute();

		if (pageStatus == 0){
			this.loadNotices();
		}
	}

	public static class LoadNoticesTask extends AsyncTask<Void, String, ArrayList<Circular>> {

		private final LanteroListFragment owner;

		public LoadNoticesTask(LanteroListFragment fragment) {
			owner = fragment;
		}

		/**
		 * Runs on a background thread and reads the owner's fields directly.
		 */
		protected ArrayList<Circular> doInBackground(Void... params) {
			ArrayList<Circular> loadedList = null;

			// 0 loads every circular for the teacher. 1 and 2 call loadCirculars with 0 and 1 as
			// the second argument. Any other status gives an empty list.
			switch (owner.pageStatus){
				case 0:
					MyApplication.isDebugBuild();
					loadedList = owner.circularDao.loadAllCirculars(owner.teacherId);
					break;
				case 1:
					MyApplication.isDebugBuild();
					loadedList = owner.circularDao.loadCirculars(owner.teacherId, 0, -1);
					break;
				case 2:
					MyApplication.isDebugBuild();
					loadedList = owner.circularDao.loadCirculars(owner.teacherId, 1, -1);
					break;
				default:
					loadedList = new ArrayList<>();
					break;
			}

			return loadedList;
		}

		@Override
		protected void onPostExecute(ArrayList<Circular> list) {
			super.onPostExecute(list);
			// The refill happens on the main thread. The adapter is notified, and the refresh
			// spinner is stopped.
			owner.notices.clear();
			owner.notices.addAll(list);
			LanteroListFragment.getAdapter(owner).notifyDataSetChanged();
			LanteroListFragment.getRefreshLayout(owner).setRefreshing(false);

			ListView listView = owner.listView;
			// The empty-message footer is attached only once, on the first load, and is reused
			// afterwards. Its item is visible only when notices is empty; for example, 0 notices
			// shows it and 3 hide it.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(owner.emptyFooter, null, false);
			}
			owner.emptyFooter.findViewById(R.id.empty_list_item).setVisibility(owner.notices.isEmpty()
					? View.VISIBLE : View.GONE);
		}
	}

	public class NoticeAdapter extends BaseAdapter {

		/**
		 * The initial empty list is replaced in the constructor, so the adapter reads whatever
		 * list it was given.
		 */
		public ArrayList<Circular> notices = new ArrayList<Circular>();

		public NoticeAdapter(ArrayList<Circular> list){
			notices = list;
		}

        @Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Object getItem(int i) {
			return notices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the item ID.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeViewHolder holder;
			// New rows are inflated and their views cached in a holder on the tag. Recycled rows
			// reuse that holder instead of looking the views up again.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.lantero_list_item, parent, false);

				holder = new NoticeViewHolder();
				holder.numberText = (TextView)convertView.findViewById(R.id.tv_lantero_item_number);
				holder.titleText = (TextView)convertView.findViewById(R.id.tv_lantero_item_title);
				holder.timeText = (TextView)convertView.findViewById(R.id.tv_lantero_item_time);

				holder.signIcon = convertView.findViewById(R.id.iv_lantero_item_sign_icon);
				holder.signText = convertView.findViewById(R.id.tv_lantero_item_sign_text);
				holder.signedText = convertView.findViewById(R.id.tv_lantero_item_signed_text);
				holder.expiredText = convertView.findViewById(R.id.tv_lantero_item_expired_text);

				convertView.setTag(holder);
			} else {
				holder = (NoticeViewHolder) convertView.getTag();
			}

			holder.numberText.setText(notices.get(position).circularNumber);
			holder.titleText.setText(notices.get(position).label);
			holder.timeText.setText(FileUtils.formatTimestamp(notices.get(position).startDate, getActivity(), false, true));
			// A count of exactly 1 means signed, and any other value means unsigned.
			// allowLateSigning likewise must be 1.
			Boolean isSigned = notices.get(position).count == 1 ? true : false;
			Boolean isLateSignable = notices.get(position).allowLateSigning == 1 ? true : false;
			Date expiredDate = notices.get(position).endDate;

			Date now = new Date();
			// The end date compares with today by local year, month and day. A notice is expired
			// only if its end time is past and not on today's date. For example, ending today at
			// 09:00 with now at 15:00 gives before(now) true and isToday true, so it is not
			// expired.
			Boolean isToday = now.getYear() == expiredDate.getYear()
					&& now.getMonth() == expiredDate.getMonth()
					&& now.getDate() == expiredDate.getDate();
			Boolean isExpired = expiredDate.before(now) && !isToday;

			// Signed rows show only the signed text. Expired rows that allow late signing show an
			// alert pen with "expired" text. Expired rows that don't show only the expired text.
			// Unexpired unsigned rows show the sign prompt. Each branch sets all four views
			// because rows are recycled.
			if (isSigned) {
                holder.signIcon.setVisibility(View.GONE);
                holder.signText.setVisibility(View.GONE);
				holder.signedText.setVisibility(View.VISIBLE);
				holder.expiredText.setVisibility(View.GONE);
			} else if (isLateSignable) {
				if (isExpired) {
                    holder.signIcon.setVisibility(View.VISIBLE);
                    holder.signIcon.setImageResource(R.drawable.icon_sign_pen_alert);
                    holder.signText.setVisibility(View.VISIBLE);
                    holder.signText.setText(getString(R.string.expired));
                    holder.signText.setTextColor(getResources().getColor(R.color.expired_color));
					holder.signedText.setVisibility(View.GONE);
					holder.expiredText.setVisibility(View.GONE);
				} else {
                    showUnsignedState(holder);
				}
			} else {
				if (isExpired) {
					holder.signIcon.setVisibility(View.GONE);
					holder.signText.setVisibility(View.GONE);
					holder.signedText.setVisibility(View.GONE);
					holder.expiredText.setVisibility(View.VISIBLE);
				} else {
					showUnsignedState(holder);
				}
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows whose list entry is null cannot be clicked.
			if (getItem(position) == null){
				return false;
			}
			return super.isEnabled(position);
		}

        /**
         * Shows the pen icon and "sign" text in the unsigned color, and hides the signed and
         * expired texts.
         */
        public final void showUnsignedState(NoticeViewHolder holder) {
            holder.signIcon.setVisibility(View.VISIBLE);
            holder.signIcon.setImageResource(R.drawable.icon_sign_pen);
            holder.signText.setVisibility(View.VISIBLE);
            holder.signText.setText(getString(R.string.sign));
            holder.signText.setTextColor(getResources().getColor(R.color.unsigned_color));
            holder.signedText.setVisibility(View.GONE);
            holder.expiredText.setVisibility(View.GONE);
        }
	}

    public class NoticeViewHolder {
		public TextView numberText;
		public TextView titleText;
		public TextView timeText;
		public ImageView signIcon;
		public TextView signText;
		public TextView signedText;
		public TextView expiredText;
	}

	@Override
	public void onRefresh() {
		loadNotices();
	}

	/**
	 * Rereads the local store into the list, the same step onViewCreated starts with.
	 */
	public void startLoadTask() {
		LoadNoticesTask loadTask = new LoadNoticesTask(this);
		loadTask.execute();
	}

	public void loadNotices() {
		String sessionToken = MyApplication.getSessionId(accountId, app);
		// The session ID for this account goes into a request built for this teacher and encrypted
		// with jsonParser.
		final JSONObject request = apiClient.getCircularListRequest(teacher, jsonParser, sessionToken);

		// The request is POSTed to the school's intranet URL joined with "eclassappapi/index.php".
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, AppUtils.buildUrl(new StringBuilder(), school.intranetUrl, "eclassappapi/index.php"), request,
				new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject responseJson = (JSONObject) response;
                        try {
                            JSONObject result = jsonParser.decryptResponse(responseJson);
                            result.toString();
                            MyApplication.isDebugBuild();
                            // The decrypted body must hold Result.eCircular as an array. Each
                            // element becomes a Circular tagged with this teacher's ID.
                            JSONArray circulars = result.getJSONObject("Result").getJSONArray("eCircular");

                            ArrayList<Circular> circularList = new ArrayList<>();
                            for (int i = 0; i < circulars.length(); i++) {
                                JSONObject circularObj = circulars.getJSONObject(i);
                                Circular circular = new Circular(teacherId, circularObj);

                                MyApplication.isDebugBuild();
                                circularList.add(circular);
                            }

                            // Only a non-empty result is saved, so an empty reply leaves the
                            // stored circulars as they were, and the parent is still refreshed.
                            if (circularList.size() > 0) {
                                new SaveNoticesTask(LanteroListFragment.this, circularList).execute();
                            } else {
                                refreshParentList(LanteroListFragment.this);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is logged, and the parent still refreshes from
                            // what is stored.
                            e.printStackTrace();
                            refreshParentList(LanteroListFragment.this);
                        }

                        // This runs on every reply, but notices itself is not changed here; the
                        // list changes only when the local store is reread.
                        getAdapter(LanteroListFragment.this).notifyDataSetChanged();
                    }},
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error){
				// A network error also refreshes the parent, so the pager redraws from stored
				// data.
				refreshParentList(LanteroListFragment.this);

			}
		});

		// Each attempt waits up to 20 000 ms, with Volley's default retry count and backoff.
		req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.addToRequestQueue(app, req);
	}

	/**
	 * Static accessors used by LoadNoticesTask to reach the adapter and refresh layout.
	 */
	public static SwipeRefreshLayout getRefreshLayout(LanteroListFragment fragment) {
		return fragment.refreshLayout;
	}

	public static NoticeAdapter getAdapter(LanteroListFragment fragment) {
		return fragment.adapter;
	}

    @Override
    public void onResume(){
        super.onResume();
    }
}
