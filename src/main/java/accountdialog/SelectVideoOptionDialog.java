/*
 * Offers video options in a list dialog built from a string array resource. Choosing an item
 * passes its index to the fragment tagged "PowerLessonFragment" through that fragment's
 * onActivityResult. Cancelling answers the fragment's pending WebView file-path callback with null
 * and then clears it on the fragment.
 */
package accountdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;

import androidx.fragment.app.DialogFragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class SelectVideoOptionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OptionListener {
    }

    public OptionListener            optionListener;

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(optionListener != null) { // Cancelled
            // The cancel path needs the listener set through setOptionListener to be a
            // VideoOptionListener; any other type throws ClassCastException here.
            PowerLessonFragment.ChromeClient.VideoOptionListener listener = (PowerLessonFragment.ChromeClient.VideoOptionListener) optionListener;
            ValueCallback filePathCallback = listener.parentCallback.fragment.nFilePathCallback;
            if (filePathCallback != null) {
                // A null value tells the page that the file choice was cancelled.
                filePathCallback.onReceiveValue(null);
                PowerLessonFragment.setFilePathCallback(listener.parentCallback.fragment, null);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {  // Chose
        // If no fragment has this tag, the choice is dropped.
        PowerLessonFragment frag = (PowerLessonFragment) getFragmentManager().findFragmentByTag("PowerLessonFragment");
        Intent data = new Intent();
        // which is the zero-based index of the tapped item, so the second option sends position 1.
        data.putExtra("position", which);
        if(frag != null) {
            // RESULT_OK is passed as both the request code and the result code.
            frag.onActivityResult(Activity.RESULT_OK, Activity.RESULT_OK, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication mApp = (MyApplication) getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.select_video_option_array, this);
        return builder.create();
    }

}
