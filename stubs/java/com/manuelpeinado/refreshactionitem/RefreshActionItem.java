// Stand-in for Manuel Peinado's com.manuelpeinado.refreshactionitem.RefreshActionItem (not served):
// the action view of a menu item (app:actionViewClass), a button with the item's icon that shows a
// progress indicator in its place while a refresh runs.
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class RefreshActionItem extends FrameLayout {

    public interface RefreshActionListener {
        void onRefreshButtonClick(RefreshActionItem sender);
    }

    private final ImageButton refreshButton;
    private final ProgressBar progressIndicator;
    private RefreshActionListener refreshActionListener;

    public RefreshActionItem(Context context) {
        super(context);
        refreshButton = new ImageButton(context, null, android.R.attr.actionButtonStyle);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshActionListener != null) {
                    refreshActionListener.onRefreshButtonClick(RefreshActionItem.this);
                }
            }
        });
        addView(refreshButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressIndicator.setVisibility(View.GONE);
        addView(progressIndicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Takes the icon and title of the menu item this view stands in for. */
    public void setMenuItem(MenuItem menuItem) {
        refreshButton.setImageDrawable(menuItem.getIcon());
        refreshButton.setContentDescription(menuItem.getTitle());
    }

    public void setProgressIndicatorType(ProgressIndicatorType type) {
        progressIndicator.setIndeterminate(type == ProgressIndicatorType.INDETERMINATE);
    }

    public void setRefreshActionListener(RefreshActionListener listener) {
        this.refreshActionListener = listener;
    }

    /** While progress shows, the button is hidden but keeps its room, so the toolbar does not move. */
    public void showProgress(boolean show) {
        refreshButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progressIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
