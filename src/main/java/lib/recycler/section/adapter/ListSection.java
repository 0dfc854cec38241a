/*
 * Adapts the sectioned adapter library's StatelessSection to adapter-style hooks: content rows go
 * through getItemCount, onCreateViewHolder and onBindViewHolder, the header row through the
 * shortcut hooks and the footer row through the placeholder hooks. Each library callback below
 * forwards to its hook, so a subclass overrides only the hooks. The header and footer layout ids
 * come from the two protected fields, which are 0 until a subclass sets them.
 */
package lib.recycler.section.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

/**
 * StatelessSection under the names the home cards use: the header row is the shortcut card and the
 * footer row is the placeholder. Header and footer are off until hasHeader/hasFooter are set.
 */
public abstract class ListSection extends StatelessSection {

    /**
     * Layout id returned by getHeaderResourceId; the footer field below feeds getFooterResourceId
     * the same way.
     */
    protected int headerLayoutRes;
    protected int footerLayoutRes;

    public ListSection(int contentLayoutRes) {
        super(contentLayoutRes);
    }

    /**
     * Becomes the section's content total through getContentItemsTotal; the position later passed
     * to onBindViewHolder is the one the library hands to onBindItemViewHolder, forwarded
     * unchanged.
     */
    public abstract int getItemCount();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View view);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder createShortcutViewHolder(View view) {
        // Calls super rather than this class's getHeaderViewHolder, which would call this method
        // again and recurse without end; the placeholder default below does the same with the
        // footer.
        return super.getHeaderViewHolder(view);
    }

    /**
     * A no-op default, so the header row keeps its inflated layout unchanged unless a subclass
     * binds it.
     */
    public void bindShortcutViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder createPlaceholderViewHolder(View view) {
        return super.getFooterViewHolder(view);
    }

    public void bindPlaceholderViewHolder(RecyclerView.ViewHolder holder) {
    }

    @Override
    public int getHeaderResourceId() {
        return headerLayoutRes;
    }

    @Override
    public int getFooterResourceId() {
        return footerLayoutRes;
    }

    @Override
    public int getContentItemsTotal() {
        return getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return onCreateViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return createShortcutViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        bindShortcutViewHolder(holder);
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return createPlaceholderViewHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        bindPlaceholderViewHolder(holder);
    }
}
