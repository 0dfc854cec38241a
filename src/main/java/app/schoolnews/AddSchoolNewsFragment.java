package app.schoolnews;

import android.os.Bundle;

import app.util.FileUtils;
import app.webview.WebPageFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * Shows the add-news page of the teacher's "addSchoolNewsUrl" flag, which SchoolNewsFragment
 * passes as "AddSchoolNewsUrl".
 */
public class AddSchoolNewsFragment extends WebPageFragment {
    public AddSchoolNewsFragment() {
        super(R.string.add_school_news, 5, R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    protected String pageUrl(Bundle arguments) {
        FileUtils.getLanguage();
        // The "&" assumes the stored URL already has a query string.
        return arguments.getString("AddSchoolNewsUrl") + "&parLang=zh_TW";
    }

    @Override
    protected void onHome() {
        getFragmentManager().popBackStack();
    }
}
