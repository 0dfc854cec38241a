package app.valrivo;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.Calendar;

/**
 * Date picker dialog that passes the chosen date to dateSetListener and every button press to
 * cancelListener.
 */
@SuppressLint("NewApi")
public class PickerDialogFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {

	public DatePickerDialog.OnDateSetListener dateSetListener;
	public DialogInterface.OnClickListener cancelListener;
	public String initialDate;
	public DatePickerDialog dialog;

	public PickerDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		// Use the current date as the default date in the picker 
		int year=0;
		int month=0;
		int day=0;

		// get the current date 
		final Calendar c = Calendar.getInstance(); 
		year = c.get(Calendar.YEAR); 
		month = c.get(Calendar.MONTH); 
		day = c.get(Calendar.DAY_OF_MONTH);

		// initialDate needs at least three dash-separated integers with a 1-based month, e.g. a
		// month part of 3 becomes index 2; fewer parts or non-digits throw.
		if(initialDate != null) {
			// expected format: year-month-day
			String[] parts = initialDate.split("-"); 
			int[] intParts = new int[parts.length]; 
			for (int i = 0; i< parts.length; i++) {
				intParts[i] = Integer.parseInt(parts[i].trim());
			} 
			year = intParts[0];
			month = intParts[1]-1;
			day = intParts[2];
		}
		String st = "onCreateDialog: year:"+year+" month:"+month+" day:"+day;
		MyApplication.isDebugBuild();
		
		// Create a new instance of DatePickerDialog and return it
		dialog = new DatePickerDialog(getActivity(), this, year, month, day);
		dialog.getDatePicker().setCalendarViewShown(false);

		// All three buttons call this fragment's onClick instead of the dialog's own handler, so
		// the date reaches dateSetListener only through onClick.
		dialog.setButton(getString(R.string.mc_cancel), this);
		dialog.setButton3(getString(R.string.mc_submit), this);
		dialog.setButton2(getString(R.string.mc_confrim), this);
		return dialog; 
	} 

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		String st = "year is:"+year+" month is:"+ month+" day is"+ day;
		MyApplication.isDebugBuild();
		// Do something with the date chosen by the user 
		if(dateSetListener != null){
			dateSetListener.onDateSet(view, year, month, day);
		}
	}  

	/**
	 * Calls the superclass; the picker's date is delivered from onClick when a confirming button
	 * is pressed.
	 */
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		if (cancelListener!=null){
			cancelListener.onClick(dialog, button);
		}
		if(dateSetListener != null && button != DialogInterface.BUTTON_POSITIVE){
			// Clearing focus first makes a value still being edited in the picker count before it
			// is read.
			this.dialog.getDatePicker().clearFocus();
			dateSetListener.onDateSet(this.dialog.getDatePicker(), this.dialog.getDatePicker().getYear(), this.dialog.getDatePicker().getMonth(), this.dialog.getDatePicker().getDayOfMonth());
		}
		// Dismissed after the listener runs, and also when cancelListener is null.
		dialog.dismiss();
	}

}
