package app.leave;

import android.os.Bundle;

import c.a.b.p;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the submit response, restores the submit button and shows the result dialog.
 */
public class LeaveSubmitResponseListener implements p.b_2 {
    @Override
    public void a(Object obj){
        JSONObject jsonObject = (JSONObject)obj;
        // The button is re-enabled before parsing, so the user can retry even if parsing fails.
        this.fragment.submitButton.setEnabled(true);
        this.fragment.loadingDialog.a(false, false);
        try {
            JSONObject jResult = jsonObject.getJSONObject("Result");
            boolean result = jResult.getBoolean("result");
            // Only a true "result" passes "Y" and attaches the back-navigation handler. A false
            // result or malformed JSON shows the failure dialog, and the form stays open.
            if(result){
            	ApplyResultDialog dialog = new ApplyResultDialog();
                Bundle b = new Bundle();
                // Only ReturnResult is passed. The other fields keep their defaults, so
                // docRequired stays false.
                b.putString("ReturnResult", "Y");
                dialog.k(b);
                dialog.dismissListener = new ResultDismissHandler(this);
            	dialog.a(this.fragment.k().h(), null);
            }else{
            	new ApplyResultDialog().a(this.fragment.k().h(), null);
            }
        }catch(JSONException e){
            e.printStackTrace();
        	new ApplyResultDialog().a(this.fragment.k().h(), null);
        }
    }
    public final ApplyLeaveFragment fragment;
    
    public LeaveSubmitResponseListener(ApplyLeaveFragment fragment){
    	this.fragment = fragment;
    }
}
