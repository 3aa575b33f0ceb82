/*
 * Reads the type at the expanded group position from the owner's types list into a local text; a
 * position past the list throws IndexOutOfBoundsException, so types must cover every group.
 */
package app.dialog2;

import android.widget.ExpandableListView;

public class RomCoreGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    public final ConfirmationDialog owner;

    public RomCoreGroupExpandListener(ConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        String msg = "group position: " + groupPosition + ", type = " + owner.types.get(groupPosition);
    }
}
