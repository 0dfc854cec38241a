package app.valrivo;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the "ValriVo" array from a response and hands it to a load task, which replaces the
 * stored records.
 */
public class ValriVoResponseHandler implements Response.Listener {
    public final ValriVoFragment fragment;
    public JSONArray valriVoList;
    public ValriVoResponseHandler(ValriVoFragment fragment) {
        this.fragment = fragment;
        this.valriVoList = new JSONArray();
    }

    @Override
    public void onResponse(Object response) {

        JSONObject pw = (JSONObject)response;
        // If unwrapping or either lookup fails, the load task is not run: the stored records are
        // shown again as they are, and the refresh spinner stops.
        try {
            JSONObject jsonObject = fragment.payloadWrapper.decryptResponse(pw);
            valriVoList = jsonObject.getJSONObject("Result").getJSONArray("ValriVo");
        } catch (JSONException e) {
            e.printStackTrace();
            fragment.loadRecords(fragment.mode);
            return;
        }
        String lengthMessage = "requestValriVoList0 ValriVo length is:" + valriVoList.length();
        MyApplication.logDebug();
        ValriVoLoadTask task = new ValriVoLoadTask(this);
        task.execute();
    }
}
