package app.leave;

import c.a.b.p;
import c.a.b.t;

public class LeaveSubmitErrorListener implements p.a_2 {
    public final ApplyLeaveFragment fragment;
    public LeaveSubmitErrorListener(ApplyLeaveFragment fragment){
    	this.fragment = fragment;
    }
    @Override
    public void a(t error) {
    	new ApplyResultDialog().a(fragment.k().h(), null);
    }
}
