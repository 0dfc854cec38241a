/*
 * Builds a static about screen showing the app icon, name, help text and installed version. The
 * fragment lifecycle runs onCreate before onCreateView, so onCreate caches the application object
 * and applies its locale first. onCreateView then inflates the layout, styles the toolbar with
 * that cached object and fills in the text. The toolbar's home button opens the host's navigation
 * drawer, and each resume calls the host's selectDrawerItem. Both of these cast the host activity
 * to MainActivity, so the fragment only works inside that activity.
 */
package app.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

public class AboutUsFragment extends Fragment {
	public View rootView;
	public MyApplication app;

	public ImageView appIcon;
	public TextView appNameView;
	public TextView versionView;
	public TextView helpView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dhl_activity_about_us, container, false);

		// widget
		appIcon = (ImageView) rootView.findViewById(R.id.appIcon);
		appNameView = (TextView) rootView.findViewById(R.id.appName);
		versionView = (TextView) rootView.findViewById(R.id.versionTextView);
		helpView = (TextView) rootView.findViewById(R.id.help_textview);
		rootView.findViewById(R.id.phoneView);
		rootView.findViewById(R.id.emailView);

		// app bar
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.about_us));
		// app was set in onCreate, which the lifecycle runs before this method, so it is already
		// assigned here.
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_menu_white_24dp, true);

		// app data
		String appName = getString(R.string.app_name);
		String helpMsg = getString(R.string.about_us_reminder);

		// set data
		appIcon.setImageResource(R.drawable.teacher_app_icon_100);
		appNameView.setText(appName);
		helpView.setText(helpMsg);

		PackageInfo pInfo = null;
		try {
			// Flags of 0 ask only for the basic package record of this app itself; versionName
			// comes from the installed package.
			pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		String label = getString(R.string.version);
		// If R.string.version reads Version and versionName is 2.1, the text shown is "Version:
		// 2.1".
		String versionText = label + ": " + version;
		versionView.setText(versionText);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).selectDrawerItem(23, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home id is the navigation icon that setupToolbar placed on the toolbar; returning
		// true marks the click as handled, and any other item returns false so others may handle
		// it.
		case android.R.id.home:
			MainActivity mainActy = (MainActivity) getActivity();
			mainActy.openDrawer();
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment is not offered menu events, and onOptionsItemSelected would
		// never see the toolbar home click.
		setHasOptionsMenu(true);
		// The cast succeeds only when the application object is a MyApplication; otherwise it
		// throws ClassCastException.
		app = (MyApplication) getActivity().getApplicationContext();

		FileUtils.applyLocale(app);
	}
}
