/*
 * Adapts a mixed list for a RecyclerView, where String entries are category headers and
 * Announcement entries are targets that can be tapped. getItemViewType maps each entry to view
 * type 0 for a target or 1 for a header. onCreateViewHolder and onBindViewHolder use that type to
 * pick the row layout and the holder. A tap on a target row calls the listener with the
 * announcement, its holder, its position and the whole list.
 */
package app.groupmessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Announcement;

import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;

public class TargetCategoryAdapter extends RecyclerView.Adapter {

    public ArrayList<Object> items;
    public TargetSelectListener listener;

    public TargetCategoryAdapter(ArrayList<Object> items) {
        // The caller's list is kept by reference and not copied. The owner clears and refills it
        // and then calls notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = items.get(position);

        int type;
        // Any entry that is neither a String nor an Announcement also gets type 0, the target
        // layout.
        if (object instanceof Announcement) {
            type = 0;
        } else if (object instanceof String) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_target, parent, false);
                viewHolder = new TargetViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_target_category, parent, false);
                viewHolder = new CategoryViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is worked out again from the position, so it matches the holder that was
        // created for this same entry.
        int type = getItemViewType(position);

        switch (type) {
            case 0:
                final Announcement announcement = (Announcement) items.get(position);
                TargetViewHolder targetViewHolder = (TargetViewHolder) holder;
                final TargetViewHolder finalHolder = targetViewHolder;

                FileUtils.getLanguage();
                finalHolder.titleView.setText(announcement.title);
                finalHolder.subtitleView.setText(announcement.category);

                // The click listener is replaced on every bind. It passes the position captured at
                // bind time and the live list.
                finalHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onTargetCreateChat(announcement, finalHolder, position, items);
                        }
                    }
                });
                break;

            case 1:
                String name = (String) items.get(position);
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                // The raw category key becomes an index, and the index picks a localized label.
                // For example, "club" gives s = 1 and shows message_target_category_club. An
                // unknown key keeps s = -1, so the raw string is shown unchanged.
                int s = -1;
                switch (name) {
                    case "activity":
                        s = 0;
                        break;
                    case "club":
                        s = 1;
                        break;
                    case "class":
                        s = 2;
                        break;
                    case "subject":
                        s = 3;
                        break;
                }
                switch (s) {
                    case 0:
                        name = categoryViewHolder.view.getContext().getString(R.string.message_target_category_activity);
                        break;
                    case 1:
                        name = categoryViewHolder.view.getContext().getString(R.string.message_target_category_club);
                        break;
                    case 2:
                        name = categoryViewHolder.view.getContext().getString(R.string.message_target_category_class);
                        break;
                    case 3:
                        name = categoryViewHolder.view.getContext().getString(R.string.message_target_category_subject);
                        break;
                }
                categoryViewHolder.titleView.setText(name);
                break;
        }
    }

    /**
     * Holds the title and subtitle views of a target row. The root view is kept so the whole row
     * can take clicks.
     */
    public class TargetViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView titleView;
        public final TextView subtitleView;

        public TargetViewHolder(View view) {
            super(view);
            this.view = view;

            titleView = view.findViewById(R.id.title_text_view);
            subtitleView = view.findViewById(R.id.subtitle_text_view);
        }
    }

    /**
     * Holds the single title view of a category header row, which gets no click listener.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView titleView;

        public CategoryViewHolder(View view) {
            super(view);
            this.view = view;

            titleView = view.findViewById(R.id.title_text_view);
        }
    }

    /**
     * Implemented by the list's owner to react when a target row is tapped. Header rows never
     * trigger it.
     */
    public interface TargetSelectListener {
        void onTargetCreateChat(Object target, RecyclerView.ViewHolder holder, int position,
                                ArrayList<Object> items);
    }
}
