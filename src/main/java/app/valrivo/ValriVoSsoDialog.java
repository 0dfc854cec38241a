/*
 * Shows a list dialog whose first three items open three web pages through single sign-on for the
 * teacher named in the arguments. Each item looks up a stored SSO parameter in CustFlagStore. A
 * _v2 value opens in the app: a ValriVoWebFragment is pushed onto the main container's back stack.
 * Otherwise the older value is appended to the intranet SSO endpoint and handed to an external
 * viewer. onCreate must run before any click, because it sets teacherId, intranetUrl, app and
 * ssoParams.
 */
package app.valrivo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class ValriVoSsoDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

	public String intranetUrl;
	public int teacherId;
	public MyApplication app;
	public CustFlagStore ssoParams;

	/**
	 * These defaults apply when the dialog has no arguments. onCreate replaces them when a bundle
	 * is present.
	 */
	public ValriVoSsoDialog() {
		this.intranetUrl = "";
		this.teacherId = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// If a bundle exists but lacks AppTeacherID, the id becomes 1, not the constructor's
			// 0.
			this.teacherId = bundle.getInt("AppTeacherID", 1);
			this.intranetUrl = bundle.getString("IntranetURL", "");
		}
		this.app = (MyApplication) getActivity().getApplicationContext();
		this.ssoParams = new CustFlagStore(app);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Positions 0, 1 and 2 of medical_caring_new_array map to the bowel, log and sleep keys in
		// onClick. Any other position does nothing.
		builder.setItems(R.array.medical_caring_new_array, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String path;
		Intent intent;
		Fragment fragment;
		androidx.fragment.app.FragmentTransaction transaction;
		switch (which) {
			case 0:
				// A "_v2" parameter is preferred. It opens inside the app in
				// ValriVoWebFragment, with "&parLang=zh_TW" appended, so the stored value
				// must already contain a query. Otherwise the older key opens externally, and if
				// neither key exists nothing happens.
				path = ssoParams.findUrl(teacherId, "valriVoBowelSSOParam_v2");
				if (path != null) {
					Bundle args = new Bundle();
					FileUtils.getLanguage();
					args.putString("ValriVoURL", path + "&parLang=zh_TW");
					fragment = new ValriVoWebFragment();
					fragment.setArguments(args);
					transaction = getActivity().getSupportFragmentManager().beginTransaction();
					FileUtils.setupTransaction(transaction);
					// add, rather than replace, keeps the current screen under the web page. The
					// back-stack entry lets back, or the web fragment's home button, pop back to
					// it.
					transaction.add(R.id.fl_main_container, fragment, null);
					transaction.addToBackStack((String) null);
					transaction.commit();
				} else {
					path = ssoParams.findUrl(teacherId, "valriVoBowelSSOParam");
					if (path == null)
						return;

					// intranetUrl is used as a plain prefix, so it needs its own trailing slash.
					// For example, X/ with the value token=abc gives
					// X/api/eClassApp/sso_intranet.php?token=abc.
					path = intranetUrl + "api/eClassApp/sso_intranet.php?" + path;
					MyApplication.logDebug();
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(path));
					// The page opens in whichever external app handles ACTION_VIEW for the URL,
					// outside this app's back stack.
					startActivity(intent, null);
				}
				break;

			// Same flow as item 0, using the log keys.
			case 1:
				String ssoParamsText = "" + ssoParams;
				MyApplication.logDebug();
				path = ssoParams.findUrl(teacherId, "valriVoLogSSOParam_v2");
				if (path != null) {
					Bundle args = new Bundle();
					FileUtils.getLanguage();
					args.putString("ValriVoURL", path + "&parLang=zh_TW");
					fragment = new ValriVoWebFragment();
					fragment.setArguments(args);
					transaction = getActivity().getSupportFragmentManager().beginTransaction();
					FileUtils.setupTransaction(transaction);
					transaction.add(R.id.fl_main_container, fragment, null);
					transaction.addToBackStack((String) null);
					transaction.commit();
				} else {
					path = ssoParams.findUrl(teacherId, "valriVoLogSSOParam");
					if (path == null)
						return;

					path = intranetUrl + "api/eClassApp/sso_intranet.php?" + path;
					MyApplication.logDebug();
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(path));
					startActivity(intent, null);
				}
				break;

			// Same flow as item 0, using the sleep keys.
			case 2:
				String ssoParamsText2 = "" + ssoParams;
				MyApplication.logDebug();
				path = ssoParams.findUrl(teacherId, "valriVoSleepSSOParam_v2");
				if (path != null) {
					Bundle args = new Bundle();
					FileUtils.getLanguage();
					args.putString("ValriVoURL", path + "&parLang=zh_TW");
					fragment = new ValriVoWebFragment();
					fragment.setArguments(args);
					transaction = getActivity().getSupportFragmentManager().beginTransaction();
					FileUtils.setupTransaction(transaction);
					transaction.add(R.id.fl_main_container, fragment, null);
					transaction.addToBackStack((String) null);
					transaction.commit();
				} else {
					path = ssoParams.findUrl(teacherId, "valriVoSleepSSOParam");
					if (path == null)
						return;

					path = intranetUrl + "api/eClassApp/sso_intranet.php?" + path;
					MyApplication.logDebug();
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(path));
					startActivity(intent, null);
				}
				break;

			// Any later position does nothing, and the list dialog simply closes after the click.
			default:
				break;
		}
	}
}
