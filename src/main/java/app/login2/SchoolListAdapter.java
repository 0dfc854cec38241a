/*
 * A RecyclerView adapter that lists the schools matching a search query. Binding and the item
 * count read only filteredSchools, which starts empty. The list therefore shows nothing until a
 * filter runs. performFiltering builds a new list of matches from allSchools. publishResults swaps
 * that list in and refreshes every row. A tap passes the row's position in filteredSchools to
 * itemClickListener.
 */
package app.login2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.School;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolListAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Each row shows the English name first and the Chinese name second.
     */
    public class SchoolViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView primaryName;
        public final TextView secondaryName;

        public SchoolViewHolder(View view) {
            super(view);
            this.rootView = view;
            primaryName = (TextView) view.findViewById(R.id.tv_login_list_school_name_language1);
            secondaryName = (TextView) view.findViewById(R.id.tv_login_list_school_name_language2);
        }
    }

    /**
     * A query that, lowercased and trimmed, equals any of these terms or is contained in any of
     * them gives no results. Because "" is in the list, a query made only of spaces also gives
     * none.
     */
    public String[] ignoredSearchTerms = new String[] {"學", "校", "書", "院", "小", "中", "學校", "小學", "中學", "書院", "測試", "公司", "澳門",
                                                "primary", "secondary", "school", "college", "test", "", ".", "(", ")", ":",
                                                "：","-", "/", "http://www", "https://www"};

    public interface OnSchoolClickListener {
        void onItemClick(View v, int position);
    }
    /**
     * Null by default. Taps are ignored until a listener is set.
     */
    public OnSchoolClickListener itemClickListener;

    public ArrayList<School> allSchools;
    public ArrayList<School> filteredSchools;

    /**
     * allSchools is kept by reference, so each later filter searches that list as it is at that
     * time.
     */
    public SchoolListAdapter(ArrayList<School> allSchools) {
        this.allSchools = allSchools;
        this.filteredSchools = new ArrayList<School>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.activity_login_school_list_item, parent, false);
        return new SchoolViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder c0Holder, @SuppressLint("RecyclerView") final int position) {
        School school = filteredSchools.get(position);
        SchoolViewHolder holder = (SchoolViewHolder)c0Holder;
        holder.primaryName.setText(school.englishName);
        holder.secondaryName.setText(school.chineseName);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.rootView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredSchools.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<School> tempList = new ArrayList<>();
                String keywords = constraint.toString();

                if (!keywords.isEmpty()) {
                    if (!Arrays.asList(ignoredSearchTerms).contains(keywords.toLowerCase().trim())) {
                        for (String term : ignoredSearchTerms) {
                            term = term.toLowerCase();
                            if (term.contains(keywords.toLowerCase().trim())) {
                                filterResults.values = tempList;
                                return filterResults;
                            }
                        }
                        for (School school : allSchools) {
                            // Pattern.quote makes the query literal, so characters like "." or "("
                            // match themselves. Matching is case-insensitive against the Chinese name,
                            // English name and intranetUrl, and the query is not trimmed.
                            Pattern p1 = Pattern.compile(Pattern.quote(keywords), Pattern.CASE_INSENSITIVE);
                            java.util.regex.Matcher m1 = p1.matcher(school.chineseName);

                            Pattern p2 = Pattern.compile(Pattern.quote(keywords), Pattern.CASE_INSENSITIVE);
                            java.util.regex.Matcher m2 = p2.matcher(school.englishName);

                            Pattern p3 = Pattern.compile(Pattern.quote(keywords), Pattern.CASE_INSENSITIVE);
                            java.util.regex.Matcher m3 = p3.matcher(school.intranetUrl);
                            // Example: the untrimmed query "Hill " matches only a name that
                            // contains "hill" followed by a space, even though the ignore check
                            // trimmed it.
                            if (m1.find() || m2.find() || m3.find()) {
                                tempList.add(school);
                            }
                        }
                    }
                }
                // An empty query gives the empty list instead of showing all schools.

                filterResults.values = tempList;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering always stores an ArrayList in values, so this cast holds.
                filteredSchools = (ArrayList<School>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
