package app.schoolnews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.database.AnnouncementDao;
import app.model.ScheduleEntry;
import app.util.FileUtils;
import app.webview.WebPageFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * Shows one school announcement. The list and the home card pass its page as "contentURL". A push
 * message passes only "moduleRecordId", and the page is then taken from the stored announcement
 * with that intranet id (none stored: no page).
 */
public class AnnouncementDetailFragment extends WebPageFragment {
    public AnnouncementDetailFragment() {
        super(R.string.school_news, 5, R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    protected String pageUrl(Bundle arguments) {
        String contentUrl = arguments.getString("contentURL");
        if (contentUrl == null) {
            // The stored ContentURL already carries a query string, as in the list.
            int moduleRecordId = arguments.getInt("moduleRecordId");
            for (ScheduleEntry announcement : new AnnouncementDao(app).getAnnouncements(teacherId, "S", -1)) {
                if (announcement.roomId == moduleRecordId) {
                    FileUtils.getLanguage();
                    contentUrl = announcement.teacherCode + "&parLang=zh_TW";
                }
            }
        }
        return contentUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = super.onCreateView(inflater, container, savedInstanceState);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        return page;
    }

    @Override
    protected void onHome() {
        getFragmentManager().popBackStack();
    }
}
