/*
 * Shows the details of one calendar event on its own screen with a back arrow. In the fragment
 * lifecycle onCreate runs before onCreateView. onCreate reads the event from the argument bundle
 * into display strings, and onCreateView copies those strings into the layout's text views. The
 * bundle must carry non-null "EventType", "Venue" and "Nature" strings, because onCreate calls
 * equals and length on them directly. A blank venue or nature, or an unknown type code, is shown
 * as "---".
 */
package app.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

public class EventDetailFragment extends Fragment {
	public View contentView;
    public Bundle arguments;
	public String eventTitle = "";
	public String eventContent = "";
    public String eventDate = "";
    public String eventType = "";
    public String eventVenue = "";
    public String eventNature = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        contentView = inflater.inflate(R.layout.date_event_detail, container, false);
        
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        
        ((TextView) contentView.findViewById(R.id.Calendar_Title)).setText(eventTitle);
        ((TextView) contentView.findViewById(R.id.Calendar_content)).setText(eventContent);
        ((TextView) contentView.findViewById(R.id.Calendar_date)).setText(eventDate);
        ((TextView) contentView.findViewById(R.id.Calendar_eventtype)).setText(eventType);
        ((TextView) contentView.findViewById(R.id.Calendar_venue)).setText(eventVenue);
        ((TextView) contentView.findViewById(R.id.Calendar_nature)).setText(eventNature);
        toolbar.setTitle(R.string.calendar);
        // The back arrow set here is the home item handled in onOptionsItemSelected(). Only that item is consumed;
        // every other item returns false.
        AppUtils.setupToolbar((AppCompatActivity) getActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);

        
        return contentView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        arguments = getArguments();
        
        eventTitle = arguments.getString("Title");
        eventContent = arguments.getString("Content");
        int item = arguments.getInt("Item");
        eventDate = arguments.getString("Date");
        
        // The type code is matched case-sensitively: PH, SH, SE, AE and GE map to the localized
        // public holiday, school holiday, school event, academic event and group event labels.
        if (arguments.getString("EventType").equals("PH")) {
        	eventType = getResources().getString(R.string.public_holiday);
        }
        else if (arguments.getString("EventType").equals("SH")) {
        	eventType = getResources().getString(R.string.school_holiday);
        }
        else if (arguments.getString("EventType").equals("SE")) {
        	eventType = getResources().getString(R.string.school_event);
        }
        else if (arguments.getString("EventType").equals("AE")) {
        	eventType = getResources().getString(R.string.academic_event);
        }
        else if (arguments.getString("EventType").equals("GE")) {
        	eventType = getResources().getString(R.string.group_event);
        }
        else {
        	eventType = "---";
        }
        
        // An empty venue string is shown as "---" instead of a blank field.
        if (arguments.getString("Venue").length() > 0) {
        	eventVenue = arguments.getString("Venue");
        }
        else {
        	eventVenue = "---";
        }
        
        if (arguments.getString("Nature").length() > 0) {
        	eventNature = arguments.getString("Nature");
        }
        else {
        	eventNature = "---";
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The hosting activity must be a MainActivity, since it is cast directly. Going back there
    	// pops this detail screen.
    	if (item.getItemId() == android.R.id.home) {
			((MainActivity) getActivity()).onBackPressed();
			return true;
		}
    	return false;
    }
}
