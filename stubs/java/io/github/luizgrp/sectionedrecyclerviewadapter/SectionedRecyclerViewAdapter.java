// Stand-in for SectionedRecyclerViewAdapter 1.0.x's SectionedRecyclerViewAdapter (not served
// anywhere), written from its callers: a RecyclerView adapter showing its sections one after the
// other, in the order they were added, each section under its own tag.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the section for an adapter position by walking the sections in insertion order and adding
 * up each one's header, item and footer rows; getItemViewType and onBindViewHolder repeat that
 * walk, and onCreateViewHolder finds the section from the block of view types it owns. For
 * example, a section with a header and three items, followed by one without a header, puts
 * position 4 at row 0 of the second section, which is its first item.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Each section owns VIEW_TYPE_QTY consecutive view types: header 0, footer 1, item 2, then 3
    // and 4 for the loading and failed states, which no section here has.
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_QTY = 5;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<String, Section>();
    private final HashMap<String, Integer> viewTypeBases = new HashMap<String, Integer>();
    private int nextViewTypeBase = 0;

    /** Adds the section after the others; a section already under that tag is replaced. */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        viewTypeBases.put(tag, nextViewTypeBase);
        nextViewTypeBase += VIEW_TYPE_QTY;
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeSection(String tag) {
        sections.remove(tag);
        viewTypeBases.remove(tag);
    }

    public void removeAllSections() {
        sections.clear();
        viewTypeBases.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = viewTypeBases.get(entry.getKey());
                int row = position - start;
                if (section.hasHeader && row == 0) {
                    return base + VIEW_TYPE_HEADER;
                }
                if (section.hasFooter && row == total - 1) {
                    return base + VIEW_TYPE_FOOTER;
                }
                return base + VIEW_TYPE_ITEM;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<String, Integer> entry : viewTypeBases.entrySet()) {
            int base = entry.getValue();
            if (viewType >= base && viewType < base + VIEW_TYPE_QTY) {
                Section section = sections.get(entry.getKey());
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                switch (viewType - base) {
                    case VIEW_TYPE_HEADER:
                        View header = inflater.inflate(section.getHeaderResourceId(), parent, false);
                        return section.getHeaderViewHolder(header);
                    case VIEW_TYPE_FOOTER:
                        View footer = inflater.inflate(section.getFooterResourceId(), parent, false);
                        return section.getFooterViewHolder(footer);
                    default:
                        View item = inflater.inflate(section.itemResourceId, parent, false);
                        return section.getItemViewHolder(item);
                }
            }
        }
        throw new IllegalArgumentException("Invalid view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int row = position - start;
                if (section.hasHeader && row == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else if (section.hasFooter && row == total - 1) {
                    section.onBindFooterViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, section.hasHeader ? row - 1 : row);
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
