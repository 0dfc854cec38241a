/*
 * Edits the leave type, reason and remarks of one time slot owned by the ApplyLeaveFragment that
 * carries the "NewApplyLeaveFragment" tag. onCreate reads the slot's current values from the
 * arguments and borrows the parent's two reason lists, and onCreateView shows them in three rows.
 * Tapping the type or reason value opens showOptionPicker, whose choice comes back through
 * ApplyLeaveOptionListener and dispatchOptionSelection to applyOptionSelection, which updates
 * fields and labels through setLeaveType and setReason. Submit writes the edited values into the
 * parent's timeSlots entry and reloads its form, while cancel only pops the back stack. Type codes
 * are 0 on duty, 4 on leave and 5 out for work.
 */
package app.leave;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.TeacherDao;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LeaveDetailFragment extends Fragment implements View.OnClickListener{
    public MyApplication app;
    public Fragment parentFragment;
    public String timeSlotTitle;
    /**
     * Position of the edited slot in the parent's timeSlots list; submit writes back to this
     * index.
     */
    public int timeSlotIndex;
    /**
     * leaveType holds 0, 4 or 5 once setLeaveType has run; leaveReason is a reason id, where 0 or
     * less means none chosen.
     */
    public int leaveType, leaveReason;
    public String leaveRemarks;
    public TextView leaveTypeValue, reasonValue, remarksField;
    public View remarksRow, reasonRow;
    public Button cancelButton, submitButton;
    /**
     * Display names in the fixed order on duty, on leave, out for work. Picker positions are
     * turned into type codes by looking up these strings, so this order decides the picker order.
     */
    public List leaveTypes;
    /**
     * These lists are the parent's own list objects, assigned by reference. Reason picker
     * positions index directly into whichever list matches the current type.
     */
    public ArrayList<ApplyLeaveFragment.LeaveReason> onLeaveReasons, outForWorkReasons;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
        if(b != null){
            timeSlotIndex = b.getInt("TimeSlotIndex");
            timeSlotTitle = b.getString("TimeSlotTitle");
            leaveType = b.getInt("LeaveType");
            leaveReason = b.getInt("LeaveReason");
            leaveRemarks = b.getString("LeaveRemarks");
        }
        // The parent is found by tag; if no ApplyLeaveFragment carries that tag, both reason lists
        // stay null.
        parentFragment = getFragmentManager().findFragmentByTag("NewApplyLeaveFragment");
        if(parentFragment instanceof ApplyLeaveFragment){
            MyApplication.getLogTag();
            ApplyLeaveFragment fragment = (ApplyLeaveFragment)parentFragment;
            onLeaveReasons = ((ApplyLeaveFragment)fragment).reasons;
            outForWorkReasons = ((ApplyLeaveFragment)fragment).outingReasons;
        }
        app = (MyApplication)this.getActivity().getApplicationContext();
        AesJsonCipher aesKey = new AesJsonCipher(app.getAesKey());
        AccountDao acctDao = new AccountDao(this.app);
        TeacherDao teacherDao = new TeacherDao(getActivity());

        // Arrays.asList gives a fixed-size list whose positions 0, 1 and 2 become the picker
        // positions of the three types.
        this.leaveTypes = Arrays.asList(getResources().getString(R.string.on_duty),
                getResources().getString(R.string.on_leave), getResources().getString(R.string.out_for_work));
    }

    /**
     * Handles both bottom buttons. Cancel pops the back stack and drops every edit, because only
     * submit writes to the parent.
     */
    public void onClick(View view){
        switch(view.getId()){
            case R.id.cancel:
                getFragmentManager().popBackStack();
                break;
            case R.id.submit:
        // The keyboard is hidden first so that it does not stay over the parent form after the
        // pop.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
        // popBackStack is asynchronous, so the remarks field can still be read on the next line.
        getFragmentManager().popBackStack();
		this.leaveRemarks = this.remarksField.getText().toString();
		// This cast needs the parent to have been found in onCreate.
		ApplyLeaveFragment fragment = (ApplyLeaveFragment)parentFragment;
			// write the edited values back into the parent's time slot and refresh it
			ApplyLeaveFragment.TimeSlot slot = fragment.timeSlots.get(this.timeSlotIndex);
			slot.leaveType = this.leaveType;
			slot.reasonId = this.leaveReason;
			slot.remark = this.leaveRemarks;
			fragment.timeSlots.set(this.timeSlotIndex, slot);
			fragment.reloadForm();
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View localView = inflater.inflate(R.layout.apply_leave_detail_form, null);
    	View typeSelectionView = localView.findViewById(R.id.apply_leave_form_detail_type);
	    TextView typeTextView = (TextView)typeSelectionView.findViewById(R.id.selection_type_text);
	    this.leaveTypeValue = ((TextView)typeSelectionView.findViewById(R.id.selection_value_text));
	    String typeBuffer = getResources().getString(R.string.leave_type);
	    typeTextView.setText(typeBuffer);
	    // Any code other than 4 or 5 is labelled on duty.
	    if(this.leaveType == 4){
		    this.leaveTypeValue.setText(getResources().getString(R.string.on_leave));
	    }else if(this.leaveType == 5){
	    	this.leaveTypeValue.setText(getResources().getString(R.string.out_for_work));
	    }else{
	    	this.leaveTypeValue.setText(getResources().getString(R.string.on_duty));
	    }
	    this.leaveTypeValue.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	LeaveDetailFragment.showOptionPicker(LeaveDetailFragment.this, 1);
	        }
	    });
	    this.reasonRow = localView.findViewById(R.id.apply_leave_form_detail_reason);
	    TextView reasonText = (TextView)this.reasonRow.findViewById(R.id.selection_type_text);
	    this.reasonValue = ((TextView)this.reasonRow.findViewById(R.id.selection_value_text));
	    String typeBuf = getResources().getString(R.string.reason);
	    reasonText.setText(typeBuf);
	    // A positive reason id is matched against the list for the current type. The loop does not
	    // stop at a match, so with repeated ids the last name wins; with no match the value keeps
	    // its layout text.
	    if(this.leaveReason > 0){
		    ArrayList<ApplyLeaveFragment.LeaveReason> reasons = null;
		    if (this.leaveType == 4) {
		    	reasons = this.onLeaveReasons;
		    } else if (this.leaveType == 5) {
		    	reasons = this.outForWorkReasons;
		    }
		    for (ApplyLeaveFragment.LeaveReason reason: reasons) {
        		if(reason.id == this.leaveReason){
        			this.reasonValue.setText(reason.name);
        		}
        	}
	    }else{
	    	this.reasonValue.setText("--");
	    }
	    this.reasonValue.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	LeaveDetailFragment.showOptionPicker(LeaveDetailFragment.this, 2);
	        }
	    });
	    this.remarksRow = localView.findViewById(R.id.apply_leave_form_detail_remarks);
	    TextView remarksTextView = (TextView)this.remarksRow.findViewById(R.id.text_field);
	    this.remarksField = remarksTextView;
	    remarksTextView.setText(this.leaveRemarks);
	    // Type 0 hides the reason and remarks rows. INVISIBLE keeps their space, and setLeaveType
	    // shows them again for types 4 and 5.
	    if(this.leaveType == 0){
	    	this.reasonRow.setVisibility(View.INVISIBLE);
	    	this.remarksRow.setVisibility(View.INVISIBLE);
	    }
	    Toolbar toolbar = (Toolbar)localView.findViewById(R.id.toolbar);
	    toolbar.setTitle(this.timeSlotTitle);
	    ((androidx.appcompat.app.AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);
	    this.cancelButton = (Button)localView.findViewById(R.id.cancel);
	    this.submitButton = (Button)localView.findViewById(R.id.submit);
	    // Both buttons route to onClick, which tells them apart by view id.
	    this.cancelButton.setOnClickListener(this);
	    this.submitButton.setOnClickListener(this);
	    return localView;
    }
    
    /**
     * Builds a single-choice dialog for picker type 1 (leave types) or 2 (reasons of the current
     * type), with the current value checked. selectedIdx stays -1, so nothing is checked, when no
     * item matches.
     */
    public static void showOptionPicker(LeaveDetailFragment fragment, int type) {
    	androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getActivity());
        ArrayAdapter<String> list = new ArrayAdapter(fragment.getActivity(), android.R.layout.select_dialog_singlechoice);
        int selectedIdx = -1;
        switch(type){
        	case 1:
        		String title = fragment.getResources().getString(R.string.leave_type);
            	builder.setTitle(title);
            	list.addAll(fragment.leaveTypes);
            	// Example: leaveType 5 looks up the out-for-work string, which sits at index 2 of
            	// leaveTypes, so that row starts checked.
            	if(fragment.leaveType == 4){
            		selectedIdx = fragment.leaveTypes.indexOf(fragment.getResources().getString(R.string.on_leave));
            	}else if(fragment.leaveType == 5){
            		selectedIdx = fragment.leaveTypes.indexOf(fragment.getResources().getString(R.string.out_for_work));
            	}else if(fragment.leaveType == 0){
            		selectedIdx = fragment.leaveTypes.indexOf(fragment.getResources().getString(R.string.on_duty));
            	}
            	break;
            case 2:
            	String typeBuf = fragment.getResources().getString(R.string.reason);
        		builder.setTitle(typeBuf);
        		// Starts empty, so the reason picker shows no items when the type is 0.
        		ArrayList<ApplyLeaveFragment.LeaveReason> reasons = new ArrayList<ApplyLeaveFragment.LeaveReason>();
        		if (fragment.leaveType == 4) {
        			reasons = fragment.onLeaveReasons;
        		} else if (fragment.leaveType == 5) {
        			reasons = fragment.outForWorkReasons;
        		}
        		// Rows follow the order of the reason list, which applyOptionSelection relies on
        		// when it turns the chosen position back into an id.
        		for (int i = 0; i < reasons.size(); ++i) {
        			ApplyLeaveFragment.LeaveReason l = (ApplyLeaveFragment.LeaveReason)reasons.get(i);
        			list.add(l.name);
        			if (l.id == fragment.leaveReason)
        				selectedIdx = i;
        		}
            	break;
        }

        if (type <= 2) {
        	builder.setNegativeButton(fragment.getResources().getText(R.string.cancel), new CancelClickListener(fragment));
        	// The listener keeps the picker type so that the tap is routed back to the matching
        	// case in applyOptionSelection.
        	ApplyLeaveOptionListener optionListener = new ApplyLeaveOptionListener(fragment, type);
        	// single-choice list set straight on the builder's parameters
        	builder.setSingleChoiceItems(list, selectedIdx, optionListener);
        	builder.show();
        }
    }

    /**
     * Static entry point used by ApplyLeaveOptionListener; it only forwards to the instance
     * method.
     */
    public static void dispatchOptionSelection(LeaveDetailFragment fragment, int type, int choice) {
        fragment.applyOptionSelection(type, choice);
    }

    /**
     * Turns a picker position into a new value. For type 1 the position is compared with each type
     * string's index: for example, choice 1 matches on_leave and gives setLeaveType(4). A position
     * that matches none of them changes nothing.
     */
    public final void applyOptionSelection(int pickerType, int choice){
        switch(pickerType){
            case 1:
                if(choice == this.leaveTypes.indexOf(getResources().getString(R.string.on_leave))){
                    setLeaveType(4);
                }else if(choice == this.leaveTypes.indexOf(getResources().getString(R.string.out_for_work))){
                    setLeaveType(5);
                }else if(choice == this.leaveTypes.indexOf(getResources().getString(R.string.on_duty))){
                    setLeaveType(0);
                }
                break;
            case 2:
                // The choice indexes the list picked by the same leaveType test that built the
                // picker, so the position lines up with the row that was tapped.
                ArrayList<ApplyLeaveFragment.LeaveReason> reasons = new ArrayList<ApplyLeaveFragment.LeaveReason>();
                int index = choice;
                if (leaveType == 4) {
                    reasons = onLeaveReasons;
                } else if (leaveType == 5) {
                    reasons = outForWorkReasons;
                }
                setReason(reasons.get(index).id);
                break;
            default:
                break;
        }

    }

    /**
     * Does nothing when the id is unchanged. Otherwise it stores the id and relabels the reason
     * row: a positive id is looked up in the current type's list, and 0 or less shows "--".
     */
    public final void setReason(int id){
        if(id != this.leaveReason){
            this.leaveReason = id;
            if(id > 0){
            	ArrayList<ApplyLeaveFragment.LeaveReason> reasons = new ArrayList<ApplyLeaveFragment.LeaveReason>();
            	if (leaveType == 4) {
            		reasons = onLeaveReasons;
            	} else if (leaveType == 5) {
            		reasons = outForWorkReasons;
            	}
            	for (ApplyLeaveFragment.LeaveReason reason: reasons) {
            		if (reason.id == this.leaveReason) {
                  		reasonValue.setText(reason.name);
                  	}
            	}
            }else{
                this.reasonValue.setText("--");
            }
        }
    }

    /**
     * Ignores an unchanged type. A real change clears the reason first, because reason ids belong
     * to one type's list; if the reason was already 0, setReason leaves the label as it is. It
     * then relabels the type and shows the reason and remarks rows only for 4 and 5.
     */
    public final void setLeaveType(int type){
        if(type != this.leaveType){
            this.leaveType = type;
            setReason(0);
            if(type == 4){
                this.leaveTypeValue.setText(getResources().getString(R.string.on_leave));
                this.reasonRow.setVisibility(View.VISIBLE);
                this.remarksRow.setVisibility(View.VISIBLE);
            }else if(type == 5){
                this.leaveTypeValue.setText(getResources().getString(R.string.out_for_work));
                this.reasonRow.setVisibility(View.VISIBLE);
                this.remarksRow.setVisibility(View.VISIBLE);
            }else{
                this.leaveTypeValue.setText(getResources().getString(R.string.on_duty));
                this.reasonRow.setVisibility(View.INVISIBLE);
                this.remarksRow.setVisibility(View.INVISIBLE);
            }
        }
    }
}
