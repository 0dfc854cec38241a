/*
 * Builds one home-screen card as a recycler section with content, header and footer layouts. The
 * shortcut holder shows the card's title and icon, and tapping it opens the card's whole section
 * through MainActivity.navigateTo, chosen by cardType. Each content row shows one record's label
 * and formatted time. Tapping a row routes on the record's own kind: it either navigates or adds a
 * detail fragment to fl_main_container on the back stack. The click listeners are public fields
 * set from outside, and taps read them at click time. Taps cast them to HomeFragment handler
 * classes, whose fragment supplies the host activity and the account and teacher ids placed in
 * each fragment's arguments.
 */
package app.emailinput;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils;

import app.lantero.LanteroWebFragment;
import app.calnolix.LanteRoWebFragment;
import app.model.BaseRecord;
import app.model.Circular;
import app.model.Notice;
import app.model.ScheduleEntry;
import app.schoolnews.AnnouncementDetailFragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import lib.recycler.section.adapter.ListSection;

import java.util.List;

public class HomeCardAdapter extends ListSection {

    public Context context;
    public String title;
    public int iconRes;
    public HomeCardAdapter.MoreClickListener moreClickListener;
    public List<BaseRecord> items;
    public int cardType;
    public MyApplication application;
    public ItemClickListener itemClickListener;

    /**
     * Declares no methods; the row tap code only uses it to cast to
     * HomeFragment.CardLongClickHandler.
     */
    public interface ItemClickListener {
    }

    /**
     * Declares no methods; the shortcut tap casts it to HomeFragment.CardClickHandler.
     */
    public interface MoreClickListener {
    }

    /**
     * Holds no views, and bindPlaceholderViewHolder has nothing to fill.
     */
    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public final View cardView;
        public final TextView titleTextView;
        public final TextView dateTextView;

