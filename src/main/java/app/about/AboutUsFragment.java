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

import common.ui.AppUtils;
import common.util.FileUtils;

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
		toolbar.setTitle(c(R.string.about_us));
		FileUtils.styleToolbar(app, toolbar);
		AppUtils.setupToolbar((AppCompatActivity) k(), toolbar, R.drawable.ic_menu_white_24dp, true);

		// app data
		String appName = c(R.string.app_name);
		String helpMsg = c(R.string.about_us_reminder);

		// set data
		appIcon.setImageResource(R.drawable.teacher_app_icon_100);
		appNameView.setText(appName);
		helpView.setText(helpMsg);

		PackageInfo pInfo = null;
		try {
			pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		String label = c(R.string.version);
		String versionText = label + ": " + version;
		versionView.setText(versionText);

		return rootView;
	}

	@Override
	public void l0() {
		super.l0();
		((MainActivity) k()).selectDrawerItem(23, 0);
	}

	@Override
	public boolean a(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			MainActivity mainActy = (MainActivity) k();
			mainActy.openDrawer();
			return true;
		}
		return false;
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		c(true);
		app = (MyApplication) k().getApplicationContext();

		FileUtils.applyLocale(app);
	}
}
