/*
 * Supplies member rows from two parallel lists, so members and users must share one order and
 * length because getView reads both at the same position. Each row shows the user's name, plus an
 * admin label only when the member's name field is "A". Row views are reused through a view holder
 * kept in the view's tag.
 */
package app.groupmessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Activity2;
import app.model.Assessment;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {
    public ArrayList<Assessment> members;
    public ArrayList<Activity2> users;

    /**
     * Caching both text views in the row's tag means findViewById runs only when a row is first
     * inflated.
     */
    public static class MemberViewHolder{
        public TextView memberNameView;
        public TextView adminTextView;
    }

    public MemberListAdapter(ArrayList<Assessment> members, ArrayList<Activity2> users){
        this.members = members;
        this.users = users;
    }

    @Override
    public int getCount() {
        // The count comes from members alone, so users needs at least as many entries or getView
        // fails at the missing index.
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable if the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Assessment member = members.get(position);
        Activity2 user = users.get(position);
        MemberViewHolder viewHolder;

        if (convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_info_member_item, parent, false);
            viewHolder = new MemberViewHolder();
            viewHolder.memberNameView = convertView.findViewById(R.id.tv_member_name);
            viewHolder.adminTextView = convertView.findViewById(R.id.tv_admin_text);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (MemberViewHolder)convertView.getTag();
        }

        FileUtils.getLanguage();
        String nameText = user.name;
        viewHolder.memberNameView.setText(nameText);

        int actionBarColorCode = convertView.getContext().getResources().getColor(R.color.actionbar_color);
        // The color is applied on every bind, whether the row is new or reused.
        viewHolder.adminTextView.setTextColor(actionBarColorCode);

        // Both branches set the visibility because a reused row keeps whatever visibility its
        // previous member had.
        if (member.name.equals("A")){
            viewHolder.adminTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.adminTextView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