        public NoticeViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view);
            this.titleTextView = view.findViewById(R.id.title_text_view);
            this.dateTextView = view.findViewById(R.id.date_text_view);
        }
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {
        public final View cardView;
        public final TextView titleTextView;
        public final ImageView iconImageView;
        public final TextView moreTextView;
        public final ImageView moreArrowRight;

        public ShortcutViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view);
            this.titleTextView = view.findViewById(R.id.title_text_view);
            this.iconImageView = view.findViewById(R.id.icon_image_view);
            this.moreTextView = view.findViewById(R.id.more_text_view);
            this.moreArrowRight = view.findViewById(R.id.more_arrow_right);
        }
    }

    /**
     * The items list is kept as given, and getItemCount and onBindViewHolder read it directly. An
     * empty list shows no content rows, and a null list makes getItemCount throw.
     */
    public HomeCardAdapter(MyApplication app, Context context, String title, int iconRes, List<BaseRecord> items, int cardType) {
        super(R.layout.home_card_content);
        this.headerLayoutRes = R.layout.home_card_header;
        this.hasHeader = true;
        this.footerLayoutRes = R.layout.home_card_footer;
        this.hasFooter = true;
        this.application = app;
        this.context = context;
        this.title = title;
        this.iconRes = iconRes;
        this.items = items;
        this.cardType = cardType;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder createPlaceholderViewHolder(View view) {
        return new PlaceholderViewHolder(view);
    }

    @Override
    public void bindPlaceholderViewHolder(RecyclerView.ViewHolder holder) {
    }

    @Override
    public RecyclerView.ViewHolder createShortcutViewHolder(View view) {
        return new ShortcutViewHolder(view);
    }

    @Override
    public void bindShortcutViewHolder(RecyclerView.ViewHolder holder) {
        // Title and icon come from the constructor arguments, not from any record.
        ShortcutViewHolder viewHolder = (ShortcutViewHolder) holder;
        viewHolder.titleTextView.setText(this.title);
        viewHolder.iconImageView.setImageResource(iconRes);
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreClickListener listener = moreClickListener;
                if (listener != null) {
                    // cardType is read when the tap happens, not when the card was bound. Types
                    // other than 0, 1, 2 and 7 make the tap do nothing. For example, type 1 calls
                    // navigateTo(5, 0).
                    int type = cardType;
                    // This assumes the listener is a HomeFragment.CardClickHandler and the host is
                    // MainActivity; any other type throws ClassCastException. A detached fragment
                    // gives a null activity, and the tap is then ignored.
                    MainActivity activity = (MainActivity) ((HomeFragment.CardClickHandler) listener).fragment.getActivity();
                    if (activity != null) {
                        // each card type opens its own menu entry
                        if (type == 0) {
                            activity.navigateTo(1, 0);
                        } else if (type == 1) {
                            activity.navigateTo(5, 0);
                        } else if (type == 2) {
                            activity.navigateTo(3, 0);
                        } else if (type == 7) {
                            activity.navigateTo(7, 0);
                        }
                    }
                }
            }
        });
        // Only the color of the "more" text is set here; its text comes from the layout.
        viewHolder.moreTextView.setTextColor(context.getResources().getColor(R.color.actionbar_color));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new NoticeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        // position indexes items directly, so it must stay below getItemCount.
        final BaseRecord record = this.items.get(position);
        String title = record.label;
        String dateDisplay = FileUtils.formatTimestamp(record.timestamp, context, false, true);
        viewHolder.titleTextView.setText(title);
        viewHolder.dateTextView.setText(dateDisplay);
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time; if none is set, the tap is ignored.
                ItemClickListener listener = itemClickListener;
                if (listener == null) {
                    return;
                }
                // Same cast assumption as the shortcut card: the listener must be a
                // HomeFragment.CardLongClickHandler with a MainActivity host.
                HomeFragment.CardLongClickHandler handler = (HomeFragment.CardLongClickHandler) listener;
                MainActivity activity = (MainActivity) handler.fragment.getActivity();
                if (activity == null) {
                    return;
                }
                // Routing uses the record's kind, not the card's cardType, so one card could hold
                // records that open different screens.
                int type = record.kind;
                if (type == 0) {
                    activity.navigateTo(1, 0);
                    return;
                }
                FragmentTransaction transaction;
                // Each type expects its own record class: 1 a ScheduleEntry, 2 a Circular, 7 a
                // Notice. A mismatch throws ClassCastException.
                if (type == 1) {
                    // The menu item is selected before the fragment is built. The URL gets
                    // "&parLang=zh_TW" appended: teacherCode "u?x=1" becomes
                    // "u?x=1&parLang=zh_TW".
                    activity.selectMenuItem(5, 0);
                    Fragment fragment = new AnnouncementDetailFragment();
                    Bundle bundle = new Bundle();
                    ScheduleEntry circular = (ScheduleEntry) record;
                    String contentUrl = circular.teacherCode;
                    FileUtils.getLanguage();
                    bundle.putString("contentURL", contentUrl + "&parLang=zh_TW");
                    bundle.putString("CURRENTTARGET", circular.endTime);
                    bundle.putInt("AppNoticeID", circular.roomId);
                    bundle.putInt("AppAccountID", handler.fragment.accountId);
                    bundle.putInt("AppTeacherID", handler.fragment.teacherId);
                    fragment.setArguments(bundle);
                    transaction = activity.getSupportFragmentManager().beginTransaction();
                    FileUtils.setupTransaction(transaction);
                    transaction.add(R.id.fl_main_container, fragment, "AnnouncementWebViewFragment");
                } else if (type == 2) {
                    activity.selectMenuItem(3, 0);
                    Fragment fragment = new LanteroWebFragment();
                    // Milliseconds are divided down to whole seconds, so 5000 ms gives "5". With
                    // signUrl "s?a=1", the SignURL argument becomes
                    // "s?a=1&parLang=zh_TW&time=5&role=s".
                    String time = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
                    Bundle bundle = new Bundle();
                    String signUrl = ((Circular) record).signUrl;
                    FileUtils.getLanguage();
                    bundle.putString("SignURL", signUrl + "&parLang=zh_TW&time=" + time + "&role=s");
                    bundle.putInt("AppNoticeID", ((Circular) record).circularId);
                    bundle.putInt("AppAccountID", handler.fragment.accountId);
                    bundle.putInt("AppTeacherID", handler.fragment.teacherId);
                    fragment.setArguments(bundle);
                    transaction = activity.getSupportFragmentManager().beginTransaction();
                    FileUtils.setupTransaction(transaction);
                    // The tag lets this fragment be found later by name through the fragment
                    // manager.
                    transaction.add(R.id.fl_main_container, fragment, "lanteRoWebViewFragment");
                } else if (type == 7) {
                    activity.selectMenuItem(7, 0);
                    Fragment fragment = new LanteroWebFragment();
                    Notice notice = (Notice) record;
                    Bundle bundle = new Bundle();
                    String signUrl = notice.signUrl;
                    FileUtils.getLanguage();
                    // Unlike the circular branch, the notice URL gets no time or role parameters.
                    bundle.putString("SignURL", signUrl + "&parLang=zh_TW");
                    bundle.putInt("AppNoticeID", notice.noticeId);
                    bundle.putInt("AppAccountID", handler.fragment.accountId);
                    bundle.putInt("AppTeacherID", handler.fragment.teacherId);
                    fragment.setArguments(bundle);
                    transaction = handler.fragment.getActivity().getSupportFragmentManager().beginTransaction();
                    FileUtils.setupTransaction(transaction);
                    // A null tag means this fragment cannot be looked up by tag.
                    transaction.add(R.id.fl_main_container, fragment, null);
                } else {
                    return;
                }
                // The fragment is added, not swapped in, so the screen below stays. The back-stack
                // entry lets Back remove the detail view.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }
}
