package app.leave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.ralravik.eClassTeacherTW.R;

/**
 * Shows a please-wait message with no buttons while the leave request is being sent.
 */
public class SubmittingDialog extends b.j.a.c_2 {

    @Override
    public void b(Bundle bundle){
        super.b(bundle);
        this.a0 = 3;
        if(this.a0 == 2 || this.a0 == 3){
            b0 = android.R.style.Theme_Panel;
        }
    }

    @Override
    public Dialog l(Bundle bundle){
        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.submitting_leave);
        this.c0 = false;
        Dialog d = this.f0;
        // If a dialog already exists, it is made non-cancelable, so a back press cannot close it.
        if(d != null){
            d.setCancelable(false);
        }
        return builder.create();
    }

}
