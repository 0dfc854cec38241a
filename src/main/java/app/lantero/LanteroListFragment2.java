/*
 * Shows a toolbar over a three-tab pager of list fragments for one teacher and account. onCreate
 * reads the IDs from the arguments and resolves the teacher and the tab labels. onCreateView then
 * builds the pager, whose adapter creates each page from those IDs plus the page position, passed
 * as "PageStatus". The adapter's refresh makes each page the pager currently holds restart its
 * load task, and every pager update re-styles the tabs.
 */
package app.lantero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.AccountDao;
import app.database.TeacherDao;
import app.model.StudentProfile;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.util.FileUtils;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Three tabs over one pager. Each page is an LanteroListFragment for the same account and teacher,
 * and pages differ only in "PageStatus".
 */
public class LanteroListFragment2 extends Fragment {
	/**
	 * Application context taken from the activity in onCreate; the toolbar and tab styling use it.
	 */
	public MyApplication mContext;
	public TeacherDao teacherDao;
	public AccountDao accountDao;

	public TabAdapter pagerAdapter;
	public StudentProfile teacher;

	/**
	 * Both stay 0 when no arguments bundle is given, and are copied into each page's arguments.
	 */
	public int accountID, teacherID;
	/**
	 * Tab titles are resolved in onCreate, which runs before onCreateView builds the pager that
	 * asks for them.
	 */
	public String allString, signedString, unSignedString;
	public TabLayout tabLayout;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lantero_view_pager, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs);

		toolbar.setTitle(getString(R.string.lantero));
		FileUtils.styleToolbar(mContext, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		// The adapter keeps the tab layout so it can pass it to FileUtils.updateTabs again after each pager update.
		pagerAdapter = new TabAdapter(getChildFragmentManager(), tabLayout);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		return view;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onOptionsItemSelected would not receive the toolbar's home button.
		setHasOptionsMenu(true);
		Bundle args = this.getArguments();
		if (args != null) {
			accountID = args.getInt("AppAccountID");
			teacherID = args.getInt("AppTeacherID");
		}
		mContext = (MyApplication) getActivity().getApplicationContext();

		accountDao = new AccountDao(getActivity());
		teacherDao = new TeacherDao(getActivity());

		// The next line reads teacher.room, so this lookup is expected to find a stored teacher
		// for teacherID.
		teacher = teacherDao.getTeacherById(teacherID);
		accountDao.getSchoolByCode(teacher.room);
		allString = getString(R.string.all);
		signedString = getString(R.string.signed);
		unSignedString = getString(R.string.unsigned);
	}

	/**
	 * Each time the fragment returns to the foreground, it marks navigation entry (3, 0) as
	 * checked in the host MainActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCheckedMenuItem(3, 0);
	}


	/**
	 * Only the home button is handled: it closes the host activity's drawer and consumes the
	 * event. Any other item returns false so it is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				((MainActivity) getActivity()).closeDrawer();
				break;
			default:
				return false;
		}

		return true;
	}


	/**
	 * Pages are created on demand through the child fragment manager. Positions 0, 1 and 2 map to
	 * the all, unsigned and signed titles.
	 */
	public class TabAdapter extends FragmentPagerAdapter {
		public TabLayout tabLayout;

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			FileUtils.updateTabs(mContext, tabLayout);
		}

		public TabAdapter(FragmentManager fm, TabLayout tabLayout) {
			super(fm);
			this.tabLayout = tabLayout;
		}

		/**
		 * Every page asked about afterwards reloads its list, see getItemPosition.
		 */
		public void refresh() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built here only when the pager has none for this position;
			// afterwards the existing one is reused.
			Fragment fragment = new LanteroListFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("AppAccountID", accountID);
			bundle.putInt("AppTeacherID", teacherID);
			// The page uses its position as its status filter; for example, position 2 (the signed
			// tab) gets PageStatus 2.
			bundle.putInt("PageStatus", position);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return allString;
				case 1:
					return unSignedString;
				case 2:
					return signedString;
			}
			return "";
		}

		@Override
		public int getItemPosition(Object object) {
			if (object instanceof LanteroListFragment) {
				((LanteroListFragment) object).startLoadTask();
			}
			// -1 is POSITION_UNCHANGED, so after notifyDataSetChanged each existing page stays in
			// place and reloads its own data through startLoadTask instead of being recreated.
			return -1;
		}
	}
}
