/*
 * Gives only the view at adapter position 0 a top inset of the fixed offset, so the list starts
 * lower while later rows keep their spacing.
 */
package ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves offset pixels of empty space above the first row.
 */
public class FirstItemOffsetDecoration extends RecyclerView.ItemDecoration {
    public final int offset;

    public FirstItemOffsetDecoration(int offset) {
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = offset;
        }
    }
}
