// Stand-in for flavienlaurent's datetimepicker com.fourmob.datetimepicker.date.DatePickerDialog (the
// served 0.0.2 is built on the support-library DialogFragment, which an androidx FragmentManager
// cannot show): an androidx DialogFragment over Android's own android.app.DatePickerDialog.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        /** month is 0-based, as in Calendar. */
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    private OnDateSetListener onDateSetListener;
    private int year;
    private int month;
    private int day;
    private boolean vibrate = true;
    private boolean closeOnSingleTapDay = true;
    private boolean yearRangeSet;
    private int minYear;
    private int maxYear;

    public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year, int month, int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.onDateSetListener = onDateSetListener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        dialog.vibrate = vibrate;
        return dialog;
    }

    /** Whether picking a day gives haptic feedback. */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Whether picking a day sets the date and closes the dialog at once, without the OK button. */
    public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
        this.closeOnSingleTapDay = closeOnSingleTapDay;
    }

    /** Limits the dates offered to 1 January of minYear through 31 December of maxYear. */
    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
        this.yearRangeSet = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(), this, year, month, day) {
            @Override
            public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
                super.onDateChanged(view, newYear, newMonth, newDay);
                if (!isShowing()) {
                    return; // the year range moving the date before the dialog opens is no pick
                }
                if (vibrate) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (closeOnSingleTapDay) {
                    DatePickerDialog.this.onDateSet(view, newYear, newMonth, newDay);
                    DatePickerDialog.this.dismiss();
                }
            }
        };
        if (yearRangeSet) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(minYear, Calendar.JANUARY, 1);
            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            calendar.set(maxYear, Calendar.DECEMBER, 31);
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Kept, so the dialog opens at the picked date when it is shown again.
        this.year = year;
        this.month = month;
        this.day = day;
        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(this, year, month, day);
        }
    }
}
