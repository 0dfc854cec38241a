/*
 * Handles the server reply to a leave submission. It re-enables submit and closes the wait dialog
 * before parsing, so both happen whatever the reply contains. A true Result.result shows the
 * success dialog with a ResultDismissHandler attached, whose confirm goes back; a false flag or a
 * reply that cannot be parsed shows the failure dialog.
 */
package app.leave;

import android.os.Bundle;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveSubmitResponseListener implements Response.Listener {
    @Override
    public void onResponse(Object obj){
        JSONObject jsonObject = (JSONObject)obj;
        this.fragment.submitButton.setEnabled(true);
        this.fragment.loadingProgress.dismiss();
        try {
            JSONObject jResult = jsonObject.getJSONObject("Result");
            boolean result = jResult.getBoolean("result");
            if(result){
            	ApplyResultDialog dialog = new ApplyResultDialog();
                Bundle b = new Bundle();
                b.putString("ReturnResult", "Y");
                dialog.setArguments(b);
                dialog.dismissListener = new ResultDismissHandler(this);
            	dialog.show(this.fragment.getActivity().getSupportFragmentManager(), null);
            }else{
            	// With no arguments, returnResult keeps "N", so the dialog shows the failure text.
            	new ApplyResultDialog().show(this.fragment.getActivity().getSupportFragmentManager(), null);
            }
        }catch(JSONException e){
            e.printStackTrace();
        	new ApplyResultDialog().show(this.fragment.getActivity().getSupportFragmentManager(), null);
        }
    }
    public final ApplyLeaveFragment fragment;
    
    public LeaveSubmitResponseListener(ApplyLeaveFragment fragment){
    	this.fragment = fragment;
    }
}
