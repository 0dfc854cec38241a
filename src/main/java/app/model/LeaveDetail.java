/*
 * Reads one leave entry from a JSON object: approval and full-day flags, a leave type code, a
 * reason, a remark, and the slot's name, start and end.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveDetail {
    public boolean approved;
    public boolean fullDay;
    public int leaveType;
    public String reason;
    public String remark;
    public String slotName;
    public String slotStart;
    public String slotEnd;

    public LeaveDetail(JSONObject json) throws JSONException {
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case, and
        // throws JSONException otherwise. Every key must be present, or the constructor throws
        // before any field is set.
        boolean approved = json.getBoolean("IsApproved");
        boolean fullDay = json.getBoolean("IsFullDay");
        int leaveType = json.getInt("LeaveType");
        String reason = json.getString("Reason");
        String remark = json.getString("Remark");
        String slotName = json.getString("SlotName");
        // Slot times stay as raw strings; nothing here checks their format or that start comes
        // before end.
        String slotStart = json.getString("SlotStart");
        String slotEnd = json.getString("SlotEnd");
        this.approved = approved;
        this.fullDay = fullDay;
        this.leaveType = leaveType;
        this.reason = reason;
        this.remark = remark;
        this.slotName = slotName;
        this.slotStart = slotStart;
        this.slotEnd = slotEnd;
    }
}
