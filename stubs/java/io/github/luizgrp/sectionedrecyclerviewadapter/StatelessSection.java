// Stand-in for SectionedRecyclerViewAdapter 1.0.x's StatelessSection (not served anywhere), written
// from its callers: a Section that always shows its items (no loading or failed state).
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int itemResourceId) {
        super(itemResourceId);
    }
}
