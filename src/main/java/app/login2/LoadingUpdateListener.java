/*
 * Links the update prompt back to school-list loading in LoadingActivity. Dismissing the prompt
 * resumes loading by passing the loader's count with the stored attempt number and payload to
 * handleSchoolList. Accepting the update finishes the activity instead.
 */
package app.login2;

import app.update.UpdateChecker;

import com.ralravik.eclassteacher.login.LoadingActivity;

import org.json.JSONObject;

public class LoadingUpdateListener implements UpdateChecker.UpdateListener {
    public final int attempt;
    public final LoadingActivity.SchoolListListener loader;
    public final JSONObject payload;

    public LoadingUpdateListener(LoadingActivity.SchoolListListener loader, int attempt, JSONObject payload) {
        this.loader = loader;
        this.attempt = attempt;
        this.payload = payload;
    }

    @Override
    public void onDismissed() {
        this.loader.activity.handleSchoolList(
            this.loader.count,
            this.attempt,
            this.payload
        );
    }

    @Override
    public void onAccepted() {
        loader.activity.finish();
    }
}
