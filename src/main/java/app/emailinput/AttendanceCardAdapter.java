/*
 * Renders a one-row recycler section that shows a student's attendance card. The card holds the
 * activity toolbar, the name and subject, a portrait and banner loaded over the network, and the
 * day's arrival and leaving times with status labels. The constructor stores the activity,
 * application, profile, school config, session and attendance record in public fields, and
 * onBindViewHolder reads them each time the row is bound. onCreateViewHolder wraps the inflated
 * row in an AttendanceViewHolder, and binding casts the holder back to that class. Binding fills
 * the profile, portrait and banner first, and fills the times and statuses only when an attendance
 * record is present.
 */
package app.emailinput;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.login.BannerLoader;
import app.data.queue.VolleyManager;
import app.model.LeaveRecord;
import app.model.ParentContact;
import app.model.StudentProfile;
import app.model.School;

import com.android.volley.toolbox.ImageLoader;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;

import lib.recycler.section.adapter.ListSection;

public class AttendanceCardAdapter extends ListSection {
    public AppCompatActivity activity;
    public MyApplication application;
    /**
     * Supplies the times and status codes; when null, binding stops after the banner.
     */
    public ParentContact attendanceRecord;
    public StudentProfile studentInfo;
    public School appConfig;
    public LeaveRecord session;

    /**
     * Looks up every child view once, so binding only sets text, colors and images.
     */
    public class AttendanceViewHolder extends RecyclerView.ViewHolder {
        public final FadeInNetworkImageView bannerImageView;
        public final FadeInNetworkImageView portraitImageView;
        public final TextView nameTextView;
        public final TextView classTextView;
        public final TextView attendTimeTextView;
        public final TextView leaveTimeTextView;
        public final Toolbar toolbar;
        public final TextView attendStatusTextView;
        public final TextView leaveStatusTextView;
        public final TextView todayTextView;
        public final TextView attendTextView;
        public final TextView leaveTextView;

        public AttendanceViewHolder(View itemView) {
            super(itemView);
            toolbar = itemView.findViewById(R.id.toolbar);
            bannerImageView = itemView.findViewById(R.id.banner_image_view);
            portraitImageView = itemView.findViewById(R.id.portrait_image_view);
            nameTextView = itemView.findViewById(R.id.name_text_view);
            classTextView = itemView.findViewById(R.id.class_text_view);
            attendTimeTextView = itemView.findViewById(R.id.attend_time_text_view);
            attendStatusTextView = itemView.findViewById(R.id.attend_status_text_view);
            leaveTimeTextView = itemView.findViewById(R.id.leave_time_text_view);
            leaveStatusTextView = itemView.findViewById(R.id.leave_status_text_view);
            todayTextView = itemView.findViewById(R.id.today_text_view);
            attendTextView = itemView.findViewById(R.id.attend_text_view);
            leaveTextView = itemView.findViewById(R.id.leave_text_view);
        }
    }

    public AttendanceCardAdapter(AppCompatActivity activity, MyApplication application, int contentResId, StudentProfile studentInfo, School appConfig, LeaveRecord session, ParentContact attendanceRecord) {
        super(contentResId);
        this.activity = activity;
        this.application = application;
        this.attendanceRecord = attendanceRecord;
        this.studentInfo = studentInfo;
        this.appConfig = appConfig;
        this.session = session;
    }

