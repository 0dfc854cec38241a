// Stand-in for SectionedRecyclerViewAdapter 1.0.x's Section (not served anywhere), written from its
// callers: one run of rows in a SectionedRecyclerViewAdapter, an optional header row, the item rows
// and an optional footer row, each inflated from its layout resource.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    protected int headerResourceId;
    protected boolean hasHeader;
    protected int footerResourceId;
    protected boolean hasFooter;
    protected int itemResourceId;

    Section(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public int getHeaderResourceId() {
        return headerResourceId;
    }

    public int getFooterResourceId() {
        return footerResourceId;
    }

    /** The number of item rows, header and footer not counted. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** By default the header is its layout as it is, with nothing bound. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** By default the footer is its layout as it is, with nothing bound. */
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** The number of rows this section puts in the adapter: header, items and footer. */
    final int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal() + (hasFooter ? 1 : 0);
    }
}
