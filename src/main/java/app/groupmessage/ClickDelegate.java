/*
 * Forwards a click on whatever view it is attached to into GroupMessageFragment.startCreateGroup
 * for the fragment it holds.
 */
package app.groupmessage;

import android.view.View;

public class ClickDelegate implements View.OnClickListener {
    public final GroupMessageFragment owner;

    public ClickDelegate(GroupMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        GroupMessageFragment.startCreateGroup(this.owner);
    }
}
