package app.webview;

import android.os.Bundle;

import app.database.CustFlagStore;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;

/**
 * A drawer screen that shows one of the teacher's URL flags: the flag URL of the teacher, in the
 * school's language.
 */
public abstract class FlagWebFragment extends WebPageFragment {
    public final String flag;

    protected FlagWebFragment(String flag, int title, int menuGroup) {
        super(title, menuGroup, R.drawable.ic_menu_white_24dp);
        this.flag = flag;
    }

    @Override
    protected String pageUrl(Bundle arguments) {
        String url = new CustFlagStore(app).findUrl(teacherId, flag);
        // The "&" assumes the stored URL already has a query string.
        return url == null ? null : url + "&parLang=" + FileUtils.getLanguage();
    }
}
