/*
 * RecyclerView scroll listener whose callbacks are empty, so attaching it changes nothing; the
 * fragment argument is not kept.
 */
package app.emailinput;

import androidx.recyclerview.widget.RecyclerView;

public class ListScrollListener extends RecyclerView.OnScrollListener {
    public ListScrollListener(HomeFragment homeFragment) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }
}