    @Override
    public int getItemCount() {
        // The section always has exactly one card, so binding never uses position.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new AttendanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AttendanceViewHolder instances.
        AttendanceViewHolder viewHolder = (AttendanceViewHolder) holder;

        // Set Toolbar
        Toolbar toolbar = viewHolder.toolbar;
        // Each bind makes this row's toolbar the activity's action bar, blanking its title first;
        // getSupportActionBar is non-null right after setSupportActionBar, so the up indicator can
        // be set directly.
        toolbar.setTitle("");
        this.activity.setSupportActionBar(toolbar);
        ActionBar actionBar = this.activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set Name and Class
        viewHolder.nameTextView.setText(studentInfo.getName());
        viewHolder.classTextView.setText(studentInfo.getSubject());

        // Portrait
        viewHolder.portraitImageView.setDefaultImageResId(R.drawable.default_profile);
        // The grey background and default image show until the network portrait arrives, or stay
        // if it fails.
        viewHolder.portraitImageView.setBackgroundColor(application.getResources().getColor(R.color.light_grey));

        ImageLoader imageLoader = VolleyManager.getInstance(activity).imageLoader;
        // The portrait address is the school's intranetUrl, a slash, then the remark. For example, intranetUrl "r"
        // and remark "p.jpg" give "r/p.jpg".
        String url = appConfig.intranetUrl + "/" + studentInfo.getRemark();
        viewHolder.portraitImageView.setImageUrl(url, imageLoader);

        // Banner
        FadeInNetworkImageView bannerImageView = viewHolder.bannerImageView;
        ImageLoader bannerImageLoader = VolleyManager.getInstance(activity).imageLoader;
        // The callback is assigned before loadBanner runs, so the loader has the banner view and
        // image loader in hand when it reports back.
        BannerLoader bannerLoader = new BannerLoader(session, appConfig, MyApplication.instance);
        bannerLoader.callback = new ImageLoadCallback(this, bannerImageView, bannerImageLoader);
        bannerLoader.loadBanner();

        ParentContact attendanceRecord = this.attendanceRecord;

        // With no record, the time and status views keep whatever text and color they already had.
        if (attendanceRecord == null) {
            return;
        }

        // Times and status codes come from these four getters exactly as named, with no parsing.
        String attendTime = attendanceRecord.getRelation();
        String leaveTime = attendanceRecord.getEmail();
        String attendStatus = attendanceRecord.getMobile();
        String leaveStatus = attendanceRecord.getAddress();

        // Null text and black color are the defaults, kept whenever a code matches no branch.
        String attendStatusText = null;
        String leaveStatusText = null;
        int attendStatusColor = activity.getResources().getColor(R.color.black);
        int leaveStatusColor = activity.getResources().getColor(R.color.black);

        // The status strings must be non-null, because equals is called on them. The checks are
        // separate ifs, but the codes are distinct, so at most one applies. For example, "T" gives
        // "(" plus the late string plus ")" in late_color_for_home.
        if (attendStatus.equals("P")) {
            attendStatusText = "(" + this.activity.getString(R.string.onTime) + ")";
            attendStatusColor = activity.getResources().getColor(R.color.black);
        }
        if (attendStatus.equals("P_include_late")) {
            attendStatusText = "(" + this.activity.getString(R.string.in) + ")";
            attendStatusColor = activity.getResources().getColor(R.color.black);
        }
        if (attendStatus.equals("A")) {
            attendStatusText = "(" + this.activity.getString(R.string.absent) + ")";
            attendStatusColor = activity.getResources().getColor(R.color.absent_color);
        }
        if (attendStatus.equals("T")) {
            attendStatusText = "(" + this.activity.getString(R.string.late) + ")";
            attendStatusColor = activity.getResources().getColor(R.color.late_color_for_home);
        }
        if (attendStatus.equals("O")) {
            attendStatusText = "(" + this.activity.getString(R.string.outing) + ")";
            attendStatusColor = activity.getResources().getColor(R.color.outing_color);
        }
        // "ELAM" and "ELPM" produce the same early-leave label and color.
        if (leaveStatus.equals("ELAM")) {
            leaveStatusText = "(" + this.activity.getString(R.string.early_leave) + ")";
            leaveStatusColor = activity.getResources().getColor(R.color.earlyleave_color);
        }
        if (leaveStatus.equals("ELPM")) {
            leaveStatusText = "(" + this.activity.getString(R.string.early_leave) + ")";
            leaveStatusColor = activity.getResources().getColor(R.color.earlyleave_color);
        }
        if (leaveStatus.equals("NL")) {
            // a normal leave shows no status label
        }
        if (leaveStatus.equals("NL_display_status")) {
            leaveStatusText = "(" + this.activity.getString(R.string.out) + ")";
            leaveStatusColor = activity.getResources().getColor(R.color.black);
        }

        // A null status text leaves the TextView empty.
        viewHolder.attendStatusTextView.setText(attendStatusText);
        viewHolder.leaveStatusTextView.setText(leaveStatusText);

        viewHolder.attendStatusTextView.setTextColor(attendStatusColor);
        viewHolder.leaveStatusTextView.setTextColor(leaveStatusColor);

        viewHolder.attendTimeTextView.setText(attendTime);
        viewHolder.leaveTimeTextView.setText(leaveTime);
    }
}
