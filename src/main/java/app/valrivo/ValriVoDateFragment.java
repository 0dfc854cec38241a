package app.valrivo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.Calendar;

/**
 * Lets the user pick a start and end date, checks the range, and writes the result back to
 * ValriVoFragment before leaving.
 */
public class ValriVoDateFragment extends Fragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener{
	public String startDate, endDate, originalStartDate, originalEndDate;
	public DatePickerDialog startPicker, endPicker;
	public TextView startDateView, endDateView;
	public Button cancelButton, submitButton;
	public Calendar calendar;
    public MyApplication app;
    public int[] parsedDate;
	public View rootView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (MyApplication)getActivity().getApplicationContext();
        app.setSessionCookie("valrivo_date_pick");

        //Retrieve date from arguments
        startDate = getArguments().getString("StartDateString");
        endDate = getArguments().getString("EndDateString");
		// The originals are kept so that cancel can restore them.
		originalStartDate = startDate;
		originalEndDate = endDate;

		calendar = Calendar.getInstance();
        
        parsedDate =  parseDateParts(startDate);
        // The pickers take a 0-based month, hence the -1; the stored strings stay 1-based.
        startPicker = DatePickerDialog.newInstance(this,
				parsedDate[0],
				parsedDate[1]-1,
				parsedDate[2], true);

		parsedDate =  parseDateParts(endDate);
        endPicker = DatePickerDialog.newInstance(this,
				parsedDate[0],
				parsedDate[1]-1,
				parsedDate[2], true);	
    }
	
	@Override
	public //must be public
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.valrivo_date_pick_form, null);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.medical_caring);
		AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);
		
		startDateView = (TextView) rootView.findViewById(R.id.valrivo_get_start_date);
		endDateView = (TextView) rootView.findViewById(R.id.valrivo_get_end_date);        
		cancelButton = (Button) rootView.findViewById(R.id.valrivo_pick_date_cancel);
		submitButton = (Button) rootView.findViewById(R.id.valrivo_pick_date_submit);

		startDateView.setText(startDate);
		endDateView.setText(endDate);
		
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		  switch (v.getId()) {

		  case R.id.valrivo_get_start_date:
			  startPicker.setVibrate(true);
			  startPicker.setCloseOnSingleTapDay(false);
			  startPicker.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR)+1 );        
			  startPicker.show(getActivity().getSupportFragmentManager(), "start_date_picker");
		      break;
		      
		  case R.id.valrivo_get_end_date:
			  endPicker.setVibrate(true);
			  endPicker.setCloseOnSingleTapDay(false);
			  endPicker.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR)+1 );        
			  endPicker.show(getActivity().getSupportFragmentManager(), "end_date_picker");
		      break;
		      
		  case R.id.valrivo_pick_date_cancel:
			  startDate = originalStartDate;
			  endDate = originalEndDate;
			  returnWithDates();
			  break;
			  
		  case R.id.valrivo_pick_date_submit:
			  // A valid range ends no earlier than it starts and spans at most one month with an
			  // end day no later than the start day. For example, 03-15 to 04-15 passes, while
			  // 03-15 to 04-16 is over the limit.
			  boolean passCheck = true;
			  String errorMsg = "";
			  int[] intStart = parseDateParts(startDate);
			  int startYear = intStart[0];
			  int startMonth = intStart[1];
			  int startDay = intStart[2];
			  
			  int[] intEnd = parseDateParts(endDate);
			  int endYear = intEnd[0];
			  int endMonth = intEnd[1];
			  int endDay = intEnd[2];
			  
			  // A later end year counts its months on from the start year's, so 12-31 to 01-01 is
			  // a day apart.
			  if (endYear - startYear > 0) {
				  endMonth += (endYear - startYear) * 12;
				  endYear = startYear;
			  }
			  //年份相同的情况下
			  if( endYear - startYear  == 0) {
				  if ((endMonth - startMonth) < 0) {
					  passCheck = false;
					  //结束时间在开始时间之前
					  errorMsg = app.getString(R.string.mc_invalid_duration);
				  } else if ((endMonth - startMonth) > 1){
					  passCheck = false;
					  errorMsg = app.getString(R.string.mc_duration_over_limit);
				  } else if ((endMonth - startMonth) == 0) {
					  if ((endDay - startDay) < 0) {
						  passCheck = false;                  
						  errorMsg = app.getString(R.string.mc_invalid_duration);                 
					  }
				  } else if ((endMonth - startMonth) == 1) {
					  if ((endDay - startDay) > 0) {
						  passCheck = false;                  
						  errorMsg = app.getString(R.string.mc_duration_over_limit);                 
					  } 
				  }                 
			  } else {
				  // An end year before the start year is an invalid duration.
				  passCheck = false;
				  errorMsg = app.getString(R.string.mc_invalid_duration);    
			  }
			  
			  if (!passCheck) {
				  Toast.makeText(app, errorMsg, Toast.LENGTH_LONG).show();
			  }
			  if (passCheck) {
				  returnWithDates();
			  }
			  break;
		  }

	  }
	

	@Override
	public void onDateSet(DatePickerDialog df, int dateYear, int dateMonth, int dateDay) {
		if(df == startPicker) {
			// The month arrives 0-based; adding 1 and padding turns 3 into "-04", the form
			// parseDateParts reads back.
			startDate = dateYear+formatDatePart(dateMonth+1)+formatDatePart(dateDay);
			startDateView.setText(startDate);
		}
		if(df == endPicker) {
			endDate = dateYear+formatDatePart(dateMonth+1)+formatDatePart(dateDay);
			endDateView.setText(endDate);
		}		
	}

	//return to medicalcaringfragment
	public void returnWithDates(){
		// Requires a fragment tagged "ValriVoFragment" that s can find; the dates are
		// written to it before this screen is left.
		ValriVoFragment mcf = ((ValriVoFragment)getFragmentManager().findFragmentByTag("ValriVoFragment"));
		mcf.savedStartDate = startDate;
		mcf.savedEndDate = endDate;
		// The list under this screen keeps its view, so it is filtered here with the new range.
		mcf.startDate = startDate;
		mcf.endDate = endDate;
		mcf.loadRecords(mcf.mode);
		mcf.updateEmptyView();
		
		getActivity().onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        	// The home button calls popBackStack() on the manager and does not write the dates back, unlike
        	// cancel and submit.
        	manager.popBackStack();
			
			return true;
		}

		return false;	
	}
	
	/**
	 * Adds the dash and pads to two digits: 5 gives "-05" and 12 gives "-12".
	 */
	public final String formatDatePart(int i) {
		return i<10 ? ("-0"+i) : ("-"+i);
	}
	
	/**
	 * Splits on dashes and trims each part; a non-numeric part throws, and fewer than three parts
	 * makes callers that read index 2 fail.
	 */
	public final int[] parseDateParts(String dateString) {
		// expected format: year-month-day
		String[] parts = dateString.split("-");

		//parse dates to int
		int[] intParts = new int[parts.length]; 
		for (int i = 0; i< parts.length; i++) {
			intParts[i] = Integer.parseInt(parts[i].trim());
		}
		return intParts;
	}
}
