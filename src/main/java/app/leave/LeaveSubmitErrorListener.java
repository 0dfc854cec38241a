package app.leave;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LeaveSubmitErrorListener implements Response.ErrorListener {
    public final ApplyLeaveFragment fragment;
    public LeaveSubmitErrorListener(ApplyLeaveFragment fragment){
    	this.fragment = fragment;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
    	// As on a reply: submit works again and the wait dialog goes.
    	fragment.submitButton.setEnabled(true);
    	fragment.loadingProgress.dismiss();
    	new ApplyResultDialog().show(fragment.getActivity().getSupportFragmentManager(), null);
    }
}
